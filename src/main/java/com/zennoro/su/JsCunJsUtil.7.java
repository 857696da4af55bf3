package com.zennoro.su;

import com.wat.core.config.DaoCreator;
import com.wat.core.dal.DxNormalDataManager;
import com.wat.core.dal.DxTransactionController;
import com.wat.core.dal.jdbc.core.SqlParameter;
import com.wat.core.dal.operate.DxSqlUpdate;
import com.wat.core.dal.transaction.TransactionStatus;
import com.wat.core.dal.transaction.support.AbstractTransactionCallback;
import com.wat.core.util.MathUtil;
import com.wat.core.util.SynLockCreator;
import com.wat.delphi.util.SequenceUtil;

import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Static helper for outpatient charge reversal. mzsfcxSuccess first makes every change in memory
 * on the data managers. It then saves them, runs the settlement and stock SQL, and voids the
 * invoice inside one transaction under a per-hospital lock. It returns a map whose errcode is "0"
 * on success and "1" on failure, and whose errmsg holds the text shown to the operator.
 */
public class JsCunJsUtil {

    // 门诊收费冲销：回退医嘱、处方明细、库存、发票及结算记录
    private static HashMap<String, Object> mzsfcxSuccess(String sbls, HashMap<String, Object> paramap) {
        HashMap<String, Object> maps = new HashMap<>();
        // Appending "" turns a missing key into the text "null". The checks against "1" and "2"
        // then simply fail instead of throwing.
        String bxlx = paramap.get("bxlx") + "";//补偿类型
        String jsms = paramap.get("jsms") + "";//结算模式
        DxNormalDataManager dbgrid1 = (DxNormalDataManager) paramap.get("dbgrid1");
        ArrayList<String> cfhlist = (ArrayList<String>) paramap.get("cfhlist");
        String ccfh = "";
        // ccfh is the first grid prescription also present in cfhlist, or "" when none is. It is
        // used only to look up the invoice number.
        for (int i = 0; i < dbgrid1.getRowCount(); i++) {
            String cfh = dbgrid1.getColumnValueAsString(i, "处方号");
            if (cfhlist.contains(cfh)) {
                ccfh = cfh;
                break;
            }
        }
        DxNormalDataManager yktlsdao = (DxNormalDataManager) paramap.get("yktlsdao");
        String kzt = yktlsdao.getColumnValueAsString("卡状态");
        String kls = yktlsdao.getColumnValueAsString("流水号");//卡流水号
        String kbm = yktlsdao.getColumnValueAsString("卡编码");//卡编码
        // The card state is copied into 结报属性 before the card record is saved.
        yktlsdao.setColumnValue("结报属性", kzt);
        paramap.put("yktlsdao", yktlsdao);
        DecimalFormat df = new DecimalFormat("0.00");
        // These stay "0" when nothing is found. On the insurance path cxfphm remains "0", and the
        // per-invoice reloads below filter on that value.
        String jjzfe0 = "0";
        String cxfphm = "0";
        String zhzf = "0";
        // jsms "2" with bxlx "1" selects the insurance path. Every other combination uses the
        // invoice and 农合 path. The same test chooses the settlement table and the invoice handling
        // later.
        if (jsms.equals("2") && bxlx.equals("1")) {
            DxNormalDataManager ybjsfindjlsdao = DaoCreator.getNormalDao("ybjsfindjlsdao");
            ybjsfindjlsdao.reload(new Object[]{paramap.get("choscode"), kls, kbm, sbls});
            // If no settlement row is found, jjzfe0 stays "0" and the amount below is unchanged.
            if (ybjsfindjlsdao.getRowCount() > 0) {
                ybjsfindjlsdao.first();
                paramap.put("hnybjzdjid", ybjsfindjlsdao.getColumnValueAsString("挂号流水"));
                paramap.put("hnybjzlsh", ybjsfindjlsdao.getColumnValueAsString("门诊流水"));
                jjzfe0 = ybjsfindjlsdao.getColumnValueAsString("基金支付金额");
                zhzf = ybjsfindjlsdao.getColumnValueAsString("账户支付");
            }
            String jjzfe = yktlsdao.getColumnValueAsString("医保结算金额");
            String ybgezh = yktlsdao.getColumnValueAsString("医保个人账户");
            // A blank column is treated as zero so Float.parseFloat does not throw.
            if (jjzfe.length() == 0) {
                jjzfe = "0";
            }
            if (ybgezh.length() == 0) {
                ybgezh = "0";
            }
            // The fund payment is subtracted and the result kept to two decimals. For example,
            // 120.50 minus 80.00 gives "40.50". Float arithmetic is rounded by DecimalFormat's
            // default HALF_EVEN mode.
            yktlsdao.setColumnValue("医保结算金额", df.format(Float.parseFloat(jjzfe) - Float.parseFloat(jjzfe0)));
            yktlsdao.setColumnValue("医保个人账户", df.format(Float.parseFloat(jjzfe) - Float.parseFloat(jjzfe0)));
        } else {
            DxNormalDataManager getfphmdao = DaoCreator.getNormalDao("getfphmdao");
            getfphmdao.reload(new Object[]{paramap.get("choscode"), ccfh});
            // This expects the invoice lookup to return a row and takes the invoice number from
            // the first one.
            getfphmdao.first();
            cxfphm = getfphmdao.getColumnValueAsString("发票号码");
            // Stored in paramap because the 农合 status update inside the transaction reads it from
            // there.
            paramap.put("cxfphm", cxfphm);
            DxNormalDataManager getjjzfjedao = DaoCreator.getNormalDao("getjjzfjedao");
            getjjzfjedao.reload(new Object[]{paramap.get("choscode") + "", kls, sbls});
            if (getjjzfjedao.getRowCount() > 0) {
                getjjzfjedao.first();
                jjzfe0 = getjjzfjedao.getColumnValueAsString("基金支付金额");
            }
            String jjzfe = yktlsdao.getColumnValueAsString("农合结算金额");
            if (jjzfe.length() == 0) {
                jjzfe = "0";
            }
            yktlsdao.setColumnValue("农合结算金额", df.format(Float.parseFloat(jjzfe) - Float.parseFloat(jjzfe0)));
        }
        // The cast needs choscode to be a String in paramap; elsewhere it is converted with + "".
        String choscode = (String) paramap.get("choscode");
        DxNormalDataManager mzyzksjzbByFphmDao = DaoCreator.getNormalDao("mzyzksjzbByFphmDao");
        mzyzksjzbByFphmDao.reload(new Object[]{choscode, kls, cxfphm, sbls});
        DxNormalDataManager mzyzxzccfbByFphmDao = DaoCreator.getNormalDao("mzyzxzccfbByFphmDao");
        mzyzxzccfbByFphmDao.reload(new Object[]{choscode, kls, cxfphm, sbls});
        DxNormalDataManager mzyzfzjcbByFphmDao = DaoCreator.getNormalDao("mzyzfzjcbByFphmDao");
        mzyzfzjcbByFphmDao.reload(new Object[]{choscode, kls, cxfphm, sbls});
        DxNormalDataManager mzcfnewdao = DaoCreator.getNormalDao("mzcfnewdao");
        mzcfnewdao.reload(new Object[]{kls});
        DxNormalDataManager cfmxnewdao = DaoCreator.getNormalDao("cfmxnewdao");
        cfmxnewdao.reload(new Object[]{choscode, kls});
        DxNormalDataManager mzyzfzjcmxbDao = DaoCreator.getNormalDao("mzyzfzjcmxbDao");
        mzyzfzjcmxbDao.reload(new Object[]{choscode, kls});
        DxNormalDataManager mzyzxzccfmxbDao = DaoCreator.getNormalDao("mzyzxzccfmxbDao");
        mzyzxzccfmxbDao.reload(new Object[]{choscode, kls});
        DxNormalDataManager yktxflsdao = DaoCreator.getNormalDao("yktxflsdao");
        yktxflsdao.reload(new Object[]{choscode, kls});
        DxNormalDataManager kcxsjlbdao = DaoCreator.getNormalDao("kcxsjlbdao");
        // Loaded without parameters; this manager is only used to append new sales rows.
        kcxsjlbdao.reload();
        // One timestamp is shared so that every row written by this reversal carries the same
        // time.
        Timestamp curTimestamp = new Timestamp(System.currentTimeMillis());
        // 1：更新主账号余额
        // 2：更新门诊医嘱表是否收费
        // 3：处方新记录退费新数据
        // 5：处方表清空上报状态
        // 6：记录销售数据,退回相应库存药品
        // 8：非医保结算时更新发票表发票状态为已作废
        // 9：结算表 状态已经作废

        //科室记账：清空上报标志
        for (int ksjzRow = 0; ksjzRow < mzyzksjzbByFphmDao.getRowCount(); ksjzRow++) {
            // Clearing the upload flags lets the reversed records be reported again.
            mzyzksjzbByFphmDao.setColumnValue(ksjzRow, "上报流水", "");
            mzyzksjzbByFphmDao.setColumnValue(ksjzRow, "是否上报", "0");
            mzyzksjzbByFphmDao.setColumnValue(ksjzRow, "iscxsb", "0");
            String cfh = mzyzksjzbByFphmDao.getColumnValueAsString(ksjzRow, "处方号");
            // local moves the prescription cursor onto the matching row, and the header writes
            // that follow land on that row. Returning here saves nothing, because all commits
            // happen only inside the transaction below.
            if (!mzcfnewdao.local("处方号", cfh)) {
                maps.put("errcode", "1");
                maps.put("errmsg", "处方号：" + cfh + "在门诊处方表中找不到。");
                return maps;
            }
            mzcfnewdao.setColumnValue("上报流水", "");
            mzcfnewdao.setColumnValue("上传标志", "0");
        }
        //辅助检查
        for (int fzjcRow = 0; fzjcRow < mzyzfzjcbByFphmDao.getRowCount(); fzjcRow++) {
            mzyzfzjcbByFphmDao.setColumnValue(fzjcRow, "上报流水", "");
            mzyzfzjcbByFphmDao.setColumnValue(fzjcRow, "是否上报", "0");
            mzyzfzjcbByFphmDao.setColumnValue(fzjcRow, "iscxsb", "0");
            String cfh = mzyzfzjcbByFphmDao.getColumnValueAsString(fzjcRow, "处方号");
            if (!mzcfnewdao.local("处方号", cfh)) {
                maps.put("errcode", "1");
                maps.put("errmsg", "处方号：" + cfh + "在门诊处方表中找不到。");
                return maps;
            }
            mzcfnewdao.setColumnValue("上报流水", "");
            mzcfnewdao.setColumnValue("上传标志", "0");
            int[] rowIds = mzyzfzjcmxbDao.finds("处方号", cfh);
            if (rowIds != null && rowIds.length > 0) {
                for (int j = 0; j < rowIds.length; j++) {
                    int row = rowIds[j];
                    String jczt = mzyzfzjcmxbDao.getColumnValueAsString(row, "检查状态");
                    // A blank check status is treated as "0" (ordered, not yet examined).
                    if (jczt == null || jczt.trim().length() == 0) {
                        jczt = "0";
                    }
                    // jsms "1" reverses every item and marks it charged and examined. Any other
                    // mode reverses only unexamined items that were prepaid (是否预扣费 "1").
                    if (jsms.equals("1")) {//退该处方下的所有项目
                        mzyzfzjcmxbDao.setColumnValue(row, "是否收费", "1");
                        mzyzfzjcmxbDao.setColumnValue(row, "检查状态", "1");
                        String rkey = mzyzfzjcmxbDao.getColumnValueAsString(row, "rkey");
                        // Only rows not yet voided (ISZF "0") are matched, so an item already
                        // reversed is skipped.
                        int k = cfmxnewdao.find(new String[]{"处方号", "关联ID", "ISZF"}, new Object[]{cfh, rkey, "0"});
                        if (k >= 0) {
                            long seq = SequenceUtil.getNextId("门诊处方明细表");
                            // insert appends an empty row at the end, and absolute moves the
                            // cursor onto it. From here on, setColumnValue without a row index
                            // writes the new reversal row, and calls with k write the original
                            // charge row.
                            cfmxnewdao.absolute(cfmxnewdao.insert(cfmxnewdao.getRowCount()));
                            // The flag is set on the original before copyRow, so the copy carries
                            // it as well.
                            cfmxnewdao.setColumnValue(k, "发药状态", "1");
                            cfmxnewdao.copyRow(cfmxnewdao.getRow(k));
                            // The copy's amount and quantity are negated, so 金额 35 becomes -35 and
                            // 数量 2 becomes -2. Adding the negative row cancels the original in any
                            // sum over the prescription.
                            String je = MathUtil.multiply(cfmxnewdao.getColumnValue("金额"), -1);
                            String tysl = MathUtil.multiply(cfmxnewdao.getColumnValue("数量"), -1);

                            cfmxnewdao.setColumnValue("自动编码", seq);
                            cfmxnewdao.setColumnValue("操作员", "" + paramap.get("useraccount"));
                            cfmxnewdao.setColumnValue("数量", tysl);
                            cfmxnewdao.setColumnValue("金额", je);
                            // 退费ID links the reversal row to the 自动编码 of the charge row it
                            // cancels.
                            cfmxnewdao.setColumnValue("退费ID", cfmxnewdao.getColumnValue(k, "自动编码"));
                            cfmxnewdao.setColumnValue("发药状态", "1");
                            cfmxnewdao.setColumnValue("退费申请人", paramap.get("useraccount"));
                            cfmxnewdao.setColumnValue("退费申请时间", curTimestamp);
                            cfmxnewdao.setColumnValue("退费执行人", paramap.get("useraccount"));
                            cfmxnewdao.setColumnValue("退费执行时间", curTimestamp);
                            cfmxnewdao.setColumnValue("KLS", kls);
                            // 已花费金额 is lowered by adding the negative amount. For example, 200
                            // plus -35 gives 165.
                            yktlsdao.setColumnValue("已花费金额", MathUtil.add(yktlsdao.getColumnValue(("已花费金额")), je));
                            // There is one spending row per prescription, keyed by 类型 = 处方号. An
                            // existing row accumulates the negative amount; otherwise a new row is
                            // created holding only that amount.
                            if (yktxflsdao.local("类型", cfh)) {
                                String yje = yktxflsdao.getColumnValueAsString("花费金额");
                                yktxflsdao.setColumnValue("花费金额", MathUtil.add(je, yje));
                            } else {
                                yktxflsdao.absolute(yktxflsdao.insert(yktxflsdao.getRowCount()));
                                yktxflsdao.setColumnValue("卡流水", kls);
                                yktxflsdao.setColumnValue("卡编码", yktlsdao.getColumnValue("卡编码"));
                                yktxflsdao.setColumnValue("类型", cfh);
                                yktxflsdao.setColumnValue("花费金额", je);
                                yktxflsdao.setColumnValue("门诊或住院", "门诊");
                                yktxflsdao.setColumnValue("choscode", paramap.get("choscode") + "");
                                yktxflsdao.setColumnValue("病人姓名", yktlsdao.getColumnValue("病人姓名"));
                                yktxflsdao.setColumnValue("流水日期", curTimestamp);
                                yktxflsdao.setColumnValue("处方号", cfh);
                            }
                            // The prescription header totals drop by the same amount as the detail
                            // row.
                            mzcfnewdao.setColumnValue("总金额", MathUtil.add(mzcfnewdao.getColumnValue(("总金额")), je));
                            mzcfnewdao.setColumnValue("实收金额", MathUtil.add(mzcfnewdao.getColumnValue(("实收金额")), je));
                            mzcfnewdao.setColumnValue("执行金额", MathUtil.add(mzcfnewdao.getColumnValue(("执行金额")), je));
                        }
                    } else {
                        if (!jczt.equals("1")) {//检查状态：0：已开 1：已检
                            //其余的退费只退未检的
                            mzyzfzjcmxbDao.setColumnValue(row, "是否收费", "0");
                            String rkey = mzyzfzjcmxbDao.getColumnValueAsString(row, "rkey");
                            int k = cfmxnewdao.find(new String[]{"处方号", "关联ID", "ISZF", "是否预扣费"}, new Object[]{cfh, rkey, "0", "1"});
                            if (k >= 0) {
                                long seq = SequenceUtil.getNextId("门诊处方明细表");
                                cfmxnewdao.absolute(cfmxnewdao.insert(cfmxnewdao.getRowCount()));
                                // The void flag goes on the original before copyRow, so the
                                // reversal row is voided too.
                                cfmxnewdao.setColumnValue(k, "ISZF", "1");
                                cfmxnewdao.copyRow(cfmxnewdao.getRow(k));
                                String je = MathUtil.multiply(cfmxnewdao.getColumnValue("金额"), -1);
                                String tysl = MathUtil.multiply(cfmxnewdao.getColumnValue("数量"), -1);

                                cfmxnewdao.setColumnValue("自动编码", seq);
                                cfmxnewdao.setColumnValue("操作员", paramap.get("useraccount"));
                                cfmxnewdao.setColumnValue("数量", tysl);
                                cfmxnewdao.setColumnValue("金额", je);
                                cfmxnewdao.setColumnValue("退费ID", cfmxnewdao.getColumnValue(k, "自动编码"));
                                cfmxnewdao.setColumnValue("ISZF", "1");
                                cfmxnewdao.setColumnValue("退费申请人", paramap.get("useraccount"));
                                cfmxnewdao.setColumnValue("退费申请时间", curTimestamp);
                                cfmxnewdao.setColumnValue("退费执行人", "" + paramap.get("useraccount"));
                                cfmxnewdao.setColumnValue("退费执行时间", curTimestamp);
                                cfmxnewdao.setColumnValue("kfsj", curTimestamp);
                                yktlsdao.setColumnValue("已花费金额", MathUtil.add(yktlsdao.getColumnValue(("已花费金额")), je));
                                if (yktxflsdao.local("类型", cfh)) {
                                    String yje = yktxflsdao.getColumnValueAsString("花费金额");
                                    yktxflsdao.setColumnValue("花费金额", MathUtil.add(je, yje));
                                } else {
                                    yktxflsdao.absolute(yktxflsdao.insert(yktxflsdao.getRowCount()));
                                    yktxflsdao.setColumnValue("卡流水", kls);
                                    yktxflsdao.setColumnValue("卡编码", yktlsdao.getColumnValue("卡编码"));
                                    yktxflsdao.setColumnValue("类型", cfh);
                                    yktxflsdao.setColumnValue("花费金额", je);
                                    yktxflsdao.setColumnValue("门诊或住院", "门诊");
                                    yktxflsdao.setColumnValue("choscode", paramap.get("choscode") + "");
                                    yktxflsdao.setColumnValue("病人姓名", yktlsdao.getColumnValue("病人姓名"));
                                    yktxflsdao.setColumnValue("流水日期", curTimestamp);
                                    yktxflsdao.setColumnValue("处方号", cfh);
                                }
                                mzcfnewdao.setColumnValue("总金额", MathUtil.add(mzcfnewdao.getColumnValue(("总金额")), je));
                                mzcfnewdao.setColumnValue("实收金额", MathUtil.add(mzcfnewdao.getColumnValue(("实收金额")), je));
                                mzcfnewdao.setColumnValue("执行金额", MathUtil.add(mzcfnewdao.getColumnValue(("执行金额")), je));
                            }
                        }
                    }
                }
            }
        }

        //药品编号-库存流水 -> 药品编号&库存流水&数量&choscode
        LinkedHashMap ypmap = new LinkedHashMap();
        for (int xzccfRow = 0; xzccfRow < mzyzxzccfbByFphmDao.getRowCount(); xzccfRow++) {
            mzyzxzccfbByFphmDao.setColumnValue(xzccfRow, "上报流水", "");
            mzyzxzccfbByFphmDao.setColumnValue(xzccfRow, "是否上报", "0");
            mzyzxzccfbByFphmDao.setColumnValue(xzccfRow, "iscxsb", "0");
            String fyzt = mzyzxzccfbByFphmDao.getColumnValueAsString(xzccfRow, "发药状态");
            String cfh = mzyzxzccfbByFphmDao.getColumnValueAsString(xzccfRow, "处方号");
            if (fyzt == null || fyzt.length() == 0) {
                fyzt = "0";
            }
            // Undispensed drug headers get 是否收费 "1" under jsms "1" and "0" otherwise. Dispensed
            // headers keep their value.
            if ("0".equals(fyzt)) {
                //没发药:是否收费：0：没收 1：已收
                if (jsms.equals("1")) {
                    mzyzxzccfbByFphmDao.setColumnValue(xzccfRow, "是否收费", "1");
                } else {
                    mzyzxzccfbByFphmDao.setColumnValue(xzccfRow, "是否收费", "0");
                }
            }
            if (!mzcfnewdao.local("处方号", cfh)) {
                maps.put("errcode", "1");
                maps.put("errmsg", "his系统冲销失败，请联系管理员");
                return maps;
            }
            mzcfnewdao.setColumnValue("上报流水", "");
            mzcfnewdao.setColumnValue("上传标志", "0");
            int[] rowIds = mzyzxzccfmxbDao.finds("处方号", cfh);
            if (rowIds != null && rowIds.length > 0) {
                for (int j = 0; j < rowIds.length; j++) {
                    int row = rowIds[j];
                    String jczt = mzyzxzccfmxbDao.getColumnValueAsString(row, "发药状态");
                    if (jsms.equals("1")) {
                        mzyzxzccfmxbDao.setColumnValue(row, "是否收费", "1");
                        mzyzxzccfmxbDao.setColumnValue(row, "发药状态", "1");
                        String rkey = mzyzxzccfmxbDao.getColumnValueAsString(row, "rkey");
                        // Every non-voided charge row for this prescription item is reversed, not
                        // only the first match. seqs is fetched in one batch and lines up index by
                        // index with krows.
                        int[] krows = cfmxnewdao.finds(new String[]{"处方号", "关联ID", "ISZF"}, new Object[]{cfh, rkey, "0"});
                        if (krows.length >= 0) {
                            long[] seqs = SequenceUtil.getNextIds("门诊处方明细表", krows.length);
                            for (int rowid = 0; rowid < krows.length; rowid++) {
                                int k = krows[rowid];
                                long seq = seqs[rowid];
                                cfmxnewdao.setColumnValue(k, "发药状态", "1");
                                // Unlike the examination loop, the original's flag is set before
                                // the insert. The copy still carries it, because copyRow runs
                                // after.
                                cfmxnewdao.absolute(cfmxnewdao.insert(cfmxnewdao.getRowCount()));
                                cfmxnewdao.copyRow(cfmxnewdao.getRow(k));
                                String je = MathUtil.multiply(cfmxnewdao.getColumnValue("金额"), -1);
                                String tysl = MathUtil.multiply(cfmxnewdao.getColumnValue("数量"), -1);

                                cfmxnewdao.setColumnValue("自动编码", seq);
                                cfmxnewdao.setColumnValue("操作员", "" + paramap.get("useraccount"));
                                cfmxnewdao.setColumnValue("数量", tysl);
                                cfmxnewdao.setColumnValue("金额", je);
                                cfmxnewdao.setColumnValue("退费ID", cfmxnewdao.getColumnValue(k, "自动编码"));
                                if (jsms.equals("1")) {
                                    cfmxnewdao.setColumnValue("发药状态", "1");
                                } else {
                                    cfmxnewdao.setColumnValue("ISZF", "1");
                                }
                                cfmxnewdao.setColumnValue("退费申请人", "" + paramap.get("useraccount"));
                                cfmxnewdao.setColumnValue("退费申请时间", curTimestamp);
                                cfmxnewdao.setColumnValue("退费执行人", "" + paramap.get("useraccount"));
                                cfmxnewdao.setColumnValue("退费执行时间", curTimestamp);
                                cfmxnewdao.setColumnValue("处方时间", curTimestamp);
                                yktlsdao.setColumnValue("已花费金额", MathUtil.add(yktlsdao.getColumnValue(("已花费金额")), je));
                                long zdbm = SequenceUtil.getNextId("库存销售记录表");
                                // 编码, 药品辅助编码 and 数量 are read from the original row k, not the
                                // copy. The sales record and the stock increase therefore use the
                                // positive dispensed quantity.
                                String bm = cfmxnewdao.getColumnValueAsString(k, "编码");
                                String kcls = cfmxnewdao.getColumnValueAsString(k, "药品辅助编码");
                                String sl = cfmxnewdao.getColumnValueAsString(k, "数量");

                                // This sales record links to the reversal detail row through 费用ID
                                // = seq.
                                kcxsjlbdao.absolute(kcxsjlbdao.insert(kcxsjlbdao.getRowCount()));
                                kcxsjlbdao.setColumnValue("药品编号", bm);
                                kcxsjlbdao.setColumnValue("库存流水", kcls);
                                kcxsjlbdao.setColumnValue("CHOSCODE", paramap.get("choscode") + "");
                                kcxsjlbdao.setColumnValue("处方号", cfh);
                                kcxsjlbdao.setColumnValue("销售类型", "门诊发药");
                                kcxsjlbdao.setColumnValue("数量", sl);
                                kcxsjlbdao.setColumnValue("自动编号", zdbm);
                                kcxsjlbdao.setColumnValue("操作时间", curTimestamp);
                                kcxsjlbdao.setColumnValue("操作人", "" + paramap.get("useraccount"));
                                kcxsjlbdao.setColumnValue("卡流水", yktlsdao.getColumnValue("流水号"));
                                kcxsjlbdao.setColumnValue("病人姓名", yktlsdao.getColumnValue("病人姓名"));
                                kcxsjlbdao.setColumnValue("费用ID", seq);
                                // Quantities are merged per drug and lot so each stock row is
                                // updated once. For example, lot L1 of drug A met twice, with 2
                                // and then 3, gives "A&L1&5&choscode".
                                String ypkey = bm + "-" + kcls;
                                if (ypmap.containsKey(ypkey)) {
                                    String value = ypmap.get(ypkey).toString();
                                    String[] v = new String[3];
                                    v = value.split("&");
                                    sl = MathUtil.add(sl, v[2]);
                                    ypmap.put(ypkey, v[0] + "&" + v[1] + "&" + sl + "&" + v[3]);
                                } else {
                                    ypmap.put(ypkey, bm + "&" + kcls + "&" + sl + "&" + paramap.get("choscode"));
                                }
                                if (yktxflsdao.local("类型", cfh)) {
                                    String yje = yktxflsdao.getColumnValueAsString("花费金额");
                                    yktxflsdao.setColumnValue("花费金额", MathUtil.add(je, yje));
                                } else {
                                    yktxflsdao.absolute(yktxflsdao.insert(yktxflsdao.getRowCount()));
                                    yktxflsdao.setColumnValue("卡流水", kls);
                                    yktxflsdao.setColumnValue("卡编码", yktlsdao.getColumnValue("卡编码"));
                                    yktxflsdao.setColumnValue("类型", cfh);
                                    yktxflsdao.setColumnValue("花费金额", je);
                                    yktxflsdao.setColumnValue("门诊或住院", "门诊");
                                    yktxflsdao.setColumnValue("choscode", paramap.get("choscode") + "");
                                    yktxflsdao.setColumnValue("病人姓名", yktlsdao.getColumnValue("病人姓名"));
                                    yktxflsdao.setColumnValue("流水日期", curTimestamp);
                                    yktxflsdao.setColumnValue("处方号", cfh);
                                }
                                mzcfnewdao.setColumnValue("总金额", MathUtil.add(mzcfnewdao.getColumnValue(("总金额")), je));
                                mzcfnewdao.setColumnValue("实收金额", MathUtil.add(mzcfnewdao.getColumnValue(("实收金额")), je));
                                mzcfnewdao.setColumnValue("执行金额", MathUtil.add(mzcfnewdao.getColumnValue(("执行金额")), je));
                            }
                        }
                    } else {//退的可能是已发/未发的药,所以这里应该根据发药状态退费
                        if (jczt.equals("0")) {//0：待发 1：已发 2：已执行
                            //其余的退费只能退待发的
                            mzyzxzccfmxbDao.setColumnValue(row, "是否收费", "0");
                            String rkey = mzyzxzccfmxbDao.getColumnValueAsString(row, "rkey");
                            //查询出对应的药品
                            int[] krows = cfmxnewdao.finds(new String[]{"处方号", "关联ID", "ISZF", "是否预扣费"}, new Object[]{cfh, rkey, "0", "1"});
                            if (krows.length >= 0) {
                                long[] seqs = SequenceUtil.getNextIds("门诊处方明细表", krows.length);
                                for (int rowid = 0; rowid < krows.length; rowid++) {
                                    int k = krows[rowid];
                                    long seq = seqs[rowid];
                                    cfmxnewdao.setColumnValue(k, "ISZF", "1");
                                    cfmxnewdao.absolute(cfmxnewdao.insert(cfmxnewdao.getRowCount()));
                                    cfmxnewdao.copyRow(cfmxnewdao.getRow(k));
                                    String je = MathUtil.multiply(cfmxnewdao.getColumnValue("金额"), -1);
                                    String tysl = MathUtil.multiply(cfmxnewdao.getColumnValue("数量"), -1);

                                    cfmxnewdao.setColumnValue("自动编码", seq);
                                    cfmxnewdao.setColumnValue("操作员", paramap.get("useraccount"));
                                    cfmxnewdao.setColumnValue("数量", tysl);
                                    cfmxnewdao.setColumnValue("金额", je);
                                    cfmxnewdao.setColumnValue("退费ID", cfmxnewdao.getColumnValue(k, "自动编码"));
                                    if (jsms.equals("1")) {
                                        cfmxnewdao.setColumnValue("发药状态", "1");
                                    } else {
                                        cfmxnewdao.setColumnValue("ISZF", "1");
                                    }
                                    cfmxnewdao.setColumnValue("退费申请人", "" + paramap.get("useraccount"));
                                    cfmxnewdao.setColumnValue("退费申请时间", curTimestamp);
                                    cfmxnewdao.setColumnValue("退费执行人", paramap.get("useraccount"));
                                    cfmxnewdao.setColumnValue("退费执行时间", curTimestamp);
                                    cfmxnewdao.setColumnValue("处方时间", curTimestamp);
                                    yktlsdao.setColumnValue("已花费金额", MathUtil.add(yktlsdao.getColumnValue(("已花费金额")), je));
                                    long zdbm = SequenceUtil.getNextId("库存销售记录表");
                                    String bm = cfmxnewdao.getColumnValueAsString(k, "编码");
                                    String kcls = cfmxnewdao.getColumnValueAsString(k, "药品辅助编码");
                                    String sl = cfmxnewdao.getColumnValueAsString(k, "数量");

                                    kcxsjlbdao.absolute(kcxsjlbdao.insert(kcxsjlbdao.getRowCount()));
                                    kcxsjlbdao.setColumnValue("药品编号", bm);
                                    kcxsjlbdao.setColumnValue("库存流水", kcls);
                                    kcxsjlbdao.setColumnValue("CHOSCODE", paramap.get("choscode") + "");
                                    kcxsjlbdao.setColumnValue("处方号", cfh);
                                    kcxsjlbdao.setColumnValue("销售类型", "门诊发药");
                                    kcxsjlbdao.setColumnValue("数量", sl);
                                    kcxsjlbdao.setColumnValue("自动编号", zdbm);
                                    kcxsjlbdao.setColumnValue("操作时间", curTimestamp);
                                    kcxsjlbdao.setColumnValue("操作人", "" + paramap.get("useraccount"));
                                    kcxsjlbdao.setColumnValue("卡流水", yktlsdao.getColumnValue("流水号"));
                                    kcxsjlbdao.setColumnValue("病人姓名", yktlsdao.getColumnValue("病人姓名"));
                                    kcxsjlbdao.setColumnValue("费用ID", seq);
                                    String ypkey = bm + "-" + kcls;
                                    if (ypmap.containsKey(ypkey)) {
                                        String value = ypmap.get(ypkey).toString();
                                        String[] v = new String[3];
                                        v = value.split("&");
                                        sl = MathUtil.add(sl, v[2]);
                                        ypmap.put(ypkey, v[0] + "&" + v[1] + "&" + sl + "&" + v[3]);
                                    } else {
                                        ypmap.put(ypkey, bm + "&" + kcls + "&" + sl + "&" + paramap.get("choscode"));
                                    }
                                    if (yktxflsdao.local("类型", cfh)) {
                                        String yje = yktxflsdao.getColumnValueAsString("花费金额");
                                        yktxflsdao.setColumnValue("花费金额", MathUtil.add(je, yje));
                                    } else {
                                        yktxflsdao.absolute(yktxflsdao.insert(yktxflsdao.getRowCount()));
                                        yktxflsdao.setColumnValue("卡流水", kls);
                                        yktxflsdao.setColumnValue("卡编码", yktlsdao.getColumnValue("卡编码"));
                                        yktxflsdao.setColumnValue("类型", cfh);
                                        yktxflsdao.setColumnValue("花费金额", je);
                                        yktxflsdao.setColumnValue("门诊或住院", "门诊");
                                        yktxflsdao.setColumnValue("choscode", paramap.get("choscode") + "");
                                        yktxflsdao.setColumnValue("病人姓名", yktlsdao.getColumnValue("病人姓名"));
                                        yktxflsdao.setColumnValue("流水日期", curTimestamp);
                                        yktxflsdao.setColumnValue("处方号", cfh);
                                    }
                                    mzcfnewdao.setColumnValue("总金额", MathUtil.add(mzcfnewdao.getColumnValue(("总金额")), je));
                                    mzcfnewdao.setColumnValue("实收金额", MathUtil.add(mzcfnewdao.getColumnValue(("实收金额")), je));
                                    mzcfnewdao.setColumnValue("执行金额", MathUtil.add(mzcfnewdao.getColumnValue(("执行金额")), je));
                                }
                            }
                        }
                    }
                }
            }
        }

        //作废发票
        DxNormalDataManager fpzfdao = DaoCreator.getNormalDao("fpzfdao");
        // Invoice voiding runs only outside the insurance path. Only the first matching row gets
        // 发票状态 "4" together with the voiding user and time.
        if (!(jsms.equals("2") && bxlx.equals("1"))) {
            fpzfdao.reload(new Object[]{paramap.get("choscode") + "", kls, cxfphm});
            if (fpzfdao.getRowCount() > 0) {
                fpzfdao.first();
                fpzfdao.setColumnValue("发票状态", "4");
                fpzfdao.setColumnValue("作废人", paramap.get("useraccount") + "");
                fpzfdao.setColumnValue("作废日期", new Timestamp(System.currentTimeMillis()));
            }
        }
        // cxfphm is assigned twice, so it is not effectively final and the anonymous transaction
        // callback cannot capture it. ffphm is the final copy that the callback reads.
        String ffphm = cxfphm;

        //****************************数据保存的开始
        //添加共享锁
        byte[] lock = SynLockCreator.getInstance().getLock(paramap.get("choscode") + "", "cx");
        synchronized (lock) {
            System.out.println("----------1------卡流水" + kls + "|" + sbls + "农合医保系统冲销成功。");
            DxTransactionController trans = new DxTransactionController();
            Object result = trans.execute(new AbstractTransactionCallback() {
                public boolean doInException() {
                    int flag = getExceptionFlag();
                    if (flag == 1) {
                        System.out.println("一卡通业务保存失败");
                        return true;
                    } else if (flag == 2) {
                        System.out.println("门诊医嘱科室记账表保存失败");
                        return true;
                    } else if (flag == 3) {
                        System.out.println("门诊医嘱西中成处方表保存失败");
                        return true;
                    } else if (flag == 4) {
                        System.out.println("门诊医嘱辅助检查表保存失败");
                        return true;
                    } else if (flag == 5) {
                        System.out.println("门诊处方表保存失败");
                        return true;
                    } else if (flag == 6) {
                        System.out.println("农合结算表保存失败");
                        return true;
                    } else if (flag == 7) {
                        System.out.println("农合结算表保存失败");
                        return true;
                    } else if (flag == 8) {
                        System.out.println("医保结算表保存失败");
                        return true;
                    } else if (flag == 9) {
                        System.out.println("医保结算表保存失败");
                        return true;
                    } else if (flag == 10) {
                        System.out.println("门诊处方明细表保存失败");
                        return true;
                    } else if (flag == 11) {
                        System.out.println("门诊医嘱辅助检查明细表保存失败");
                        return true;
                    } else if (flag == 12) {
                        System.out.println("门诊医嘱西中成处方明细表保存失败");
                        return true;
                    } else if (flag == 13) {
                        System.out.println("一卡通花费流水保存失败");
                        return true;
                    } else if (flag == 14) {
                        System.out.println("库存销售记录表保存失败");
                        return true;
                    } else if (flag == 15) {
                        System.out.println("库存药品表保存失败");
                        return true;
                    } else if (flag == 16) {
                        System.out.println("统印发票保存失败");
                        return true;
                    } else if (flag == 17) {
                        System.out.println("门诊处方作废发票保存失败");
                        return true;
                    }
                    return false;
                }

                public Object doInTransaction(TransactionStatus status) {
                    // Every data manager is registered before any commit below.
                    trans.registerDataManager(yktlsdao);
                    trans.registerDataManager(mzyzksjzbByFphmDao);
                    trans.registerDataManager(mzyzxzccfbByFphmDao);
                    trans.registerDataManager(mzyzfzjcbByFphmDao);
                    trans.registerDataManager(mzcfnewdao);
                    trans.registerDataManager(cfmxnewdao);
                    trans.registerDataManager(mzyzfzjcmxbDao);
                    trans.registerDataManager(mzyzxzccfmxbDao);
                    trans.registerDataManager(yktxflsdao);
                    trans.registerDataManager(kcxsjlbdao);
                    if (!(jsms.equals("2") && bxlx.equals("1"))) {
                        trans.registerDataManager(fpzfdao);
                        // Each failed step sets its own flag, and doInException maps flags 1 to 17
                        // to a log line.
                        if (!fpzfdao.commit()) {
                            this.setExceptionFlag(16);
                        }
                        if (!jsms.equals("1")) {
                            // When jsms is not "1", printed prescriptions on the voided invoice
                            // are reset to 是否打印 "0" with an empty 发票号码. The card serial comes from
                            // dbgrid1's current row, not from kls. Flag 17 is set when no row
                            // matches.
                            DxSqlUpdate upd3 = new DxSqlUpdate(trans.getDataSource(),
                                    "update 门诊处方表 set 是否打印=?,发票号码=? where 是否打印='1' and choscode=? and  发票号码=? and 卡流水=? ",
                                    null);
                            upd3.declareParameter(Types.VARCHAR);
                            upd3.declareParameter(Types.VARCHAR);
                            upd3.declareParameter(Types.VARCHAR);
                            upd3.declareParameter(Types.VARCHAR);
                            upd3.declareParameter(Types.VARCHAR);
                            int[] rt5 = upd3.update(new Object[]{
                                    "0", "", choscode, ffphm,
                                    dbgrid1.getColumnValue("卡流水")}
                            );
                            if (rt5[0] <= 0) {
                                this.setExceptionFlag(17);
                            }
                        }
                    }
                    if (!yktlsdao.commit()) {
                        this.setExceptionFlag(1);
                    }
                    DxSqlUpdate upd = null;
                    int[] rt = null;
                    // Settlement reversal on the insurance path. It inserts a copy of each
                    // original row with 账户支付, 个人现金支付, 基金支付金额 and 总费用 multiplied by -1. For
                    // example, 总费用 80 gives a new row with -80. 操作员 is the bound user, 操作时间 is
                    // sysdate, and 结报属性 is '1' when the card state is '1' and '2' otherwise.
                    if (jsms.equals("2") && bxlx.equals("1")) {
                        upd = new DxSqlUpdate(trans.getDataSource(),
                                "insert into 医保结算表  (卡流水,卡编码,挂号流水,门诊单据流水,门诊流水,农合证号,姓名,性别,年龄,补偿类型,账户支付,个人现金支付,基金支付金额,总费用,收费时间,收费人,choscode,处方或住院号,住院流水,民政救助总额,计生救助总额,残联救助总额,操作员,操作时间,状态,结报属性)  select 卡流水,卡编码,挂号流水,门诊单据流水,门诊流水,农合证号,姓名,性别,年龄,补偿类型,账户支付*-1 账户支付,个人现金支付*-1 个人现金支付,基金支付金额*-1 基金支付金额,总费用*-1 总费用,收费时间,收费人,choscode,处方或住院号,住院流水,民政救助总额,计生救助总额,残联救助总额,? 操作员,sysdate 操作时间,状态,(select (case b.卡状态 when '1' then '1' else '2' end) from 一卡通业务 b where b.流水号=a.卡流水 and b.卡编码=a.卡编码) as 卡状态  from 医保结算表  a  where choscode = ? and 卡流水=? and 门诊单据流水 = ?",
                                new String[]{"医保结算表"}
                        );
                        upd.declareParameter(Types.VARCHAR);
                        upd.declareParameter(Types.VARCHAR);
                        upd.declareParameter(Types.VARCHAR);
                        upd.declareParameter(Types.VARCHAR);
                        rt = upd.update(new Object[]{
                                "" + paramap.get("useraccount"), "" + paramap.get("choscode"), kls, sbls}
                        );
                        if (rt != null && rt[0] > 0) {
                            //更新上一条数据的状态为已冲销
                        } else {
                            this.setExceptionFlag(6);
                        }
                        System.out.println("----------0------" + rt[0]);
                        // This must run after the insert. The copy takes 状态 from the original
                        // before it changes. This update then matches both the originals and the
                        // new negative rows, since they share choscode, 卡流水 and 门诊单据流水, so both
                        // end with 状态 '1'.
                        upd = new DxSqlUpdate(trans.getDataSource(),
                                "update 医保结算表  set 状态='1' where  choscode = ? and 卡流水=? and 门诊单据流水 = ?",
                                null);
                        upd.declareParameter(Types.VARCHAR);
                        upd.declareParameter(Types.VARCHAR);
                        upd.declareParameter(Types.VARCHAR);
                        rt = upd.update(new Object[]{
                                "" + paramap.get("choscode"), kls, sbls}
                        );
                        if (rt != null && rt[0] > 0) {
                            //更新上一条数据的状态为已冲销
                        } else {
                            this.setExceptionFlag(7);
                        }
                    } else {
                        upd = new DxSqlUpdate(trans.getDataSource(),
                                "insert into 农合结算表  (卡流水,卡编码,挂号流水,门诊单据流水,门诊流水,农合证号,姓名,性别,年龄,补偿类型,账户支付,个人现金支付,基金支付金额,总费用,收费时间,收费人,choscode,处方或住院号,住院流水,民政救助总额,计生救助总额,残联救助总额,操作员,操作时间,状态,结报属性,发票号码)  select 卡流水,卡编码,挂号流水,门诊单据流水,门诊流水,农合证号,姓名,性别,年龄,补偿类型,账户支付*-1 账户支付,个人现金支付*-1 个人现金支付,基金支付金额*-1 基金支付金额,总费用*-1 总费用,收费时间,收费人,choscode,处方或住院号,住院流水,民政救助总额,计生救助总额,残联救助总额,? 操作员,sysdate 操作时间,状态,(select (case b.卡状态 when '1' then '1' else '2' end) from 一卡通业务 b where b.流水号=a.卡流水 and b.卡编码=a.卡编码) as 卡状态,发票号码  from 农合结算表  a  where choscode = ? and 卡流水=? and 门诊单据流水 = ?",
                                new String[]{"农合结算表"}
                        );
                        upd.declareParameter(Types.VARCHAR);
                        upd.declareParameter(Types.VARCHAR);
                        upd.declareParameter(Types.VARCHAR);
                        upd.declareParameter(Types.VARCHAR);
                        rt = upd.update(new Object[]{
                                "" + paramap.get("useraccount"), "" + paramap.get("choscode"), kls, sbls}
                        );
                        if (rt != null && rt[0] > 0) {
                            //更新上一条数据的状态为已冲销
                        } else {
                            this.setExceptionFlag(6);
                        }
                        System.out.println("----------0------" + rt[0]);
                        // Same pattern as the insurance path, but this update also filters on
                        // 发票号码. It reads the invoice number back from paramap, which is why line
                        // 76 stores it there.
                        upd = new DxSqlUpdate(trans.getDataSource(),
                                "update 农合结算表  set 状态='1' where  choscode = ? and 卡流水=? and 门诊单据流水 = ? and 发票号码 = ?",
                                null);
                        upd.declareParameter(Types.VARCHAR);
                        upd.declareParameter(Types.VARCHAR);
                        upd.declareParameter(Types.VARCHAR);
                        upd.declareParameter(Types.VARCHAR);
                        rt = upd.update(new Object[]{
                                "" + paramap.get("choscode"), kls, sbls, "" + paramap.get("cxfphm")}
                        );
                        if (rt != null && rt[0] > 0) {
                            //更新上一条数据的状态为已冲销
                        } else {
                            this.setExceptionFlag(7);
                        }
                    }
                    if (!mzyzksjzbByFphmDao.commit()) {
                        this.setExceptionFlag(2);
                    }
                    if (!mzyzxzccfbByFphmDao.commit()) {
                        this.setExceptionFlag(3);
                    }
                    if (!mzyzfzjcbByFphmDao.commit()) {
                        this.setExceptionFlag(4);
                    }
                    if (!mzcfnewdao.commit()) {
                        this.setExceptionFlag(5);
                    }
                    if (!cfmxnewdao.commit()) {
                        this.setExceptionFlag(10);
                    }
                    if (!mzyzfzjcmxbDao.commit()) {
                        this.setExceptionFlag(11);
                    }
                    if (!mzyzxzccfmxbDao.commit()) {
                        this.setExceptionFlag(12);
                    }
                    if (!yktxflsdao.commit()) {
                        this.setExceptionFlag(13);
                    }
                    if (!kcxsjlbdao.commit()) {
                        this.setExceptionFlag(14);
                    }

                    Iterator ite = ypmap.entrySet().iterator();
                    while (ite.hasNext()) {
                        Map.Entry entry = (Map.Entry) ite.next();
                        String value = entry.getValue().toString();
                        String[] v = value.split("&");
                        // Adds the merged quantity back to stock. Parameters map as v[2] quantity,
                        // v[3] choscode, v[0] drug number and v[1] lot. Anything other than
                        // exactly one updated row sets flag 15.
                        DxSqlUpdate update = new DxSqlUpdate(trans.getDataSource(), "update 库存药品 set 库存数量=库存数量+?  where cHosCode=? and 药品编号=? and 库存流水=?", new String[]{"库存药品"});
                        update.declareParameter(new SqlParameter(Types.VARCHAR));
                        update.declareParameter(new SqlParameter(Types.VARCHAR));
                        update.declareParameter(new SqlParameter(Types.VARCHAR));
                        update.declareParameter(new SqlParameter(Types.VARCHAR));
                        int[] result = update.update(new Object[]{
                                v[2], v[3], v[0], v[1]
                        });
                        if (result[0] != 1) {
                            this.setExceptionFlag(15);
                        }
                    }
                    return "ok";
                }
            });
            // Only the string "ok" from doInTransaction counts as success; any other result leads
            // to errcode "1".
            if ("ok".equals(result)) {//冲销成功
                if (jsms.equals("2") && bxlx.equals("1")) {
                    maps.put("errmsg", "his系统冲销成功。");
                } else {
                    if (jsms.equals("1")) {
                        maps.put("errcode", "0");
                        maps.put("errmsg",
                                "冲销成功。\n退费金额为" + paramap.get("tfje")
                                        + "元\n发票作废成功，是否打印作废标识");
                    } else {
                        maps.put("errmsg", "冲销成功。\n发票作废成功");
                    }
                }
                System.out.println("his系统冲销成功，刷新执行成功。");
                DxNormalDataManager cfmxbdao = DaoCreator.getNormalDao("cfmxbdao");
                cfmxbdao.reload(new Object[]{choscode, paramap.get("kls") + ""});
                maps.put("errcode", "0");
                maps.put("errmsg", "his系统冲销成功，刷新执行成功。");
            } else {
                maps.put("errcode", "1");
                maps.put("errmsg", "his系统冲销失败,进行手工冲销。");
            }
        }
        return maps;
    }
}

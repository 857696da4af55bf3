package com.zennoro.su;
import com.wat.core.config.DaoCreator;
import com.wat.core.dal.DxNormalDataManager;
import com.wat.core.dal.DxTransactionController;
import com.wat.core.dal.transaction.TransactionStatus;
import com.wat.core.dal.transaction.support.AbstractTransactionCallback;
import com.wat.core.util.MathUtil;
import com.wat.delphi.util.SequenceUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 门诊处方页面的结算收费
 */
public class JsCunJsUtil{
    /**
     * Wraps the value in single quotes and doubles any embedded quote, so O'Neil becomes
     * 'O''Neil'. A null value becomes an empty quoted literal.
     */
    private static String toSqlLiteral(String value) {
        return "'" + (value == null ? "" : value.replace("'", "''")) + "'";
    }

    /**
     * 结算中门诊收费业务，收费成功
     */
    private static HashMap<String, Object> mzsfSucess(final String bxid,
            HashMap<String, Object> paramap) {
        // paramap must hold the grid and DAO entries read below. When bxid is not 门诊自费 it must
        // also hold returnFybxYjs. The result is the printDao map on success, otherwise errcode 1
        // with a failure message.
        HashMap<String, Object> maps = new HashMap<String, Object>();
        final DxNormalDataManager dbgrid1 = (DxNormalDataManager) paramap
                .get("dbgrid1");
        final DxNormalDataManager dbgrid2 = (DxNormalDataManager) paramap
                .get("dbgrid2");
        final DxNormalDataManager mzzbdao = (DxNormalDataManager) paramap
                .get("mzzbdao");
        final DxNormalDataManager newsavechufangdao = (DxNormalDataManager) paramap
                .get("newsavechufangdao");
        final DxNormalDataManager cunzlxmcfdao = (DxNormalDataManager) paramap
                .get("cunzlxmcfdao");
        final DxNormalDataManager cunxyzcycfdao = (DxNormalDataManager) paramap
                .get("cunxyzcycfdao");
        final DxNormalDataManager newsavechufangmxdao = (DxNormalDataManager) DaoCreator
                .getNormalDao("newsavechufangmxdao");
        newsavechufangmxdao.setNormalParameters(new Object[] { "" });
        newsavechufangmxdao.reload();
        // Concatenation turns a missing map entry into the text "null" here, not an empty value.
        // The same applies to useraccount, choscode, nhh, xm and djid below.
        final String fphm = "" + paramap.get("fphm") + "";
        String djh = "";
        // One id is reserved for every dbgrid2 row, including rows of unchecked prescriptions. It
        // is indexed by the dbgrid2 row j, so each detail row keeps its own key whichever
        // prescription it belongs to.
        long keys[] = SequenceUtil.getNextIds("门诊处方明细表",
                dbgrid2.getRowCount());
        for (int i = 0; i < dbgrid1.getRowCount(); i++) {
            Object se = dbgrid1.getCalcFieldValue(i, "chk");
            // Only rows whose calculated chk field is exactly "1" are settled. After the loop, djh
            // holds the last checked prescription number, which 处方或住院号 uses.
            if (!"1".equals(se)) {
                continue;
            }
            djh = dbgrid1.getColumnValueAsString(i, "处方号");
            newsavechufangdao.absolute(newsavechufangdao.insert(newsavechufangdao.getRowCount()));
            newsavechufangdao.setColumnValue("处方号", dbgrid1.getColumnValueAsString(i, "处方号"));
            newsavechufangdao.setColumnValue("门诊号",
                    dbgrid1.getColumnValueAsString(i, "门诊号"));
            newsavechufangdao.setColumnValue("病人姓名",
                    dbgrid1.getColumnValueAsString(i, "病人姓名"));
            newsavechufangdao.setColumnValue("病人性别",
                    dbgrid1.getColumnValueAsString(i, "病人性别"));
            newsavechufangdao.setColumnValue("病人年龄",
                    dbgrid1.getColumnValueAsString(i, "病人年龄"));
            newsavechufangdao.setColumnValue("处方科室",
                    dbgrid1.getColumnValueAsString(i, "处方科室"));
            newsavechufangdao.setColumnValue("处方医生",
                    dbgrid1.getColumnValueAsString(i, "处方医生"));
            newsavechufangdao.setColumnValue("处方日期",
                    Long.valueOf(dbgrid1.getColumnValueAsLong(i, "处方日期")));
            newsavechufangdao.setColumnValue("总金额",
                    dbgrid1.getColumnValueAsString(i, "总金额"));
            newsavechufangdao.setColumnValue("处方状态", "1");
            newsavechufangdao.setColumnValue("操作员", "" + paramap.get("useraccount") + "");
            newsavechufangdao.setColumnValue("农合医疗证号",
                    dbgrid1.getColumnValueAsString(i, "农合医疗证号"));
            newsavechufangdao.setColumnValue("病人类型",
                    dbgrid1.getColumnValueAsString(i, "病人类型"));
            newsavechufangdao.setColumnValue("个人编码",
                    dbgrid1.getColumnValueAsString(i, "个人编码"));
            newsavechufangdao.setColumnValue("疾病编码",
                    dbgrid1.getColumnValueAsString(i, "疾病编码"));
            newsavechufangdao.setColumnValue("疾病名称",
                    dbgrid1.getColumnValueAsString(i, "疾病名称"));
            newsavechufangdao.setColumnValue("CHOSCODE", "" + paramap.get("choscode") + "");
            newsavechufangdao.setColumnValue("是否结算", "1");
            newsavechufangdao.setColumnValue("是否发药", "1");
            newsavechufangdao.setColumnValue("上传标志", "1");
            newsavechufangdao.setColumnValue("上报流水", bxid);
            Object ifls = paramap.get("ifls");
            if (ifls != null && ifls.equals("1")) {
                newsavechufangdao.setColumnValue("是否零售", "1");
            }
            djh = dbgrid1.getColumnValueAsString(i, "处方号");
            // Only one source table is marked. If the number is found among treatment items, the
            // drug prescription set is not touched.
            if (cunzlxmcfdao.local("处方号", djh)) {
                cunzlxmcfdao.setColumnValue("执行状态", "1");
            } else if (cunxyzcycfdao.local("处方号", djh)) {
                cunxyzcycfdao.setColumnValue("发药状态", "1");
            }
            String je = "";
            // The header amount is rebuilt from the detail rows that share this prescription
            // number, instead of taking the grid's 总金额.
            for (int j = 0; j < dbgrid2.getRowCount(); j++) {
                String cfh = dbgrid2.getColumnValueAsString(j, "处方号");
                if (djh.equals(cfh)) {
                    je = MathUtil.add(je, dbgrid2.getColumnValueAsString(j, "金额"));
                    newsavechufangmxdao.absolute(newsavechufangmxdao.insert(newsavechufangmxdao.getRowCount()));
                    newsavechufangmxdao.setColumnValue("自动编码", "" + keys[j] + "");
                    newsavechufangmxdao.setColumnValue("处方号", djh);
                    newsavechufangmxdao.setColumnValue("标志",
                            dbgrid2.getColumnValueAsString(j, "标志"));
                    newsavechufangmxdao.setColumnValue("编码",
                            dbgrid2.getColumnValueAsString(j, "编码"));
                    newsavechufangmxdao.setColumnValue("名称",
                            dbgrid2.getColumnValueAsString(j, "名称"));
                    newsavechufangmxdao.setColumnValue("规格",
                            dbgrid2.getColumnValueAsString(j, "规格"));
                    newsavechufangmxdao.setColumnValue("单位",
                            dbgrid2.getColumnValueAsString(j, "单位"));
                    newsavechufangmxdao.setColumnValue("数量",
                            dbgrid2.getColumnValueAsString(j, "数量"));
                    newsavechufangmxdao.setColumnValue("价格",
                            dbgrid2.getColumnValueAsString(j, "价格"));
                    newsavechufangmxdao.setColumnValue("金额",
                            dbgrid2.getColumnValueAsString(j, "金额"));
                    newsavechufangmxdao.setColumnValue("费用类别",
                            dbgrid2.getColumnValueAsString(j, "费用类别"));
                    newsavechufangmxdao.setColumnValue("发药状态", "1");
                    newsavechufangmxdao.setColumnValue("退药数量",
                            dbgrid2.getColumnValueAsString(j, "退药数量"));
                    newsavechufangmxdao.setColumnValue("操作员",
                            dbgrid2.getColumnValueAsString(j, "操作员"));
                    newsavechufangmxdao.setColumnValue("药品辅助编码",
                            dbgrid2.getColumnValueAsString(j, "药品辅助编码"));
                    newsavechufangmxdao.setColumnValue("农合名称",
                            dbgrid2.getColumnValueAsString(j, "农合名称"));
                    newsavechufangmxdao.setColumnValue("农合编码",
                            dbgrid2.getColumnValueAsString(j, "农合编码"));
                    newsavechufangmxdao.setColumnValue("剂型",
                            dbgrid2.getColumnValueAsString(j, "剂型"));
                    newsavechufangmxdao.setColumnValue("核算科室",
                            dbgrid2.getColumnValueAsString(j, "核算科室"));
                    newsavechufangmxdao.setColumnValue("执行单价",
                            dbgrid2.getColumnValueAsString(j, "执行单价"));
                    newsavechufangmxdao.setColumnValue("处方科室",
                            dbgrid2.getColumnValueAsString(j, "处方科室"));
                    newsavechufangmxdao.setColumnValue("处方医生",
                            dbgrid2.getColumnValueAsString(j, "处方医生"));
                    newsavechufangmxdao.setColumnValue("处方时间",
                            new Timestamp(dbgrid2.getColumnValueAsLong(j, "处方时间")));
                    newsavechufangmxdao.setColumnValue("cHosCode",
                            dbgrid2.getColumnValueAsString(j, "cHosCode"));
                    newsavechufangmxdao.setColumnValue("大诊疗项目名称",
                            dbgrid2.getColumnValueAsString(j, "大诊疗项目名称"));
                    newsavechufangmxdao.setColumnValue("大诊疗项目id",
                            dbgrid2.getColumnValueAsString(j, "大诊疗项目id"));
                }
            }
            newsavechufangdao.setColumnValue(i, "总金额", je);
            newsavechufangdao.setColumnValue(i, "执行金额", je);
            newsavechufangdao.setColumnValue(i, "实收金额", je);
        }
        final DxNormalDataManager nhjsdao = (DxNormalDataManager) DaoCreator
                .getNormalDao("nhjsdao");
        nhjsdao.setNormalParameters(new Object[] { "", "", "" });
        nhjsdao.reload();
        String grzfe, jjzfe, bcbxf, ghls, bcfhbc, bcyljz, ljbcje, ljbccs, ybzlfbx,
                bchzylbc;
        grzfe = dbgrid2.getSumColumnValue("金额");
        jjzfe = "0";
        bcbxf = dbgrid2.getSumColumnValue("金额");
        ghls = "";
        bcfhbc = "0";
        bcyljz = "0";
        ljbcje = "0";
        ljbccs = "0";
        ybzlfbx = "0";
        bchzylbc = "0";
        // Self-pay uses the grid total as both personal payment and total cost, with every
        // compensation field left at "0". Insured patients take these figures from the
        // pre-settlement map.
        if (!"门诊自费".equals(bxid)) {
            Map<String, String> yjsMap = (Map<String, String>) paramap.get("returnFybxYjs");
            grzfe = yjsMap.get("SUM32");
            jjzfe = yjsMap.get("SUM01");
            bcbxf = yjsMap.get("SUM31");
            bcfhbc = yjsMap.get("SUM04");
            bcyljz = yjsMap.get("SUM11");
            ljbcje = yjsMap.get("SUM06");
            ljbccs = yjsMap.get("SUM08");
            String bz = yjsMap.get("bz");
            // 从预结算备注中解析一般诊疗费补偿和本次合作医疗补偿金额
            if (!Utils.isNullString(bz)) {
                // (.*) is greedy, so one match runs up to the last "元;" in bz. If several matches
                // occurred, the while loop would keep only the last one.
                String regex = "一般诊疗费补偿(.*)元;";
                String regex2 = "本次合作医疗补偿(.*)元;";

                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(bz);
                System.out.println(bz);
                while (matcher.find()) {
                    ybzlfbx = matcher.group(1);
                    System.out.println(matcher.group(1));
                }
                pattern = Pattern.compile(regex2);
                matcher = pattern.matcher(bz);
                while (matcher.find()) {
                    System.out.println(matcher.group(1));
                    String je = matcher.group(1);
                    // The captured text must contain ")". The character before the number is
                    // dropped, so "(12.50)" gives "12.50". Without ")", indexOf returns -1 and
                    // substring throws.
                    bchzylbc = je.substring(1, je.indexOf(")"));
                }
            }
            ghls = "" + paramap.get("djid") + "";
        }
        String jbbm = "";
        // The compensation type is "P" unless the nhtsjbdao dictionary contains jbbm, in which
        // case it is "T".
        String lb = "P";
        DxNormalDataManager nhtsjbdao = (DxNormalDataManager) DaoCreator
                .getNormalDao("nhtsjbdao");
        nhtsjbdao.reloadByDictionary("疾病名称", "疾病编码");
        if (nhtsjbdao.hasDicValue(jbbm)) {
            lb = "T";
        }
        nhjsdao.absolute(nhjsdao.insert(nhjsdao.getRowCount()));
        nhjsdao.setColumnValue("挂号流水", ghls);
        nhjsdao.setColumnValue("门诊单据流水", bxid);
        nhjsdao.setColumnValue("门诊流水", ghls);
        nhjsdao.setColumnValue("农合证号", "" + paramap.get("nhh") + "");
        nhjsdao.setColumnValue("姓名", "" + paramap.get("xm") + "");
        nhjsdao.setColumnValue("补偿类型", lb);
        nhjsdao.setColumnValue("个人现金支付", grzfe);
        nhjsdao.setColumnValue("基金支付金额", jjzfe);
        nhjsdao.setColumnValue("总费用", bcbxf);
        // 收费时间 and 操作时间 come from separate clock reads, so they can differ by a few milliseconds.
        nhjsdao.setColumnValue("收费时间", Long.valueOf(System.currentTimeMillis()));
        nhjsdao.setColumnValue("收费人", "" + paramap.get("useraccount") + "");
        nhjsdao.setColumnValue("CHOSCODE", "" + paramap.get("choscode") + "");
        nhjsdao.setColumnValue("处方或住院号", djh);
        nhjsdao.setColumnValue("操作员", "" + paramap.get("useraccount") + "");
        nhjsdao.setColumnValue("操作时间", Long.valueOf(System.currentTimeMillis()));
        nhjsdao.setColumnValue("状态", "0");
        nhjsdao.setColumnValue("COMPENSATION_RANGE", bcfhbc);
        nhjsdao.setColumnValue("TOTAL_COMPENSATION", ljbcje);
        nhjsdao.setColumnValue("TOTAL_COMPENSATION_NUMBER", ljbccs);
        nhjsdao.setColumnValue("FARMERS_COMPENSATION", bchzylbc);
        nhjsdao.setColumnValue("民政救助总额", bcyljz);
        nhjsdao.setColumnValue("发票号码", fphm);
        nhjsdao.setColumnValue("一般诊疗费报销", ybzlfbx);

        final DxNormalDataManager yplxmxbDao = (DxNormalDataManager) DaoCreator
                .getNormalDao("yplxmxbDao");
        yplxmxbDao.reload();
        final DxNormalDataManager mzfayaoxinxidao = (DxNormalDataManager) DaoCreator
                .getNormalDao("mzfayaoxinxidao");
        mzfayaoxinxidao.reload();

        List<String> ypbms = new ArrayList<String>();
        mzzbdao.setColumnValue("是否结算", "1");
        for (int k = 0; k < dbgrid2.getRowCount(); k++) {
        }
        // Only detail rows with 标志 "0" are collected for the stock query. All other rows skip
        // stock handling.
        for (int m = 0; m < dbgrid2.getRowCount(); m++) {
            String bz = dbgrid2.getColumnValueAsString(m, "标志");
            if ("0".equals(bz)) {
                ypbms.add(dbgrid2.getColumnValueAsString(m, "编码"));
            }
        }

        DxNormalDataManager ypckdao = null;
        // With no such rows, ypckdao stays null, so the stock query, the processYpkc loop and the
        // stock commit are all skipped.
        if (ypbms.size() > 0) {
            ypckdao = (DxNormalDataManager) DaoCreator
                    .getNormalDao("ypckdao");
            String ypbm = "";
            for (int n = 0; n < ypbms.size(); n++) {
                String bm = ypbms.get(n).toString();
                // The codes are joined with OR. A1 and B2 give " 药品编号='A1'  or  药品编号='B2' ".
                ypbm = ypbm + " 药品编号=" + toSqlLiteral(bm) + " ";
                if (n < ypbms.size() - 1)
                    ypbm = ypbm + " or ";
            }
            // Every "length" in the original SQL is replaced by the OR condition. quoteReplacement
            // keeps "$" or "\" in a code from being read as a group reference.
            ypckdao.setSelect(ypckdao.getOrignSql().replaceAll(
                    "length", Matcher.quoteReplacement(ypbm)));
            ypckdao.setNormalParameters(new Object[] { paramap
                    .get("choscode") + "" });
            ypckdao.reload();
        }

        final DxNormalDataManager fypckdao = ypckdao;

        final DxTransactionController trans = new DxTransactionController();
        Object result = trans.execute(new AbstractTransactionCallback() {
            @Override
            public Object doInTransaction(TransactionStatus arg0) {
                // Every DAO is registered before any commit, so all of them belong to one
                // transaction.
                trans.registerDataManager(newsavechufangdao);
                trans.registerDataManager(newsavechufangmxdao);
                trans.registerDataManager(mzzbdao);
                trans.registerDataManager(cunxyzcycfdao);
                trans.registerDataManager(cunzlxmcfdao);
                trans.registerDataManager(mzfayaoxinxidao);
                trans.registerDataManager(yplxmxbDao);
                trans.registerDataManager(nhjsdao);
                if (fypckdao != null) {
                    trans.registerDataManager(fypckdao);
                }
                // Each failed step records its own flag and the callback keeps going. The flag
                // value shows which DAO failed first to be reported.
                if (!newsavechufangdao.commit()) {
                    setExceptionFlag(1);
                }
                if (fypckdao != null) {
                    // Stock is adjusted row by row over all detail rows just built, which cover
                    // every checked prescription. This happens before the detail DAO is committed.
                    // The row index i is passed so processYpkc can work on that detail row.
                    int rowcount = newsavechufangmxdao.getRowCount();
                    for (int i = 0; i < rowcount; i++) {
                        String bz = newsavechufangmxdao
                                .getColumnValueAsString(i, "标志");
                        if ("0".equals(bz)) {
                            String bm = newsavechufangmxdao
                                    .getColumnValueAsString(i, "编码");
                            if (!processYpkc(fypckdao, bm,
                                    newsavechufangmxdao,
                                    mzfayaoxinxidao, yplxmxbDao,
                                    newsavechufangdao, i, paramap)) {
                                setExceptionFlag(11);
                            }
                        }
                    }
                    // The stock DAO is committed only after every drug row has been processed.
                    if (!fypckdao.commit()) {
                        setExceptionFlag(12);
                    }
                }
                if (!newsavechufangmxdao.commit()) {
                    setExceptionFlag(2);
                }
                if (!mzzbdao.commit()) {
                    setExceptionFlag(3);
                }
                if (!cunxyzcycfdao.commit()) {
                    setExceptionFlag(4);
                }
                if (!cunzlxmcfdao.commit()) {
                    setExceptionFlag(10);
                }

                if (!mzfayaoxinxidao.commit()) {
                    setExceptionFlag(7);
                }
                if (!yplxmxbDao.commit()) {
                    setExceptionFlag(8);
                }
                if (!nhjsdao.commit()) {
                    setExceptionFlag(14);
                }

                return "ok";
            }

            @Override
            public boolean doInException() {
                Utils.isNullString(newsavechufangdao.getColumnValueAsString("农合门诊编号"));
                // Every flag set above (1, 2, 3, 4, 7, 8, 10, 11, 12, 14) returns true, as do 5,
                // 6, 15 and 16. Any other value returns false.
                int flag = getExceptionFlag();
                if (flag == 1) {
                    return true;
                } else if (flag == 2) {
                    return true;
                } else if (flag == 3) {
                    return true;
                } else if (flag == 4) {
                    return true;
                } else if (flag == 10) {
                    return true;
                } else if (flag == 5) {
                    return true;
                } else if (flag == 6) {
                    return true;
                } else if (flag == 7) {
                    return true;
                } else if (flag == 8) {
                    return true;
                } else if (flag == 11) {
                    return true;
                } else if (flag == 12) {
                    return true;
                } else if (flag == 14) {
                    return true;
                } else if (flag == 15) {
                    return true;
                } else if (flag == 16) {
                    return true;
                }
                return false;
            }
        });
        // result equals "ok" only when doInTransaction ran to its return. Both branches of the
        // ifls check produce the same print data.
        if ("ok".equals(result)) {
            Object ifls = paramap.get("ifls");
            if (ifls != null && ifls.equals("1")) {
                maps = printDao(fphm, bxid, paramap);
            } else {
                maps = printDao(fphm, bxid, paramap);
            }
        } else {
            maps.put("errcode", "1");
            maps.put("errmsg", "操作失败");
        }
        return maps;
    }

}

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

public class JsHnJsUtil {

	/**
	 * 门诊收费冲销处理
	 * @param mzdjlsh  门诊单据流水
	 * @param paramap  ： bxlx、jsms、dbgrid1、cfhlist、yktlsdao 等
	 * @return errcode、errmsg
	 */
	private static HashMap<String, Object> mzsfcxSuccess(String mzdjlsh, HashMap<String, Object> paramap) {
		// Result map: errcode "0" on success, "1" with errmsg on failure.
		HashMap<String, Object> maps = new HashMap<String, Object>();

		// Appending "" turns a missing key into the text "null". Such a value never equals "1" or
		// "2" and falls into the invoice branch.
		String bxlx = paramap.get("bxlx") + "";// 1 只有此类 是医保
		String jsms = paramap.get("jsms") + "";

		DxNormalDataManager dbgrid1 = (DxNormalDataManager) paramap.get("dbgrid1");// 收费明细
		ArrayList<String> cfhlist = (ArrayList<String>) paramap.get("cfhlist");// 处方号列表
		String cfh = "";// 处方号
		String ccfh = "";// 处方号
		// Takes the first grid row whose prescription number is in cfhlist. If none matches, ccfh
		// stays "" for the invoice lookup.
		for (int i = 0; i < dbgrid1.getRowCount(); i++) {
			cfh = dbgrid1.getColumnValueAsString(i, "处方号");// 重复的处方号
			if (cfhlist.contains(cfh)) {
				ccfh = cfh;
				break;
			}
		}

		DxNormalDataManager yktlsdao = (DxNormalDataManager) paramap.get("yktlsdao"); // 一卡通数据
		String kzt = yktlsdao.getColumnValueAsString("卡状态"); // 卡状态
		String kls = yktlsdao.getColumnValueAsString("流水号"); // 卡流水
		String kbm = yktlsdao.getColumnValueAsString("卡编码"); // 卡编码

		String sbls = mzdjlsh; // 门诊单据流水
		// Copies the card status into 结报属性 on the card row, which is saved with yktlsdao's commit.
		yktlsdao.setColumnValue("结报属性", kzt);
		paramap.put("yktlsdao", yktlsdao);

		// Results keep two decimals. For example, 120.50 minus 20.25 is formatted as "100.25".
		DecimalFormat df = new DecimalFormat("0.00");
		String jjzfe0 = "0"; // 基金支付金额
		String cxfphm = "0";// 冲销的发票号码
		String zhzf = "0"; // 账户支付
		// 获取基金支付金额，回退结算金额
		if (jsms.equals("2") && bxlx.equals("1")) {// 处方生成，没发票号

			DxNormalDataManager ybjsfindjlsdao = DaoCreator.getNormalDao("ybjsfindjlsdao");
			ybjsfindjlsdao.reload(new Object[] {paramap.get("choscode"), kls, kbm, mzdjlsh });
			// With no settlement row, jjzfe0 stays "0" and nothing is subtracted.
			if (ybjsfindjlsdao.getRowCount() > 0) {
				ybjsfindjlsdao.first();
				paramap.put("hnybjzdjid", ybjsfindjlsdao.getColumnValueAsString("挂号流水"));
				paramap.put("hnybjzlsh", ybjsfindjlsdao.getColumnValueAsString("门诊流水"));
				jjzfe0 = ybjsfindjlsdao.getColumnValueAsString("基金支付金额");
				zhzf = ybjsfindjlsdao.getColumnValueAsString("账户支付"); // 账户支付
			}
			String jjzfe = yktlsdao.getColumnValueAsString("医保结算金额"); // 基金总 金额
			String ybgezh = yktlsdao.getColumnValueAsString("医保个人账户"); // 个人账户
			if (jjzfe.length() == 0) {
				jjzfe = "0";
			}
			if (ybgezh.length() == 0) {
				ybgezh = "0";
			}

			yktlsdao.setColumnValue("医保结算金额", df.format(Float.parseFloat(jjzfe) - Float.parseFloat(jjzfe0)));
			yktlsdao.setColumnValue("医保个人账户", df.format(Float.parseFloat(jjzfe) - Float.parseFloat(jjzfe0)));
		} else { // 有 处方号 和 发票号
			// 查发票号
			DxNormalDataManager getfphmdao = DaoCreator.getNormalDao("getfphmdao"); // 根据处方号查发票号
			getfphmdao.reload(new Object[] {paramap.get("choscode"), ccfh });
			getfphmdao.first();
			cxfphm = getfphmdao.getColumnValueAsString("发票号码");
			// Stored so the 农合结算表 status update inside the transaction can filter on it.
			paramap.put("cxfphm", cxfphm);
			DxNormalDataManager getjjzfjedao = DaoCreator.getNormalDao("getjjzfjedao");
			getjjzfjedao.reload(new Object[] { paramap.get("choscode") + "", kls, mzdjlsh });
			if (getjjzfjedao.getRowCount() > 0) {
				getjjzfjedao.first();
				jjzfe0 = getjjzfjedao.getColumnValueAsString("基金支付金额");
			}

			String jjzfe = yktlsdao.getColumnValueAsString("农合结算金额"); // 基金总 金额
			if (jjzfe.length() == 0) {
				jjzfe = "0";
			}
			yktlsdao.setColumnValue("农合结算金额", df.format(Float.parseFloat(jjzfe) - Float.parseFloat(jjzfe0))); // 需要回退的金额
		}

		String choscode = (String) paramap.get("choscode");
		// =======================================更新表=========================================================
		// 按发票号码查询各医嘱表
		DxNormalDataManager mzyzksjzbByFphmDao = DaoCreator.getNormalDao("mzyzksjzbByFphmDao");
		mzyzksjzbByFphmDao.reload(new Object[] {choscode, kls, cxfphm, mzdjlsh });
		DxNormalDataManager mzyzxzccfbByFphmDao = DaoCreator.getNormalDao("mzyzxzccfbByFphmDao");
		mzyzxzccfbByFphmDao.reload(new Object[] {choscode, kls, cxfphm, mzdjlsh });
		DxNormalDataManager mzyzfzjcbByFphmDao = DaoCreator.getNormalDao("mzyzfzjcbByFphmDao");
		mzyzfzjcbByFphmDao.reload(new Object[] {choscode, kls, cxfphm, mzdjlsh });

		DxNormalDataManager mzcfnewdao = DaoCreator.getNormalDao("mzcfnewdao");// 门诊处方表
		// Unlike the other tables, the prescription table is loaded by card serial alone.
		mzcfnewdao.reload(new Object[] { kls });
		DxNormalDataManager cfmxnewdao = DaoCreator.getNormalDao("cfmxnewdao");// 门诊处方明细表
		cfmxnewdao.reload(new Object[] {choscode, kls });
		DxNormalDataManager mzyzfzjcmxbDao = DaoCreator.getNormalDao("mzyzfzjcmxbDao");// 辅助检查明细表
		mzyzfzjcmxbDao.reload(new Object[] {choscode, kls });
		DxNormalDataManager mzyzxzccfmxbDao = DaoCreator.getNormalDao("mzyzxzccfmxbDao");// 西中成明细表
		mzyzxzccfmxbDao.reload(new Object[] {choscode, kls });
		DxNormalDataManager yktxflsdao = DaoCreator.getNormalDao("yktxflsdao");// 费用流水
		yktxflsdao.reload(new Object[] {choscode, kls });
		// 要处理的药品合并到相同的后再更新
		LinkedHashMap<String, String> ypmap = new LinkedHashMap<String, String>();
		DxNormalDataManager kcxsjlbdao = DaoCreator.getNormalDao("kcxsjlbdao");// 库存销售记录表
		kcxsjlbdao.reload();

		// One timestamp is shared by every reversal, card and stock row of this call.
		java.sql.Timestamp curTimestamp = new java.sql.Timestamp(System.currentTimeMillis());// 当前时间
		// 1、医嘱科室记账
		for (int i = 0; i < mzyzksjzbByFphmDao.getRowCount(); i++) {
			mzyzksjzbByFphmDao.setColumnValue(i, "上报流水", "");
			mzyzksjzbByFphmDao.setColumnValue(i, "是否上报", "0");
			mzyzksjzbByFphmDao.setColumnValue(i, "iscxsb", "0");
			cfh = mzyzksjzbByFphmDao.getColumnValueAsString(i, "处方号");
			// local moves mzcfnewdao's cursor to this prescription, so the unindexed writes below
			// change that row. A missing prescription returns errcode "1" before any commit is
			// attempted.
			if (!mzcfnewdao.local("处方号", cfh)) {
				maps.put("errcode", "1");
				maps.put("errmsg", "处方号：" + cfh + "在门诊处方表中找不到。");
				return maps;
			}
			mzcfnewdao.setColumnValue("上报流水", "");
			mzcfnewdao.setColumnValue("上传标志", "0");
		}
		int rowids[];
		// 2、辅助检查
		for (int j = 0; j < mzyzfzjcbByFphmDao.getRowCount(); j++) { // 辅助检查
			mzyzfzjcbByFphmDao.setColumnValue(j, "上报流水", "");
			mzyzfzjcbByFphmDao.setColumnValue(j, "是否上报", "0");
			mzyzfzjcbByFphmDao.setColumnValue(j, "iscxsb", "0");

			cfh = mzyzfzjcbByFphmDao.getColumnValueAsString(j, "处方号");
			if (!mzcfnewdao.local("处方号", cfh)) {
				maps.put("errcode", "1");
				maps.put("errmsg", "处方号：" + cfh + "在门诊处方表中找不到。");
				return maps;
			}
			mzcfnewdao.setColumnValue("上报流水", "");
			mzcfnewdao.setColumnValue("上传标志", "0");

			rowids = mzyzfzjcmxbDao.finds("处方号", cfh);
			if (rowids != null && rowids.length > 0) {
				int rowid = 0;
				int k;
				for (int r = 0; r < rowids.length; r++) {
					rowid = rowids[r];
					String jczt = mzyzfzjcmxbDao.getColumnValueAsString(rowid, "检查状态");
					// A blank 检查状态 counts as "0", so such rows qualify for reversal in the non-"1"
					// mode.
					if (jczt == null || jczt.trim().length() == 0) {
						jczt = "0";
					}

					// In mode "1" every detail row is marked charged and reversed. In other modes
					// only rows whose status is not "1" and that were pre-deducted (是否预扣费 "1") are
					// reversed.
					if(jsms.equals("1")) {
						mzyzfzjcmxbDao.setColumnValue(rowid, "是否收费", "1");
						mzyzfzjcmxbDao.setColumnValue(rowid, "检查状态", "1");
						String rkey = mzyzfzjcmxbDao.getColumnValueAsString(rowid, "rkey");// 主键
						k = cfmxnewdao.find(new String[] { "处方号", "关联ID", "ISZF" }, new Object[] { cfh, rkey, "0" });
						if (k >= 0) {
							long seq = SequenceUtil.getNextId("门诊处方明细表");
							// Appending at getRowCount leaves existing row indexes unchanged, so k
							// still points at the original row. absolute moves the cursor to the
							// new row, so copyRow and the unindexed setColumnValue calls below
							// write to the reversal row.
							cfmxnewdao.absolute(cfmxnewdao.insert(cfmxnewdao.getRowCount()));
							// The original row is flagged before copyRow runs, so the reversal row
							// inherits the same flag.
							cfmxnewdao.setColumnValue(k, "发药状态", "1");
							cfmxnewdao.copyRow(cfmxnewdao.getRow(k)); // 明细表 退费一行数据
							// The amount is negated, for example 35 becomes -35. Adding je to
							// 已花费金额, 花费金额 and the prescription totals therefore lowers them by the
							// refunded amount.
							String je = MathUtil.multiply(cfmxnewdao.getColumnValue("金额"), -1);// 金额
							String tysl = MathUtil.multiply(cfmxnewdao.getColumnValue("数量"), -1);// 数量
							cfmxnewdao.setColumnValue("自动编码", seq);
							cfmxnewdao.setColumnValue("操作员", paramap.get("useraccount") + "");
							cfmxnewdao.setColumnValue("数量", tysl);
							cfmxnewdao.setColumnValue("金额", je);
							// The reversal row points back to the 自动编码 of the original row it
							// cancels.
							cfmxnewdao.setColumnValue("退费ID", cfmxnewdao.getColumnValue(k, "自动编码"));
							cfmxnewdao.setColumnValue("发药状态", "1");
							cfmxnewdao.setColumnValue("退费申请人", paramap.get("useraccount"));
							cfmxnewdao.setColumnValue("退费申请时间", curTimestamp);
							cfmxnewdao.setColumnValue("退费执行人", paramap.get("useraccount"));
							cfmxnewdao.setColumnValue("退费执行时间", curTimestamp);
							cfmxnewdao.setColumnValue("KLS", kls);
							yktlsdao.setColumnValue("已花费金额", MathUtil.add((Object) yktlsdao.getColumnValue("已花费金额"), (Object) je));
							// Card expense rows are matched on 类型 equal to the prescription
							// number. An existing row has je added to it; otherwise a new row is
							// created holding je.
							if (yktxflsdao.local("类型", cfh)) { // 卡消费流水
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
							// 更新门诊处方表金额
							mzcfnewdao.setColumnValue("总金额", MathUtil.add((Object) mzcfnewdao.getColumnValue("总金额"), (Object) je));
							mzcfnewdao.setColumnValue("实收金额", MathUtil.add((Object) mzcfnewdao.getColumnValue("实收金额"), (Object) je));
							mzcfnewdao.setColumnValue("执行金额", MathUtil.add((Object) mzcfnewdao.getColumnValue("执行金额"), (Object) je));
						}
					} else if (!jczt.equals("1")) {
						mzyzfzjcmxbDao.setColumnValue(rowid, "是否收费", "0");
						String rkey = mzyzfzjcmxbDao.getColumnValueAsString(rowid, "rkey");// 主键
						k = cfmxnewdao.find(new String[] { "处方号", "关联ID", "ISZF", "是否预扣费" },
								new Object[] { cfh, rkey, "0", "1" });
						if (k >= 0) {
							long seq = SequenceUtil.getNextId("门诊处方明细表");
							cfmxnewdao.absolute(cfmxnewdao.insert(cfmxnewdao.getRowCount()));
							// ISZF is set on the original before the copy, so a second find with
							// ISZF "0" no longer matches this row. The copy also carries ISZF "1".
							cfmxnewdao.setColumnValue(k, "ISZF", "1");
							cfmxnewdao.copyRow(cfmxnewdao.getRow(k)); // 明细表 退费一行数据
							String je = MathUtil.multiply(cfmxnewdao.getColumnValue("金额"), -1);// 金额
							String tysl = MathUtil.multiply(cfmxnewdao.getColumnValue("数量"), -1);// 数量
							cfmxnewdao.setColumnValue("自动编码", seq);
							cfmxnewdao.setColumnValue("操作员", paramap.get("useraccount"));
							cfmxnewdao.setColumnValue("数量", tysl);
							cfmxnewdao.setColumnValue("金额", je);
							cfmxnewdao.setColumnValue("退费ID", cfmxnewdao.getColumnValue(k, "自动编码"));
							cfmxnewdao.setColumnValue("ISZF", "1"); // 退费标志
							cfmxnewdao.setColumnValue("退费申请人", paramap.get("useraccount"));
							cfmxnewdao.setColumnValue("退费申请时间", curTimestamp);
							cfmxnewdao.setColumnValue("退费执行人", paramap.get("useraccount") + "");
							cfmxnewdao.setColumnValue("退费执行时间", curTimestamp);
							cfmxnewdao.setColumnValue("kfsj", curTimestamp);
							yktlsdao.setColumnValue("已花费金额", MathUtil.add((Object) yktlsdao.getColumnValue("已花费金额"), (Object) je));
							if (yktxflsdao.local("类型", cfh)) { // 卡消费流水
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
							// 更新门诊处方表金额
							mzcfnewdao.setColumnValue("总金额", MathUtil.add((Object) mzcfnewdao.getColumnValue("总金额"), (Object) je));
							mzcfnewdao.setColumnValue("实收金额", MathUtil.add((Object) mzcfnewdao.getColumnValue("实收金额"), (Object) je));
							mzcfnewdao.setColumnValue("执行金额", MathUtil.add((Object) mzcfnewdao.getColumnValue("执行金额"), (Object) je));
						}
					}
				}
			}

		}
		// 3、西中成药
		for (int j = 0; j < mzyzxzccfbByFphmDao.getRowCount(); j++) { // 西中成药
			mzyzxzccfbByFphmDao.setColumnValue(j, "上报流水", "");
			mzyzxzccfbByFphmDao.setColumnValue(j, "是否上报", "0");
			mzyzxzccfbByFphmDao.setColumnValue(j, "iscxsb", "0");
			String fyzt = mzyzxzccfbByFphmDao.getColumnValueAsString(j, "发药状态");
			cfh = mzyzxzccfbByFphmDao.getColumnValueAsString(j, "处方号");
			if (fyzt == null || fyzt.length() == 0) {
				fyzt = "0";
			}
			if ("0".equals(fyzt)) { // 未发药
				if( jsms.equals("1") ) {	
					mzyzxzccfbByFphmDao.setColumnValue(j, "是否收费", "1");
				} else {
					mzyzxzccfbByFphmDao.setColumnValue(j, "是否收费", "0");
				}
			}
			if (!mzcfnewdao.local("处方号", cfh)) {
				maps.put("errcode", "1");
				maps.put("errmsg", "his系统冲销失败，请联系管理员");
				return maps;
			}
			mzcfnewdao.setColumnValue("上报流水", "");
			mzcfnewdao.setColumnValue("上传标志", "0");

			rowids = mzyzxzccfmxbDao.finds("处方号", cfh);
			if (rowids != null && rowids.length > 0) {
				int rowid = 0;
				int k;
				String jczt = "0";
				for (int l = 0; l < rowids.length; l++) {
					rowid = rowids[l];
					// Unlike 检查状态 above, a blank 发药状态 is not defaulted. In the non-"1" branch only
					// an explicit "0" qualifies.
					jczt = mzyzxzccfmxbDao.getColumnValueAsString(rowid, "发药状态");
					if(jsms.equals("1")) {
						mzyzxzccfmxbDao.setColumnValue(rowid, "是否收费", "1");
						mzyzxzccfmxbDao.setColumnValue(rowid, "发药状态", "1");
						String rkey = mzyzxzccfmxbDao.getColumnValueAsString(rowid, "rkey");// 主键
						int krows[] = cfmxnewdao.finds(new String[] { "处方号", "关联ID", "ISZF" },
								new Object[] { cfh, rkey, "0" });
						if (krows.length >= 0) {
							// One detail id is reserved for each matched row, and ids[s] pairs
							// with krows[s]. When nothing matches, the loop body does not run.
							long ids[] = SequenceUtil.getNextIds("门诊处方明细表", krows.length);
							long seq = 0;
							for (int s = 0; s < krows.length; s++) {
								k = krows[s];
								seq = ids[s];
								cfmxnewdao.setColumnValue(k, "发药状态", "1");
								cfmxnewdao.absolute(cfmxnewdao.insert(cfmxnewdao.getRowCount()));
								cfmxnewdao.copyRow(cfmxnewdao.getRow(k)); // 明细表 退费一行数据

								String je = MathUtil.multiply(cfmxnewdao.getColumnValue("金额"), -1);// 金额
								String tysl = MathUtil.multiply(cfmxnewdao.getColumnValue("数量"), -1);// 数量

								cfmxnewdao.setColumnValue("自动编码", seq);
								cfmxnewdao.setColumnValue("操作员", paramap.get("useraccount") + "");
								cfmxnewdao.setColumnValue("数量", tysl);
								cfmxnewdao.setColumnValue("金额", je);
								cfmxnewdao.setColumnValue("退费ID", cfmxnewdao.getColumnValue(k, "自动编码"));
								// 退费标志
								if( jsms.equals("1") ) {
									cfmxnewdao.setColumnValue("发药状态", "1");
								} else {
									cfmxnewdao.setColumnValue("ISZF", "1");
								}
								cfmxnewdao.setColumnValue("退费申请人", paramap.get("useraccount") + "");
								cfmxnewdao.setColumnValue("退费申请时间", curTimestamp);
								cfmxnewdao.setColumnValue("退费执行人", paramap.get("useraccount") + "");
								cfmxnewdao.setColumnValue("退费执行时间", curTimestamp);
								cfmxnewdao.setColumnValue("处方时间", curTimestamp);
								yktlsdao.setColumnValue("已花费金额", MathUtil.add((Object) yktlsdao.getColumnValue("已花费金额"), (Object) je));
								long zdbm = SequenceUtil.getNextId("库存销售记录表");
								String bm = cfmxnewdao.getColumnValueAsString(k, "编码");
								String kcls = cfmxnewdao.getColumnValueAsString(k, "药品辅助编码");
								// The quantity is read from the original row k, so it is positive.
								// That positive value is what the sale record gets and what is
								// added back to 库存数量.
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
								kcxsjlbdao.setColumnValue("操作人", paramap.get("useraccount") + "");
								kcxsjlbdao.setColumnValue("卡流水", yktlsdao.getColumnValue("流水号"));
								kcxsjlbdao.setColumnValue("病人姓名", yktlsdao.getColumnValue("病人姓名"));
								// Links the sale record to the 自动编码 of the reversal detail row
								// created above.
								kcxsjlbdao.setColumnValue("费用ID", seq);
								String ypkey = bm + "-" + kcls;
								// split("&") on the stored value yields bm, kcls, quantity and
								// choscode at indexes 0 to 3. Only the quantity is accumulated.
								if (ypmap.containsKey(ypkey)) {
									String value = ypmap.get(ypkey).toString();
									String v[] = new String[3];
									v = value.split("&");
									sl = MathUtil.add(sl, v[2]);
									ypmap.put(ypkey, v[0] + "&" + v[1] + "&" + sl + "&" + v[3]);
								} else {
									ypmap.put(ypkey, bm + "&" + kcls + "&" + sl + "&" + paramap.get("choscode"));
								}
								if (yktxflsdao.local("类型", cfh)) { // 卡消费流水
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
								// 更新门诊处方表金额
								mzcfnewdao.setColumnValue("总金额", MathUtil.add((Object) mzcfnewdao.getColumnValue("总金额"), (Object) je));
								mzcfnewdao.setColumnValue("实收金额", MathUtil.add((Object) mzcfnewdao.getColumnValue("实收金额"), (Object) je));
								mzcfnewdao.setColumnValue("执行金额", MathUtil.add((Object) mzcfnewdao.getColumnValue("执行金额"), (Object) je));
							}
						}
					} else if (jczt.equals("0")) {
						mzyzxzccfmxbDao.setColumnValue(rowid, "是否收费", "0");
						String rkey = mzyzxzccfmxbDao.getColumnValueAsString(rowid, "rkey");// 主键
						int krows[] = cfmxnewdao.finds(new String[] { "处方号", "关联ID", "ISZF", "是否预扣费" },
								new Object[] { cfh, rkey, "0", "1" });
						if (krows.length >= 0) {
							long ids[] = SequenceUtil.getNextIds("门诊处方明细表", krows.length);
							long seq = 0;
							for (int s = 0; s < krows.length; s++) {
								k = krows[s];
								seq = ids[s];
								cfmxnewdao.setColumnValue(k, "ISZF", "1");
								cfmxnewdao.absolute(cfmxnewdao.insert(cfmxnewdao.getRowCount()));
								cfmxnewdao.copyRow(cfmxnewdao.getRow(k)); // 明细表 退费一行数据
								String je = MathUtil.multiply(cfmxnewdao.getColumnValue("金额"), -1);// 金额
								String tysl = MathUtil.multiply(cfmxnewdao.getColumnValue("数量"), -1);// 数量
								cfmxnewdao.setColumnValue("自动编码", seq);
								cfmxnewdao.setColumnValue("操作员", paramap.get("useraccount"));
								cfmxnewdao.setColumnValue("数量", tysl);
								cfmxnewdao.setColumnValue("金额", je);
								cfmxnewdao.setColumnValue("退费ID", cfmxnewdao.getColumnValue(k, "自动编码"));
								// 退费标志
								if( jsms.equals("1") ) {
									cfmxnewdao.setColumnValue("发药状态", "1");
								} else {
									cfmxnewdao.setColumnValue("ISZF", "1");
								}
								cfmxnewdao.setColumnValue("退费申请人", paramap.get("useraccount") + "");
								cfmxnewdao.setColumnValue("退费申请时间", curTimestamp);
								cfmxnewdao.setColumnValue("退费执行人", paramap.get("useraccount"));
								cfmxnewdao.setColumnValue("退费执行时间", curTimestamp);
								cfmxnewdao.setColumnValue("处方时间", curTimestamp);
								yktlsdao.setColumnValue("已花费金额", MathUtil.add((Object) yktlsdao.getColumnValue("已花费金额"), (Object) je));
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
								kcxsjlbdao.setColumnValue("操作人", paramap.get("useraccount") + "");
								kcxsjlbdao.setColumnValue("卡流水", yktlsdao.getColumnValue("流水号"));
								kcxsjlbdao.setColumnValue("病人姓名", yktlsdao.getColumnValue("病人姓名"));
								kcxsjlbdao.setColumnValue("费用ID", seq);
								String ypkey = bm + "-" + kcls;
								if (ypmap.containsKey(ypkey)) {
									String value = ypmap.get(ypkey).toString();
									String v[] = new String[3];
									v = value.split("&");
									sl = MathUtil.add(sl, v[2]);
									ypmap.put(ypkey, v[0] + "&" + v[1] + "&" + sl + "&" + v[3]);
								} else {
									ypmap.put(ypkey, bm + "&" + kcls + "&" + sl + "&" + paramap.get("choscode"));
								}
								if (yktxflsdao.local("类型", cfh)) { // 卡消费流水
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
								// 更新门诊处方表金额
								mzcfnewdao.setColumnValue("总金额", MathUtil.add((Object) mzcfnewdao.getColumnValue("总金额"), (Object) je));
								mzcfnewdao.setColumnValue("实收金额", MathUtil.add((Object) mzcfnewdao.getColumnValue("实收金额"), (Object) je));
								mzcfnewdao.setColumnValue("执行金额", MathUtil.add((Object) mzcfnewdao.getColumnValue("执行金额"), (Object) je));
							}
						}
					}

				}
			}

		}

		DxNormalDataManager fpzfdao = DaoCreator.getNormalDao("fpzfdao");
		// The invoice is voided (状态 "4") only outside insurance-only mode. The same test decides
		// below whether fpzfdao is registered and committed.
		if (!jsms.equals("2") || !bxlx.equals("1")) { // 非 只有医保结算 情况
			fpzfdao.reload(new Object[] {choscode + "", kls, cxfphm });
			if (fpzfdao.getRowCount() > 0) {
				fpzfdao.first();
				fpzfdao.setColumnValue("发票状态", "4");
				fpzfdao.setColumnValue("作废人", paramap.get("useraccount") + "");
				fpzfdao.setColumnValue("作废日期", new Timestamp(System.currentTimeMillis()));
			}
		}

		String ffphm = cxfphm; // 释放 的 发票号
		// 按医院加锁，串行执行冲销
		synchronized (SynLockCreator.getInstance().getLock(paramap.get("choscode") + "", "cx")) {
			System.out.println("----------1------卡流水" + kls + "|" + mzdjlsh + "农合医保系统冲销成功。");
			DxTransactionController trans = new DxTransactionController();

			// Each numbered flag set during the save names the table that failed, and the handler
			// prints the matching message.
			Object result = trans.execute(new AbstractTransactionCallback() {

				@Override
				public boolean doInException() {
					int flag = getExceptionFlag();
					if (flag == 1) {
						System.out.println("一卡通业务保存失败");
						return true;
					}
					if (flag == 2) {
						System.out.println("门诊医嘱科室记账表保存失败");
						return true;
					}
					if (flag == 3) {
						System.out.println("门诊医嘱西中成处方表保存失败");
						return true;
					}
					if (flag == 4) {
						System.out.println("门诊医嘱辅助检查表保存失败");
						return true;
					}
					if (flag == 5) {
						System.out.println("门诊处方表保存失败");
						return true;
					}
					if (flag == 6) {
						System.out.println("农合结算表保存失败");
						return true;
					}
					if (flag == 7) {
						System.out.println("农合结算表保存失败");
						return true;
					}
					if (flag == 8) {
						System.out.println("医保结算表保存失败");
						return true;
					}
					if (flag == 9) {
						System.out.println("医保结算表保存失败");
						return true;
					}
					if (flag == 10) {
						System.out.println("门诊处方明细表保存失败");
						return true;
					}
					if (flag == 11) {
						System.out.println("门诊医嘱辅助检查明细表保存失败");
						return true;
					}
					if (flag == 12) {
						System.out.println("门诊医嘱西中成处方明细表保存失败");
						return true;
					}
					if (flag == 13) {
						System.out.println("一卡通花费流水保存失败");
						return true;
					}
					if (flag == 14) {
						System.out.println("库存销售记录表保存失败");
						return true;
					}
					if (flag == 15) {
						System.out.println("库存药品表保存失败");
						return true;
					}
					if (flag == 16) {
						System.out.println("统印发票保存失败");
						return true;
					}
					if (flag == 17) {
						System.out.println("门诊处方作废发票保存失败");
						return true;
					}

					return false;
				}

				@Override
				public Object doInTransaction(TransactionStatus arg0) {
					// All data managers are registered before any commit so their saves belong to
					// this transaction.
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

					if (!jsms.equals("2") || !bxlx.equals("1")) { // 非 只有医保结算 情况
						trans.registerDataManager(fpzfdao);
						if (!fpzfdao.commit()) {
							setExceptionFlag(16);
						}

						// 清除门诊处方表的打印标志和发票号码
						if (!jsms.equals("1")) {
							DxSqlUpdate upd = new DxSqlUpdate(trans.getDataSource(),
									"update 门诊处方表 set 是否打印=?,发票号码=? where 是否打印='1' and choscode=? and  发票号码=? and 卡流水=? ",
									null);
							upd.declareParameter(Types.VARCHAR);
							upd.declareParameter(Types.VARCHAR);
							upd.declareParameter(Types.VARCHAR);
							upd.declareParameter(Types.VARCHAR);
							upd.declareParameter(Types.VARCHAR);
							int[] rt = upd.update(
									new Object[] { "0", "", choscode, ffphm, dbgrid1.getColumnValue("卡流水") });
							if (rt[0] <= 0) {
								setExceptionFlag(17);
							}
						}
					}

					if (!yktlsdao.commit()) {
						setExceptionFlag(1);
					}

					DxSqlUpdate upd = null;
					int rt[] = null;
					if (jsms.equals("2") && bxlx.equals("1")) {// 处方生成，没发票号
						// 插入医保结算表冲销记录
						upd = new DxSqlUpdate(trans.getDataSource(),
								"insert into 医保结算表  (卡流水,卡编码,挂号流水,门诊单据流水,门诊流水,农合证号,姓名,性别,年龄,补偿类型,账户支付,个人现金支付,基金支付金额,总费用,收费时间,收费人,choscode,处方或住院号,住院流水,民政救助总额,"
										+ "计生救助总额,残联救助总额,操作员,操作时间,状态,结报属性)  select 卡流水,卡编码,挂号流水,门诊单据流水,门诊流水,农合证号,姓名,性别,年龄,补偿类型,账户支付*-1 账户支付,个人现金支付*-1 个人现金支付,基金支付金额*-1 基金支付金额,总费用*-1 总费用,收费时间,收费人,choscode,处方或住院号,住院流水,民政救助总额,"
										+ "计生救助总额,残联救助总额,? 操作员,sysdate 操作时间,状态,(select (case b.卡状态 when '1' then '1' else '2' end) from 一卡通业务 b where b.流水号=a.卡流水 and b.卡编码=a.卡编码) as 卡状态"
										+ "  from 医保结算表  a  where choscode = ? and 卡流水=? and 门诊单据流水 = ?",
								new String[] { "医保结算表" });
						upd.declareParameter(Types.VARCHAR);
						upd.declareParameter(Types.VARCHAR);
						upd.declareParameter(Types.VARCHAR);
						upd.declareParameter(Types.VARCHAR);
						// The order must match the placeholders: operator, choscode, 卡流水, 门诊单据流水.
						rt = upd.update(new Object[] { paramap.get("useraccount") + "", paramap.get("choscode") + "", kls, sbls });
						if (rt == null || rt[0] <= 0) {
							setExceptionFlag(6);
						}
						System.out.println("----------0------" + rt[0]);
						// 更新
						upd = new DxSqlUpdate(trans.getDataSource(),
								"update 医保结算表  set 状态='1' where  choscode = ? and 卡流水=? and 门诊单据流水 = ?", null);
						upd.declareParameter(Types.VARCHAR);
						upd.declareParameter(Types.VARCHAR);
						upd.declareParameter(Types.VARCHAR);
						rt = upd.update(new Object[] { paramap.get("choscode") + "", kls, sbls });
						if (rt == null || rt[0] <= 0) {
							setExceptionFlag(7);
						}

					} else { // 有 处方号/发票号
						// Same reversal as the insurance branch, but the copy also keeps 发票号码. The
						// status update additionally filters on the voided invoice number.
						upd = new DxSqlUpdate(trans.getDataSource(),
								"insert into 农合结算表  (卡流水,卡编码,挂号流水,门诊单据流水,门诊流水,农合证号,姓名,性别,年龄,补偿类型,账户支付,个人现金支付,基金支付金额,总费用,收费时间,收费人,choscode,处方或住院号,住院流水,民政救助总额,"
										+ "计生救助总额,残联救助总额,操作员,操作时间,状态,结报属性,发票号码)  select 卡流水,卡编码,挂号流水,门诊单据流水,门诊流水,农合证号,姓名,性别,年龄,补偿类型,账户支付*-1 账户支付,"
										+ "个人现金支付*-1 个人现金支付,基金支付金额*-1 基金支付金额,总费用*-1 总费用,收费时间,收费人,choscode,处方或住院号,住院流水,民政救助总额,"
										+ "计生救助总额,残联救助总额,? 操作员,sysdate 操作时间,状态,(select (case b.卡状态 when '1' then '1' else '2' end) from 一卡通业务 b where b.流水号=a.卡流水 and b.卡编码=a.卡编码) as 卡状态,发票号码"
										+ "  from 农合结算表  a  where choscode = ? and 卡流水=? and 门诊单据流水 = ?",
								new String[] { "农合结算表" });
						upd.declareParameter(Types.VARCHAR);
						upd.declareParameter(Types.VARCHAR);
						upd.declareParameter(Types.VARCHAR);
						upd.declareParameter(Types.VARCHAR);
						rt = upd.update(new Object[] { paramap.get("useraccount") + "", paramap.get("choscode") + "", kls, sbls });
						if (rt == null || rt[0] <= 0) {
							setExceptionFlag(6);
						}

						System.out.println("----------0------" + rt[0]);
						// 更新
						upd = new DxSqlUpdate(trans.getDataSource(),
								"update 农合结算表  set 状态='1' where  choscode = ? and 卡流水=? and 门诊单据流水 = ? and 发票号码 = ?", null);
						upd.declareParameter(Types.VARCHAR);
						upd.declareParameter(Types.VARCHAR);
						upd.declareParameter(Types.VARCHAR);
						upd.declareParameter(Types.VARCHAR);
						rt = upd.update(new Object[] {paramap.get("choscode") + "", kls, sbls,
								paramap.get("cxfphm") + "" });

						if (rt == null || rt[0] <= 0) {
							setExceptionFlag(7);
						}
					}

					if (!mzyzksjzbByFphmDao.commit()) {
						setExceptionFlag(2);
					}
					if (!mzyzxzccfbByFphmDao.commit()) {
						setExceptionFlag(3);
					}
					if (!mzyzfzjcbByFphmDao.commit()) {
						setExceptionFlag(4);
					}
					if (!mzcfnewdao.commit()) {
						setExceptionFlag(5);
					}
					if (!cfmxnewdao.commit()) {
						setExceptionFlag(10);
					}
					if (!mzyzfzjcmxbDao.commit()) {
						setExceptionFlag(11);
					}
					if (!mzyzxzccfmxbDao.commit()) {
						setExceptionFlag(12);
					}
					if (!yktxflsdao.commit()) {
						setExceptionFlag(13);
					}

					if (!kcxsjlbdao.commit()) {
						setExceptionFlag(14);
					}

					// Adds each merged quantity back to stock for that hospital, drug and batch.
					// Any result other than exactly one updated row sets flag 15.
					Iterator ite = ypmap.entrySet().iterator();
					while (ite.hasNext()) {
						Map.Entry entry = (Map.Entry) ite.next();
						String value = entry.getValue().toString();
						String v[] = value.split("&");
						// 回补库存数量
						DxSqlUpdate update_YP = new DxSqlUpdate(trans.getDataSource(),
								"update 库存药品 set 库存数量=库存数量+?  where cHosCode=? and 药品编号=? and 库存流水=?",
								new String[] { "库存药品" });
						update_YP.declareParameter(new SqlParameter(Types.VARCHAR));
						update_YP.declareParameter(new SqlParameter(Types.VARCHAR));
						update_YP.declareParameter(new SqlParameter(Types.VARCHAR));
						update_YP.declareParameter(new SqlParameter(Types.VARCHAR));
						// The order follows the placeholders: quantity, choscode, drug number,
						// batch.
						int result[] = update_YP.update(new Object[] { v[2], v[3], v[0], v[1] });
						if (result[0] != 1) {
							setExceptionFlag(15);
						}
					}
					// The caller treats only "ok" as success; any other result reports that a
					// manual reversal is needed.
					return "ok";
				}
			});

			if ("ok".equals(result)) { // 成功
				if (jsms.equals("2") && bxlx.equals("1")) {// 处方生成，没发票号
					maps.put("errmsg", "his系统冲销成功。");
				} else {
					if (jsms.equals("1")) {
						maps.put("errcode", "0");
						maps.put("errmsg", "冲销成功。\n退费金额为" + paramap.get("tfje") + "元\n" + "发票作废成功，是否打印作废标识");
					} else {
						maps.put("errmsg", "冲销成功。\n发票作废成功");
					}
				}
				System.out.println("his系统冲销成功，刷新执行成功。");
				DxNormalDataManager cfmxbdao = DaoCreator.getNormalDao("cfmxbdao");
				cfmxbdao.reload(new Object[] {choscode, paramap.get("kls") + "" });
				maps.put("errcode", "0");
				maps.put("errmsg", "his系统冲销成功，刷新执行成功。");
				return maps;
			} else { // his系统冲销失败,进行手工冲销
				maps.put("errcode", "1");
				maps.put("errmsg", "his系统冲销失败,进行手工冲销。");
				return maps;
			}
		}
	}

}

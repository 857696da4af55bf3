package com.zennoro.su;

import com.wat.core.config.DaoCreator;
import com.wat.core.dal.DxNormalDataManager;
import com.wat.core.dal.DxTransactionController;
import com.wat.core.dal.operate.DxSqlUpdate;
import com.wat.core.dal.transaction.TransactionStatus;
import com.wat.core.dal.transaction.support.AbstractTransactionCallback;
import com.wat.core.util.MathUtil;
import com.wat.delphi.util.BarcodeImageCreator;
import com.wat.delphi.util.Delphi;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class JsCunJsUtil {

	/*校验药品库存是否充足*/
	private static HashMap<String, Object> getNewje(HashMap<String, Object> paramap) {
		// LinkedHashMap keeps first-seen order, so the stock check walks codes in grid order and
		// the message names the first failing code in that order.
		Map<String, String> ypbms = new LinkedHashMap<String, String>();
		Map<String, String> ypmcs = new HashMap<String, String>();
		DxNormalDataManager dbgrid2 = (DxNormalDataManager) paramap.get("dbgrid2");
		HashMap<String, Object> maps = new HashMap<String, Object>();
		maps.put("errcode", "0");
		maps.put("errmsg", "\u6210\u529f");
		for (int i = 0; i < dbgrid2.getRowCount(); i++) {
			// Only rows whose marker column equals "0" are counted. Rows that share a code are
			// summed, so rows of 2 and 3 for one code are checked as 5.
			if ("0".equals(dbgrid2.getColumnValueAsString(i, "\u6807\u5fd7"))) {
				String sl = dbgrid2.getColumnValueAsString(i, "\u6570\u91cf");
				String bm = dbgrid2.getColumnValueAsString(i, "\u7f16\u7801");
				String mc = dbgrid2.getColumnValueAsString(i, "\u540d\u79f0");
				// When one code appears on several rows, the name from the last of them is used in
				// messages.
				ypmcs.put(bm, mc);
				if (!ypbms.containsKey(bm)) {
					ypbms.put(bm, sl);
				} else {
					ypbms.put(bm, MathUtil.add(sl, ypbms.get(bm)));
				}

			}
		}
		DxNormalDataManager ypkcckdao = null;

		// With no counted rows no query runs and errcode stays "0".
		if (ypbms.size() > 0) {
			ypkcckdao = DaoCreator.getNormalDao("ypkcckdao");
			String ypbm = "";
			int i = 0;
			for (Iterator<Map.Entry<String, String>> ite = ypbms.entrySet().iterator(); ite.hasNext();) {
				Map.Entry<String, String> entry = ite.next();
				String bm = entry.getKey().toString();
				// Quotes in a code are doubled so they fit in the SQL literal. Two codes a and b
				// give one condition for a, then " or ", then one for b.
				ypbm += " \u836f\u54c1\u7f16\u53f7='" + bm.replace("'", "''") + "' ";
				if (i < ypbms.size() - 1) {
					ypbm += " or ";
				}

				i++;

			}
			// replaceAll treats "length" as a regular expression, so every occurrence of that text
			// in the base SQL is replaced by the OR clause built above.
			ypkcckdao.setSelect(ypkcckdao.getOrignSql().replaceAll("length", ypbm));
			ypkcckdao.setNormalParameters(new Object[] { "" + paramap.get("parentcode"), "" + paramap.get("choscode") });
			ypkcckdao.reload();
			for (Iterator<Map.Entry<String, String>> ite = ypbms.entrySet().iterator(); ite.hasNext();) {
				Map.Entry<String, String> entry = ite.next();
				String bm = entry.getKey().toString();
				String sl = entry.getValue().toString();
				String filter = " \u836f\u54c1\u7f16\u53f7 like '" + bm + "'";
				ypkcckdao.setFilter(filter);
				ypkcckdao.filter();
				// The loop stops at the first missing or short item, so later codes go unchecked.
				if (ypkcckdao.getRowCount() == 0) {
					maps.put("errcode", "1");
					maps.put("errmsg", "\u5f53\u524d\u836f\u54c1\u3010" + ypmcs.get(bm) + "\u3011\u5e93\u5b58\u4e0d\u5b58\u5728");
					break;
				} else {
					// Only the first filtered row's stock is compared.
					ypkcckdao.absolute(0);
					String kcsl = ypkcckdao.getColumnValueAsString("\u5e93\u5b58\u6570\u91cf");
					if (Double.parseDouble(sl) > Double.parseDouble(kcsl)) {
						maps.put("errcode", "1");
						// For a requested quantity of 5 against stock of 3, the shortfall shown is
						// 2.
						maps.put("errmsg", "\u5f53\u524d\u836f\u54c1\u3010" + ypmcs.get(bm) + "\u3011\u5e93\u5b58\u4e0d\u8db3\uff0c\u7f3a\u5c11\u3010" + MathUtil.subtract(sl, kcsl) + "\u3011");
						break;
					}
				}

			}
		}
		return maps;
	}

	/*
	 * 记录打印的数据
	 * */
	@SuppressWarnings("unused")
	private static HashMap<String, Object> printDao(final String fphm, String bxid, HashMap<String, Object> paramap) {
		final String mzh = "" + paramap.get("mzh");
		final HashMap<String, Object> maps = new HashMap<String, Object>();
		//记录打印的
		final DxNormalDataManager tygjmzfpdao = DaoCreator.getNormalDao("tygjmzfpdao");
		tygjmzfpdao.setNormalParameters(new Object[] { "" + paramap.get("choscode"), "" + paramap.get("useraccount"), fphm, mzh });
		tygjmzfpdao.reload(); 
		// Exactly one invoice row must match. With zero or several, the method returns an error
		// before anything is written.
		if (tygjmzfpdao.getRowCount() != 1) {
			maps.put("errcode", "1");
			maps.put("errmsg", "\u53d1\u7968\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u8fdb\u884c\u6253\u5370");
			return maps;
		}
		Calendar calendar = Calendar.getInstance();
		// Barcode images go into a folder for each hospital code and each day.
		BarcodeImageCreator bc = new BarcodeImageCreator("/" + paramap.get("choscode") + "/" + Delphi.getDateStr(calendar.getTimeInMillis()) + "/mzbarimage");
		String bpath = bc.createBarcodeReportImageUrl(fphm);
		DxNormalDataManager dbgrid3 = (DxNormalDataManager) paramap.get("dbgrid3");
		final DxNormalDataManager dbgrid1 = (DxNormalDataManager) paramap.get("dbgrid1");
		@SuppressWarnings("unchecked")
		final ArrayList<String> cfhlist = (ArrayList<String>) paramap.get("cfhlist");
		String fpmx = "";
		if (dbgrid3.getRowCount() > 0) {
			for (int i = 0; i < dbgrid3.getRowCount(); i++) {
				// Each row adds "fylb:je," and the trailing comma is kept. With no rows the detail
				// is empty.
				fpmx += dbgrid3.getColumnValueAsString(i, "fylb") + ":" + dbgrid3.getColumnValueAsString(i, "je") + ",";
			}

		}
		tygjmzfpdao.setColumnValue("\u53d1\u7968\u72b6\u6001", "3");
		tygjmzfpdao.setColumnValue("\u5f00\u7968\u65e5\u671f", new Timestamp(System.currentTimeMillis()));
		tygjmzfpdao.setColumnValue("\u53d1\u7968\u91d1\u989d", dbgrid3.getSumColumnValue("je"));
		tygjmzfpdao.setColumnValue("\u53d1\u7968\u660e\u7ec6", fpmx);
		tygjmzfpdao.setColumnValue("\u95e8\u8bca\u53f7", mzh);
		tygjmzfpdao.setColumnValue("\u751f\u6210\u5730\u5740", bpath);
		tygjmzfpdao.setColumnValue("\u75c5\u4eba\u59d3\u540d", "" + paramap.get("brname"));//病人姓名
		String brlx = "";
		// Any insurance id other than the self-pay literal is stored as "1".
		if (bxid.equals("\u95e8\u8bca\u81ea\u8d39")) {
			brlx = "0";//自费
		} else {
			brlx = "1";//医保
		}
		tygjmzfpdao.setColumnValue("BRLX", brlx);

		final DxNormalDataManager ftygjmzfpdao = tygjmzfpdao;
		DxTransactionController trans = new DxTransactionController();
		Object result = trans.execute(new AbstractTransactionCallback() {
			public Object doInTransaction(TransactionStatus status) {
				// The manager is registered inside the callback so its commit runs in this
				// transaction.
				trans.registerDataManager(ftygjmzfpdao);
				if (ftygjmzfpdao.commit() == false) {
					this.setExceptionFlag(1);
				}
				for (int i = 0; i < dbgrid1.getRowCount(); i++) {
					String cfh = dbgrid1.getColumnValueAsString(i, "\u5904\u65b9\u53f7");
					if (cfhlist.contains(cfh)) {
						// The where clause only matches rows still marked '0'. A prescription
						// already printed updates no row and sets flag 2.
						DxSqlUpdate upd = new DxSqlUpdate(trans.getDataSource(), "update \u95e8\u8bca\u5904\u65b9\u8868 set \u662f\u5426\u6253\u5370=?,\u53d1\u7968\u53f7\u7801=? where \u662f\u5426\u6253\u5370='0' and choscode=? and  \u95e8\u8bca\u53f7=? and \u5904\u65b9\u53f7 = ? ", null);//是否打印
						upd.declareParameter(Types.VARCHAR);
						upd.declareParameter(Types.VARCHAR);
						upd.declareParameter(Types.VARCHAR);
						upd.declareParameter(Types.VARCHAR);
						upd.declareParameter(Types.VARCHAR);
						Object[] params = new Object[] { "1", fphm, "" + paramap.get("choscode"), mzh, dbgrid1.getColumnValueAsString(i, "\u5904\u65b9\u53f7") };
						int[] rt = upd.update(params);
						if (rt[0] <= 0) {
							this.setExceptionFlag(2);
						}
					}
				}
				return "ok";
			}

			// Flags 1 and 2 both make this return true, and any other flag makes it return false.
			public boolean doInException() {
				int flag = this.getExceptionFlag();
				if (flag == 1) {
					return true;
				} else if (flag == 2) {
					return true;
				} else {
					return false;
				}
			}

		});
		// Success is reported only when execute returns the callback's "ok".
		if ("ok".equals(result)) {
			maps.put("errcode", "0");
			maps.put("errmsg", "\u6253\u5370\u8868\u4fdd\u5b58\u6210\u529f");
		} else {
			maps.put("errcode", "1");
			maps.put("errmsg", "\u6253\u5370\u8868\u4fdd\u5b58\u5931\u8d25");
		}
		return maps;
	}

	/* 已缴费(正式处理发票)支付业务
	 * */
	private static HashMap<String, Object> zfAction(HashMap<String, Object> paramap) {
		HashMap<String, Object> maps = new HashMap<>();
		String fphm = "" + paramap.get("fphm");//电子发票号
		String ddh = "" + paramap.get("fphm");//订单号
		String bxid = "\u95e8\u8bca\u81ea\u8d39";
		// The self-pay id is always passed here, whatever paramap holds.
		maps = mzsfSucess(bxid, paramap); //正式开急诊发票

		return maps;

	}

	/*预结算*/
	private static JSONObject doyjs(HashMap<String, Object> paramap) {
		JSONObject json = new JSONObject();
		DxNormalDataManager yktlsdao = DaoCreator.getNormalDao("yktlsdao");
		//卡流水号
		String kls =  paramap.get("kls")+"";
		yktlsdao.reload(new Object[] { kls });

		String jsms =  paramap.get("jsms")+"";
		String bxlx =  paramap.get("bxlx")+"";
		String kbxje="0.00";//医保结算部分
		
		kbxje = (String) paramap.get("SUM01");
		String type =  paramap.get("type")+"";//判断是否只已保结算 0：有医保结算 1（只自费）
		// Type "1" or an empty SUM01 forces the insured part to 0.00.
		if ("1".equals(type)||kbxje.length() == 0) {
			kbxje = "0.00";
		}
		DxNormalDataManager dbgrid2 = (DxNormalDataManager) paramap.get("dbgrid2");

		String choscode =  paramap.get("choscode")+"";
		//出参
		String flag =(String)  paramap.get("errflag");
		String msg = (String) paramap.get("errtext");

		if (yktlsdao.getRowCount() <= 0) {

			flag = "1";
			msg = "\u5361\u4fe1\u606f\u9519\u8bef.";
		}

		String[] returninfo = new String[8];// 0:标志 1:消息 2:总金额 3:可报销金额 4:卡余额 5:还需支付 6:已缴费金额 7:未缴费金额

		String zje = "0.00";
		String je = "";
			for (int i = 0; i < dbgrid2.getRowCount(); i++) {
				je = dbgrid2.getColumnValueAsString(i, "je");
				if (je.length() > 0) {
					zje = MathUtil.add(zje, je);
				}
			}

			if (zje.length() == 0) {
				zje = "0.00";
			}

		String haszfje ="0.00";
		String wzfje ="0.00";
		// Rows with fybz "0" count as unpaid and rows with "1" as paid. Other values count only
		// toward zje.
		for (int i = 0; i < dbgrid2.getRowCount(); i++) {
			String fybz = dbgrid2.getColumnValueAsString(i, "fybz");
			String je1 = dbgrid2.getColumnValueAsString(i, "je");
			if (je1.length() != 0) {
				if ("0".equals(fybz)) {
					wzfje = MathUtil.add(wzfje, je1);
				} else if ("1".equals(fybz)) {
					haszfje = MathUtil.add(haszfje, je1);
				}

			}
		}
		String kye = getkye(choscode, kls);// 卡余额

		// For a balance of 100 and 30 unpaid, this gives 70. With kbxje 20 the result becomes 50.
		String yfje = MathUtil.subtract(kye, wzfje);

		if (yfje.length() == 0) {
			yfje = "0.00";
		}
		// For a balance of 10 and 30 unpaid, yfje is -20. Adding kbxje 20 brings it to 0.
		if (Double.parseDouble(yfje) < 0) {
			yfje = MathUtil.add(yfje, kbxje);

		} else {

			yfje = MathUtil.subtract(yfje, kbxje);
			if (yfje.length() == 0) {
				yfje = "0.00";
			}
			// For 70 unpaid balance minus kbxje 80, the result is -10. It is clamped to 0 because
			// kbxje is positive.
			if ((Double.parseDouble(kbxje) > 0) && (Double.parseDouble(yfje) < 0)) {
				yfje = "0.00";
			}
		}
		if (yfje.length() == 0) {
			yfje = "0.00";
		}
		// hxzf keeps the signed value, while the message shows the shortfall as a positive amount,
		// for example -15 shown as 15.
		String hxzf = yfje;
		if (Double.parseDouble(yfje) < 0) {
			yfje = MathUtil.multiply(yfje, "-1");
			msg = "\u5361\u5185\u4f59\u989d\u4e0d\u8db3,\u8fd8\u9700\u7f34\u7eb3\uff1a" + yfje + "\u5143";
			flag = "1";

		} else {
			msg = "\u6210\u529f";
			flag = "1";
		}
		returninfo[0] = flag;
		returninfo[1] = msg;
		returninfo[2] = zje;
		returninfo[3] = kbxje;
		returninfo[4] = kye;
		returninfo[5] = hxzf;// 剩余金额
		returninfo[6] = haszfje;// 已缴费金额
		returninfo[7] = wzfje;// 未缴费金额
		try {
			json.put("code", returninfo[0]);
			json.put("text", returninfo[1]);
			json.put("zje", returninfo[2]);
			json.put("kbxje", returninfo[3]);
			json.put("kye", returninfo[4]);
			json.put("hxzf", returninfo[5]);

			json.put("haszfje", returninfo[6]);
			json.put("wzfje", returninfo[7]);
		} catch (JSONException e) {

			e.printStackTrace();
		}

		return json;
	}

	/* 获取卡余额*/
	private static String getkye(String choscode, String kls) {
		DxNormalDataManager dao = new DxNormalDataManager("SELECT \u6d41\u6c34\u53f7,\u5361\u7f16\u7801,\u5145\u503c\u603b\u91d1\u989d,\u519c\u5408\u7ed3\u7b97\u91d1\u989d,\u533b\u4fdd\u7ed3\u7b97\u91d1\u989d,\u533b\u4fdd\u4e2a\u4eba\u8d26\u6237,\u5361\u7c7b\u578b FROM \u4e00\u5361\u901a\u4e1a\u52a1 WHERE \u6d41\u6c34\u53f7=? and choscode=?");
		dao.declareParameter(Types.VARCHAR);//流水号
		dao.declareParameter(Types.VARCHAR);
		dao.reload(new Object[] { kls, choscode });

		String kbm = dao.getColumnValueAsString("\u5361\u7f16\u7801");
		String czje = dao.getColumnValueAsString("\u5145\u503c\u603b\u91d1\u989d");
		String nhjsje = dao.getColumnValueAsString("\u519c\u5408\u7ed3\u7b97\u91d1\u989d");
		String ybjsje = dao.getColumnValueAsString("\u533b\u4fdd\u7ed3\u7b97\u91d1\u989d");
		String grzhje = dao.getColumnValueAsString("\u533b\u4fdd\u4e2a\u4eba\u8d26\u6237");
		String klx = dao.getColumnValueAsString("\u5361\u7c7b\u578b");
		float hfje = gethfje(kls, klx, kbm, choscode);// 已花费金额

		// The balance is czje + nhjsje + (ybjsje − hfje), so 500 + 0 + (100 − 250) gives 350.
		String cardBalenceString = MathUtil.add(MathUtil.add(czje, nhjsje), MathUtil.subtract(ybjsje, hfje));//kye
		return cardBalenceString;
	}

	/**
	 * Spending is the sum of outpatient prescriptions, in-hospital deposits, discharged inpatient
	 * details and checkup spending, plus the card deposit. It is added in float.
	 */
	public static float gethfje(String kls, String klx, String kbm, String hoscode) {

		float rt = 0;
		DxNormalDataManager dao = new DxNormalDataManager("select nvl(sum(\u91d1\u989d),0) \u91d1\u989d  from \u95e8\u8bca\u5904\u65b9\u660e\u7ec6\u8868 where choscode=? and \u5904\u65b9\u53f7 in (select \u5904\u65b9\u53f7 from \u95e8\u8bca\u5904\u65b9\u8868 where choscode=? and \u5361\u6d41\u6c34=?)");
		dao.declareParameter(Types.VARCHAR);
		dao.declareParameter(Types.VARCHAR);
		dao.declareParameter(Types.VARCHAR);
		// hoscode is bound twice, once for the outer query and once for the subquery.
		dao.reload(new Object[] { hoscode, hoscode, kls });
		dao.first();
		float zje = dao.getColumnValueAsFloat("\u91d1\u989d");// 门诊收费处方的数据
		dao = new DxNormalDataManager("select sum(\u62bc\u91d1\u6570\u989d) yj from \u62bc\u91d1\u8868 a ,\u4f4f\u9662\u767b\u8bb0\u8868 b where a.choscode=b.choscode and a.\u4f4f\u9662\u53f7=b.\u4f4f\u9662\u53f7  and \u662f\u5426\u5728\u9662='1' and a.choscode=? and b.\u5361\u6d41\u6c34=?");
		dao.declareParameter(Types.VARCHAR);
		dao.declareParameter(Types.VARCHAR);
		dao.reload(new Object[] { hoscode, kls });
		dao.first();
		zje += dao.getColumnValueAsFloat("yj");// 押金
		dao = new DxNormalDataManager("select nvl(sum(a.\u91d1\u989d),0) \u91d1\u989d from \u4f4f\u9662\u5904\u65b9\u660e\u7ec6\u8868 a ,\u4f4f\u9662\u767b\u8bb0\u8868 b where a.choscode=b.choscode and a.\u4f4f\u9662\u53f7=b.\u4f4f\u9662\u53f7  and \u662f\u5426\u5728\u9662='0'and b.\u5361\u6d41\u6c34=?");
		dao.declareParameter(Types.VARCHAR);
		dao.reload(new Object[] { kls });
		dao.first();
		zje += dao.getColumnValueAsFloat("\u91d1\u989d");// 住院收费处方的数据
		dao = new DxNormalDataManager("select sum(nvl(\u82b1\u8d39\u91d1\u989d,0)) \u82b1\u8d39\u91d1\u989d from \u4e00\u5361\u901a\u82b1\u8d39\u6d41\u6c34 where \u5361\u6d41\u6c34 = ? and \u95e8\u8bca\u6216\u4f4f\u9662  like '%\u4f53\u68c0%'");
		dao.declareParameter(Types.VARCHAR);
		dao.reload(new Object[] { kls });
		dao.first();
		zje += dao.getColumnValueAsFloat("\u82b1\u8d39\u91d1\u989d");// 体检费用

		dao = new DxNormalDataManager("select nvl(\u82b1\u8d39\u91d1\u989d,0) \u82b1\u8d39\u91d1\u989d   from \u4e00\u5361\u901a\u82b1\u8d39\u6d41\u6c34 where \u5361\u6d41\u6c34 = ? and \u7c7b\u578b like '%\u5361\u62bc\u91d1\u6682\u6263%'");
		dao.declareParameter(Types.VARCHAR);
		dao.reload(new Object[] { kls });
		dao.first();
		// Only the first matching row's amount is read here, with no summing.
		float bkyj = dao.getColumnValueAsFloat("\u82b1\u8d39\u91d1\u989d");// 卡押金
		float kyj = bkyj;
		// The card deposit is left out for card codes shorter than 16 characters and for card type
		// "4".
		if (kbm.length() < 16)
		{// 卡编码不足16位时不计卡押金
			kyj = 0;
		}
		if (klx.equals("4")) {
			kyj = 0;
		}
		rt = zje + kyj;
		return rt;
	}
}

/*
 * Prepares and performs outpatient settlement for one card account (kls): the load methods gather
 * the patient's prescriptions and priced detail rows, the prepay method totals them against the
 * card balance, and the settle methods validate, take drug stock and commit everything in one
 * transaction. Each path resolves the hospital code and patient type from the card row, derives a
 * settlement mode from the "jsms" template returned by findMoban, loads prescriptions with the
 * same query choice, then calls dbgrid1selected to build the detail grid (dbgrid2) and the
 * fee-category summary (dbgrid3). getNewje reprices uncharged drug rows at the highest batch
 * retail price that oldest-first stock allocation would draw from, and deductInventory later
 * allocates stock the same way and rejects any batch priced above that. Results come back as
 * positional Object or String arrays, which the PC methods return directly and the phone methods
 * turn into JSON.
 */
package com.zennoro.su;

import com.wat.core.config.DaoCreator;
import com.wat.core.dal.DxNormalDataManager;
import com.wat.core.dal.DxTransactionController;
import com.wat.core.dal.jdbc.core.SqlParameter;
import com.wat.core.dal.operate.DxSqlUpdate;
import com.wat.core.dal.transaction.TransactionStatus;
import com.wat.core.dal.transaction.support.AbstractTransactionCallback;
import com.wat.core.util.MathUtil;
import com.wat.delphi.util.Delphi;
import com.wat.delphi.util.SequenceUtil;

import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class has no fields; state passes between steps only through the
 * data managers and the positional arrays the methods return.
 */
public class HisJsUtil {
	/**
	 * pc端结算页面首次加载的方法
	 * @return Object
	 */
	public static Object[] jshqForPC(String kls, String mzh, String lb) {
		// The card row looked up by kls supplies the hospital code and patient type; isphone "0"
		// leaves it to the hospital's ISMZJSMZH setting whether prescriptions are filtered by
		// visit number.
		DxNormalDataManager yktlsdao = DaoCreator.getNormalDao("yktlsdao");
		yktlsdao.reload(new Object[] { kls });
		String choscode = yktlsdao.getColumnValueAsString("CHOSCODE");
		String brlx = yktlsdao.getColumnValueAsString("病人类型");
		return getcfinfo(kls, mzh, choscode, brlx, lb, "0");
	}

	/**
	 * 手机端结算页面首次加载的方法
	 * @return json字符串
	 */
	public static JSONObject jshqForPhone(String kls, String mzh, String lb) {
		// Created before the try so the catch block can fill the same object, which means the
		// method returns a JSON object even when loading fails, with zje "0.00" and the text
		// "null" in most other fields.
		JSONObject json = new JSONObject();
		try {
			DxNormalDataManager yktlsdao = DaoCreator.getNormalDao("yktlsdao");
			yktlsdao.reload(new Object[] { kls });
			String choscode = yktlsdao.getColumnValueAsString("CHOSCODE");
			String brlx = yktlsdao.getColumnValueAsString("病人类型");
			// isphone "1" forces the per-visit query in getcfinfo, so only this visit's
			// prescriptions inside the validity windows are listed.
			Object[] obj = getcfinfo(kls, mzh, choscode, brlx, lb, "1");
			DxNormalDataManager dbgrid2 = (DxNormalDataManager) obj[0];
			DxNormalDataManager dbgrid3 = (DxNormalDataManager) obj[2];
			// Reprices uncharged drug rows of dbgrid2 in place at the highest batch price before
			// the amounts are summed below; when stock is short it returns before any price is
			// changed, and its result is not checked here, so the listing then shows the prices
			// dbgrid1selected set.
			getNewje(dbgrid2, choscode, kls, dbgrid3);
			DxNormalDataManager dao = (DxNormalDataManager) obj[3];
			JSONArray cfinfolb = new JSONArray();
			// One JSON entry per loaded prescription; its amount is the sum of the dbgrid2 rows
			// found by cfh, so a prescription with no detail rows gets an empty item list and je
			// "0.00".
			for (int i = 0; i < dao.getRowCount(); i++) {
				JSONObject joData = new JSONObject();
				String cfh = dao.getColumnValueAsString(i, "处方号");
				String je = "";
				int[] index = dbgrid2.finds("cfh", cfh);
				JSONArray jsonarr = new JSONArray();
				String sfsb = dao.getColumnValueAsString(i, "是否上报");
				String fybz = dao.getColumnValueAsString(i, "是否收费");
				for (int j = 0; j < index.length; j++) {
					je = MathUtil.add(je, dbgrid2.getColumnValueAsString(index[j], "je"));
					JSONObject mxjson = new JSONObject();
					mxjson.put("mc", dbgrid2.getColumnValueAsString(index[j], "mc"));
					mxjson.put("yf", dbgrid2.getColumnValueAsString(index[j], "ypyf"));
					mxjson.put("pc", dbgrid2.getColumnValueAsString(index[j], "yppc"));
					mxjson.put("sl", dbgrid2.getColumnValueAsString(index[j], "sl"));
					mxjson.put("ts", dbgrid2.getColumnValueAsString(index[j], "yyts"));
					mxjson.put("ypje", dbgrid2.getColumnValueAsString(index[j], "je"));
					jsonarr.put(mxjson);
				}
				String kdsj = dao.getColumnValueAsString(i, "开单时间");
				String cfzt = dao.getColumnValueAsString(i, "lx");
				// The one-character type code chooses the display label; any other code leaves
				// cflx out of the entry rather than writing an empty value.
				if ("检".equals(cfzt)) {
					joData.put("cflx", "辅助检查");
				} else if ("科".equals(cfzt)) {
					joData.put("cflx", "科室记账");
				} else if ("西".equals(cfzt)) {
					joData.put("cflx", "西成药");
				} else if ("中".equals(cfzt)) {
					joData.put("cflx", "中成药");
				} else if ("颗".equals(cfzt)) {
					joData.put("cflx", "颗粒剂");
				}
				joData.put("cfmx", jsonarr);
				joData.put("cfh", cfh);
				joData.put("sfsb", sfsb);
				joData.put("fybz", fybz);
				if (je.length() == 0) {
					je = "0.00";
				}
				joData.put("je", je);
				joData.put("kdsj", kdsj);
				cfinfolb.put(joData);
			}
			String chosname = (String) obj[6];
			String jzys = (String) obj[7];
			String jzsj = (String) obj[8];
			// Slot 9 of the getcfinfo array holds the diagnosis names for this card, visit and
			// hospital, copied into the JSON array in the same order.
			ArrayList<String> jblist = (ArrayList<String>) obj[9];
			JSONArray jbjar = new JSONArray();
			for (int i = 0; i < jblist.size(); i++) {
				jbjar.put(jblist.get(i));
			}
			json.put("jzys", jzys);
			json.put("yymc", chosname);
			json.put("jzsj", jzsj);
			// Total over every dbgrid2 row, charged and uncharged alike, after repricing; an empty
			// sum becomes "0.00".
			String zje = dbgrid2.getSumColumnValue("je");
			if ("".equals(zje)) {
				zje = "0.00";
			}
			json.put("cflist", cfinfolb);
			json.put("jblist", jbjar);
			json.put("zje", zje);
			json.put("kls", kls);
			json.put("mzh", mzh);
			json.put("zcyjs", "0");
			return json;
		} catch (Exception e) {
			// On failure the response keeps the same keys with placeholder values so phone clients
			// can read a fixed shape; mzh becomes an empty string while kls becomes the text
			// "null".
			e.printStackTrace();
			try {
				json.put("jzys", "null");
				json.put("yymc", "null");
				json.put("jzsj", "null");
				json.put("cflist", "null");
				json.put("jblist", "null");
				json.put("zje", "0.00");
				json.put("kls", "null");
				json.put("mzh", "");
				json.put("zcyjs", "0");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return json;
	}

	/**
	 * pc端执行结算方法
	 * 
	 * @return 以字符数组形式返回错误信息 错误码放在0下表，错误提示内容放在1下表
	 */
	public static String[] jszxForPC(String kls, List<String> cfhlist, String yzfje, String czy, String mzh, String isyjs) {
		// Only an empty string is normalised to "0.00" before the amount reaches the validation
		// step; the phone entry point passes its amount on unchanged.
		if (yzfje.length() == 0) {
			yzfje = "0.00";
		}
		// dojs takes isyjs before mzh, the reverse of this method's parameter order.
		return dojs(kls, cfhlist, yzfje, czy, isyjs, mzh, "0");
	}

	/**
	 * 手机端执行结算方法
	 * 
	 * @return 以json方式返回错误信息 错误码放在msg_code，错误提示内容放在msg_text
	 */
	public static JSONObject jszxForPhone(String kls, List<String> cfhlist, String yzfje, String isyjs, String mzh) {
		// The hospital code comes from the card row; the patient type read on the next line is
		// discarded, and dojs reads it again itself.
		DxNormalDataManager getchosbykls = DaoCreator.getNormalDao("getchosbykls");
		getchosbykls.reload(new Object[] { kls });
		String choscode = getchosbykls.getColumnValueAsString("CHOSCODE");
		getchosbykls.getColumnValueAsString("病人类型");
		// The phone path settles under the account configured for app settlement at this hospital
		// instead of a caller-supplied operator; that account is recorded as operator on the new
		// detail, sales and prescription rows written by deductInventory.
		DxNormalDataManager findappjssfy = DaoCreator.getNormalDao("findappjssfy");
		findappjssfy.reload(new Object[] { choscode });
		String sfy = findappjssfy.getColumnValueAsString("USERACCOUNT");
		// dojs returns {"1", message} when validation fails, otherwise the result of
		// doOutpatientSettle, whose first slot is "0" on success and "1" on failure.
		Object[] arr = dojs(kls, cfhlist, yzfje, sfy, isyjs, mzh, "1");
		JSONObject json = new JSONObject();
		try {
			json.put("msg_code", arr[0]);
			json.put("msg_text", arr[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * 手机端预结算方法
	 * 
	 * @return 以json形式返回预结算信息
	 */
	public static JSONObject yjsResponseForPhone(String kls, List<String> cfhlist, String yzfje, String isyjs, String mzh) {
		JSONObject json = new JSONObject();
		// doPrepaySettle returns eight slots in the order code, message, total, reimbursable
		// amount, card balance, extra amount to pay, already charged amount and uncharged amount,
		// mapped one to one onto the JSON keys below.
		String[] returnarr = doPrepaySettle(kls, cfhlist, yzfje, isyjs, "1", mzh);
		try {
			json.put("code", returnarr[0]);
			json.put("text", returnarr[1]);
			json.put("zje", returnarr[2]);
			json.put("kbxje", returnarr[3]);
			json.put("kye", returnarr[4]);
			json.put("hxzf", returnarr[5]);
			json.put("haszfje", returnarr[6]);
			json.put("wzfje", returnarr[7]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * 获取处方信息的方法
	 * 
	 * @return Object[]
	 */
	public static Object[] getcfinfo(String kls, String mzh, String choscode, String brlx, String lb, String isphone) {
		// The mode decision below is repeated in dojs and doPrepaySettle, so a change to how jsms
		// and bxlx are derived has to be made in all three places. Example: template slot 0 "js2"
		// with slot 5 "0" and patient type "3" gives jsms "2" and bxlx "1"; the same template with
		// patient type "1" gives bxlx "0"; any template that matches neither branch leaves jsms
		// "0" and bxlx "1".
		String[] str = HisJsUtil.findMoban("jsms", choscode);
		String bxlx = "1";
		String jsms = "0";
		if ("0".equals(str[5]) && "js1".equals(str[0])) {
			jsms = "1";
			bxlx = "0";
		} else if ("0".equals(str[5]) && "js2".equals(str[0])) {
			jsms = "2";
			if ("3".equals(brlx)) {
				bxlx = "1";
			} else {
				bxlx = "0";
			}
		}
		// Hospital settings supply the drug and examination validity windows in days, the
		// insurance reimbursement type later used by getFeeCategory, and the flag choosing the
		// query by visit number.
		DxNormalDataManager yycszhszdao = DaoCreator.getNormalDao("yycszhszdao");
		yycszhszdao.setNormalParameters(new Object[] { choscode });
		yycszhszdao.reload();
		yycszhszdao.first();
		int mzypyxts = yycszhszdao.getColumnValueAsInt("门诊综合发药有效天数");
		int mzfzyxts = yycszhszdao.getColumnValueAsInt("门诊辅助检查有效天数");
		String yblx = yycszhszdao.getColumnValueAsString("医保报销类型");
		String ismzjsmzh = yycszhszdao.getColumnValueAsString("ISMZJSMZH");
		// Modes 1 and 2 and every phone request always use the per-visit query, whatever the
		// hospital setting says.
		if ("1".equals(jsms) || "2".equals(jsms) || "1".equals(isphone)) {
			ismzjsmzh = "1";
		}
		DxNormalDataManager dao = null;
		if ("1".equals(ismzjsmzh)) {
			dao = DaoCreator.getNormalDao("hqjscflbbymzhdao");
			// The per-visit query takes three groups of card, visit and hospital, the first
			// followed by the examination validity days and the second by the drug validity days,
			// so the argument order must match its placeholders exactly; the other query takes
			// only the card number three times.
			dao.reload(new Object[] { kls, mzh, choscode, mzfzyxts, kls, mzh, choscode, mzypyxts, kls, mzh, choscode });
		} else {
			dao = DaoCreator.getNormalDao("hqalljscflbdao");
			dao.reload(new Object[] { kls, kls, kls });
		}
		String tempjblx = "P";
		DxNormalDataManager jbdao = DaoCreator.getNormalDao("yzjbdao");
		jbdao.reload(new Object[] { choscode, kls });
		ArrayList<String> jblist = new ArrayList<String>();
		// Each prescription row gets a diagnosis type: jbdao is searched for this visit number on
		// every pass, and once a matching diagnosis of type "1" or "2" has been seen tempjblx
		// stays "T" for that row and every later one; without such a match every row keeps "P".
		for (int i = 0; i < dao.getRowCount(); i++) {
			if (jbdao.local("门诊号", mzh)) {
				dao.setColumnValue(i, "jb", jbdao.getColumnValue("ICD10"));
				dao.setColumnValue(i, "jbmc", jbdao.getColumnValue("疾病名称"));
				String jblx = jbdao.getColumnValueAsString("疾病类型");
				if (jblx.equals("2") || jblx.equals("1")) {
					tempjblx = "T";
				}
			}
			dao.setColumnValue(i, "jblx", tempjblx);
		}
		DxNormalDataManager jbxxdao = DaoCreator.getNormalDao("cfjbdao");
		jbxxdao.reload(new Object[] { choscode, kls, mzh });
		for (int i = 0; i < jbxxdao.getRowCount(); i++) {
			jblist.add(jbxxdao.getColumnValueAsString(i, "疾病名称"));
		}
		// On page load every loaded prescription counts as selected, so dbgrid1selected builds
		// detail rows for all of them.
		ArrayList<String> cfhlist = new ArrayList<String>();
		for (int i = 0; i < dao.getRowCount(); i++) {
			String cfh = dao.getColumnValueAsString(i, "处方号");
			cfhlist.add(cfh);
		}
		// Returns, in order, the detail grid, the map of prescription numbers with inconsistent
		// data, the fee-category summary, an error flag and its message.
		Object[] arr = HisJsUtil.dbgrid1selected(kls, choscode, dao, mzypyxts, mzfzyxts, yblx, cfhlist, brlx, jsms, bxlx);
		DxNormalDataManager dbgrid2 = (DxNormalDataManager) arr[0];
		HashMap<String, String> maps = (HashMap<String, String>) arr[1];
		DxNormalDataManager dbgrid3 = (DxNormalDataManager) arr[2];
		String flag = (String) arr[3];
		String msg = (String) arr[4];
		DxNormalDataManager getchosnamebycode = DaoCreator.getNormalDao("getchosnamebycode");
		getchosnamebycode.reload(new Object[] { choscode });
		String chosname = getchosnamebycode.getColumnValueAsString("CHOSNAME");
		DxNormalDataManager hqmzinfodao = DaoCreator.getNormalDao("hqxzmzinfodao");
		// lb "1" switches to a different visit-information query; in both cases only the first row
		// supplies the receiving doctor and the visit time.
		if ("1".equals(lb)) {
			hqmzinfodao = DaoCreator.getNormalDao("hqcmzinfodao");
		}
		hqmzinfodao.reload(new Object[] { kls, mzh, choscode });
		hqmzinfodao.first();
		DxNormalDataManager allsysuser = DaoCreator.getNormalDao("allsysuser");
		allsysuser.setNormalParameters(new Object[] { choscode });
		// Loads a dictionary of user names keyed by USERACCOUNT so the doctor account stored on
		// the visit row can be shown as a name.
		allsysuser.reloadByDictionary("NAME", "USERACCOUNT");
		String jzys = allsysuser.getDicValue(hqmzinfodao.getColumnValueAsString("接诊医生"));
		String jzsj = hqmzinfodao.getColumnValueAsString("就诊时间");
		// Positional result read by both callers: 0 detail grid, 1 anomaly map, 2 category
		// summary, 3 prescription list, 4 flag, 5 message, 6 hospital name, 7 doctor name, 8 visit
		// time, 9 diagnosis names.
		Object[] obj = new Object[10];
		obj[0] = dbgrid2;
		obj[1] = maps;
		obj[2] = dbgrid3;
		obj[3] = dao;
		obj[4] = flag;
		obj[5] = msg;
		obj[6] = chosname;
		obj[7] = jzys;
		obj[8] = jzsj;
		obj[9] = jblist;
		return obj;
	}

	/**
	 * 进行结算的方法
	 * 
	 * @return 以字符数组方式返错误代码
	 */
	private static String[] dojs(String kls, List<String> cfhlist, String yzfje, String czy, String isyjs, String mzh, String isphone) {
		// Settlement repeats the page-load setup, so the detail grid is rebuilt from current data
		// instead of taken from the client; the card number read here is the one passed to
		// doOutpatientSettle.
		DxNormalDataManager yktlsdao = DaoCreator.getNormalDao("yktlsdao");
		yktlsdao.reload(new Object[] { kls });
		String choscode = yktlsdao.getColumnValueAsString("CHOSCODE");
		String kbm = yktlsdao.getColumnValueAsString("卡编码");
		String brlx = yktlsdao.getColumnValueAsString("病人类型");
		DxNormalDataManager yycszhszdao = DaoCreator.getNormalDao("yycszhszdao");
		yycszhszdao.setNormalParameters(new Object[] { choscode });
		yycszhszdao.reload();
		yycszhszdao.first();
		int mzypyxts = yycszhszdao.getColumnValueAsInt("门诊综合发药有效天数");
		int mzfzyxts = yycszhszdao.getColumnValueAsInt("门诊辅助检查有效天数");
		String yblx = yycszhszdao.getColumnValueAsString("医保报销类型");
		String[] str = HisJsUtil.findMoban("jsms", choscode);
		String bxlx = "1";
		String jsms = "0";
		if ("0".equals(str[5]) && "js1".equals(str[0])) {
			jsms = "1";
			bxlx = "0";
		} else if ("0".equals(str[5]) && "js2".equals(str[0])) {
			jsms = "2";
			if ("3".equals(brlx)) {
				bxlx = "1";
			} else {
				bxlx = "0";
			}
		}
		String ismzjsmzh = yycszhszdao.getColumnValueAsString("ISMZJSMZH");
		if ("1".equals(jsms) || "2".equals(jsms) || "1".equals(isphone)) {
			ismzjsmzh = "1";
		}
		DxNormalDataManager dao = null;
		if ("1".equals(ismzjsmzh)) {
			dao = DaoCreator.getNormalDao("hqjscflbbymzhdao");
			dao.reload(new Object[] { kls, mzh, choscode, mzfzyxts, kls, mzh, choscode, mzypyxts, kls, mzh, choscode });
		} else {
			dao = DaoCreator.getNormalDao("hqalljscflbdao");
			dao.reload(new Object[] { kls, kls, kls });
		}
		// Only the prescriptions the caller selected are expanded; the dbgrid2 and dbgrid3
		// returned here are changed in place by checkAllDetails through getNewje before any stock
		// is taken.
		Object[] arr = HisJsUtil.dbgrid1selected(kls, choscode, dao, mzypyxts, mzfzyxts, yblx, cfhlist, brlx, jsms, bxlx);
		DxNormalDataManager dbgrid2 = (DxNormalDataManager) arr[0];
		System.err.println(dbgrid2.getRowCount());
		HashMap<String, String> maps = (HashMap<String, String>) arr[1];
		DxNormalDataManager dbgrid3 = (DxNormalDataManager) arr[2];
		String flag = (String) arr[3];
		String msg = (String) arr[4];
		System.err.println(dbgrid2.getRowCount());
		// Validation has to come first: it rejects anomalous or already reported prescriptions and
		// reprices drug rows, and deductInventory compares batch prices against those repriced
		// unit prices.
		String[] returnarr = checkAllDetails(dao, dbgrid2, dbgrid3, maps, choscode, kls, cfhlist, yzfje, flag, msg, yktlsdao, jsms);
		String[] returninfo = new String[2];
		// Any non-zero code, including the empty patient name that checkAllDetails reports without
		// returning early, stops here with code "1" and the validation message before anything is
		// written.
		if (!"0".equals(returnarr[0])) {
			returninfo[0] = "1";
			returninfo[1] = returnarr[1];
			return returninfo;
		}

		// Settlement proper runs only after every check passed; kbm comes from the card row loaded
		// above and czy is the operator written on the new rows.
		return doOutpatientSettle(kls, choscode, dao, dbgrid2, kbm, czy);
	}

	/**
	 * 进行预结算的方法
	 * 
	 * @return 以字符串数组方式返错误信息
	 *         errcode_errinfo_zje_kbxje_kye_hxzf_haszf_wsfje
	 */
	private static String[] doPrepaySettle(String kls, List<String> cfhlist, String yzfje, String isyjs, String isphone, String mzh) {
		// Same loading and mode selection as dojs, but nothing is written: the method only totals
		// dbgrid2 and compares its uncharged part with the card balance.
		DxNormalDataManager yktlsdao = DaoCreator.getNormalDao("yktlsdao");
		yktlsdao.reload(new Object[] { kls });
		String choscode = yktlsdao.getColumnValueAsString("CHOSCODE");
		yktlsdao.getColumnValueAsString("卡编码");
		String brlx = yktlsdao.getColumnValueAsString("病人类型");
		DxNormalDataManager yycszhszdao = DaoCreator.getNormalDao("yycszhszdao");
		yycszhszdao.setNormalParameters(new Object[] { choscode });
		yycszhszdao.reload();
		yycszhszdao.first();
		int mzypyxts = yycszhszdao.getColumnValueAsInt("门诊综合发药有效天数");
		int mzfzyxts = yycszhszdao.getColumnValueAsInt("门诊辅助检查有效天数");
		String yblx = yycszhszdao.getColumnValueAsString("医保报销类型");
		String[] str = HisJsUtil.findMoban("jsms", choscode);
		String bxlx = "1";
		String jsms = "0";
		if ("0".equals(str[5]) && "js1".equals(str[0])) {
			jsms = "1";
			bxlx = "0";
		} else if ("0".equals(str[5]) && "js2".equals(str[0])) {
			jsms = "2";
			if ("3".equals(brlx)) {
				bxlx = "1";
			} else {
				bxlx = "0";
			}
		}
		String ismzjsmzh = yycszhszdao.getColumnValueAsString("ISMZJSMZH");
		if ("1".equals(jsms) || "2".equals(jsms) || "1".equals(isphone)) {
			ismzjsmzh = "1";
		}
		DxNormalDataManager dao = null;
		if ("1".equals(ismzjsmzh)) {
			dao = DaoCreator.getNormalDao("hqjscflbbymzhdao");
			dao.reload(new Object[] { kls, mzh, choscode, mzfzyxts, kls, mzh, choscode, mzypyxts, kls, mzh, choscode });
		} else {
			dao = DaoCreator.getNormalDao("hqalljscflbdao");
			dao.reload(new Object[] { kls, kls, kls });
		}
		Object[] arr = HisJsUtil.dbgrid1selected(kls, choscode, dao, mzypyxts, mzfzyxts, yblx, cfhlist, brlx, jsms, bxlx);
		DxNormalDataManager dbgrid2 = (DxNormalDataManager) arr[0];
		HashMap<String, String> maps = (HashMap<String, String>) arr[1];
		DxNormalDataManager dbgrid3 = (DxNormalDataManager) arr[2];
		String flag = (String) arr[3];
		String msg = (String) arr[4];
		// flag and msg set by these two checks are reassigned by the balance comparison further
		// down before anything is returned.
		if (cfhlist.size() <= 0) {
			flag = "1";
			msg = "请选择要结报的数据";
		}
		if (yktlsdao.getRowCount() <= 0) {
			flag = "1";
			msg = "卡信息错误.";
		}
		String[] returninfo = new String[8];
		String zje = "0.00";
		String ypje = "";
		// Total of all detail rows; rows with an empty amount are left out of the addition.
		for (int i = 0; i < dbgrid2.getRowCount(); i++) {
			ypje = dbgrid2.getColumnValueAsString(i, "je");
			if (ypje.length() > 0) {
				zje = MathUtil.add(zje, ypje);
			}
		}
		if (zje.length() == 0) {
			zje = "0.00";
		}
		String haszfje = "0.00";
		String wzfje = "0.00";
		// Splits the same amounts by charge flag: "0" rows are still to pay and "1" rows were
		// charged before; a row with any other flag counts in zje but in neither part.
		for (int i = 0; i < dbgrid2.getRowCount(); i++) {
			String fybz = dbgrid2.getColumnValueAsString(i, "fybz");
			String je1 = dbgrid2.getColumnValueAsString(i, "je");
			if (je1.length() != 0) {
				if ("0".equals(fybz)) { // 未收费
					wzfje = MathUtil.add(wzfje, je1);
				} else if ("1".equals(fybz)) { // 已收费
					haszfje = MathUtil.add(haszfje, je1);
				}
			}
		}
		// 获取卡内余额
		String kye = getkye(choscode, kls);
		// kye is the card balance from getkye and yfje what would remain after paying the
		// uncharged amount; for example a balance of 100.00 and 130.00 uncharged give yfje -30.00.
		String yfje = MathUtil.subtract(kye, wzfje); // 获取账户扣款后，剩余的余额
		String hxzf = "0.00";
		// hxzf is the extra amount to pay. With a negative balance it covers the debt plus the
		// whole uncharged amount, e.g. balance -20.00 and 50.00 uncharged give 70.00; with a
		// positive balance it is just the shortfall, e.g. 100.00 and 130.00 give 30.00; otherwise
		// it stays 0.00.
		if (Double.parseDouble(kye) < 0) { // 余额为负时需补足欠款和未收费金额
			hxzf = MathUtil.add(wzfje, MathUtil.multiply(kye, "-1"));
		} else if (Double.parseDouble(yfje) < 0) {
			hxzf = MathUtil.multiply(yfje, -1);
		}
		if (yfje.length() == 0) {
			yfje = "0.00";
		}
		// A negative remainder is turned positive for the message, e.g. "30.00"; returninfo[0] is
		// still set to "0" below, so callers learn of the shortfall from the text and hxzf, not
		// from the code.
		if (Double.parseDouble(yfje) < 0) { // 账户扣款后，余额小于0
			yfje = MathUtil.multiply(yfje, "-1");
			msg = "卡内余额不足,还需缴纳：" + yfje + "元";
			flag = "1";
		} else {
			flag = "0";
			msg = "成功";
		}
		// The reimbursable amount is not computed on this path and is always reported as 0.00.
		String kbxje = "0.00";
		returninfo[0] = "0";
		returninfo[1] = msg;
		returninfo[2] = zje;
		returninfo[3] = kbxje;
		returninfo[4] = kye;
		returninfo[5] = hxzf;
		returninfo[6] = haszfje;
		returninfo[7] = wzfje;
		return returninfo;
	}

	/**
	 * 校验所有选中处方的内容是否有误 返回错误描述说明 0表示校验正确 ,1错误,描述内容在1号位置
	 */
	private static String[] checkAllDetails(DxNormalDataManager dao, DxNormalDataManager dbgrid2, DxNormalDataManager dbgrid3, HashMap maps,
			String choscode, String kls, List<String> cflist, String yzfje, String flag1, String msg1, DxNormalDataManager yktlsdao, String jsms) {
		// Slots 2 and 3 are set to 0.00 and never changed; dojs reads only slots 0 and 1.
		String msg = "操作成功";
		String errcode = "0";
		String[] returnarr = new String[4];
		returnarr[3] = "0.00";
		returnarr[2] = "0.00";
		returnarr[0] = "0";
		returnarr[1] = "成功";
		// 先获取所有的数据行，然后根据选定的选去相应的处方号数据
		if ("1".equals(flag1)) {
			// An error already raised by dbgrid1selected, such as a missing doctor identity number
			// or broken link data, takes precedence over every later check.
			returnarr[0] = flag1;
			returnarr[1] = msg1;
			return returnarr;
		}
		// Only prescriptions the caller selected are checked; the first one that is in the anomaly
		// map, or that already has a report serial number, ends validation with code "1".
		for (int i = 0; i < dao.getRowCount(); i++) {
			String cfhString = dao.getColumnValueAsString(i, "处方号");
			if (cflist.contains(cfhString)) {
				if (maps.containsKey(cfhString)) {
					msg = "选择报销的处方存在异常数据，请联系管理员.";
					errcode = "1";
					returnarr[0] = errcode;
					returnarr[1] = msg;
					return returnarr;
				}
				String sbls = dao.getColumnValueAsString(i, "上报流水");
				if (sbls.length() > 0) {// 已经结报,返回禁止信息
					msg = "已经结报的数据不允许再次结报！请检查.";
					errcode = "1";
					returnarr[0] = errcode;
					returnarr[1] = msg;
					return returnarr;
				}

			}
		}

		// getNewje confirms stock for every uncharged drug row and rewrites their prices; a result
		// other than "0" ("-1" for missing or short stock) becomes a validation error with its
		// message.
		String[] rt = HisJsUtil.getNewje(dbgrid2, choscode, kls, dbgrid3);
		if (rt != null && !rt[0].equals("0")) {
			msg = rt[1];
			errcode = "1";
			returnarr[0] = errcode;
			returnarr[1] = msg;
			return returnarr;
		}
		// An empty patient name sets code "1" without returning early; as it is the last check,
		// the outcome is the same.
		String brxm = yktlsdao.getColumnValueAsString("病人姓名");
		if (brxm.length() == 0) { // 病人姓名为空时返回错误
			returnarr[0] = "1";
			returnarr[1] = "病人姓名不能为空";
		}

		return returnarr;
	}

	/**
	 * 获取账户余额
	 * 
	 * @return 字符串方式返回
	 */
	private static String getkye(String choscode, String kls) {
		// Reads the card-business row for this card serial number and hospital.
		DxNormalDataManager dao = new DxNormalDataManager(
				"SELECT 流水号,卡编码,充值总金额,农合结算金额,医保结算金额,医保个人账户,卡类型 FROM 一卡通业务 WHERE 流水号=? and choscode=?");
		dao.declareParameter(Types.VARCHAR);
		dao.declareParameter(Types.VARCHAR);
		dao.reload(new Object[] { kls, choscode });
		String kbm = dao.getColumnValueAsString("卡编码");
		String czje = dao.getColumnValueAsString("充值总金额");
		String nhjsje = dao.getColumnValueAsString("农合结算金额");
		String ybjsje = dao.getColumnValueAsString("医保结算金额");
		dao.getColumnValueAsString("医保个人账户");
		String klx = dao.getColumnValueAsString("卡类型");
		// Balance = recharge total + the first settlement amount + (the second settlement amount -
		// everything spent). Example: 500.00 recharged, 0.00 and 20.00 settled and 320.00 spent
		// give 200.00.
		float hfje = HisJsUtil.gethfje(kls, klx, kbm, choscode);
		return MathUtil.add(MathUtil.add(czje, nhjsje), MathUtil.subtract(ybjsje, hfje));
	}

	/**
	 * 获取卡已花费的金额
	 * 
	 * @return float
	 */
	public static float gethfje(String kls, String klx, String kbm, String hoscode) {
		// Spending is the sum of five queries: outpatient detail amounts of this card's
		// prescriptions, deposits of current inpatient stays, detail amounts of finished inpatient
		// stays, physical-examination spending and the card-deposit hold; the running total is a
		// float.
		DxNormalDataManager dao = new DxNormalDataManager(
				"select nvl(sum(金额),0) 金额  from 门诊处方明细表 where choscode=? and 处方号 in (select 处方号 from 门诊处方表 where choscode=? and 卡流水=?)");
		dao.declareParameter(Types.VARCHAR);
		dao.declareParameter(Types.VARCHAR);
		dao.declareParameter(Types.VARCHAR);
		dao.reload(new Object[] { hoscode, hoscode, kls });
		dao.first();
		float zje = dao.getColumnValueAsFloat("金额");
		// 追加押金
		dao = new DxNormalDataManager(
				"select sum(押金数额) yj from 押金表 a ,住院登记表 b where a.choscode=b.choscode and a.住院号=b.住院号  and 是否在院='1' and a.choscode=? and b.卡流水=?");
		dao.declareParameter(Types.VARCHAR);
		dao.declareParameter(Types.VARCHAR);
		dao.reload(new Object[] { hoscode, kls });
		dao.first();
		zje += dao.getColumnValueAsFloat("yj");
		// 住院已缴住院费用
		dao = new DxNormalDataManager(
				"select nvl(sum(a.金额),0) 金额 from 住院处方明细表 a ,住院登记表 b where a.choscode=b.choscode and a.住院号=b.住院号  and 是否在院='0'and b.卡流水=?");
		dao.declareParameter(Types.VARCHAR);
		dao.reload(new Object[] { kls });
		dao.first();
		zje += dao.getColumnValueAsFloat("金额");

		dao = new DxNormalDataManager("select sum(nvl(花费金额,0)) 花费金额 from 一卡通花费流水 where 卡流水 = ? and 门诊或住院  like '%体检%'");
		dao.declareParameter(Types.VARCHAR);
		dao.reload(new Object[] { kls });
		dao.first();
		zje += dao.getColumnValueAsFloat("花费金额");

		// 卡押金暂扣部分，卡编码不足16位或卡类型为4时不计
		dao = new DxNormalDataManager("select nvl(花费金额,0) 花费金额   from 一卡通花费流水 where 卡流水 = ? and 类型 like '%卡押金暂扣%'");
		// Only the first hold row is read, and it counts for nothing when the card number has
		// fewer than 16 characters or the card type is "4", so a 9-character card number adds 0
		// whatever the hold.
		dao.declareParameter(Types.VARCHAR);
		dao.reload(new Object[] { kls });
		dao.first();
		float kyj = dao.getColumnValueAsFloat("花费金额");
		if (kbm.length() < 16) {
			kyj = 0f;
		}
		if (klx.equals("4")) {
			kyj = 0f;
		}
		return zje + kyj;
	}

	/**
	 * Totals a card's spending from four parts: detail amounts of the first inpatient registration
	 * returned for the card, outpatient detail amounts, the card-deposit hold and the sum of
	 * non-negative deposit deductions; a card with several registrations contributes only the
	 * first one's fees.
	 */
	private static float getHospitalFeeByAccount(String akls, String choscode) {
		float zyzje = 0f;
		DxNormalDataManager dao = new DxNormalDataManager("select 住院号 from 住院登记表 where 卡流水=?");
		dao.declareParameter(Types.VARCHAR);
		dao.reload(new Object[] { akls });
		if (dao.getRowCount() > 0) {
			dao.first();
			String zyh = dao.getColumnValueAsString("住院号");
			dao = new DxNormalDataManager("select nvl(sum(金额),0) 金额 from 住院处方明细表 where 住院号=? and choscode=?");
			dao.declareParameter(Types.VARCHAR);
			dao.declareParameter(Types.VARCHAR);
			dao.reload(new Object[] { zyh, choscode });
			dao.first();
			zyzje = dao.getColumnValueAsFloat("金额");
		}
		// 门诊总金额
		dao = new DxNormalDataManager(
				"select sum(b.金额) 金额  from 门诊处方表 a,门诊处方明细表 b where a.choscode=b.choscode and a.处方号=b.处方号  and a.卡流水=? and a.choscode=? and nvl(b.iszf,'0')='0' ");
		dao.declareParameter(Types.VARCHAR);
		dao.declareParameter(Types.VARCHAR);
		dao.reload(new Object[] { akls, choscode });
		dao.first();
		// The outpatient part keeps only detail rows whose iszf is "0" or empty, joined to
		// prescriptions of this card and hospital.
		float mzzje = dao.getColumnValueAsFloat("金额");
		// 卡押金
		dao = new DxNormalDataManager("select 花费金额  from 一卡通花费流水 where 类型='卡押金暂扣' and 卡流水=? and 花费金额>=0");
		dao.declareParameter(Types.VARCHAR);
		dao.reload(new Object[] { akls });
		dao.first();
		float kyj = dao.getColumnValueAsFloat("花费金额");
		// 住院押金
		dao = new DxNormalDataManager("select sum(花费金额) 花费金额  from 一卡通花费流水 where 类型='押金扣减' and 卡流水=? and 花费金额>=0");
		dao.declareParameter(Types.VARCHAR);
		dao.reload(new Object[] { akls });
		dao.first();
		float zyyj = dao.getColumnValueAsFloat("花费金额");
		// 结果
		return zyzje + mzzje + kyj + zyyj;
	}

	/**
	 * 为空时返回"0"
	 * 
	 * @param astr
	 * @return 原字符串或"0"
	 */
	private static String chknull(String astr) {
		// null and the empty string both give "0"; any other string, including whitespace, is
		// returned unchanged.
		if (astr == null || astr.length() == 0) {
			return "0";
		} else {
			return astr;
		}
	}

	/**
	 * Write phase: loads the card's editable tables, lets deductInventory append detail, sales,
	 * spending and prescription rows, flags the selected prescriptions as charged, then commits
	 * every table and the stock updates in one transaction callback. On success it recomputes the
	 * card's spent amount and commits the card row once more. Returns {"0","结算成功"}, {"1","结算失败"}
	 * or the deduction error.
	 */
	private static String[] doOutpatientSettle(String kls, String choscode, DxNormalDataManager dao, DxNormalDataManager dbgrid2, String kbm,
			String czy) {
		// 根据选中的主数据的行 对当前已经选择的 处方明细进行结算(也就是  调价，扣减)
		System.err.println(dao.getRowCount());
		DxNormalDataManager yktlsdao = DaoCreator.getNormalDao("yktlsdao");
		yktlsdao.reload(new Object[] { kls });
		// 处方表
		DxNormalDataManager mzcfnewdao = DaoCreator.getNormalDao("mzcfnewdao");
		mzcfnewdao.reload(new Object[] { kls });
		// 处方明细表
		DxNormalDataManager cfmxnewdao = DaoCreator.getNormalDao("cfmxnewdao");
		cfmxnewdao.reload(new Object[] { choscode, kls });
		// 一卡通消费流水表
		DxNormalDataManager yktxflsdao = DaoCreator.getNormalDao("yktxflsdao2");
		yktxflsdao.reload(new Object[] { choscode, kls });
		// 门诊医嘱科室记账表
		DxNormalDataManager mzyzksjzbDao = DaoCreator.getNormalDao("mzyzksjzbDao");
		mzyzksjzbDao.reload(new Object[] { choscode, kls });
		// 门诊医嘱西中成处方表
		DxNormalDataManager mzyzxzccfbDao = DaoCreator.getNormalDao("mzyzxzccfbDao");
		mzyzxzccfbDao.reload(new Object[] { choscode, kls });
		// 门诊医嘱西中成处方明细表
		DxNormalDataManager mzyzxzccfmxDao = DaoCreator.getNormalDao("mzyzxzccfmxbDao");
		mzyzxzccfmxDao.reload(new Object[] { choscode, kls });
		// 门诊医嘱辅助检查表
		DxNormalDataManager mzyzfzjcbDao = DaoCreator.getNormalDao("mzyzfzjcbDao");
		mzyzfzjcbDao.reload(new Object[] { choscode, kls });
		// 门诊医嘱辅助检查明细表
		DxNormalDataManager mzyzfzjcmxbDao = DaoCreator.getNormalDao("mzyzfzjcmxbDao");
		mzyzfzjcmxbDao.reload(new Object[] { choscode, kls });
		// 库存销售记录表
		DxNormalDataManager kcxsjlbdao = DaoCreator.getNormalDao("kcxsjlbdao");
		// The sales-record table is loaded without parameters; deductInventory appends one new
		// sale row per batch drawn.
		kcxsjlbdao.reload();
		// 记录本次扣减的库存。key=库存流水-药品编号，value=药品编号&剩余数量&库存流水&库存数量&医院代码&已冻结数量&冻结数量
		LinkedHashMap ypmap = new LinkedHashMap();
		boolean flag = false;
		String msg = "";
		String errcode = "";
		
		// 签约项目
		DxNormalDataManager qyxmmxdao = DaoCreator.getNormalDao("qyxmmxdao");
		// Contract items are loaded for this hospital, the patient's health-record identifier and
		// the current time; deductInventory hands both contract tables to the contract calculation
		// for discounted examination items.
		qyxmmxdao.setNormalParameters(new Object[] { choscode, yktlsdao.getColumnValue("健康档案标识符"), new Timestamp(System.currentTimeMillis()) });
		qyxmmxdao.reload();
		
		// 签约项目子项
		DxNormalDataManager qyxmzxmxtfdao = DaoCreator.getNormalDao("qyxmzxmxdao");
		qyxmzxmxtfdao.reload();
        
		// dbgrid2 is passed as the detail source, so only rows built and repriced during
		// validation are settled; stock is not written yet, only recorded in ypmap for the
		// transaction, whose insertion order decides the order of the updates.
		Object[] rt = deductInventory(mzcfnewdao, cfmxnewdao, yktxflsdao, kcxsjlbdao, ypmap, kls, choscode, czy, dbgrid2, yktlsdao, qyxmmxdao, qyxmzxmxtfdao, mzyzfzjcmxbDao);
		String code = (String) rt[0];
		// Both non-zero codes, "-1" for short stock and "1" for a batch dearer than the validated
		// price, stop before anything is committed and return code "1" with the message.
		if (!code.equals("0")) {
			if (!rt[0].equals("-1")) {
				msg = (String) rt[1];
				errcode = "1";
				flag = true;
			} else {
				msg = (String) rt[1];
				errcode = "1";
				flag = true;// 库存不足时跳出
			}
		}
		String[] returnarr = new String[2];
		if (flag) {
			returnarr[0] = errcode;
			returnarr[1] = msg;
			return returnarr;
		}
		// Only prescriptions with at least one dbgrid2 row are marked; the doctor-order header and
		// detail tables are chosen by the type code the same way dbgrid1selected chose its detail
		// query.
		for (int i = 0; i < dao.getRowCount(); i++) {
			// 将选中处方的收费标志置为1
			String cfh = dao.getColumnValueAsString(i, "处方号");
			int[] temprows = dbgrid2.finds("cfh", cfh);
			if (temprows == null || temprows.length == 0) {
				continue;
			}
			String lx = dao.getColumnValueAsString(i, "lx").trim();
			// 门诊医嘱表将收费标志打成1
			if ("检".equals(lx)) {
				if (mzyzfzjcbDao.local("处方号", cfh)) {
					mzyzfzjcbDao.setColumnValue("是否收费", "1");
				}
				int[] rows = mzyzfzjcmxbDao.finds("处方号", cfh);
				if (rows != null && rows.length > 0) {
					for (int j = 0; j < rows.length; j++) {
						mzyzfzjcmxbDao.setColumnValue(rows[j], "是否收费", "1");
					}
				}
			} else if ("科".equals(lx)) {
				int[] ids = mzyzksjzbDao.finds("处方号", cfh);
				if (ids != null && ids.length > 0) {
					for (int k = 0; k < ids.length; k++) {
						mzyzksjzbDao.setColumnValue(ids[k], "是否收费", "1");
					}
				}
			} else {
				if (mzyzxzccfbDao.local("处方号", cfh)) {
					mzyzxzccfbDao.setColumnValue("是否收费", "1");
				}
				int[] rows = mzyzxzccfmxDao.finds("处方号", cfh);
				if (rows != null && rows.length > 0) {
					for (int j = 0; j < rows.length; j++) {
						mzyzxzccfmxDao.setColumnValue(rows[j], "是否收费", "1");
					}
				}
			}
		}
		// 在事务中提交所有数据管理器并更新库存
		DxTransactionController trans = new DxTransactionController();
		// doInException turns the exception flag set inside doInTransaction into a console message
		// and returns true for flags 1 to 14; for any other flag it returns false.
		Object result = trans.execute(new AbstractTransactionCallback() {
			public boolean doInException() {
				int flag = this.getExceptionFlag();
				if (flag == 1) {
					System.out.println("结算失败：农合结算表保存失败");
					return true;
				} else if (flag == 2) {
					System.out.println("结算失败：一卡通结算表保存失败");
					return true;
				} else if (flag == 3) {
					System.out.println("结算失败：门诊医嘱科室记账表保存失败");
					return true;
				} else if (flag == 4) {
					System.out.println("结算失败：门诊医嘱西中成处方表保存失败");
					return true;
				} else if (flag == 5) {
					System.out.println("结算失败：门诊医嘱西中成处方明细表保存失败");
					return true;
				} else if (flag == 6) {
					System.out.println("结算失败：门诊医嘱辅助检查表保存失败");
					return true;
				} else if (flag == 7) {
					System.out.println("结算失败：门诊医嘱辅助检查明细表保存失败");
					return true;
				} else if (flag == 8) {
					System.out.println("结算失败：门诊处方表保存失败");
					return true;
				} else if (flag == 9) {
					System.out.println("结算失败：门诊处方明细表保存失败");
					return true;
				} else if(flag==10) {
					System.out.println("结算失败：门诊特殊一般诊疗费报销记录");
					return true;
				}else if (flag == 11) {
					System.out.println("结算失败：更新药品库存失败。");
					return true;
				} else if (flag == 12) {
					System.out.println("结算失败：库存销售记录表失败");
					return true;
				} else if (flag == 13) {
					System.out.println("结算失败：住院费用分类结算表失败");
					return true;
				} else if (flag == 14) {
					System.out.println("结算失败：一卡通消费流水");
					return true;
				}
				return false;
			}

			public Object doInTransaction(TransactionStatus arg0) {
				// Every data manager changed above is registered with the controller before the
				// first commit.
				trans.registerDataManager(yktlsdao);
				trans.registerDataManager(mzyzksjzbDao);
				trans.registerDataManager(mzyzxzccfbDao);
				trans.registerDataManager(mzyzxzccfmxDao);
				trans.registerDataManager(mzyzfzjcbDao);
				trans.registerDataManager(mzyzfzjcmxbDao);
				trans.registerDataManager(mzcfnewdao);
				trans.registerDataManager(cfmxnewdao);
				trans.registerDataManager(kcxsjlbdao);
				trans.registerDataManager(yktxflsdao);
				trans.registerDataManager(qyxmmxdao);
				trans.registerDataManager(qyxmzxmxtfdao);
				// A failed commit only records a flag number; the next table is still committed
				// and each success line is printed either way.
				if (!yktlsdao.commit()) {
					this.setExceptionFlag(2);
				}
				System.out.println("=================一卡通业务保存成功========================");
				
				//门诊医嘱科室记账表
				if (!mzyzksjzbDao.commit()) {
					this.setExceptionFlag(3);
				}
				System.out.println("=================门诊医嘱科室记账表保存成功========================");

				// 门诊医嘱西中成处方表
				if (!mzyzxzccfbDao.commit()) {
					this.setExceptionFlag(4);
				}
				System.out.println("=================门诊医嘱西中成处方表保存成功========================");
				// 门诊医嘱西中成处方明细表
				if (!mzyzxzccfmxDao.commit()) {
					this.setExceptionFlag(5);
				}
				System.out.println("=================门诊医嘱西中成处方明细表保存成功========================");
				// 门诊医嘱辅助检查表
				if (!mzyzfzjcbDao.commit()) {
					this.setExceptionFlag(6);
				}
				System.out.println("=================门诊医嘱辅助检查表保存成功========================");
				// 门诊医嘱辅助检查明细表
				if (!mzyzfzjcmxbDao.commit()) {
					this.setExceptionFlag(7);
				}
				System.out.println("=================门诊医嘱辅助检查明细表保存成功========================");
				// 门诊处方表
				if (!mzcfnewdao.commit()) {
					this.setExceptionFlag(8);
				}
				System.out.println("=================门诊处方表保存成功========================");
				// 门诊处方明细表
				if (!cfmxnewdao.commit()) {
					this.setExceptionFlag(9);
				}
				System.out.println("=================门诊处方明细表保存成功========================");
				if (!kcxsjlbdao.commit()) {
					this.setExceptionFlag(12);
				}
				if (!yktxflsdao.commit()) {
					this.setExceptionFlag(14);
				}
				System.out.println("=================一卡通消费流水保存成功========================");
										
				if (!qyxmmxdao.commit()) {
					this.setExceptionFlag(15);
				}
				System.out.println("=================签约项目保存成功========================");
				
				if (!qyxmzxmxtfdao.commit()) {
					this.setExceptionFlag(16);
				}
				System.out.println("=================HIS_CONTRACT_PROJECT保存成功========================");
				
				// 更新商品库存
				Iterator ite = ypmap.entrySet().iterator();
				// Each ypmap entry becomes one guarded update: v[1] is written as the new quantity
				// only where quantity still equals v[3] and frozen quantity still equals v[6], the
				// values read before deduction; if the batch changed meanwhile no row matches and
				// flag 11 is set. Example: a batch read with 20 units and 0 frozen, 5 taken,
				// writes 15 where quantity is 20 and frozen is 0.
				while (ite.hasNext()) {
					Map.Entry entry = (Map.Entry) ite.next();
					String value = entry.getValue().toString();
					String[] v = value.split("&");
					DxSqlUpdate update = new DxSqlUpdate(trans.getDataSource(),
							"update 库存药品 set 库存数量=? where cHosCode=? and 药品编号=? and 库存流水=? and nvl(库存数量,'0')=? and nvl(冻结数量,'0')=?",
							new String[] { "库存药品" });
					update.declareParameter(new SqlParameter(Types.VARCHAR));
					update.declareParameter(new SqlParameter(Types.VARCHAR));
					update.declareParameter(new SqlParameter(Types.VARCHAR));
					update.declareParameter(new SqlParameter(Types.VARCHAR));
					update.declareParameter(new SqlParameter(Types.VARCHAR));
					update.declareParameter(new SqlParameter(Types.VARCHAR));
					int[] result = update.update(new Object[] { v[1], v[4], v[0], v[2], v[3], v[6] });
					if (result[0] != 1) {
						this.setExceptionFlag(11);
					}
				}
				return "ok";
			}
		});

		// The spent amount is rebuilt from the database rather than incremented: all outpatient
		// detail of the card's prescriptions, plus current inpatient deposits and finished
		// inpatient fees, plus the card-deposit hold unless the card state is "2", the card number
		// has exactly 9 characters or the card type is "4". Example: 300.00 outpatient, no
		// inpatient parts and a 20.00 hold on a 16-character card give 320.00.
		if ("ok".equals(result)) {
			DxNormalDataManager dao1 = new DxNormalDataManager(
					"select sum(金额) 金额  from 门诊处方明细表 where choscode=? and 处方号  in (select 处方号 from 门诊处方表 where 卡流水=?)");
			dao1.declareParameter(Types.VARCHAR);
			dao1.declareParameter(Types.VARCHAR);
			dao1.reload(new Object[] { choscode, kls });
			dao1.first();
			String je = dao1.getColumnValueAsString("金额");

			String klx = yktlsdao.getColumnValueAsString("卡类型");
			String kzt = yktlsdao.getColumnValueAsString("卡状态");
			float kyj = 0f;
			// 卡状态不为2时计入卡押金暂扣部分
			if (!kzt.equals("2")) {
				// Holds are ordered by amount descending and only the first row is read, so the
				// largest hold is the one counted.
				dao1 = new DxNormalDataManager(
						"select nvl(花费金额,0) 花费金额   from 一卡通花费流水 where 卡流水 = ? and 类型 like '%卡押金暂扣%' order by 花费金额   desc");
				dao1.declareParameter(Types.VARCHAR);
				dao1.reload(new Object[] { kls });
				if (dao1.getRowCount() > 0) {
					dao1.first();
					kyj = dao1.getColumnValueAsFloat("花费金额");
				}
			}
			if (kbm.length() == 9) {
				kyj = 0f;
			}
			if (klx.equals("4")) {
				kyj = 0f;
			}
			// 追加押金
			dao1 = new DxNormalDataManager(
					"select sum(押金数额) yj from 押金表 a ,住院登记表 b where a.choscode=b.choscode and a.住院号=b.住院号  and 是否在院='1' and a.choscode=? and b.卡流水=?");
			dao1.declareParameter(Types.VARCHAR);
			dao1.declareParameter(Types.VARCHAR);
			dao1.reload(new Object[] { choscode, kls });
			dao1.first();
			je = MathUtil.add(je, dao1.getColumnValueAsString("yj"));
			// 追加已出院的住院费用
			dao1 = new DxNormalDataManager(
					"select nvl(sum(a.金额),0) 金额 from 住院处方明细表 a ,住院登记表 b where a.choscode=b.choscode and a.住院号=b.住院号  and 是否在院='0' and a.choscode=? and b.卡流水=?");
			dao1.declareParameter(Types.VARCHAR);
			dao1.declareParameter(Types.VARCHAR);
			dao1.reload(new Object[] { choscode, kls });
			dao1.first();
			je = MathUtil.add(je, dao1.getColumnValueAsString("金额"));

			// The sum is stored with two decimals, e.g. 319.996 is stored as "320.00".
			DecimalFormat df = new DecimalFormat("0.00"); // 格式化小数
			yktlsdao.setColumnValue("已花费金额", df.format(Double.parseDouble(je) + kyj));
			// This commit is outside the transaction callback and its boolean result is not
			// checked; the method reports success either way.
			yktlsdao.commit();
			returnarr[0] = "0";
			returnarr[1] = "结算成功";
			return returnarr;
		} else {
			returnarr[0] = "1";
			returnarr[1] = "结算失败";
			return returnarr;
		}
	}

	/**
	 * 扣减处方明细所对应的库存
	 * 
	 * @param mzcfnewdao
	 *            处方信息
	 * @param cfmxnewdao
	 *            处方明细
	 * @param yktxflsdao
	 *            一卡通消费流水
	 * @param kcxsjlbdao
	 *            库存销售记录
	 * @param ypmap
	 *            扣减后的最终数据
	 * @param kls
	 *            卡流水
	 * @param choscode
	 *            医院代码
	 * @param useraccount
	 *            操作员
	 * @param yzmxdao
	 *            医嘱明细
	 * @param yktlsdao
	 *            一卡通业务
	 * @param qyxmmxdao
	 *            签约项目
	 * @param qyxmzxmxtfdao
	 *            签约项目子项
	 * @param mzyzfzjcmxbdao
	 *            门诊医嘱辅助检查明细
	 * @return 0数据处理成功,-1库存不足,1冲销并重新结算
	 */
	@SuppressWarnings("unchecked")
	private static Object[] deductInventory(DxNormalDataManager mzcfnewdao, DxNormalDataManager cfmxnewdao, DxNormalDataManager yktxflsdao,
			DxNormalDataManager kcxsjlbdao, LinkedHashMap ypmap, String kls, String choscode, String useraccount, DxNormalDataManager yzmxdao,
			DxNormalDataManager yktlsdao, DxNormalDataManager qyxmmxdao, DxNormalDataManager qyxmzxmxtfdao, DxNormalDataManager mzyzfzjcmxbdao) {
		// Walks dbgrid2 (passed as yzmxdao) and for each row with fybz "0" appends detail rows,
		// updates the prescription header and adds to the card spending line; drug rows (lb "0")
		// also draw stock batch by batch with one sale record per batch. One timestamp is used for
		// all rows written. It returns on the first shortage or price conflict, leaving the rows
		// appended so far uncommitted.
		Timestamp curTime = new Timestamp(System.currentTimeMillis());
		DxNormalDataManager yishengyfszdao = DaoCreator.getNormalDao("yishengyfszdao");
		// Doctor-to-pharmacy assignments for this hospital; a doctor with an entry draws stock
		// only from the assigned pharmacies.
		yishengyfszdao.reload(new Object[] { choscode, "0", "1", "3", "5" });
		Object[] rt = new Object[3]; // 返回值
		rt[0] = "0"; // 0数据处理成功,-1库存不足,1冲销并重新结算
		rt[1] = "";
		DxNormalDataManager usrdao = new DxNormalDataManager("SELECT 所属科室 FROM 用户表 WHERE USERACCOUNT=?"); // 保存时需要用到,首先在此处获取
		usrdao.declareParameter(Types.VARCHAR);
		usrdao.reload(new Object[] { useraccount });
		// The operator's department becomes 核算科室 on every detail row; an operator not found in the
		// user table leaves it empty.
		String userks = "";
		if (usrdao.getRowCount() > 0) {
			userks = usrdao.getColumnValueAsString("所属科室");
		}
		//签约减免的项目
		List<String[]> lt = new ArrayList<String[]>();
		
		for (int i = 0; i < yzmxdao.getRowCount(); i++) {
			String lx = yzmxdao.getColumnValueAsString(i, "lx").trim();
			String fybz = yzmxdao.getColumnValueAsString(i, "fybz");
			String lb = yzmxdao.getColumnValueAsString(i, "lb");
			if ("0".equals(fybz)) { // 未收费的才进行操作
				String cfh = yzmxdao.getColumnValueAsString(i, "cfh");
				String bm = yzmxdao.getColumnValueAsString(i, "bm");
				String rkey = yzmxdao.getColumnValueAsString(i, "rkey");
				String je = yzmxdao.getColumnValueAsString(i, "je");
				// An rkey of "-1" is stored as an empty 关联ID.
				if ("-1".equals(rkey))
					rkey = "";
				if ("0".equals(lb)) { // 标志为0才扣减库存
					String kcsqlString = ""; // 库存查询语句
					List<String> kcParams = new ArrayList<String>(); // 库存查询参数
					kcParams.add(choscode);
					kcParams.add(bm);
					String ys = yzmxdao.getColumnValueAsString(i, "ys");
					double kjsl = yzmxdao.getColumnValueAsDouble(i, "sl");
					double dj = yzmxdao.getColumnValueAsDouble(i, "dj");
					String zje = "0";
					// Without a pharmacy assignment, batches come from any store not flagged as a
					// main warehouse; with one, only from the assigned store ids, each bound as
					// its own placeholder. Both queries keep only batches whose quantity minus
					// frozen quantity is above 0, lowest serial first.
					if (!yishengyfszdao.local("USERACCOUNT", ys)) { // 医生未设置对应药房
						kcsqlString = "select a.库存数量,a.库存流水,a.库存成本,a.零售单价,nvl(a.冻结数量,0) 冻结数量 from 库存药品  a "
								+ " left join 药房表 d on a.仓库编号=d.ID and a.choscode=d.choscode where (d.是否药库 !='1' or d.是否药库 is null) and a.choscode=?"
								+ " and a.药品编号=? and (nvl(库存数量,0)-nvl(冻结数量,0)) > 0 order by to_number(库存流水) asc";
					} else {
						String[] yfbhs = HisJsUtil.getDoctorDrugStoreIds(ys, choscode);
						// With no assigned ids the IN list is the single literal '' and no extra
						// parameters are added, so the declared parameter count still matches
						// kcParams.
						String inStr = "''";
						if (yfbhs == null || yfbhs.length == 0) {
						} else {
							inStr = "";
							for (String yfbh : yfbhs) {
								inStr += "?,";
								kcParams.add(yfbh);
							}
							inStr = inStr.substring(0, inStr.length() - 1);
						}
						kcsqlString = "select nvl(a.库存数量,0) 库存数量,a.库存流水,a.库存成本,a.零售单价,nvl(a.冻结数量,0) 冻结数量 from 库存药品   a where choscode=?"
								+ " and 药品编号=? and 仓库编号  in (" + inStr + ") and (nvl(库存数量,0)-nvl(冻结数量,0)) > 0 order by to_number(库存流水) asc";
					}
					DxNormalDataManager dqkcdao = new DxNormalDataManager(kcsqlString);
					for (int p = 0; p < kcParams.size(); p++) {
						dqkcdao.declareParameter(Types.VARCHAR);
					}
					dqkcdao.reload(kcParams.toArray());
					if (dqkcdao.getRowCount() <= 0) {
						return new String[] { "-1", "药品编号：" + bm + "；药品名称：" + yzmxdao.getColumnValueAsString(i, "MC") + "库存数量不足！" };
					}
					int isok = 0;
					for (int k = 0; k < dqkcdao.getRowCount(); k++) {
						double kcsl = dqkcdao.getColumnValueAsDouble(k, "库存数量");
						String kcls = dqkcdao.getColumnValueAsString(k, "库存流水");
						dqkcdao.getColumnValueAsString(k, "库存成本");
						double kcdj = dqkcdao.getColumnValueAsDouble(k, "零售单价");
						String djsl = dqkcdao.getColumnValueAsString(k, "冻结数量");
						// 比较库存中的实时单价是否和之前调价取得的一致,因为不能允许出现某一种类型的药 有不同的多个价格
						if (kcdj > dj) { // 比原来 调价后的价格大
							// A batch dearer than the unit price fixed during validation stops the
							// whole settlement with code "1"; cheaper or equal batches are still
							// charged at dj. The check runs for every listed batch, including ones
							// already used up earlier in this settlement.
							return new String[] {
									"1",
									"药品编号:" + bm + ";药品名称：" + yzmxdao.getColumnValueAsString(i, "mc") + "该批次库存不够，冲销并重新结算。" };
						}
						// Batch key is the stock serial and drug code joined by "-", so the same
						// serial for two drugs is tracked separately.
						String key = kcls + "-" + bm;
						String v[] = new String[7];
						double sykcs = kcsl; // 保存本次扣减过程中剩余的库存数量
						double ydjsl = 0; // 保存本次扣减过程中已经冻结的数量
						// ypmap carries a batch's remaining and already taken quantities across
						// rows, so a second row for the same drug draws from what the first one
						// left.
						if (ypmap.containsKey(key)) {
							String value = ypmap.get(key).toString();
							v = value.split("&");
							sykcs = Double.parseDouble(v[1]); // 剩余的数量
							ydjsl = Double.parseDouble(v[5]); // 已经冻结的数量
						}
						double tempsl = kjsl;
						// Example: 10 units needed, batch A has 6 left and B has 8: A gives 6
						// (remaining 0, kjsl becomes 4), then B gives 4 (remaining 4) and sets
						// isok. Each portion becomes its own detail row priced at dj.
						if (sykcs > 0) {
							// 本批次足够则全部扣减，否则扣完本批次后继续下一批次
							if (kjsl <= sykcs) {
								sykcs = Double.parseDouble(MathUtil.subtract(sykcs, kjsl));
								tempsl = kjsl;
								ydjsl = ydjsl + kjsl;
								isok = 1;
							} else {
								kjsl = Double.parseDouble(MathUtil.subtract(kjsl, sykcs));
								tempsl = sykcs;
								ydjsl = ydjsl + sykcs;
								sykcs = 0;
							}
							// 保存处方明细
							long seq = SequenceUtil.getNextId("门诊处方明细表");
							// The portion amount is rounded to two decimals and added to zje, the
							// running total for this order row.
							String tempje = Delphi.format("0.00", MathUtil.multiply(tempsl, dj));
							zje = MathUtil.add(zje, tempje);
							// Inserting at getRowCount appends a row, and absolute moves the
							// cursor onto it so the following setColumnValue calls fill the new
							// row.
							cfmxnewdao.absolute(cfmxnewdao.insert(cfmxnewdao.getRowCount()));
							cfmxnewdao.setColumnValue("自动编码", seq);
							cfmxnewdao.setColumnValue("关联ID", rkey);
							cfmxnewdao.setColumnValue("处方号", cfh);
							cfmxnewdao.setColumnValue("标志", lb);
							cfmxnewdao.setColumnValue("编码", bm);
							cfmxnewdao.setColumnValue("名称", yzmxdao.getColumnValueAsString(i, "mc"));
							cfmxnewdao.setColumnValue("规格", yzmxdao.getColumnValueAsString(i, "gg"));
							cfmxnewdao.setColumnValue("单位", yzmxdao.getColumnValueAsString(i, "dw"));
							cfmxnewdao.setColumnValue("数量", tempsl);
							cfmxnewdao.setColumnValue("价格", dj);
							cfmxnewdao.setColumnValue("金额", tempje);
							cfmxnewdao.setColumnValue("费用类别", yzmxdao.getColumnValueAsString(i, "ylfylb"));
							cfmxnewdao.setColumnValue("药品辅助编码", kcls);
							cfmxnewdao.setColumnValue("操作员", useraccount);
							cfmxnewdao.setColumnValue("核算科室", userks);
							cfmxnewdao.setColumnValue("农合名称", yzmxdao.getColumnValueAsString(i, "nhmc"));
							cfmxnewdao.setColumnValue("农合编码", yzmxdao.getColumnValueAsString(i, "nhbm"));
							cfmxnewdao.setColumnValue("执行单价", yzmxdao.getColumnValueAsString(i, "dj"));
							cfmxnewdao.setColumnValue("处方科室", yzmxdao.getColumnValueAsString(i, "ks"));
							cfmxnewdao.setColumnValue("处方医生", yzmxdao.getColumnValueAsString(i, "ys"));
							cfmxnewdao.setColumnValue("处方时间", curTime);
							cfmxnewdao.setColumnValue("CHOSCODE", choscode);
							cfmxnewdao.setColumnValue("科室记账", "0");
							cfmxnewdao.setColumnValue("发药状态", "0");
							cfmxnewdao.setColumnValue("ISZF", "0");
							cfmxnewdao.setColumnValue("是否预扣费", "1");
							cfmxnewdao.setColumnValue("kls", kls);
							// The map value keeps the quantity and frozen quantity read the first
							// time the batch was seen, so the guarded update in the transaction
							// compares against the database values, not intermediate ones.
							if (ypmap.containsKey(key)) {
								ypmap.put(key, v[0] + "&" + sykcs + "&" + v[2] + "&" + v[3] + "&" + v[4] + "&" + ydjsl + "&" + v[6]);
							} else {
								ypmap.put(key, bm + "&" + sykcs + "&" + kcls + "&" + kcsl + "&" + choscode + "&" + ydjsl + "&" + djsl);
							}

							// 库存销售记录表
							long zdbm = SequenceUtil.getNextId("库存销售记录表");
							kcxsjlbdao.absolute(kcxsjlbdao.insert(kcxsjlbdao.getRowCount()));
							kcxsjlbdao.setColumnValue("药品编号", bm);
							kcxsjlbdao.setColumnValue("库存流水", kcls);
							kcxsjlbdao.setColumnValue("CHOSCODE", choscode);
							kcxsjlbdao.setColumnValue("处方号", cfh);
							kcxsjlbdao.setColumnValue("销售类型", "门诊发药");
							kcxsjlbdao.setColumnValue("数量", MathUtil.multiply(tempsl, -1));
							kcxsjlbdao.setColumnValue("自动编号", zdbm);
							kcxsjlbdao.setColumnValue("操作时间", curTime);
							kcxsjlbdao.setColumnValue("操作人", useraccount);
							kcxsjlbdao.setColumnValue("卡流水", yktlsdao.getColumnValue("流水号"));
							kcxsjlbdao.setColumnValue("病人姓名", yktlsdao.getColumnValue("病人姓名"));
							kcxsjlbdao.setColumnValue("费用ID", seq);
						}
						// After the final portion the last detail row absorbs the rounding
						// difference so the portions add up to the row's je. Example: je 1.00, dj
						// 0.3333 and three one-unit batches give 0.33 each, zje 0.99, and the last
						// row becomes 0.34.
						if (isok == 1) {
							// 当前库存足以满足需要，补齐金额差额后退出循环
							String tempje = cfmxnewdao.getColumnValueAsString("金额");
							cfmxnewdao.setColumnValue("金额", MathUtil.add(tempje, MathUtil.subtract(je, zje)));
							break;
						}
					}
					// Reached when all batches ran out before the quantity was met; the partial
					// rows already appended stay uncommitted because the caller stops.
					if (isok == 0) { // 所有库存批次都不足
						return new String[] { "-1", "药品编号：" + bm + "；药品名称：" + yzmxdao.getColumnValueAsString(i, "MC") + "库存数量不足！" };
					}
				} else { // 非药品性的明细，直接保存明细
					// Non-drug rows get a single detail row at the validated amount with no stock
					// or sales record; 科室记账 is "1" only for type "科".
					long seq = SequenceUtil.getNextId("门诊处方明细表");

					cfmxnewdao.absolute(cfmxnewdao.insert(cfmxnewdao.getRowCount()));
					cfmxnewdao.setColumnValue("自动编码", seq);
					cfmxnewdao.setColumnValue("关联ID", rkey);
					cfmxnewdao.setColumnValue("处方号", cfh);
					cfmxnewdao.setColumnValue("标志", lb);
					cfmxnewdao.setColumnValue("编码", bm);
					cfmxnewdao.setColumnValue("名称", yzmxdao.getColumnValueAsString(i, "mc"));
					cfmxnewdao.setColumnValue("规格", yzmxdao.getColumnValueAsString(i, "gg"));
					cfmxnewdao.setColumnValue("单位", yzmxdao.getColumnValueAsString(i, "dw"));
					cfmxnewdao.setColumnValue("数量", yzmxdao.getColumnValueAsString(i, "sl"));
					cfmxnewdao.setColumnValue("价格", yzmxdao.getColumnValueAsString(i, "dj"));
					cfmxnewdao.setColumnValue("金额", je);
					cfmxnewdao.setColumnValue("费用类别", yzmxdao.getColumnValueAsString(i, "ylfylb"));
					cfmxnewdao.setColumnValue("发药状态", "0");
					cfmxnewdao.setColumnValue("药品辅助编码", bm);
					cfmxnewdao.setColumnValue("操作员", useraccount);
					cfmxnewdao.setColumnValue("核算科室", userks);
					cfmxnewdao.setColumnValue("农合名称", yzmxdao.getColumnValueAsString(i, "nhmc"));
					cfmxnewdao.setColumnValue("农合编码", yzmxdao.getColumnValueAsString(i, "nhbm"));
					cfmxnewdao.setColumnValue("执行单价", yzmxdao.getColumnValueAsString(i, "dj"));
					cfmxnewdao.setColumnValue("处方科室", yzmxdao.getColumnValueAsString(i, "ks"));
					cfmxnewdao.setColumnValue("处方医生", yzmxdao.getColumnValueAsString(i, "ys"));
					cfmxnewdao.setColumnValue("处方时间", curTime);
					cfmxnewdao.setColumnValue("CHOSCODE", choscode);
					cfmxnewdao.setColumnValue("ISZF", "0");
					cfmxnewdao.setColumnValue("是否预扣费", "1");
					cfmxnewdao.setColumnValue("kls", kls);
					if (lx.equals("科")) {
						cfmxnewdao.setColumnValue("科室记账", "1");
					} else {
						cfmxnewdao.setColumnValue("科室记账", "0");
					}
					
					//签约
					if(mzyzfzjcmxbdao.local(new String[]{"处方号","rkey"}, new Object[]{cfh,rkey})){
						// For a row matching an examination detail by prescription and rkey whose
						// IS_DISCOUNTS is "1", the contract calculation returns the amount to
						// execute; when it differs from price times quantity, the detail amount is
						// replaced by it, the difference goes into ABATEMENT and the item is added
						// to lt.
						String isDiscounts = mzyzfzjcmxbdao.getColumnValueAsString("IS_DISCOUNTS");
						  //签约项目
						 if("1".equals(isDiscounts)){
							//农合编码
							 String hnbm = cfmxnewdao.getColumnValueAsString("农合编码");
							 //数量
							 String sl =  yzmxdao.getColumnValueAsString(i, "sl");
							 //单价
							 String dj = yzmxdao.getColumnValueAsString(i, "dj");
		        			//应收金额
							 String ije = MathUtil.multiply(dj, sl);
								cfmxnewdao.setColumnValue("RECEIVABLE", ije);
		        			//执行金额
							 String sje = Utils.contractExecution(qyxmmxdao, hnbm, qyxmzxmxtfdao, sl, dj, ije, seq+"", kls, choscode, yktlsdao);
		        			//如果 执行金额 与应收金额 不一致 则认为进行了签约项目的减免
							 if(!ije.equals(sje)){
		        				//标识进行签约了
								 cfmxnewdao.setColumnValue("IS_DISCOUNTS", "1");
		        					//处方明细的金额应冲洗为执行金额
								 cfmxnewdao.setColumnValue("金额", sje);
		        					//差额
								 cfmxnewdao.setColumnValue("ABATEMENT", MathUtil.subtract(ije, sje));
									String[] str = new String[3];	
									str[0] = cfmxnewdao.getColumnValueAsString("编码");
									str[1] = cfmxnewdao.getColumnValueAsString("名称");
									str[2] = yktlsdao.getColumnValueAsString("健康档案标识符");
									lt.add(str);
		        			}
						 }
					}
				}
				// 如果处方表中有处方号直接在原来的基础上累加 否则新建
				if (mzcfnewdao.local("处方号", cfh)) {
					// Header totals accumulate each row's je for the prescription; the first row
					// seen for a prescription number creates its header marked as settled.
					mzcfnewdao.setColumnValue("总金额", MathUtil.add(mzcfnewdao.getColumnValue("总金额"), je));
					mzcfnewdao.setColumnValue("实收金额", MathUtil.add(mzcfnewdao.getColumnValue("实收金额"), je));
					mzcfnewdao.setColumnValue("执行金额", MathUtil.add(mzcfnewdao.getColumnValue("执行金额"), je));
					mzcfnewdao.setColumnValue("上传标志", "1");
				} else {
					mzcfnewdao.absolute(mzcfnewdao.insert(mzcfnewdao.getRowCount()));
					mzcfnewdao.setColumnValue("处方号", cfh);
					mzcfnewdao.setColumnValue("病人姓名", yktlsdao.getColumnValue("病人姓名"));
					mzcfnewdao.setColumnValue("病人性别", yktlsdao.getColumnValue("病人性别"));
					mzcfnewdao.setColumnValue("病人年龄", yktlsdao.getColumnValue("病人年龄"));
					mzcfnewdao.setColumnValue("处方科室", yzmxdao.getColumnValue(i, "ks"));
					mzcfnewdao.setColumnValue("处方医生", yzmxdao.getColumnValue(i, "ys"));
					mzcfnewdao.setColumnValue("处方日期", yzmxdao.getColumnValue(i, "rq"));
					mzcfnewdao.setColumnValue("总金额", je);
					mzcfnewdao.setColumnValue("是否结算", "1");
					mzcfnewdao.setColumnValue("处方状态", "1");
					mzcfnewdao.setColumnValue("上传标志", "1");
					mzcfnewdao.setColumnValue("操作员", useraccount);
					mzcfnewdao.setColumnValue("实收金额", je);
					mzcfnewdao.setColumnValue("执行金额", je);
					mzcfnewdao.setColumnValue("CHOSCODE", choscode);
					mzcfnewdao.setColumnValue("卡流水", kls);
					mzcfnewdao.setColumnValue("卡编号", yktlsdao.getColumnValue("卡编码"));
				}
				// 建立流水 科室记账单独搞一条流水。
				if (lx.equals("科")) {
					// Spending lines are kept per prescription: for type "科" the line is found by
					// 类型 "科室记账" plus prescription number, otherwise 类型 itself holds the
					// prescription number, and je is added to an existing line's amount.
					if (yktxflsdao.local(new String[] { "类型", "处方号" }, new String[] { "科室记账", cfh })) {
						String yje = yktxflsdao.getColumnValueAsString("花费金额");
						yktxflsdao.setColumnValue("花费金额", MathUtil.add(je, yje));
					} else {
						yktxflsdao.absolute(yktxflsdao.insert(yktxflsdao.getRowCount()));
						yktxflsdao.setColumnValue("卡流水", kls);
						yktxflsdao.setColumnValue("卡编码", yktlsdao.getColumnValue("卡编码"));
						yktxflsdao.setColumnValue("类型", "科室记账");
						yktxflsdao.setColumnValue("花费金额", je);
						yktxflsdao.setColumnValue("门诊或住院", "门诊");
						yktxflsdao.setColumnValue("choscode", choscode);
						yktxflsdao.setColumnValue("病人姓名", yktlsdao.getColumnValue("病人姓名"));
						yktxflsdao.setColumnValue("流水日期", curTime);
						yktxflsdao.setColumnValue("处方号", cfh);
					}
				} else {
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
						yktxflsdao.setColumnValue("choscode", choscode);
						yktxflsdao.setColumnValue("病人姓名", yktlsdao.getColumnValue("病人姓名"));
						yktxflsdao.setColumnValue("流水日期", curTime);
						yktxflsdao.setColumnValue("处方号", cfh);
					}
				}
			}
		}
		// Slot 2 holds the discounted items; the caller reads only slots 0 and 1, and the early
		// error returns carry just two slots.
		rt[2] = lt;
		return rt;
	}

	/**
	 * 此方法实现主明细选定的代码逻辑
	 * @param kls 卡流水
	 * @param choscode 院区代码
	 * @param dbgrid1 所有处方
	 * @param mzypyxts 门诊药品有效天数
	 * @param mzfzyxts 门诊辅助检查有效天数
	 * @param yblx 医保报销类型
	 * @param cfhlist 选中的处方号
	 * @param brlx 病人类型
	 * @param jsms 结算模式
	 * @param bxlx 报销类型
	 * @return 0 结报明细, 1 不可结报的处方号, 2 费用类别汇总, 3 错误标志, 4 提示信息
	 */
	private static Object[] dbgrid1selected(String kls, String choscode, DxNormalDataManager dbgrid1, int mzypyxts, int mzfzyxts, String yblx,
			List<String> cfhlist, String brlx, String jsms, String bxlx) {
		// Lines already present in the prescription-detail table become charged rows (fybz "1")
		// copied from that table; the others become uncharged rows (fybz "0") copied from the
		// doctor-order detail and scaled by days. dbgrid3 is accumulated alongside. flag and msg
		// keep only the last problem found, so a later message replaces an earlier one.
		String flag = "0";
		String msg = "成功";
		DxNormalDataManager dbgrid2 = DaoCreator.getNormalDao("dbgrid2dao");
		DxNormalDataManager getuseridcard = DaoCreator.getNormalDao("getuseridcard");
		getuseridcard.setNormalParameters(new Object[] { choscode });
		// Dictionary of users keyed by account, giving the identity number, a proxy-signing flag
		// and the supervising account.
		getuseridcard.reloadByDictionary(new String[] { "IDENTITY_ID", "IS_MEDIASTINUS", "SUPERVISOR" }, "USERACCOUNT");
		dbgrid2.reload();
		DxNormalDataManager dbgrid3 = DaoCreator.getNormalDao("dbgrid3dao");
		dbgrid3.reload();
		DxNormalDataManager nhfylbdao = DaoCreator.getNormalDao("nhfylbdao");
		nhfylbdao.reloadByDictionary("农合编码", "农合名称");
		DxNormalDataManager cfmxbdao = DaoCreator.getNormalDao("cfmxbdao");
		// Existing prescription-detail rows for this card, searched below to tell charged lines
		// from uncharged ones.
		cfmxbdao.reload(new Object[] { choscode, kls });
		long curtime = System.currentTimeMillis(); // 当前时间的毫秒

		DxNormalDataManager mxdao = null;
		String lxbz = "";
		DxNormalDataManager yyyfdao = DaoCreator.getNormalDao("yyyfdao"); // 用药用法
		yyyfdao.reloadByDictionary("名称", "RKEY");
		DxNormalDataManager yypcdao = DaoCreator.getNormalDao("yypcdao"); // 用药频次
		yypcdao.reloadByDictionary("频次描述", "RKEY");
		HashMap<String, String> maps = new HashMap<String, String>(); // 不可结报的处方号
		for (int m = 0; m < dbgrid1.getRowCount(); m++) {
			System.err.println(dbgrid2.getColumnValueAsString("je"));
			String cfh = dbgrid1.getColumnValueAsString(m, "处方号");
			if (cfhlist.contains(cfh)) { // 被选中的处方号，按 选中的处理。
				// The fee-category dictionary is reloaded for each selected prescription; it is
				// read only in mode 2.
				DxNormalDataManager dicfylb = DaoCreator.getNormalDao("feiyonglbdao");
				dicfylb.setNormalParameters(new Object[] { choscode });
				dicfylb.reloadByDictionary("类别名称", "ID");
				String lx = dbgrid1.getColumnValueAsString(m, "lx").trim();
				System.out.print("门诊处方明细类型为------：" + lx + "||||||");
				// 根据处方类型选择对应的明细数据
				if ("检".equals(lx)) {
					// lxbz records the detail source chosen: "1" examination, "2" department
					// accounting, "0" drug orders; it is matched against 标志 when finding charged
					// rows and decides which validity window applies.
					mxdao = DaoCreator.getNormalDao("mzyzfzjcmxdao");
					lxbz = "1";
				} else if ("科".equals(lx)) { // 如果是科室记账    则需要查询相应的汇总表数据
					lxbz = "2";
					mxdao = DaoCreator.getNormalDao("mzyzksjzdao");
				} else {
					lxbz = "0";
					mxdao = DaoCreator.getNormalDao("mzyzxzccfmxdao");
				}
				mxdao.reload(new Object[] { kls, cfh });
				for (int i = 0; i < mxdao.getRowCount(); i++) {
					String rkey = mxdao.getColumnValueAsString(i, "RKEY");
					String bm = mxdao.getColumnValueAsString(i, "bm");
					String sfsf = mxdao.getColumnValueAsString(i, "是否收费");
					String sypl = mxdao.getColumnValueAsString(i, "频次");
					String yyts = mxdao.getColumnValueAsString(i, "天");
					String ypyl = mxdao.getColumnValueAsString(i, "剂量");
					String iszx = mxdao.getColumnValueAsString(i, "是否执行");
					String ypyf = yyyfdao.getDicValue(mxdao.getColumnValueAsString(i, "用法"));
					String yppc = yypcdao.getDicValue(sypl);
					if (sfsf == null || sfsf.trim().length() == 0)
						sfsf = "0";
					String fyzt = mxdao.getColumnValueAsString(i, "fyzt");
					String nhbm = "";
					String ybbm = "";
					String fybm = "";
					String fylb = "";
					String nhfylb = "";
					String nhfybm = "";
					String ybfylb = "";
					String ybfybm = "";
					int[] indexs = null;
					// An rkey of "-1" matches charged rows by prescription number and item code;
					// any other rkey matches by source flag and 关联ID.
					if ("-1".equals(rkey)) {// 非序列项
						indexs = cfmxbdao.finds(new String[] { "处方号", "编码" }, new Object[] { cfh, bm });
					} else { // 序列项使用标志和序列ID
						indexs = cfmxbdao.finds(new String[] { "标志", "关联ID" }, new Object[] { lxbz, rkey });
					}
					if (indexs != null && indexs.length > 0) {
						// 说明在门诊处方明细已经有这条处方了
						System.out.print("------处方号：" + cfh + "编码：" + bm + "关联ID：" + rkey + "是否收费：" + sfsf + "在门诊处方明细表中存在" + indexs.length);
						// 已加入结报明细则跳过
						if (dbgrid2.find(new String[] { "cfh", "bm", "rkey" }, new String[] { cfh, bm, rkey }) >= 0) {
							// Skipping here keeps an order line that appears twice in the order
							// detail from being added twice.
							continue;
						}
						// 这行明细没有结报过，那么进行结报
						double tempdj = 0d;
						// Charged rows with the same unit price are merged into one grid row.
						// Example: charged rows of 2 units at 3.00, 1 unit at 3.00 and 1 unit at
						// 4.00 give two grid rows, 3 units for 9.00 and 1 unit for 4.00.
						for (int j = 0; j < indexs.length; j++) {
							int row = indexs[j];
							boolean isInsert = false;
							int sameDjNow = -1; // 相同单价的行号
							if (j == 0) {
								isInsert = true;
							} else {
								// 获取当前行的 单价
								// 是否有相同单价的列表
								String djString = cfmxbdao.getColumnValueAsString(row, "价格");
								sameDjNow = dbgrid2.find(new String[] { "cfh", "bm", "rkey", "dj" }, new String[] { cfh, bm, rkey, djString });
								if (sameDjNow < 0) {
									// 直接新增 不同的行数据 用于记录 处方明细表中 不同价格的数据列表
									isInsert = true;
								}
							}
							if (isInsert) {
								dbgrid2.absolute(dbgrid2.insert(dbgrid2.getRowCount()));
								nhbm = cfmxbdao.getColumnValueAsString(row, "nhbm");
								ybbm = cfmxbdao.getColumnValueAsString(row, "ybbm");
								dbgrid2.setColumnValue("iszx", iszx);
								dbgrid2.setColumnValue("nhbm", nhbm);
								dbgrid2.setColumnValue("nhmc", cfmxbdao.getColumnValueAsString(row, "nhmc"));
								dbgrid2.setColumnValue("ybbm", ybbm);
								dbgrid2.setColumnValue("ybmc", cfmxbdao.getColumnValueAsString(row, "ybmc"));
								dbgrid2.setColumnValue("mc", cfmxbdao.getColumnValueAsString(row, "名称"));
								dbgrid2.setColumnValue("cfh", cfh);
								dbgrid2.setColumnValue("ypyf", ypyf);
								dbgrid2.setColumnValue("yppc", yppc);
								dbgrid2.setColumnValue("lb", cfmxbdao.getColumnValueAsString(row, "标志"));
								dbgrid2.setColumnValue("fybz", "1");
								fybm = cfmxbdao.getColumnValueAsString(row, "fybm");
								fylb = cfmxbdao.getColumnValueAsString(row, "fymc");
								if (!jsms.equals("1") && (fylb == null || "".equals(fylb))) {
									fybm = "0";
									fylb = "空";
								}
								dbgrid2.setColumnValue("fylb", fylb);
								dbgrid2.setColumnValue("fybm", fybm);
								dbgrid2.setColumnValue("dw", cfmxbdao.getColumnValueAsString(row, "计价单位"));
								dbgrid2.setColumnValue("ybdw", cfmxbdao.getColumnValueAsString(row, "ybjjdw"));
								dbgrid2.setColumnValue("gg", cfmxbdao.getColumnValueAsString(row, "规格"));
								dbgrid2.setColumnValue("sl", cfmxbdao.getColumnValueAsString(row, "数量"));
								dbgrid2.setColumnValue("dj", cfmxbdao.getColumnValueAsString(row, "价格"));
								dbgrid2.setColumnValue("je", cfmxbdao.getColumnValueAsString(row, "金额"));
								String ys = cfmxbdao.getColumnValueAsString(row, "处方医生");
								// When the prescribing account is flagged as proxy-signed, the
								// supervising account is used as the doctor for the identity check
								// and display.
								if ("1".equals(getuseridcard.getDicValueAsString(ys, "IS_MEDIASTINUS"))) {
									// 代签时取被代签人
									ys = getuseridcard.getDicValueAsString(ys, "SUPERVISOR");
								}
								dbgrid2.setColumnValue("ys", ys);
								String yscardid = getuseridcard.getDicValueAsString(ys, "IDENTITY_ID");
								// Only mode "0" requires the doctor's identity number; a missing
								// one sets the error that checkAllDetails later reports, but the
								// row is still added.
								if ((yscardid == null || "".equals(yscardid)) && jsms.equals("0")) {
									DxNormalDataManager allsysuser = DaoCreator.getNormalDao("allsysuser");
									flag = "1";// 1未认证，不能结算 ，返回禁止信息
									msg = "处方号：" + cfh + "编码：" + bm + "处方医生：" + allsysuser.getDicValue(ys) + "未认证身份证,请先去完善个人信息。 ";
								}
								dbgrid2.setColumnValue("yscardid", yscardid);
								dbgrid2.setColumnValue("ypyl", ypyl);
								dbgrid2.setColumnValue("sypl", sypl);
								dbgrid2.setColumnValue("yyts", yyts);
								dbgrid2.setColumnValue("rq", cfmxbdao.getColumnValueAsLong(row, "处方时间"));
								dbgrid2.setColumnValue("bm", cfmxbdao.getColumnValueAsString(row, "编码"));
								dbgrid2.setColumnValue("kcls", cfmxbdao.getColumnValueAsString(row, "药品辅助编码"));
								dbgrid2.setColumnValue("ylfylb", cfmxbdao.getColumnValueAsString(row, "费用类别"));
								dbgrid2.setColumnValue("choscode", cfmxbdao.getColumnValueAsString(row, "choscode"));
								dbgrid2.setColumnValue("rkey", rkey);
								dbgrid2.setColumnValue("lx", lx);
								dbgrid2.setColumnValue("fyzt", fyzt);
								// Fee codes depend on the mode: mode 1 takes them from the detail
								// row, mode 2 maps the fee category through the hospital's
								// category dictionary for both schemes, and otherwise
								// getFeeCategory resolves a category name that nhfylbdao turns
								// into a code, with "其它费" looked up as "其他费".
								if (jsms.equals("1")) {
									nhfybm = cfmxbdao.getColumnValueAsString(row, "fybm");
									nhfylb = cfmxbdao.getColumnValueAsString(row, "fymc");
								} else if (jsms.equals("2")) {
									nhfylb = dicfylb.getDicValue(cfmxbdao.getColumnValueAsString(row, "费用类别"));
									ybfylb = dicfylb.getDicValue(cfmxbdao.getColumnValueAsString(row, "费用类别"));
									nhfybm = cfmxbdao.getColumnValueAsString(row, "费用类别");
									ybfybm = cfmxbdao.getColumnValueAsString(row, "费用类别");
								} else {
									nhfylb = getFeeCategory(nhbm, fylb, cfmxbdao.getColumnValueAsString(row, "标志"), yblx, bxlx).trim();
									if ("其它费".equals(nhfylb)) {
										nhfybm = nhfylbdao.getDicValue("其他费");
									} else {
										nhfybm = nhfylbdao.getDicValue(nhfylb);
									}
									ybfylb = getFeeCategory(nhbm, fylb, cfmxbdao.getColumnValueAsString(row, "标志"), yblx, bxlx).trim();
									if ("其它费".equals(ybfylb)) {
										ybfybm = nhfylbdao.getDicValue("其他费");
									} else {
										ybfybm = nhfylbdao.getDicValue(ybfylb);
									}
								}
								dbgrid2.setColumnValue("nhfybm", nhfybm);
								dbgrid2.setColumnValue("nhfylb", nhfylb);
								dbgrid2.setColumnValue("ybfybm", ybfybm);
								dbgrid2.setColumnValue("ybfylb", ybfylb);
								dbgrid2.setColumnValue("zfbl", cfmxbdao.getColumnValueAsString(row, "MZZFBL"));
								dbgrid2.setColumnValue("jx", cfmxbdao.getColumnValueAsString(row, "剂型"));
								dbgrid2.setColumnValue("sfjbyp", cfmxbdao.getColumnValueAsString(row, "是否基本药品"));
								dbgrid2.setColumnValue("ypfl", cfmxbdao.getColumnValueAsString(row, "药品分类"));
								dbgrid2.setColumnValue("xmlb", cfmxbdao.getColumnValueAsString(row, "XMLB"));
								dbgrid2.setColumnValue("isyb", cfmxbdao.getColumnValueAsString(row, "是否医保"));

							} else {
								// 累加
								dbgrid2.setColumnValue(sameDjNow, "sl", MathUtil.add(dbgrid2.getColumnValue(sameDjNow, "sl"), cfmxbdao.getColumnValueAsString(row, "数量")));
								dbgrid2.setColumnValue(sameDjNow, "je", MathUtil.add(dbgrid2.getColumnValue(sameDjNow, "je"), cfmxbdao.getColumnValueAsString(row, "金额")));
							}
							// 汇总信息
							if ("0".equals(bxlx)) { // 0按农合费用编码汇总
								// dbgrid3 keeps one row per fee code; local positions the cursor
								// on an existing row or a new one is inserted at zero, and the
								// following lines add this charged row's amount to whichever row
								// is current.
								if (!dbgrid3.local("fybm", nhfybm)) {
									dbgrid3.absolute(dbgrid3.insert(dbgrid3.getRowCount()));
									dbgrid3.setColumnValue("fybm", nhfybm);
									dbgrid3.setColumnValue("fylb", nhfylb);
									dbgrid3.setColumnValue("je", "0");
								}
							} else {
								if (!dbgrid3.local("fybm", ybfybm)) {
									dbgrid3.absolute(dbgrid3.insert(dbgrid3.getRowCount()));
									dbgrid3.setColumnValue("fybm", ybfybm);
									dbgrid3.setColumnValue("fylb", ybfylb);
									dbgrid3.setColumnValue("je", "0");
								}
							}
							String je = MathUtil.add(dbgrid3.getColumnValueAsString("je"), cfmxbdao.getColumnValueAsString(row, "金额"));
							dbgrid3.setColumnValue("je", je);
						}
					} else {// 在明细表中不存在
						// A line flagged as charged in the order detail but absent from the
						// prescription detail is inconsistent; its prescription number goes into
						// maps, which makes checkAllDetails reject the settlement if that
						// prescription is selected.
						if ("1".equals(sfsf)) { // 如果已经结报！并且也不在门诊处方明细表中，那么数据出现异常了。
							if (!maps.containsKey(cfh)){
								maps.put(cfh, cfh);
							}
							continue;
						}
						// A detail row for the same prescription and code with an empty 关联ID, or
						// one pointing to no order line of this prescription, marks the data as
						// broken and sets the error flag.
						indexs = cfmxbdao.finds(new String[] { "处方号", "编码" }, new Object[] { cfh, bm });
						if (indexs != null && indexs.length > 0) {
							boolean isError = false;
							for (int k = 0; k < indexs.length; k++) {
								int rowid = indexs[k];
								String glid = cfmxbdao.getColumnValueAsString(rowid, "关联ID");
								if (glid.trim().length() == 0) {
									isError = true;
									break;
								}
								int[] rows = mxdao.finds("RKEY", glid);
								if (rows == null || rows.length == 0) {
									isError = true;
								}
							}
							if (isError) { // 关联ID为空或找不到对应的医嘱明细
								flag = "1";
								msg = "处方号：" + cfh + "编码：" + bm + "关联ID：" + rkey + "收费标志未打，且关联ID未赋值，数据异常，请点击数据修复。 ";
								if (!maps.containsKey(cfh)){
									maps.put(cfh, cfh);
								}
								continue;
							}
						}
						// 判断有效期
						if (("0").equals(lxbz)) { // 说明是药品 才进行 有效期的判断
							// Expired order lines are left out silently. Age is in whole days,
							// truncated: an order 3.5 days old counts as 3, so a 3-day window
							// drops it and a 4-day window keeps it. A window of 0 turns the check
							// off.
							if (mzypyxts > 0) {
								int ts = (int) ((curtime - mxdao.getColumnValueAsLong(i, "rq")) / 86400000);
								if (ts >= mzypyxts) {
									continue;
								}
							}
						} else { // 判断检查有效期
							// Examination and department lines are checked against the examination
							// window only when they name an examining department.
							String jcks = mxdao.getColumnValueAsString(i, "检查科室");
							if (jcks == null || jcks.trim().length() <= 0) {
							} else if (mzfzyxts > 0) {
								int ts = (int) ((curtime - mxdao.getColumnValueAsLong(i, "rq")) / 86400000);
								if (ts >= mzfzyxts) {
									continue;
								}
							}
						}

						System.out.print("------处方号：" + cfh + "编码：" + bm + "关联ID：" + rkey + "是否收费：" + sfsf + "在门诊处方明细表中存在0");
						if (dbgrid2.find(new String[] { "cfh", "bm", "rkey" }, new String[] { cfh, bm, rkey }) >= 0) {
							continue;
						}
						dbgrid2.absolute(dbgrid2.insert(dbgrid2.getRowCount()));
						nhbm = mxdao.getColumnValueAsString(i, "农合编码");
						ybbm = mxdao.getColumnValueAsString(i, "医保编码");
						dbgrid2.setColumnValue("iszx", iszx);
						dbgrid2.setColumnValue("nhbm", nhbm);
						dbgrid2.setColumnValue("nhmc", mxdao.getColumnValueAsString(i, "农合名称"));
						dbgrid2.setColumnValue("ybbm", ybbm);
						dbgrid2.setColumnValue("ypyf", ypyf);
						dbgrid2.setColumnValue("yppc", yppc);
						dbgrid2.setColumnValue("ybmc", mxdao.getColumnValueAsString(i, "医保名称"));
						dbgrid2.setColumnValue("mc", mxdao.getColumnValueAsString(i, "mc"));
						dbgrid2.setColumnValue("cfh", mxdao.getColumnValueAsString(i, "处方号"));
						dbgrid2.setColumnValue("lb", mxdao.getColumnValueAsString(i, "lb"));
						dbgrid2.setColumnValue("fybz", "0"); // 未收费
						fybm = mxdao.getColumnValueAsString(i, "fybm");
						fylb = mxdao.getColumnValueAsString(i, "fymc");
						if (!jsms.equals("1") && (fylb == null || "".equals(fylb))) {
							fybm = "0";
							fylb = "空";
						}
						dbgrid2.setColumnValue("fylb", fylb);
						dbgrid2.setColumnValue("dw", mxdao.getColumnValueAsString(i, "计价单位"));
						dbgrid2.setColumnValue("ybdw", mxdao.getColumnValueAsString(i, "ybjjdw"));
						dbgrid2.setColumnValue("gg", mxdao.getColumnValueAsString(i, "gg"));
						// Uncharged quantity and amount are multiplied by the days count ts, e.g.
						// 2 units and 5.00 per day over 3 days give 6 units and 15.00.
						dbgrid2.setColumnValue("sl", MathUtil.multiply(mxdao.getColumnValueAsString(i, "sl"), mxdao.getColumnValueAsString(i, "ts")));
						dbgrid2.setColumnValue("dj", mxdao.getColumnValueAsString(i, "dj"));
						dbgrid2.setColumnValue("je", MathUtil.multiply(mxdao.getColumnValueAsString(i, "je"), mxdao.getColumnValueAsString(i, "ts")));
						System.err.println(dbgrid2.getColumnValueAsString("je"));
						String ys = mxdao.getColumnValueAsString(i, "ys");
						if ("1".equals(getuseridcard.getDicValueAsString(ys, "IS_MEDIASTINUS"))) {
							// 代签时取被代签人
							ys = getuseridcard.getDicValueAsString(ys, "SUPERVISOR");
						}
						System.err.println(dbgrid2.getColumnValueAsString("je"));
						dbgrid2.setColumnValue("ys", ys);
						String yscardid = getuseridcard.getDicValueAsString(ys, "IDENTITY_ID");
						if ((yscardid == null || "".equals(yscardid)) && jsms.equals("0")) {
							DxNormalDataManager allsysuser = DaoCreator.getNormalDao("allsysuser");
							flag = "1";// 1未认证，不能结算 ，返回禁止信息
							msg = "处方号：" + cfh + "编码：" + bm + "处方医生：" + allsysuser.getDicValue(ys) + "未认证身份证,请先去完善个人信息。 ";
						}
						dbgrid2.setColumnValue("yscardid", yscardid);
						dbgrid2.setColumnValue("ypyl", ypyl);
						dbgrid2.setColumnValue("sypl", sypl);
						dbgrid2.setColumnValue("yyts", yyts);
						dbgrid2.setColumnValue("rq", mxdao.getColumnValueAsLong(i, "rq"));
						dbgrid2.setColumnValue("bm", mxdao.getColumnValueAsString(i, "bm"));
						// No batch is chosen yet for uncharged lines; deductInventory picks
						// batches at settlement.
						dbgrid2.setColumnValue("kcls", "");
						dbgrid2.setColumnValue("fybm", fybm);
						dbgrid2.setColumnValue("ylfylb", mxdao.getColumnValueAsString(i, "费用类别"));
						dbgrid2.setColumnValue("choscode", mxdao.getColumnValueAsString(i, "choscode"));
						dbgrid2.setColumnValue("rkey", rkey);
						dbgrid2.setColumnValue("lx", lx);
						dbgrid2.setColumnValue("fyzt", fyzt);
						if (jsms.equals("1")) {
							nhfybm = mxdao.getColumnValueAsString(i, "fybm");
							nhfylb = mxdao.getColumnValueAsString(i, "fymc");
						} else if (jsms.equals("2")) {
							nhfylb = dicfylb.getDicValue(mxdao.getColumnValueAsString(i, "费用类别"));
							ybfylb = dicfylb.getDicValue(mxdao.getColumnValueAsString(i, "费用类别"));
							nhfybm = mxdao.getColumnValueAsString(i, "费用类别");
							ybfybm = mxdao.getColumnValueAsString(i, "费用类别");
						} else {
							// In the fallback mode the lookup for uncharged rows is keyed by ybbm,
							// while the charged-row branch passes nhbm.
							nhfylb = getFeeCategory(ybbm, fylb, mxdao.getColumnValueAsString(i, "lb"), yblx, bxlx).trim();
							if ("其它费".equals(nhfylb)) {
								nhfybm = nhfylbdao.getDicValue("其他费");
							} else {
								nhfybm = nhfylbdao.getDicValue(nhfylb);
							}
							ybfylb = getFeeCategory(ybbm, fylb, mxdao.getColumnValueAsString(i, "lb"), yblx, bxlx).trim();
							if ("其它费".equals(ybfylb)) {
								ybfybm = nhfylbdao.getDicValue("其他费");
							} else {
								ybfybm = nhfylbdao.getDicValue(ybfylb);
							}
						}
						dbgrid2.setColumnValue("nhfybm", nhfybm);
						dbgrid2.setColumnValue("nhfylb", nhfylb);
						dbgrid2.setColumnValue("ybfybm", ybfybm);
						dbgrid2.setColumnValue("ybfylb", ybfylb);
						dbgrid2.setColumnValue("zfbl", mxdao.getColumnValueAsString(i, "MZZFBL"));
						dbgrid2.setColumnValue("jx", mxdao.getColumnValueAsString(i, "剂型"));
						dbgrid2.setColumnValue("sfjbyp", mxdao.getColumnValueAsString(i, "是否基本药品"));
						dbgrid2.setColumnValue("ypfl", mxdao.getColumnValueAsString(i, "药品分类"));
						dbgrid2.setColumnValue("xmlb", mxdao.getColumnValueAsString(i, "XMLB"));
						dbgrid2.setColumnValue("isyb", mxdao.getColumnValueAsString(i, "是否医保"));

						// 汇总信息
						if ("0".equals(bxlx)) { // 0按农合费用编码汇总
							if (!dbgrid3.local("fybm", nhfybm)) {
								dbgrid3.absolute(dbgrid3.insert(dbgrid3.getRowCount()));
								dbgrid3.setColumnValue("fybm", nhfybm);
								dbgrid3.setColumnValue("fylb", nhfylb);
								dbgrid3.setColumnValue("je", "0");
							}
						} else {
							if (!dbgrid3.local("fybm", ybfybm)) {
								dbgrid3.absolute(dbgrid3.insert(dbgrid3.getRowCount()));
								dbgrid3.setColumnValue("fybm", ybfybm);
								dbgrid3.setColumnValue("fylb", ybfylb);
								dbgrid3.setColumnValue("je", "0");
							}
						}
						String je = MathUtil.add(dbgrid3.getColumnValueAsString("je"), MathUtil.multiply(mxdao.getColumnValueAsString(i, "je"), mxdao.getColumnValueAsString(i, "ts")));
						dbgrid3.setColumnValue("je", je);
					}
					if ("0".equals(bxlx)) {
						dbgrid2.setColumnValue("colr", "0");
					} else {
						dbgrid2.setColumnValue("colr", "0");
					}
				}
			}
			System.err.println(dbgrid2.getColumnValueAsString("je"));
		}
		Object[] arr = new Object[5];
		arr[0] = dbgrid2;
		System.err.println("行数:" + dbgrid2.getRowCount());
		arr[1] = maps;
		arr[2] = dbgrid3;
		arr[3] = flag;
		arr[4] = msg;
		return arr;
	}

	/**
	 * 获取费用类别信息
	 * 
	 * @return String
	 */
	private static String getFeeCategory(String nhbm, String fylb, String lx, String yblx, String bxlx) {
		// Returns the passed fee category unless a lookup table has an entry for the code. For
		// bxlx "0", a code containing the fixed digit string is classed as "其他医疗费" with no lookup,
		// drugs (lx "0") are looked up by 项目编号 and other items by 计算机编码; otherwise yblx "1"
		// selects one insurance drug table and any other value the other.
		String rt = fylb;
		if (bxlx.equals("0")) {
			if (nhbm.indexOf("603350000000") >= 0) {
				rt = "其他医疗费";
				return rt;
			}
			if (lx.equals("0")) { // 药品按项目编号查询，其它按计算机编码查询
				DxNormalDataManager ypzd = new DxNormalDataManager("SELECT 项目编号,发票项目 FROM 农合药品表 WHERE 项目编号=?");
				ypzd.declareParameter(Types.VARCHAR);
				ypzd.reload(new Object[] { nhbm });
				if (ypzd.getRowCount() > 0) {
					rt = ypzd.getColumnValueAsString("发票项目");
				}
			} else {
				DxNormalDataManager ypzd = new DxNormalDataManager("SELECT 计算机编码,财务项目 FROM 农合药品表 WHERE 计算机编码=?");
				ypzd.declareParameter(Types.VARCHAR);
				ypzd.reload(new Object[] { nhbm });
				if (ypzd.getRowCount() > 0) {
					rt = ypzd.getColumnValueAsString("财务项目");
				}
			}
		} else {
			if (yblx.equals("1")) {
				DxNormalDataManager ypzd = new DxNormalDataManager("SELECT 项目编号,票据类型 FROM 铁路医保药品 WHERE 项目编号=?");
				ypzd.declareParameter(Types.VARCHAR);
				ypzd.reload(new Object[] { nhbm });
				if (ypzd.getRowCount() > 0) {
					rt = ypzd.getColumnValueAsString("票据类型");
				}
			} else {
				DxNormalDataManager ypzd = new DxNormalDataManager("SELECT 项目编号,发票项目 FROM 福建医保药品表 WHERE 项目编号=?");
				ypzd.declareParameter(Types.VARCHAR);
				ypzd.reload(new Object[] { nhbm });
				if (ypzd.getRowCount() > 0) {
					rt = ypzd.getColumnValueAsString("发票项目");
				}
			}
		}
		return rt;
	}

	/**
	 * 获取选中的处方对应的库存，并按最高单价重新计算药品金额
	 * @param dbgrid2  选中的处方
	 * @param choscode 医院代码
	 * @param kls 卡流水
	 * @param dbgrid3 费用类别汇总
	 * @return String[] 0成功, -1库存不足，描述内容在1号位置
	 */
	private static String[] getNewje(DxNormalDataManager dbgrid2, String choscode, String kls, DxNormalDataManager dbgrid3) {
		// Dry run of the allocation deductInventory performs later: for each uncharged drug row it
		// walks batches lowest serial first, keeps remaining quantities in ypmap so rows for the
		// same drug share stock, and records in ypjemap the highest retail price among batches
		// drawn. A second pass sets each such row's dj to that price and je to sl times it,
		// rounded to two decimals. Returns {"0",""}, or {"-1", message} for the first drug with no
		// or too little stock, before any price changes.
		DxNormalDataManager yishengyfszdao = DaoCreator.getNormalDao("yishengyfszdao");
		yishengyfszdao.reload(new Object[] { choscode, "0", "1", "3", "5" });
		String[] rt = { "0", "" };// 非正确的数据发生回到界面。
		
		LinkedHashMap ypmap = new LinkedHashMap();// 保存本次扣减过程中的库存剩余数量
		LinkedHashMap ypjemap = new LinkedHashMap();// 保存本次扣减过程中的商品最高单价
		
		// 先记录 对应的库存流水
		for (int i = 0; i < dbgrid2.getRowCount(); i++) {
			// 如果明细并未收费，标志必须为药品。
			String fybz = dbgrid2.getColumnValueAsString(i, "fybz");
			String lb = dbgrid2.getColumnValueAsString(i, "lb"); // 如果不是药品 直接跳过
			if ("0".equals(fybz) && "0".equals(lb)) {
				String ypbh = dbgrid2.getColumnValueAsString(i, "bm"); // 药品编号
				String sl = dbgrid2.getColumnValueAsString(i, "sl"); // 药品数量（频次*天）*数量
				String ys = dbgrid2.getColumnValueAsString(i, "ys");
				String kcsqlString = "";
				List<String> kcParams = new ArrayList<String>(); // 库存查询参数
				kcParams.add(choscode);
				kcParams.add(ypbh);
				if (!yishengyfszdao.local("USERACCOUNT", ys)) {// 医生未设置对应药房
					kcsqlString = "select a.* from 库存药品 a  left join 药房表 d on a.仓库编号=d.ID and a.choscode=d.choscode where (d.是否药库 !='1' or d.是否药库 is null)"
							+ " and a.choscode=? and a.药品编号=? and (nvl(库存数量,0)-nvl(冻结数量,0)) > 0 order by to_number(库存流水) asc";
				} else {
					String[] yfbhs = HisJsUtil.getDoctorDrugStoreIds(ys, choscode);
					String inStr = "''";
					if (yfbhs == null || yfbhs.length == 0) {
					} else {
						inStr = "";
						for (String yfbh : yfbhs) {
							inStr += "?,";
							kcParams.add(yfbh);
						}
						inStr = inStr.substring(0, inStr.length() - 1);
					}
					kcsqlString = "select * from 库存药品  where choscode=? and 药品编号=? and 仓库编号  in (" + inStr
							+ ") and (nvl(库存数量,0)-nvl(冻结数量,0)) > 0 order by to_number(库存流水) asc";
				}
				DxNormalDataManager dqkcdao = new DxNormalDataManager(kcsqlString);
				for (int p = 0; p < kcParams.size(); p++) {
					dqkcdao.declareParameter(Types.VARCHAR);
				}
				dqkcdao.reload(kcParams.toArray());
				// Example: 10 units needed, batch A has 6 left at 2.00 and B has 8 at 2.50: A is
				// used up, B keeps 4, the recorded price is 2.50 and the row becomes dj 2.50, je
				// 25.00.
				if (dqkcdao.getRowCount() > 0) {
					double kjsl = Double.parseDouble(sl);
					int isok = 0;
					for (int k = 0; k < dqkcdao.getRowCount(); k++) {
						double kcsl = dqkcdao.getColumnValueAsDouble(k, "库存数量");
						String kcls = dqkcdao.getColumnValueAsString(k, "库存流水");
						dqkcdao.getColumnValueAsString(k, "库存成本");
						double kcdj = dqkcdao.getColumnValueAsDouble(k, "零售单价");
						String key = kcls + "-" + ypbh;
						double sykcs = kcsl; // 保存本次扣减过程中的库存剩余数量
						if (ypmap.containsKey(key)) {
							String value = ypmap.get(key).toString();
							sykcs = Double.parseDouble(value);
						}
						
						if (sykcs > 0) {
							// 判断库存是否够用,此处扣减库存明细,然后缓存结果
							if (kjsl <= sykcs) { // 够用了,算完就退出
								sykcs = Double.parseDouble(MathUtil.subtract(sykcs, kjsl));
								// 记录最高零售单价和保存剩余库存
								if (ypjemap.containsKey(ypbh)) {
									double olddj = Double.parseDouble(ypjemap.get(ypbh).toString());
									if (kcdj > olddj) {
										ypjemap.put(ypbh, kcdj);
									}
								} else {
									ypjemap.put(ypbh, kcdj);
								}
								ypmap.put(key, sykcs);
								isok = 1;
								break;
							}
												
							kjsl = Double.parseDouble(MathUtil.subtract(kjsl, sykcs));
							sykcs = 0;
							// 记录最高零售单价和保存剩余库存
							if (ypjemap.containsKey(ypbh)) {
								double olddj = Double.parseDouble(ypjemap.get(ypbh).toString());
								if (kcdj > olddj) {
									ypjemap.put(ypbh, kcdj);
								}
							} else {
								ypjemap.put(ypbh, kcdj);
							}
							ypmap.put(key, sykcs);
						}
					}					
					if (isok == 0) { // 所有库存批次都不足
						return new String[] { "-1", "药品编号：" + ypbh + "；药品名称：" + dbgrid2.getColumnValueAsString(i, "MC") + "库存数量不足！" };
					}
				} else {
					return new String[] { "-1", "药品编号：" + ypbh + "；药品名称：" + dbgrid2.getColumnValueAsString(i, "MC") + "无库存信息！" };
				}
			}
		}
		// 按最高单价更新选中药品的单价和金额
		for (int i = 0; i < dbgrid2.getRowCount(); i++) {
			// 如果明细并未收费，标志必须为药品。
			String fybz = dbgrid2.getColumnValueAsString(i, "fybz");
			String lb = dbgrid2.getColumnValueAsString(i, "lb"); // 如果不是药品 直接跳过
			if ("0".equals(fybz) && "0".equals(lb)) {
				String ypbh = dbgrid2.getColumnValueAsString(i, "bm"); // 药品编号
				String sl = dbgrid2.getColumnValueAsString(i, "sl"); // 药品数量（频次*天）*数量
				if (ypjemap.containsKey(ypbh)) {
					// 更新 dbgrid2 中字段 dj  je
					double dj = Double.parseDouble(ypjemap.get(ypbh).toString());
					// The highest price is kept per drug code over the whole grid, so two rows for
					// the same drug both get the dearer price even if only one of them drew from
					// the dearer batch.
					dbgrid2.setColumnValue(i, "dj", dj);
					dbgrid2.setColumnValue(i, "je", Delphi.format("0.00", MathUtil.multiply(sl, dj)));
					System.err.println(dbgrid2.getColumnValueAsString(i, "je"));
				}
			}
		}
		
		// When the template's slot 0 is "1", the category summary is rebuilt from the repriced
		// rows, keyed by each row's fybm and fylb; otherwise dbgrid3 keeps the totals built before
		// repricing.
		String[] str = HisJsUtil.findMoban("jsms", choscode);
		if (str[0].equals("1")) {
			dbgrid3.deleteAll();
			for (int i = 0;i < dbgrid2.getRowCount(); i++) {
				String nhfybm = dbgrid2.getColumnValueAsString(i, "fybm");
				String nhfylb = dbgrid2.getColumnValueAsString(i, "fylb");
				// 更新费用类别汇总
				if (!dbgrid3.local("fybm", nhfybm)) {
					dbgrid3.absolute(dbgrid3.insert(dbgrid3.getRowCount()));
					dbgrid3.setColumnValue("fybm", nhfybm);
					dbgrid3.setColumnValue("fylb", nhfylb);
					dbgrid3.setColumnValue("je", "0");
				}
				String je = MathUtil.add(dbgrid3.getColumnValueAsString("je"), dbgrid2.getColumnValueAsString(i, "je"));
				dbgrid3.setColumnValue("je", je);
			}
		}
		return rt;
	}

	/**
	 * 获取医生对应的药房编号
	 * @param useraccount 医生
	 * @param choscode  医院代码
	 * @return String[]
	 */
	private static String[] getDoctorDrugStoreIds(String useraccount, String choscode) {
		// The assignment table is loaded only if not loaded already; the method returns the yfid
		// of every row for the account, or null when the account has none.
		DxNormalDataManager yishengyfszdao = DaoCreator.getNormalDao("yishengyfszdao");
		if (!yishengyfszdao.isAlreadyLoad()) {
			yishengyfszdao.setNormalParameters(new Object[] { choscode, "0", "1", "3", "5" });
			yishengyfszdao.reload();
		}
		int[] rows = yishengyfszdao.finds("useraccount", useraccount);
		String[] rt = null;
		if (rows != null && rows.length != 0) {
			rt = new String[rows.length];
			for (int i = 0; i < rows.length; i++) {
				rt[i] = yishengyfszdao.getColumnValueAsString(rows[i], "yfid");
			}
			
		}
		return rt;
	}
	
	
	/**
	 * 查询模板信息
	 * @param choscode
	 *            医院代码
	 * @param mblx
	 *            模板类型
	 * @return 查询模板详细信息，供模板生成引擎调用 返回 0 rkey, 1 modelpath, 2 papertype, 3 printdirection, 4
	 *         picpath, 5 enable
	 */
	public static String[] findMoban(String mblx, String choscode) {
		// Looks up the template of the given type for the hospital and falls back to the default
		// template of that type when the hospital has none; for a hospital template, empty PT and
		// PD fall back to its PAPER_TYPE and PRINT_DIRECTION. The paper type code is then replaced
		// by its description from the dictionary table, so slot 2 holds a description. Settlement
		// code reads slots 0 and 5 to choose the mode.
		String paper_type = "";
		String print_direction = "";
		String enable = "";
		DxNormalDataManager findprtmbdao = DaoCreator.getNormalDao("findprtmbdao");
		findprtmbdao.reload(new Object[] { mblx, choscode });
		if (findprtmbdao.getRowCount() == 0) {
			findprtmbdao = DaoCreator.getNormalDao("findmrprtmbdao");
			findprtmbdao.reload(new Object[] { mblx });
			findprtmbdao.reload();
			paper_type = findprtmbdao.getColumnValueAsString("PAPER_TYPE");
			print_direction = findprtmbdao.getColumnValueAsString("PRINT_DIRECTION");
			enable = findprtmbdao.getColumnValueAsString("IS_ENABLE");
		} else {
			paper_type = findprtmbdao.getColumnValueAsString("PT");
			print_direction = findprtmbdao.getColumnValueAsString("PD");
			if ("".equals(paper_type))
				paper_type = findprtmbdao.getColumnValueAsString("PAPER_TYPE");
			if ("".equals(print_direction))
				print_direction = findprtmbdao.getColumnValueAsString("PRINT_DIRECTION");
			enable = findprtmbdao.getColumnValueAsString("IS_ENABLE");
		}
		String c_rkey = findprtmbdao.getColumnValueAsString("ID");
		String model_path = findprtmbdao.getColumnValueAsString("MODEL_PATH");
		String pic_path = findprtmbdao.getColumnValueAsString("PIC_PATH");
		DxNormalDataManager pagetypedao = new DxNormalDataManager("SELECT DICDESC FROM 字典表 WHERE DICGRPID=? AND DICID=?");
		pagetypedao.declareParameter(new int[] { Types.VARCHAR, Types.VARCHAR });
		pagetypedao.reload(new Object[] { "8686", paper_type });
		paper_type = pagetypedao.getColumnValueAsString("DICDESC");
		System.err.println(paper_type);
		String[] paper = new String[6];
		paper[0] = c_rkey;
		paper[1] = model_path;
		paper[2] = paper_type;
		paper[3] = print_direction;
		paper[4] = pic_path;
		paper[5] = enable;
		return paper;
	}

}

/*
 * Runs a village outpatient charge against a remote 农合 service. entrance parses the request, and
 * jsbefore loads the visit, hospital settings and dictionaries and builds three grids: dbgrid1
 * holds prescriptions, dbgrid2 billable lines and dbgrid3 totals per fee class. jsczbz then picks
 * a phone summary, the upload chain from domzghsk to pre-settlement, or settlement after payment
 * through button2Action. One paramap passes through every stage; each stage reads what earlier
 * stages stored and adds its own keys. Remote stages send XML with Utils.jswebReq, poll
 * Utils.jswebResult each second on a single-thread scheduler, block on a CountDownLatch, and start
 * the next stage from inside that poll.
 */
package com.zennoro.su;
import com.wat.core.config.DaoCreator;
import com.wat.core.dal.DxNormalDataManager;
import com.wat.core.util.MathUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import com.wat.core.dal.DxRow;
import com.wat.core.dal.DxTransactionController;
import com.wat.core.dal.jdbc.core.SqlParameter;
import com.wat.core.dal.operate.DxSqlUpdate;
import com.wat.core.dal.transaction.TransactionStatus;
import com.wat.core.dal.transaction.support.AbstractTransactionCallback;
import com.wat.core.util.SynLockCreator;
import com.wat.delphi.util.BarcodeImageCreator;
import com.wat.delphi.util.Delphi;
import com.wat.delphi.util.SequenceUtil;
import com.zennoro.su.jsjavatoxml.JavaToXmlUtil;
import com.zennoro.su.jsjavatoxml.ReturnCheckGrzh;
import com.zennoro.su.jsjavatoxml.ReturnMzdj;
import com.zennoro.su.jsjavatoxml.ReturnPatient;
import com.zennoro.su.jsjavatoxml.ReturnPatientRow;
import com.zennoro.su.jsjavatoxml.ReturnUploadFyxx;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.bind.JAXBException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the village outpatient prescription grid for the current visit from the drug and item
 * tables.
 *
 * Uploads an outpatient visit in stages: account check, registration, then fee and drug detail
 * upload. Each stage sends a request, polls for the reply, and reports failure as errcode "1" with
 * an errmsg.
 *
 * Chains the steps of one 农合 outpatient settlement: upload reply, pre-settlement, invoice lookup,
 * optional card top-up, settlement. Every result map uses errcode "0" for success and "1" for
 * failure, with text in errmsg.
 *
 * Static helper for outpatient charge reversal. mzsfcxSuccess first makes every change in memory
 * on the data managers. It then saves them, runs the settlement and stock SQL, and voids the
 * invoice inside one transaction under a per-hospital lock. It returns a map whose errcode is "0"
 * on success and "1" on failure, and whose errmsg holds the text shown to the operator.
 *
 * 门诊处方页面的结算收费
 */
public class JsCunJsUtil {
	/**
	 * Reads the request from entermap and dispatches on jsczbz. With "0" and isphone "1" it
	 * returns the JSON from jsHqForPhone; "1" runs the fee upload chain; "2" checks the paid
	 * amount and settles; anything else falls through to the prepared map. The return type is
	 * Object because the answer is either a JSONObject or a HashMap with errcode and errmsg. Only
	 * kls is required and every other key has a default. When cfhlist is present it must be an
	 * ArrayList of prescription numbers.
	 */
	@SuppressWarnings("unchecked")
	public static Object entrance(HashMap<String, Object> entermap) {
		HashMap<String, Object> nmaps = new HashMap<String, Object>();
		ArrayList<String> cfhlist = new ArrayList<String>();
		String mzh = "";
		String jsczbz = "0";
		String isphone = "0";
		//获取参数
		if(entermap.containsKey("cfhlist")){
			// The caller's own list object is kept and passed on. dbgrid2ReloadAction may append
			// to it, so the caller sees those additions.
			cfhlist = (ArrayList<String>)entermap.get("cfhlist");
		}
		// The + "" turns the value into text before the check, so a missing key arrives as the
		// text "null" rather than as null.
		String kls = entermap.get("kls") + "";
		if(kls == null || "".equals(kls)){
			nmaps.put("errcode", "1");
			nmaps.put("errmsg", "卡流水不能为空");
			return nmaps;
		}
		if(entermap.containsKey("mzh")){
			mzh = entermap.get("mzh") + "";
		}
		if(entermap.containsKey("jsczbz")){
			jsczbz = entermap.get("jsczbz") + "";
		}
		// parastr must be a JSON object with a "paramap" object inside. When it is absent, the
		// empty text fails to parse, the JSONException is printed, and paramap starts empty.
		String para = "";
		if(entermap.containsKey("parastr"))
			para = (String)entermap.get("parastr"); 
		String iszf = "0";
		// Only the presence of iszf counts, not its value. The resulting "1" is stored as paramap
		// "type", and doyjs reads it as self-pay only and then ignores SUM01.
		if(entermap.containsKey("iszf")){
			iszf = "1";
		}
		int index = 0;
		// index must be a String of digits, because the cast and Integer.parseInt throw on
		// anything else. setSql uses 1 and 2 to pick the joined queries and any other number for
		// the default one.
		if(entermap.containsKey("index")){
			index = Integer.parseInt((String)entermap.get("index"));
		}
		// ssje stays text here; isSsje parses it and treats an empty value as 0.
		String ssje = "0.00";//实收金额
		if(entermap.containsKey("ssje")){
			ssje = (String)entermap.get("ssje");
		}
		// ifls is kept as given; mzsfSucess marks each saved prescription as retail when it equals
		// "1".
		String ifls = null;
		if(entermap.containsKey("ifls")){
			ifls = (String)entermap.get("ifls");
		}
		if(entermap.containsKey("isphone")){
			isphone = (String)entermap.get("isphone");
		}
		String useraccount = (String)entermap.get("useraccount");
		String username = (String)entermap.get("username");
		HashMap<String, Object> paramap = new HashMap<String, Object>();
		// Each entry of the inner paramap object is copied as its toString text, so numbers and
		// nested objects arrive as strings. On jsczbz "2" this copy is the only source within this
		// call of keys such as SUM32, djid, fphm and rkry, which fybxYjs hands back under its own
		// "paramap" entry at the end of the upload chain.
		try{
			JSONObject parajs = new JSONObject(para);
			JSONObject js = (JSONObject)parajs.get("paramap");
			Iterator<?> ite = js.keys();
			while(ite.hasNext()){
				String key = ite.next().toString();
				String value = js.get(key).toString();
				paramap.put(key, value);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		// jsbefore writes into the same map, so any key it sets (kls, mzh, choscode, cfhlist and
		// the loaded data managers) replaces a value of the same name that came from parastr.
		paramap = jsbefore(kls, mzh, useraccount, username, index, ifls, cfhlist, paramap);
		HashMap<String, Object> maps = new HashMap<String, Object>();
		// type carries the iszf flag for doyjs. cfhlist is put again so the entry stays the list
		// read from entermap.
		paramap.put("cfhlist", cfhlist);
		paramap.put("type", iszf);
		// With jsczbz "0" off the pad nothing is sent or saved, and the prepared map is returned
		// at the end.
		if("0".equals(jsczbz)){
			if("1".equals(isphone)){//手机端PAD
				return jsHqForPhone(paramap);
			}
		}else if("1".equals(jsczbz)){
			// domzghsk blocks until the whole upload chain, from account check through
			// pre-settlement, has answered or timed out.
			maps = domzghsk(paramap);
			// On the pad path domzghsk still runs first; once it succeeded, the JSON built by doyjs
			// is returned in place of its map, and a failure is answered as it is.
			if("1".equals(isphone) && "0".equals(maps.get("errcode"))){//手机端PAD
				return doyjs(paramap);
			}
			return maps;
		}else if("2".equals(jsczbz)){
			// isSsje compares the pre-settled personal share SUM32 with ssje; retarr[0] is "0"
			// only when ssje covers it.
			String[] retarr = isSsje(paramap,ssje);
			if(!retarr[0].equals("0")){
				maps = new HashMap<String, Object>();
				maps.put("errcode", "1");
				maps.put("errmsg", retarr[1]);
				return maps;
			}
			// button2Action tops up the card when kls is not "0". It then settles, saves the
			// charge and records the invoice.
			return button2Action(paramap);
		}
		// Flag "0" off the pad and any unknown flag both return the prepared parameter map.
		return paramap;
	}
	/**
	 * 汇总处方及明细信息为手机端使用的JSON
	 */
	private static JSONObject jsHqForPhone(HashMap<String, Object> paramap){
		// Builds one JSON entry per dbgrid1 row. Each entry holds that prescription's dbgrid2
		// detail lines matched by 处方号, its total and a readable type. The top level adds the
		// visit's doctor, hospital, time, disease list and grand total. Any exception replaces the
		// answer with placeholders: "null" texts, zje "0.00" and an empty mzh.
		JSONObject json = new JSONObject();
		DxNormalDataManager dbgrid2 = (DxNormalDataManager)paramap.get("dbgrid2");
		DxNormalDataManager dao = (DxNormalDataManager)paramap.get("dbgrid1");
		JSONArray cfinfolb = new JSONArray();
		try{
			for(int i =0;i<dao.getRowCount();i++){
				JSONObject joData = new JSONObject();
				String cfh = dao.getColumnValueAsString(i, "处方号");
				// je starts empty and stays empty only when the prescription has no detail rows;
				// it is then sent as "0.00".
				String je = "";//处方的金额
				
				// finds returns the indexes of every dbgrid2 row with this 处方号, which separates
				// the lines of several prescriptions held in one grid.
				int[] index = dbgrid2.finds("处方号", cfh);
				JSONArray jsonarr = new JSONArray();
				String sfsb = dao.getColumnValueAsString(i,"是否上报");
				String fybz = dao.getColumnValueAsString(i,"是否收费");
				for(int j = 0;j < index.length ;j++){
					je = MathUtil.add(je, dbgrid2.getColumnValueAsString(index[j], "金额"));
					JSONObject mxjson = new JSONObject();
					mxjson.put("mc", dbgrid2.getColumnValueAsString(index[j], "名称"));
					mxjson.put("yf", dbgrid2.getColumnValueAsString(index[j], "ypyf"));
					mxjson.put("pc", dbgrid2.getColumnValueAsString(index[j], "yppc"));
					mxjson.put("sl", dbgrid2.getColumnValueAsString(index[j], "数量"));
					mxjson.put("ts", dbgrid2.getColumnValueAsString(index[j], "yyts"));
					mxjson.put("ypje", dbgrid2.getColumnValueAsString(index[j], "金额")); 
					jsonarr.put(mxjson);
				}
				String kdsj = dao.getColumnValueAsString(i, "开单时间");
			    // lx selects a readable type name. A value outside the five listed leaves cflx out
			    // of that entry.
			    String cfzt = dao.getColumnValueAsString(i, "lx");
			    if("检".equals(cfzt)){
			    	joData.put("cflx", "辅助检查");
			    }else if("科".equals(cfzt)){
			    	joData.put("cflx", "科室记账");
			    }else if("西".equals(cfzt)){
			    	joData.put("cflx", "西成药");
			    }else if("中".equals(cfzt)){
			    	joData.put("cflx", "中成药");
			    }else if("颗".equals(cfzt)){
			    	joData.put("cflx", "颗粒剂");
			    }
				joData.put("cfmx", jsonarr);
				joData.put("cfh", cfh);
				joData.put("sfsb", sfsb);
				joData.put("fybz", fybz);
				if(je.length() == 0){
					je = "0.00";
				}
				joData.put("je", je);//处方金额
				joData.put("kdsj", kdsj);
				cfinfolb.put(joData);
			}
			String chosname = (String)paramap.get("chosname");
			String jzys = (String)paramap.get("jzys");
			String jzsj = (String)paramap.get("jzsj");
			// jsbefore puts a one-element list here holding the visit's 疾病名称.
			ArrayList<String> jblist = (ArrayList<String>)paramap.get("jblist");
			JSONArray jbjar = new JSONArray();
			for(int i = 0;i < jblist.size(); i++){
				jbjar.put(jblist.get(i));
			}
			json.put("jzys", jzys);
			json.put("yymc", chosname);
			json.put("jzsj", jzsj);
			// An empty sum means dbgrid2 has no rows, and it is sent as "0.00".
			String zje = dbgrid2.getSumColumnValue("金额");
			if("".equals(zje)){
				zje = "0.00";
			}
			json.put("cflist", cfinfolb);
			json.put("jblist", jbjar);
			json.put("zje", zje);
			json.put("kls", paramap.get("kls") + "");
			json.put("mzh", paramap.get("mzh") + "");
			json.put("zcyjs", "0");
		}catch(Exception e){
			e.printStackTrace();
			try{
				json.put("jzys", "null");
				json.put("yymc", "null");
				json.put("jzsj", "null");
				json.put("cflist", "null");
				json.put("jblist", "null");
				json.put("zje", "0.00");
				json.put("kls", "null");
				json.put("mzh", "");
				json.put("zcyjs", "0");
			}catch(JSONException e1){
				e1.printStackTrace();
			}
		}
		return json;
	}
	/**
	 * Loads everything the later stages read and puts it into maps under fixed keys: the card's
	 * hospital, the user row and its department, the visit with its patient and disease fields,
	 * hospital parameters, the 农合 fee-class, drug and item dictionaries, and the grids. The order
	 * matters. choscode comes from the card and keys every later query, and parentcode from the
	 * institution row keys the two dictionaries. The method ends by building dbgrid1, dbgrid2 and
	 * dbgrid3 through dbgrid1ReloadAction.
	 */
	private static HashMap<String, Object> jsbefore(String kls, String mzh, String useraccount, String username, int index, String ifls,
			ArrayList<String> cfhlist, HashMap<String, Object> maps){
		maps.put("kls", kls);
		maps.put("mzh", mzh);
		DxNormalDataManager yktlsdao = DaoCreator.getNormalDao("yktlsdao");
		// kls is the card serial; its row supplies CHOSCODE, which keys every query below.
		yktlsdao.reload(new Object[] { kls });
		String choscode= yktlsdao.getColumnValueAsString("CHOSCODE");
		maps.put("choscode", choscode);
		DxNormalDataManager userado = DaoCreator.getNormalDao("userado");
		userado.reload(new Object[] { useraccount });
		maps.put("userado", userado);
		String ssks = userado.getColumnValueAsString("所属科室");
		maps.put("ssks", ssks);
		maps.put("username", username);
		maps.put("useraccount", useraccount);
		DxNormalDataManager mzzbdao = DaoCreator.getNormalDao("jscunmzzbdao");
		// The visit is looked up by hospital and mzh. Its 病人姓名, ICD10 and 农合医疗证号 become brname, jb
		// and ylzh, which domzghsk and dojb require.
		mzzbdao.reload(new Object[] { choscode, mzh });
		maps.put("mzzbdao", mzzbdao);
		maps.put("brname", mzzbdao.getColumnValueAsString("病人姓名"));
		maps.put("jb", mzzbdao.getColumnValueAsString("ICD10"));
		maps.put("jbmc", mzzbdao.getColumnValueAsString("疾病名称"));
		// A one-element list; jsHqForPhone turns it into the jblist array.
		maps.put("jblist", new ArrayList<String>(List.of(mzzbdao.getColumnValueAsString("疾病名称"))));
		maps.put("brlx", mzzbdao.getColumnValueAsString("病人类型"));
		maps.put("ifls", ifls);
		maps.put("ylzh", mzzbdao.getColumnValueAsString("农合医疗证号"));
		maps.put("cfhlist", cfhlist);
		//医院参数信息获取
		DxNormalDataManager yycszhszdao = DaoCreator.getNormalDao("yycszhszdao");
		yycszhszdao.setNormalParameters(new Object[]{choscode});
		yycszhszdao.reload();
		maps.put("yycszhszdao", yycszhszdao);
		DxNormalDataManager getyhbaddressdao = DaoCreator.getNormalDao("getyhbaddressdao");
		getyhbaddressdao.setNormalParameters(new Object[]{useraccount,choscode});
		getyhbaddressdao.reload();
		// address is put only when the user has a row for this hospital, so the key can be absent.
		if(getyhbaddressdao.getRowCount() > 0){
			maps.put("address", getyhbaddressdao.getColumnValueAsString("ADDRESS"));
		}
		
		// newsavechufangdao is the data manager that mzsfSucess appends saved prescriptions to.
		DxNormalDataManager newsavechufangdao = DaoCreator.getNormalDao("newsavechufangdao");
		newsavechufangdao.setNormalParameters(new Object[] { choscode });
		newsavechufangdao.reload();
		maps.put("newsavechufangdao", newsavechufangdao);
		//农合费用类别字典
		DxNormalDataManager nhfylbdao = DaoCreator.getNormalDao("nhfylbdao");
		// Loaded as a dictionary keyed by 农合编码. mzghSuccess looks up the name of each line's fee
		// class through it.
		nhfylbdao.reloadByDictionary("农合名称", "农合编码");
		maps.put("nhfylbdao", nhfylbdao);

		//获取医疗机构信息
		DxNormalDataManager getyljginfodao = DaoCreator.getNormalDao("getYljginfodao");
		getyljginfodao.setNormalParameters(new Object[]{choscode});
		getyljginfodao.reload();
		// parentcode, not choscode, keys the drug and item dictionaries below and the big-item
		// query in dbgrid2ReloadAction. zyjgbm and license go into every remote request.
		String parentcode = getyljginfodao.getColumnValueAsString("PARENTHOSCODE");
		maps.put("parentcode", parentcode);
		maps.put("zyjgbm", getyljginfodao.getColumnValueAsString("智业机构编码"));
		maps.put("license", getyljginfodao.getColumnValueAsString("licence"));

		DxNormalDataManager cunypzddic = DaoCreator.getNormalDao("cunypzddic");
		cunypzddic.setNormalParameters(new Object[] { parentcode });
		// Keyed by SNO, the drug code used in detail rows. getMxhb and dbgrid2ReloadAction read
		// the listed columns by that code.
		cunypzddic.reloadByDictionary(
				new String[] { "是否为国家基本药物", "农合编号", "农合名称", "剂型", "规格包装", "最小计价单位",
						"自付比例", "费用归类" }, "SNO");
		maps.put("cunypzddic", cunypzddic);

		DxNormalDataManager cunxmzddic = DaoCreator.getNormalDao("cunxmzddic");
		cunxmzddic.setNormalParameters(new Object[] { parentcode });
		// Keyed by 项目编码, with the 农合 code, unit, MZZFBL ratio and fee class for each item.
		cunxmzddic.reloadByDictionary(
				new String[] { "农合编码", "项目单位", "MZZFBL", "费用类别" }, "项目编码");
		maps.put("cunxmzddic", cunxmzddic);

		//得到要处理的数据
		DxNormalDataManager dbgrid1 = DaoCreator.getNormalDao("newchufangdao");
		dbgrid1.setNormalParameters(new Object[] { choscode });
		dbgrid1.reload();
		maps.put("dbgrid1", dbgrid1);
		// dbgrid2 is not put into maps here; dbgrid2ReloadAction builds the one that is stored.
		DxNormalDataManager dbgrid2 = DaoCreator.getNormalDao("newchufangmxdao");
		dbgrid2.setNormalParameters(new Object[] { choscode });
		dbgrid2.reload();
		// zt "0" lets button4Action run the upload once; it sets "1" before calling domzghsk.
		maps.put("zt", "0");
		DxNormalDataManager dbgrid3 = DaoCreator.getNormalDao("dbgrid3dao");
		dbgrid3.reload();
		maps.put("dbgrid3", dbgrid3);
		// index is boxed to an Integer, and setSql casts it back, so it must stay an Integer.
		maps.put("index", index);
		maps.put("func", "");
		dbgrid1ReloadAction(maps);
		
		return maps;
	}

	/**
	 * 按 index 设置村门诊处方查询语句，并放入 cunxyzcycfdao、cunzlxmcfdao
	 */
	private static void setSql(HashMap<String, Object> params)
	{
		// Picks the two source queries by index and installs them, without running them, on
		// cunxyzcycfdao (drug prescriptions) and cunzlxmcfdao (check items). dbgrid1ReloadAction
		// binds choscode and 门诊号 and loads them. The default query returns rows not yet marked 1
		// and fills 上传标志, 上报流水, 是否打印 and 发票号码 with constants, so every row looks unreported.
		int group = (Integer) params.get("index");

		String sqlString = "select 门诊号,处方号,处方类型,开单医师,开单科室,开单时间,发药状态,CHOSCODE,处方状态,总金额,贴数,"
				+ "是否允许全退药,中草药用法,RKEY,农合门诊编号,YLZMZLSH,处方号合并,'0' 上传标志,'' 上报流水,'0' 是否打印,'' 发票号码"
				+ " from 村门诊医嘱西中成处方表"
				+ " where choscode=? and 门诊号=?  and (发药状态 is null or 发药状态 != '1')";
		// 1 已发药且已上传
		if (group == 1)
		{
			// The inner join drops prescriptions without a 门诊处方表 row, and the flag columns now
			// come from that table.
			sqlString = "select a.门诊号,a.处方号,a.处方类型,a.开单医师,a.开单科室,a.开单时间,a.发药状态,a.CHOSCODE,a.处方状态,a.总金额,a.贴数,"
					+ "a.是否允许全退药,a.中草药用法,a.RKEY,a.农合门诊编号,a.YLZMZLSH,a.处方号合并,"
					+ "b.上传标志,b.上报流水,b.是否打印,b.发票号码 from 村门诊医嘱西中成处方表 a,门诊处方表 b where a.choscode = b.choscode and a.处方号 = b.处方号 "
					+ "and a.门诊号 = b.门诊号 and a.choscode=? and a.门诊号=?  and a.发药状态 = '1' and b.上传标志 = '1'";
		}
		// 2 已上传、未上传
		else if (group == 2)
		{
			// With the left join, a prescription without a 门诊处方表 row is kept, but its flag columns
			// are null.
			sqlString = "select a.门诊号,a.处方号,a.处方类型,a.开单医师,a.开单科室,a.开单时间,a.发药状态,a.CHOSCODE,a.处方状态,a.总金额,a.贴数,"
					+ "a.是否允许全退药,a.中草药用法,a.RKEY,a.农合门诊编号,a.YLZMZLSH,a.处方号合并,"
					+ "b.上传标志,b.上报流水,b.是否打印,b.发票号码 from 村门诊医嘱西中成处方表 a left join 门诊处方表 b on a.choscode = b.choscode and a.处方号 = b.处方号 "
					+ "and a.门诊号 = b.门诊号 where a.choscode=? and a.门诊号=?";
		}
		// Every select string keeps two placeholders in the same order, choscode then 门诊号, so one
		// parameter array fits every variant.
		DxNormalDataManager cunxyzcycfdao = DaoCreator
				.getNormalDao("cunxyzcycfdao");

		cunxyzcycfdao.setSelect(sqlString, false);

		params.put("cunxyzcycfdao", cunxyzcycfdao);

		sqlString = "select 门诊号,金额,开单医生,开单时间,CHOSCODE,处方号,开单科室,执行状态,RKEY,农合门诊编号,YLZMZLSH,'0' 上传标志,'' 上报流水,'0' 是否打印,'' 发票号码"
				+ " from 村门诊医嘱辅助检查表 "
				+ " where choscode=? and 门诊号=?  and (执行状态 is null or 执行状态 != '1')";

		// 1 已执行且已上传
		if (group == 1)
		{
			sqlString = "select a.门诊号,a.金额,a.开单医生,a.开单时间,a.CHOSCODE,a.处方号,a.开单科室,a.执行状态,a.RKEY,a.农合门诊编号,a.YLZMZLSH,"
					+ "b.上传标志,b.上报流水,b.是否打印,b.发票号码 from 村门诊医嘱辅助检查表 a,门诊处方表 b where a.choscode = b.choscode and a.处方号 = b.处方号 "
					+ "and a.门诊号 = b.门诊号 and a.choscode=? and a.门诊号=?  and a.执行状态 = '1' and b.上传标志 = '1'";
		}
		// 2 左连接门诊处方表
		else if (group == 2)
		{
			sqlString = "select a.门诊号,a.金额,a.开单医生,a.开单时间,a.CHOSCODE,a.处方号,a.开单科室,a.执行状态,a.RKEY,a.农合门诊编号,a.YLZMZLSH,"
					+ "b.上传标志,b.上报流水,b.是否打印,b.发票号码 from 村门诊医嘱辅助检查表 a left join 门诊处方表 b on a.choscode = b.choscode and a.处方号 = b.处方号 "
					+ "and a.门诊号 = b.门诊号 where a.choscode=? and a.门诊号=?";
		}

		DxNormalDataManager cunzlxmcfdao = DaoCreator
				.getNormalDao("cunzlxmcfdao");

		cunzlxmcfdao.setSelect(sqlString, false);

		params.put("cunzlxmcfdao", cunzlxmcfdao);

	}

	/**
	 * Runs the two queries from setSql for the visit and turns each result row into a dbgrid1 row,
	 * check items first and drug prescriptions after. Patient, doctor, department and disease
	 * fields are copied from the visit row. The calculated chk is "1" only for prescriptions in
	 * cfhlist, and mzsfSucess saves only those. The method then hands on to dbgrid2ReloadAction.
	 */
	private static void dbgrid1ReloadAction(HashMap<String, Object> params)
	{

		DxNormalDataManager mzzbdao = (DxNormalDataManager) params
				.get("mzzbdao");
		// 门诊号 comes from the loaded visit row, not from the mzh given to entrance.
		String mzh = mzzbdao.getColumnValueAsString("门诊号");

		setSql(params);

		DxNormalDataManager cunxyzcycfdao = (DxNormalDataManager) (params
				.get("cunxyzcycfdao"));

		cunxyzcycfdao.setNormalParameters(new Object[] { params.get("choscode"), mzh });
		cunxyzcycfdao.reload();

		DxNormalDataManager cunzlxmcfdao = (DxNormalDataManager) (params
				.get("cunzlxmcfdao"));
		cunzlxmcfdao.setNormalParameters(new Object[] { params.get("choscode"), mzh });
		cunzlxmcfdao.reload();

		DxNormalDataManager dbgrid1 = DaoCreator
				.getNormalDao("newchufangdao");
		dbgrid1.reload();
		// Only the prescriptions in cfhlist are checked, and so settled.
		ArrayList<String> cfhlist = (ArrayList<String>) params.get("cfhlist");

		for (int i = 0; i < cunzlxmcfdao.getRowCount(); i++)
		{
			// insert at getRowCount appends a row, and absolute makes it current, so the setters
			// below without a row index write to the new row.
			int row = dbgrid1.insert(dbgrid1.getRowCount());
			dbgrid1.absolute(row);
			dbgrid1.setCalcFieldValue("chk", cfhlist.contains(cunzlxmcfdao.getColumnValueAsString(i, "处方号")) ? "1" : "0");
			dbgrid1.setCalcFieldValue("cflx", "2"); // 1 药品 2 项目
			dbgrid1.setColumnValue("处方号", cunzlxmcfdao.getColumnValueAsString(i, "处方号"));
			dbgrid1.setColumnValue("门诊号", mzzbdao.getColumnValue("门诊号"));
			dbgrid1.setColumnValue("病人姓名", mzzbdao.getColumnValue("病人姓名"));
			dbgrid1.setColumnValue("病人性别", mzzbdao.getColumnValue("病人性别"));
			dbgrid1.setColumnValue("病人年龄", mzzbdao.getColumnValue("病人年龄"));
			dbgrid1.setColumnValue("处方科室", mzzbdao.getColumnValue("接诊科室"));
			dbgrid1.setColumnValue("处方医生", mzzbdao.getColumnValue("接诊医生"));
			dbgrid1.setColumnValue("处方日期", mzzbdao.getColumnValue("就诊时间"));
			// Item rows take 金额 as their total; drug rows below take 总金额.
			dbgrid1.setColumnValue("总金额",
					cunzlxmcfdao.getColumnValue(i, "金额"));
			dbgrid1.setColumnValue("处方状态", "1");
			dbgrid1.setColumnValue("操作员", params.get("useraccount") + "");
			dbgrid1.setColumnValue("农合医疗证号",
					mzzbdao.getColumnValue("农合医疗证号"));
			dbgrid1.setColumnValue("病人类型", mzzbdao.getColumnValue("病人类型"));
			dbgrid1.setColumnValue("个人编码", mzzbdao.getColumnValue("个人编码"));
			dbgrid1.setColumnValue("疾病编码", mzzbdao.getColumnValue("ICD10"));
			dbgrid1.setColumnValue("疾病名称", mzzbdao.getColumnValue("疾病名称"));
			dbgrid1.setColumnValue("CHOSCODE", params.get("choscode") + "");
		}

		for (int i = 0; i < cunxyzcycfdao.getRowCount(); i++)
		{
			int row = dbgrid1.insert(dbgrid1.getRowCount());
			dbgrid1.absolute(row);
			dbgrid1.setCalcFieldValue("chk", cfhlist.contains(cunxyzcycfdao.getColumnValueAsString(i, "处方号")) ? "1" : "0");
			// Drug rows carry the source 处方状态 as cflx. dbgrid2ReloadAction multiplies quantities
			// by 贴数 only when it is "1".
			dbgrid1.setCalcFieldValue("cflx",
					cunxyzcycfdao.getColumnValueAsString(i, "处方状态")); // 1 药品 2
																			// 项目
			dbgrid1.setColumnValue("处方号", cunxyzcycfdao.getColumnValueAsString(i, "处方号"));
			dbgrid1.setCalcFieldValue("ts",
					cunxyzcycfdao.getColumnValueAsString(i, "贴数"));
			dbgrid1.setColumnValue("门诊号", mzzbdao.getColumnValue("门诊号"));
			dbgrid1.setColumnValue("病人姓名", mzzbdao.getColumnValue("病人姓名"));
			dbgrid1.setColumnValue("病人性别", mzzbdao.getColumnValue("病人性别"));
			dbgrid1.setColumnValue("病人年龄", mzzbdao.getColumnValue("病人年龄"));
			dbgrid1.setColumnValue("处方科室", mzzbdao.getColumnValue("接诊科室"));
			dbgrid1.setColumnValue("处方医生", mzzbdao.getColumnValue("接诊医生"));
			dbgrid1.setColumnValue("处方日期", mzzbdao.getColumnValue("就诊时间"));
			dbgrid1.setColumnValue("总金额",
					cunxyzcycfdao.getColumnValue(i, "总金额"));
			dbgrid1.setColumnValue("处方状态", "1");
			dbgrid1.setColumnValue("操作员", params.get("useraccount") + "");
			dbgrid1.setColumnValue("农合医疗证号",
					mzzbdao.getColumnValue("农合医疗证号"));
			dbgrid1.setColumnValue("病人类型", mzzbdao.getColumnValue("病人类型"));
			dbgrid1.setColumnValue("个人编码", mzzbdao.getColumnValue("个人编码"));
			dbgrid1.setColumnValue("疾病编码", mzzbdao.getColumnValue("ICD10"));
			dbgrid1.setColumnValue("疾病名称", mzzbdao.getColumnValue("疾病名称"));
			dbgrid1.setColumnValue("CHOSCODE", params.get("choscode") + "");
			dbgrid1.setColumnValue("门诊号", mzzbdao.getColumnValue("门诊号"));
		}
		// first() leaves the cursor on row 0. uploadFyxx3 and mzsfcxSuccess read 上报流水 and 卡流水 from
		// dbgrid1 without a row index, so they read the current row.
		dbgrid1.first();
		params.put("dbgrid1", dbgrid1);

		dbgrid2ReloadAction(params);
	}



    //处方明细形象化
    private static void dbgrid2ReloadAction(HashMap<String,Object> paramap ){
        // Builds dbgrid2, the billable lines of every prescription in cfhlist. Check items get 标志
        // "1" and cflx "2", and drug lines get 标志 "0". getNewje, mzsfSucess and processYpkc use 标志
        // "0" to pick the lines that draw on stock. A 大项目 line is expanded into its component
        // items, each priced separately. The method then calls dbgrid3ReloadAction to total the
        // lines per fee class.
        ArrayList<String> cfhlist=(ArrayList<String>)paramap.get("cfhlist");
        DxNormalDataManager dbgrid2=DaoCreator.getNormalDao("newchufangmxdao");
        DxNormalDataManager dbgrid1 = (DxNormalDataManager) paramap.get("dbgrid1");
        dbgrid2.reload();
        // jsczbz is read from paramap, so it is "0" only when parastr supplied it. In that case
        // every dbgrid1 prescription is added to cfhlist and expanded. The chk values set in
        // dbgrid1ReloadAction were computed earlier and do not change.
        String jsczbz=paramap.get("jsczbz")+"";
        if("0".equals(jsczbz)){
            for(int i=0;i<dbgrid1.getRowCount();i++){
                String cfh=dbgrid1.getColumnValueAsString(i, "处方号");
                cfhlist.add(cfh);
            }
        }
        DxNormalDataManager cunypzddic=(DxNormalDataManager)paramap.get("cunypzddic");
        DxNormalDataManager cunxmzddic=(DxNormalDataManager)paramap.get("cunxmzddic");
        DxNormalDataManager mzzbdao=(DxNormalDataManager)paramap.get("mzzbdao");
        String mzh=mzzbdao.getColumnValueAsString("门诊号");
        //西药中成药
        DxNormalDataManager cunxyzcycfdao=(DxNormalDataManager)paramap.get("cunxyzcycfdao");
        //诊疗项目
        DxNormalDataManager cunzlxmcfdao=(DxNormalDataManager)paramap.get("cunzlxmcfdao");
        for(int i=0;i<cunzlxmcfdao.getRowCount();i++){
            String cfh=cunzlxmcfdao.getColumnValueAsString(i, "处方号");
            if(cfhlist.contains(cfh)){   //只处理列表中的处方号
                //处方明细
                DxNormalDataManager cunzlxmcfmxdao=DaoCreator.getNormalDao("cunzlxmcfmxdao");
                // One detail query runs per prescription, keyed by hospital, visit, prescription
                // and the prescription's rkey. The cunzlxmcfmxdao map entry ends up holding the
                // last prescription's details.
                cunzlxmcfmxdao.setNormalParameters(new Object[]{paramap.get("choscode")+"", mzh,cfh,
                        cunzlxmcfdao.getColumnValueAsString(i,"rkey")});
                cunzlxmcfmxdao.reload();
                paramap.put("cunzlxmcfmxdao", cunzlxmcfmxdao);
                for(int num=0;num<cunzlxmcfmxdao.getRowCount();num++){
                    String sfdxmmx=cunzlxmcfmxdao.getColumnValueAsString(num,"是否大项目明细");
                    // For a 大项目 line, 检查项目编码 is used as the big item's rkey. The join returns its
                    // component items from 村项目表 under parentcode.
                    if(sfdxmmx.equals("1")){
                        String dxmid  = cunzlxmcfmxdao.getColumnValueAsString(num,"检查项目编码");
                        String dxmmc   = cunzlxmcfmxdao.getColumnValueAsString(num,"检查项目名称");
                        String hos=paramap.get("parentcode")+"";
                        DxNormalDataManager dao=new DxNormalDataManager(
                                "select  a.rkey, c.项目编码,c.拼音码,c.项目名称,c.项目单位,c.项目价格,c.费用类别,c.备注,c.上级,c.项目级别,c.农合编码,c.农合名称," +
                                        "c.核算科室,c.CHOSCODE,c.有效标志,c.费用汇总类别,1 是否大项目 "+
                                        " From 大诊疗项目表 a left join 大诊疗项目明细表 b on a.rkey=b.大诊疗项目id  "+
                                        " left join 村项目表 c on b.项目编码=c.项目编码 and a.choscode=c.choscode"+
                                        " where a.choscode=? and a.rkey=?  "
                        );
                        dao.declareParameter(Types.VARCHAR);
                        dao.declareParameter(Types.VARCHAR);
                        dao.reload(new Object[]{hos,dxmid});
                        // A big item with no component rows adds nothing to dbgrid2.
                        if(dao.getRowCount()>0){
                            for(int j=0;j<dao.getRowCount();j++){
                                dbgrid2.absolute(dbgrid2.insert(dbgrid2.getRowCount()));
                                dbgrid2.setCalcFieldValue("cflx", "2");
                                dbgrid2.setColumnValue("处方号", cfh);
                                dbgrid2.setColumnValue("标志", "1");
                                dbgrid2.setColumnValue("编码",dao.getColumnValueAsString(j, "项目编码"));
                                dbgrid2.setColumnValue("名称",dao.getColumnValueAsString(j, "项目名称"));
                                dbgrid2.setColumnValue("单位", dao.getColumnValueAsString(j, "项目单位"));
                                String sl=cunzlxmcfmxdao.getColumnValueAsString(num,"数量");
                                System.out.println("数量:"+sl);
                                dbgrid2.setColumnValue("数量",sl );
                                dbgrid2.setColumnValue("价格", dao.getColumnValueAsString(j, "项目价格"));
                                dbgrid2.setColumnValue("规格", "");
                                // Each component takes the quantity of the big-item line, and 金额
                                // is 项目价格 × 数量; for example 12.50 × 2 gives 25.00.
                                dbgrid2.setColumnValue("金额", MathUtil.multiply(dao.getColumnValueAsString(j, "项目价格"), sl));
                                dbgrid2.setColumnValue("费用类别", cunxmzddic.getDicValueAsString(dao.getColumnValueAsString(j, "项目编码"), "费用类别"));
                                dbgrid2.setColumnValue("操作员",paramap.get("useraccount")+"");
                                dbgrid2.setColumnValue("农合名称",  dao.getColumnValueAsString(j, "农合名称") );
                                dbgrid2.setColumnValue("农合编码",  dao.getColumnValueAsString(j, "农合编码") );
                                dbgrid2.setColumnValue("剂型","");
                                dbgrid2.setColumnValue("核算科室", paramap.get("ssks")+"");
                                dbgrid2.setColumnValue("执行单价", dao.getColumnValueAsString(j, "项目价格"));
                                dbgrid2.setColumnValue("处方科室", paramap.get("ssks")+"");
                                dbgrid2.setColumnValue("处方医生", paramap.get("useraccount")+"");
                                dbgrid2.setColumnValue("处方时间", cunzlxmcfdao.getColumnValue(i, "开单时间"));
                                dbgrid2.setColumnValue("CHOSCODE", paramap.get("choscode")+"");
                                dbgrid2.setColumnValue("发药状态", "1");
                                dbgrid2.setColumnValue("大诊疗项目id", dxmid);
                                dbgrid2.setColumnValue("大诊疗项目名称", dxmmc);
                            }
                        }
                    }else{  //不是大项目明细则直接添加
                        // A plain item line keeps the detail row's 核算金额 as 金额 rather than
                        // computing price × quantity.
                        dbgrid2.absolute(dbgrid2.insert(dbgrid2.getRowCount()));
                        dbgrid2.setCalcFieldValue("cflx", "2");
                        dbgrid2.setColumnValue("处方号", cfh);
                        dbgrid2.setColumnValue("标志", "1");
                        dbgrid2.setColumnValue("编码",cunzlxmcfmxdao.getColumnValueAsString(num,"检查项目编码"));
                        dbgrid2.setColumnValue("名称",cunzlxmcfmxdao.getColumnValueAsString(num,"检查项目名称") );
                        dbgrid2.setColumnValue("单位", cunzlxmcfmxdao.getColumnValueAsString(num,"单位") );
                        String sl=cunzlxmcfmxdao.getColumnValueAsString(num,"数量");
                        System.out.println("数量:"+sl);
                        dbgrid2.setColumnValue("数量",sl );
                        dbgrid2.setColumnValue("价格",cunzlxmcfmxdao.getColumnValueAsString(num,"单价"));
                        dbgrid2.setColumnValue("规格", "");
                        dbgrid2.setColumnValue("金额",cunzlxmcfmxdao.getColumnValueAsString(num,"核算金额"));

                        dbgrid2.setColumnValue("费用类别", cunxmzddic.getDicValueAsString(cunzlxmcfmxdao.getColumnValueAsString(num,"检查项目编码"), "费用类别"));
                        dbgrid2.setColumnValue("操作员",paramap.get("useraccount")+"");
                        //药品辅助编码
                        dbgrid2.setColumnValue("药品辅助编码",cunzlxmcfmxdao.getColumnValueAsString(num,"编码") );
                        //农合 名称，编码
                        dbgrid2.setColumnValue("农合名称", cunzlxmcfmxdao.getColumnValueAsString(num,"农合名称"));
                        dbgrid2.setColumnValue("农合编码",cunzlxmcfmxdao.getColumnValueAsString(num,"农合编码") );

                        dbgrid2.setColumnValue("剂型","");
                        dbgrid2.setColumnValue("核算科室",paramap.get("ssks")+"");
                        dbgrid2.setColumnValue("执行单价", cunzlxmcfmxdao.getColumnValueAsString(num,"单价"));
                        dbgrid2.setColumnValue("处方科室", paramap.get("ssks")+"");
                        dbgrid2.setColumnValue("处方医生", paramap.get("useraccount")+"");
                        dbgrid2.setColumnValue("处方时间", cunzlxmcfdao.getColumnValue(i, "开单时间"));
                        dbgrid2.setColumnValue("CHOSCODE", paramap.get("choscode")+"");
                        dbgrid2.setColumnValue("发药状态", "1");
                    }
                }
            }
        }
        for(int i=0;i<cunxyzcycfdao.getRowCount();i++){
            String cfh=cunxyzcycfdao.getColumnValueAsString(i, "处方号");
            if(cfhlist.contains(cfh)){
                // cflx is the prescription's 处方状态. When it is "1", ts becomes 贴数, and both 数量 and
                // 金额 are scaled by it.
                String cflx=cunxyzcycfdao.getColumnValueAsString(i, "处方状态");
                DxNormalDataManager cunypcfmxdao=DaoCreator.getNormalDao("cunypcfmxdao");
                cunypcfmxdao.setNormalParameters(new Object[]{paramap.get("choscode")+"", mzh,cfh,
                        cunxyzcycfdao.getColumnValueAsString(i, "rkey")});
                cunypcfmxdao.reload();
                for(int num=0;num<cunypcfmxdao.getRowCount();num++){
                    // ts defaults to "1" so the multiplication leaves other lines unchanged.
                    // Example: 数量 3 and 核算金额 4.20 with 贴数 7 give 21 and 29.40.
                    String ts="1";
                    dbgrid2.absolute(dbgrid2.insert(dbgrid2.getRowCount()));
                    if("1".equals(cflx)){
                        ts=cunxyzcycfdao.getColumnValueAsString(i, "贴数");
                        dbgrid2.setCalcFieldValue("ts",ts );
                    }
                    dbgrid2.setCalcFieldValue("cflx", cflx);
                    dbgrid2.setColumnValue("标志", "0");
                    dbgrid2.setColumnValue("处方号",cfh);
                    dbgrid2.setColumnValue("编码",cunypcfmxdao.getColumnValueAsString(num, "药品编码"));
                    dbgrid2.setColumnValue("名称",cunypcfmxdao.getColumnValueAsString(num, "药品名称"));
                    dbgrid2.setColumnValue("单位",cunypcfmxdao.getColumnValueAsString(num, "计价单位"));
                    String sl=cunypcfmxdao.getColumnValueAsString(num, "数量");
                    sl=MathUtil.multiply(ts, sl);

                    dbgrid2.setColumnValue("数量",sl );
                    dbgrid2.setColumnValue("价格", cunypcfmxdao.getColumnValueAsString(num, "单价"));
                    dbgrid2.setColumnValue("规格", cunypcfmxdao.getColumnValueAsString(num, "规格"));
                    String je=cunypcfmxdao.getColumnValueAsString(num, "核算金额");
                    je=MathUtil.multiply(ts, je);
                    dbgrid2.setColumnValue("金额",je);
                    dbgrid2.setColumnValue("费用类别",cunypzddic.getDicValueAsString(cunypcfmxdao.getColumnValueAsString(num, "药品编码"), "费用归类") );
                    dbgrid2.setColumnValue("操作员",paramap.get("useraccount")+"");
                    // 药品辅助编码 holds the stock serial 库存流水. processYpkc overwrites it with the batch
                    // actually drawn, and the reversal reads it back to return stock.
                    dbgrid2.setColumnValue("药品辅助编码",  cunypcfmxdao.getColumnValueAsString(num, "库存流水") );
                    dbgrid2.setColumnValue("农合名称", cunypcfmxdao.getColumnValueAsString(num, "农合名称"));
                    dbgrid2.setColumnValue("农合编码", cunypcfmxdao.getColumnValueAsString(num, "农合编码"));
                    dbgrid2.setColumnValue("剂型",cunypcfmxdao.getColumnValueAsString(num, "剂型"));
                    dbgrid2.setColumnValue("核算科室", paramap.get("ssks")+"");
                    dbgrid2.setColumnValue("执行单价", cunypcfmxdao.getColumnValueAsString(num, "单价"));
                    dbgrid2.setColumnValue("处方科室", paramap.get("ssks")+"");
                    dbgrid2.setColumnValue("处方医生", paramap.get("useraccount")+"");
                    dbgrid2.setColumnValue("处方时间", cunxyzcycfdao.getColumnValue(i, "开单时间"));
                    dbgrid2.setColumnValue("CHOSCODE", paramap.get("choscode")+"");
                    dbgrid2.setColumnValue("发药状态", "1");
                }
            }
        }
        // The stored dbgrid2 is the one the rest of the chain reads, and dbgrid3 is derived from
        // it.
        paramap.put("dbgrid2", dbgrid2);
        dbgrid3ReloadAction(paramap);
    }

    /**
     * Runs the upload at most once per map. zt "1" makes a later call return at once, and zt is
     * set before domzghsk starts, so a re-entry during the upload also returns.
     */
    private void button4Action(HashMap<String,Object> paramap){

        String zt=paramap.get("zt")+"";
        if("1".equals(zt)){
            return ;
        }
        paramap.put("zt", "1");
        domzghsk(paramap);

    }


	// 上传费用
	@SuppressWarnings("unchecked")
	private static HashMap<String, Object> domzghsk(final HashMap<String, Object> paramap) {
		// Checks the selection locally, then starts the remote chain: account check here, then
		// registration (dojb), fee upload (mzghSuccess) and pre-settlement (jiangsufybxYjs). Each
		// stage runs inside the poll thread of the stage before, so this method returns only after
		// the whole chain has answered, failed or timed out. The innermost answer is copied
		// outward key by key. The local checks run in this order: no selected prescription already
		// reported, a positive detail total, a card number, a patient name, then enough stock.
		String cfh = "";
		final HashMap<String, Object> maps = new HashMap<String, Object>();
		DxNormalDataManager dbgrid1 = (DxNormalDataManager) paramap.get("dbgrid1");

		ArrayList<String> cfhlist = (ArrayList<String>) paramap.get("cfhlist");
		// Only rows in cfhlist are checked. kdsj ends as the 处方日期 of the last selected row, and
		// jscfh as a quoted list with a trailing comma, such as 'A1','A2',.
		for (int i = 0; i < dbgrid1.getRowCount(); i++) {
			String icfh = dbgrid1.getColumnValueAsString(i, "处方号");
			if (cfhlist.contains(icfh)) {
				paramap.put("kdsj", dbgrid1.getColumnValueAsString(i, "处方日期"));
				cfh += "'" + dbgrid1.getColumnValueAsString(i, "处方号") + "',";
				// 上传流水号
				String sbls = dbgrid1.getColumnValueAsString(i, "上报流水");
				// A non-empty 上报流水 on any selected row stops the upload before anything is sent.
				if (sbls.length() > 0) {
					maps.put("errcode", "1");
					maps.put("errmsg", "已经结报的数据不允许再次结报！请检查。");
					return maps;
				}
			}
		}
		paramap.put("jscfh", cfh);

		// 判断金额
		final DxNormalDataManager dbgrid2 = (DxNormalDataManager) paramap.get("dbgrid2");
		// An empty sum is read as 0 and, like a sum that fails to parse, gets the zero-amount
		// message. No rows at all gives the selection message.
		if (dbgrid2.getRowCount() > 0) {
			String je = dbgrid2.getSumColumnValue("金额");
			if (je.length() == 0) {
				je = "0";
			}
			try {
				double jee = Double.parseDouble(je);
				if (jee <= 0) {
					maps.put("errcode", "1");
					maps.put("errmsg", "当前处方明细金额为0，不允许结报。");
					return maps;
				}
			} catch (Exception e) {
				maps.put("errcode", "1");
				maps.put("errmsg", "当前处方明细金额为0，不允许结报。");
				return maps;
			}
		} else {
			maps.put("errcode", "1");
			maps.put("errmsg", "请选择要结报的数据！");
			return maps;
		}

		// 判断 电子医疗证号
		String ylzh = paramap.get("ylzh") + "";
		if (ylzh == null || "".equals(ylzh.trim())) {
			maps.put("errcode", "1");
			maps.put("errmsg", "请输入医疗证号。");
			return maps;
		}

		// 判断 病人姓名
		final String name = paramap.get("brname") + "";
		if (name == null || "".equals(name.trim())) {
			maps.put("errcode", "1");
			maps.put("errmsg", "姓名不能为空。");
			return maps;
		}

		// 判断是否扣库存
		HashMap<String, Object> chkkcmap = getNewje(paramap);
		String errcode = (String) chkkcmap.get("errcode");
		String errmsg = chkkcmap.get("errmsg") + "";
		if (!"0".equals(errcode)) {
			maps.put("errcode", "1");
			maps.put("errmsg", errmsg);
			return maps;
		}
		Calendar cal = Calendar.getInstance();
		// 判断电子社保卡是否有效并关联
		try {
			// The request carries the operator name, card number, current year, institution code
			// and patient name.
			String p_param = JavaToXmlUtil.checkGrzhXml(paramap.get("username") + "", ylzh, cal.get(Calendar.YEAR) + "",
					paramap.get("zyjgbm") + "", name);

			String licence = paramap.get("license") + "";
			// unique ties the request to its reply: jswebResult is asked with the same hospital,
			// licence and unique. Each stage draws a new value.
			String unique = Utils.getThirdLogNo();
			String choscode = paramap.get("choscode") + "";

			System.out.println(p_param);
			// Any answer from jswebReq other than "ok" means the request was not sent, and no
			// polling starts.
			String res = Utils.jswebReq(choscode, licence, unique, p_param);
			System.out.println(res);
			if (res.equals("ok")) {
				paramap.put("scsj", System.currentTimeMillis());
				// Polling runs at a fixed delay, starting at 0 with 1 second between runs. A run
				// that blocks, for example while the next nested stage waits, delays the next poll
				// instead of overlapping it. The 121st poll gives the timeout, about two minutes
				// plus request time.
				ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
				final CountDownLatch countDownLatch = new CountDownLatch(1);
				// maps is written on the scheduler thread and read here after await. The latch
				// count-down makes those writes visible to this thread.
				scheduler.scheduleWithFixedDelay(Utils.answerOnError(maps, countDownLatch, new Runnable() {
					private int num;

					@Override
					public void run() {
						String rexml = Utils.jswebResult(choscode, licence, unique);
						num++;
						System.out.println(num);
						if (num > 120) {
							maps.put("errcode", "1");
							maps.put("errmsg", "请求超时!");
							countDownLatch.countDown();
						}
						else if (rexml != null && !"".equals(rexml)) {// 直接返回结果处理
							System.out.println(rexml);
							// checkGrzh returns the answer of the innermost stage it reached, and
							// its keys are copied into maps one by one; keys not listed here are
							// dropped.
							HashMap<String, Object> retmaps = checkGrzh(rexml, paramap);
							maps.put("errcode", retmaps.get("errcode"));
							maps.put("errmsg", retmaps.get("errmsg"));
							maps.put("fphm", retmaps.get("fphm"));
							maps.put("rkry", retmaps.get("rkry"));
							maps.put("yjsMap", retmaps.get("yjsMap"));
							maps.put("zje", retmaps.get("zje"));
							maps.put("ysje", retmaps.get("ysje"));
							maps.put("scsj", retmaps.get("scsj"));
							maps.put("kls", retmaps.get("kls"));
							maps.put("paramap", retmaps.get("paramap"));
							countDownLatch.countDown();
						}
					}
				}), 0, 1, TimeUnit.SECONDS);
				// await has no time limit. It ends when the runnable counts down, either on a
				// reply or on the timeout.
				countDownLatch.await();
				// shutdown stops further polls once the answer is in; a poll already running is
				// allowed to finish.
				scheduler.shutdown();
			} else {
				maps.put("errcode", "1");
				maps.put("errmsg", "发送数据失败!");
			}

		} catch (JAXBException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return maps;
	}

	// 判断电子社保卡是否有效并关联
	private static HashMap<String, Object> checkGrzh(final String fstr, final HashMap<String, Object> paramap) {
		// Parses the account-check reply. On code "1" it compares each returned holder's trimmed
		// name with the trimmed brname and stores the matching row's grbh in paramap for
		// registration. A match proceeds to dojb; no match, or a code other than "1", gives
		// errcode "1". Any exception is printed and an empty map is returned.
		System.out.println("CheckGrzh");

		String brxm = (String) paramap.get("brname");
		HashMap<String, Object> maps = new HashMap<String, Object>();
		try {
			ReturnCheckGrzh returnCheckGrzh = JavaToXmlUtil.returnCheckGrzhJava(fstr);
			String code = returnCheckGrzh.getCode();
			String msg = returnCheckGrzh.getMsg();
			if ("1".equals(code)) {
				ReturnPatient returnPatient = returnCheckGrzh.getPatient();
				List<ReturnPatientRow> listrow = returnPatient.getRow();
				// Code "1" with an empty row list returns the empty map, so the caller sees no
				// errcode.
				if (listrow.size() > 0) {
					int num = 0;
					for (int i = 0; i < listrow.size(); i++) {
						String xming0 = listrow.get(i).getName();
						String grbh = listrow.get(i).getGrbh();
						String xm1 = "";
						String xm2 = "";
						if (xming0 != null)
							xm1 = xming0.trim();
						if (brxm != null)
							xm2 = brxm.trim();
						// When several rows match, each one overwrites grbh, so the last match is
						// the one registered.
						if (xm1.equals(xm2)) {
							paramap.put("grbh", grbh);
							num++;
						}
					}

					if (num > 0) {
						maps = dojb(paramap);
					} else {
						maps.put("errcode", "1");
						maps.put("errmsg", "上传患者名称与农户中心登记的姓名名称不一致，请检查！");
					}
				}

			} else {
				maps.put("errcode", "1");
				maps.put("errmsg", "接口错误：" + msg + "门诊挂号刷卡不成功");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return maps;
	}

	// 门诊挂号
	private static HashMap<String, Object> dojb(final HashMap<String, Object> paramap) {
		// Sends the outpatient registration for the visit. The request holds the disease code and
		// name, the card number, the grbh found by checkGrzh, the institution code, the year and
		// kdsj, the date of the last selected prescription. It polls as domzghsk does and passes
		// the reply to mzdj.
		System.out.println("==============开始挂号DOJB==============");
		final HashMap<String, Object> maps = new HashMap<String, Object>();
		String ylzh = paramap.get("ylzh") + "";
		if (ylzh != null && !"".equals(ylzh.trim()))
			ylzh = ylzh.trim();
		else {
			maps.put("errcode", "1");
			maps.put("errmsg", "请输入医疗证号");
			return maps;
		}

		final String name = paramap.get("brname") +"";
		if (name == null || "".equals(name.trim())) {
			maps.put("errcode", "1");
			maps.put("errmsg", "姓名不能为空。");
			return maps;
		}

		String jb = paramap.get("jb") + "";
		String jbmc = paramap.get("jbmc") + "";

		try {
			// cardid is read again from paramap; the trimmed ylzh above serves only the check.
			String cardid = paramap.get("ylzh") + "";
			String grbh = paramap.get("grbh") + "";
			String kdsj = paramap.get("kdsj") + "";
			Calendar cal = Calendar.getInstance();
			String year = cal.get(Calendar.YEAR) + "";
			String p_param = JavaToXmlUtil.mzdjXml(paramap.get("username") + "", jb, jbmc, "", "", cardid, grbh,
					paramap.get("zyjgbm") + "", year, kdsj, "", "", "3", "", "");

			String licence = paramap.get("license") + "";
			String unique = Utils.getThirdLogNo();
			String choscode = paramap.get("choscode") + "";

			System.out.println(p_param);
			String res = Utils.jswebReq(choscode, licence, unique, p_param);
			System.out.println(res);
			if (res.equals("ok")) {
				ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
				final CountDownLatch countDownLatch = new CountDownLatch(1);
				scheduler.scheduleWithFixedDelay(Utils.answerOnError(maps, countDownLatch, new Runnable() {
					private int num;

					@Override
					public void run() {
						String rexml = Utils.jswebResult(choscode, licence, unique);
						num++;
						if (num > 120) {
							maps.put("errcode", "1");
							maps.put("errmsg", "请求超时!");
							countDownLatch.countDown();
						}
						else if (rexml != null && !"".equals(rexml)) {// 直接返回结果处理
							System.out.println(rexml);
							HashMap<String, Object> nmaps = mzdj(rexml, paramap);
							maps.put("errcode", nmaps.get("errcode"));
							maps.put("errmsg", nmaps.get("errmsg"));
							maps.put("fphm", nmaps.get("fphm"));
							maps.put("rkry", nmaps.get("rkry"));
							maps.put("yjsMap", nmaps.get("yjsMap"));
							maps.put("zje", nmaps.get("zje"));
							maps.put("ysje", nmaps.get("ysje"));
							maps.put("scsj", nmaps.get("scsj"));
							maps.put("kls", nmaps.get("kls"));
							maps.put("paramap", nmaps.get("paramap"));
							countDownLatch.countDown();
						}
					}
				}), 0, 1, TimeUnit.SECONDS);
				countDownLatch.await();
				scheduler.shutdown();
			} else {
				maps.put("errcode", "1");
				maps.put("errmsg", "发送数据失败!");
			}

		} catch (JAXBException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return maps;
	}

	// 门诊登记返回
	private static HashMap<String, Object> mzdj(final String fstr,
			final HashMap<String, Object> paramap) {
		// Parses the registration reply. djid is stored in paramap before the code is checked, so
		// it is present even after a failed registration. jiangsufybxYjs, jsqcsjAction,
		// jiangsufybxJs and mzsfSucess all read it.
		System.out.println("Mzdj");

		HashMap<String, Object> maps = new HashMap<String, Object>();

		ReturnMzdj returnMzdj = JavaToXmlUtil.returnMzdjJava(fstr);
		String code = returnMzdj.getCode();
		String msg = returnMzdj.getMsg();
		String djid = returnMzdj.getDjid();
		paramap.put("djid", djid);

		System.out.println("==============门诊登记返回==============");

		if ("1".equals(code)) {
			maps = mzghSuccess(djid, paramap);
		} else {
			maps.put("errcode", "1");
			maps.put("errmsg", "接口错误：" + msg + "农合门诊登记请求失败");
		}

		return maps;
	}

	/**
	 * Turns the dbgrid2 lines from getMxhb into 17-field upload rows, split into fee rows (cflx
	 * "2") and drug rows, and sends them with the registration djid. Lines whose quantity text is
	 * exactly "0" are left out, and if none remain nothing is sent. The reply goes to uploadFyxx1
	 * from the poll thread.
	 */
	private static HashMap<String, Object> mzghSuccess(String djid, final HashMap<String, Object> paramap) {
		final HashMap<String, Object> maps = new HashMap<String, Object>();
		ArrayList<String[]> lsupd = getMxhb(paramap);
		int mxs = lsupd.size();
		// The count starts at all lines and drops one for each line whose quantity is the exact
		// text "0"; "0.00" would still count.
		for (int i = 0; i < lsupd.size(); i++) {
			String[] lsupdstr = lsupd.get(i);
			if (lsupdstr[2].equals("0")) {
				mxs--;
			}
		}
		System.out.println("上传明细数" + mxs);
		if (mxs > 0) {
			try {
				ArrayList<String[]> fylstmp = new ArrayList<String[]>();
				ArrayList<String[]> yplstmp = new ArrayList<String[]>();
				Date date = new Date();
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				String time = format.format(date);

				// 获取费用类别
				DxNormalDataManager nhfylbdao = (DxNormalDataManager) paramap.get("nhfylbdao");
				// 获取单位
				DxNormalDataManager hldwzddao = DaoCreator.getNormalDao("hldwzddao");
				// Unit dictionary keyed by DICID; getDicValue turns each line's unit code into its
				// description.
				hldwzddao.reloadByDictionary("DICDESC", "DICID");

				for (int i = 0; i < lsupd.size(); i++) {
					String[] lsupdstr = lsupd.get(i);
					if (lsupdstr[2].equals("0")) {
						continue;
					}

					// 类型2为费用，其余为药品
					String lx = lsupdstr[7];
					// Both branches build the same 17 fields from the getMxhb layout: 农合 code,
					// name, spec, unit text, form, 贴数, quantity, price, two blanks, today,
					// self-pay ratio, amount, local code, prescription number, operator and
					// fee-class name. Only the target list differs.
					if ("2".equals(lx)) {
						String[] fylstmpstr = new String[17];
						fylstmpstr[0] = lsupdstr[8];
						fylstmpstr[1] = lsupdstr[1];
						fylstmpstr[2] = lsupdstr[9];
						fylstmpstr[3] = hldwzddao.getDicValue(lsupdstr[10]);
						fylstmpstr[4] = lsupdstr[11];
						fylstmpstr[5] = lsupdstr[14];
						fylstmpstr[6] = lsupdstr[2];
						fylstmpstr[7] = lsupdstr[6];
						fylstmpstr[8] = "";
						fylstmpstr[9] = "";
						// time is the current date in yyyy-MM-dd form, the same for every row.
						fylstmpstr[10] = time;
						fylstmpstr[11] = lsupdstr[12];
						fylstmpstr[12] = lsupdstr[3];
						fylstmpstr[13] = lsupdstr[0];
						fylstmpstr[14] = lsupdstr[13];
						fylstmpstr[15] = paramap.get("username") + "";
						fylstmpstr[16] = nhfylbdao.getDicValue(lsupdstr[4]);
						fylstmp.add(fylstmpstr);
					} else {
						String[] yplstmpstr = new String[17];
						yplstmpstr[0] = lsupdstr[8];
						yplstmpstr[1] = lsupdstr[1];
						yplstmpstr[2] = lsupdstr[9];
						yplstmpstr[3] = hldwzddao.getDicValue(lsupdstr[10]);
						yplstmpstr[4] = lsupdstr[11];
						yplstmpstr[5] = lsupdstr[14];
						yplstmpstr[6] = lsupdstr[2];
						yplstmpstr[7] = lsupdstr[6];
						yplstmpstr[8] = "";
						yplstmpstr[9] = "";
						yplstmpstr[10] = time;
						yplstmpstr[11] = lsupdstr[12];
						yplstmpstr[12] = lsupdstr[3];
						yplstmpstr[13] = lsupdstr[0];
						yplstmpstr[14] = lsupdstr[13];
						yplstmpstr[15] = paramap.get("username") + "";
						yplstmpstr[16] = nhfylbdao.getDicValue(lsupdstr[4]);
						yplstmp.add(yplstmpstr);
					}
				}

				// The fee and drug lists are sent together in one request with djid.
				String p_param = JavaToXmlUtil.uploadFyxxXml1(fylstmp, yplstmp, djid, "1",
						paramap.get("username") + "", "1", paramap.get("zyjgbm") + "");

				String licence = paramap.get("license") + "";
				String unique = Utils.getThirdLogNo();
				String choscode = paramap.get("choscode") + "";

				System.out.println(p_param);
				String res = Utils.jswebReq(choscode, licence, unique, p_param);
				System.out.println(res);
				if (res.equals("ok")) {
					ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
					final CountDownLatch countDownLatch = new CountDownLatch(1);
					scheduler.scheduleWithFixedDelay(Utils.answerOnError(maps, countDownLatch, new Runnable() {
						private int num;

						@Override
						public void run() {
							String rexml = Utils.jswebResult(choscode, licence, unique);
							num++;
							if (num > 120) {
								maps.put("errcode", "1");
								maps.put("errmsg", "请求超时!");
								countDownLatch.countDown();
							} else if (rexml != null && !"".equals(rexml)) {// 直接返回结果处理
								System.out.println(rexml);
								HashMap<String, Object> nmaps = uploadFyxx1(rexml, paramap);
								String errcode = nmaps.get("errcode") + "";
								String errmsg = nmaps.get("errmsg") + "";
								maps.put("errcode", errcode);
								maps.put("errmsg", errmsg);
								maps.put("fphm", nmaps.get("fphm"));
								maps.put("rkry", nmaps.get("rkry"));
								maps.put("yjsMap", nmaps.get("yjsMap"));
								maps.put("zje", nmaps.get("zje"));
								maps.put("ysje", nmaps.get("ysje"));
								maps.put("scsj", nmaps.get("scsj"));
								maps.put("kls", nmaps.get("kls"));
								maps.put("paramap", nmaps.get("paramap"));
								countDownLatch.countDown();
								
							}
						}
					}), 0, 1, TimeUnit.SECONDS);
					countDownLatch.await();
					scheduler.shutdown();
				} else {
					maps.put("errcode", "1");
					maps.put("errmsg", "发送数据失败!");
				}
				// scsj is reset to now after the chain returns, whether it succeeded or not.
				paramap.put("scsj", System.currentTimeMillis());
			} catch (JAXBException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			maps.put("errcode", "1");
			maps.put("errmsg", "接口方式门诊收费上传失败，没有明细。");
		}
		return maps;
	}


	/**
	 * Code "1" from the fee upload moves straight on to pre-settlement; any other code answers
	 * with the service message.
	 */
	private static HashMap<String, Object> uploadFyxx1(String fstr,
			HashMap<String, Object> paramap) {
		System.out.println("UploadFyxx1");
		HashMap<String, Object> maps = new HashMap<String, Object>();
		ReturnUploadFyxx returnUploadFyxx = JavaToXmlUtil.returnUploadFyxxJava(fstr);
		String code = returnUploadFyxx.getCode();
		String msg = returnUploadFyxx.getMsg();
		if("1".equals(code)){
			return jiangsufybxYjs(paramap);
		}
		maps.put("errcode", "1");
		maps.put("errmsg", "接口错误："+msg+"农合费用登记请求失败");
		return maps;
	}
	/**
	 * Sends the pre-settlement for djid with the card number, grbh, institution code, dbgrid2
	 * total and year. The trailing empty strings fill the remaining optional fields of fybxYjsXml.
	 * It polls like the other stages and hands the reply to fybxYjs.
	 */
	private static HashMap<String, Object> jiangsufybxYjs(
			final HashMap<String, Object> paramap) {
		final HashMap<String, Object> maps = new HashMap<String, Object>();
		try {
			DxNormalDataManager dbgrid2 = (DxNormalDataManager) paramap.get("dbgrid2");
			String djid = paramap.get("djid")+"";
			String cardno = (paramap.get("ylzh")+"").trim();
			String grbh = (paramap.get("grbh")+"");
			// zje is the 金额 sum over all dbgrid2 rows and is sent as the visit's total; the reply
			// splits it into the SUM figures.
			String zje = dbgrid2.getSumColumnValue("金额");
			Calendar cal = Calendar.getInstance();
		    String year = cal.get(Calendar.YEAR)+"";
			String p_param = JavaToXmlUtil.fybxYjsXml(paramap.get("username")+"", djid, cardno, grbh, paramap.get("zyjgbm")+"", zje,
					year,"1","","","","","","","","","","","","","","","","","","","","","","","","","");
			final String licence = paramap.get("license")+"";
			final String unique = Utils.getThirdLogNo();
			final String choscode = paramap.get("choscode")+"";
			System.out.println(p_param);
			String res = Utils.jswebReq(choscode, licence, unique, p_param);
			System.out.println(res);
			if (res.equals("ok")) {//通讯成功开始监听xml
				ScheduledExecutorService scheduler = Executors
						.newSingleThreadScheduledExecutor();
				final CountDownLatch countDownLatch = new CountDownLatch(1);
				scheduler.scheduleWithFixedDelay(Utils.answerOnError(maps, countDownLatch, new Runnable() {
					private int num;
					public void run() {
						String rexml = Utils.jswebResult(choscode, licence,unique);
						num++;
						if (num>120) {//超时
							maps.put("errcode", "1");
							maps.put("errmsg", "请求超时!");
							countDownLatch.countDown();
							return;
						}
						if (rexml!=null&&!"".equals(rexml)) {
							//处理XML
							System.out.println(rexml);
							HashMap<String, Object> nmaps = fybxYjs(rexml,paramap);
							String errcode = nmaps.get("errcode")+"";
							String errmsg = nmaps.get("errmsg")+"";
							maps.put("errcode", errcode);
							maps.put("errmsg", errmsg);
							maps.put("fphm", nmaps.get("fphm"));
							maps.put("rkry", nmaps.get("rkry"));
							maps.put("yjsMap", nmaps.get("yjsMap"));
							maps.put("zje", nmaps.get("zje"));
							maps.put("ysje", nmaps.get("ysje"));
							maps.put("scsj", nmaps.get("scsj"));
							maps.put("kls", nmaps.get("kls"));
							maps.put("paramap", nmaps.get("paramap"));
							countDownLatch.countDown();
						}
					}
				}), 0, 1, TimeUnit.SECONDS);
				countDownLatch.await();
				scheduler.shutdown();
			}else {//发送失败
				maps.put("errcode", "1");
				maps.put("errmsg", "发送数据失败!");
			}
		} catch (JAXBException e) {
			e.printStackTrace();
		}catch (InterruptedException e) {
			e.printStackTrace();
		}
		return maps;
	}
	/**
	 * Handles the pre-settlement reply. xmlToBeanYjs gives the code at index 0, the message at 1
	 * and the SUM map at 4. On success it refuses prescriptions that already have a printed
	 * invoice, takes the operator's first available invoice from kkfplistdao, and copies the SUM
	 * figures into paramap and into a reply map. Without an invoice it clears the upload and asks
	 * the operator to apply for invoices.
	 */
	private static HashMap<String, Object> fybxYjs(String fstr,
			HashMap<String, Object> paramap) {
		System.out.println("FybxYjs");
		HashMap<String, Object> maps = new HashMap<String, Object>();
		try {
			Object[] object = JavaToXmlUtil.xmlToBeanYjs(fstr);
			if("1".equals(object[0])){
				DxNormalDataManager dbgrid1 = (DxNormalDataManager) paramap.get("dbgrid1");
				//步骤1：检查处方列表中的处方号是否存在"是否打印"=1的情况
			    ArrayList<String> cfhlist = (ArrayList<String>) paramap.get("cfhlist");
			    Map<String, String> yjsMap = (Map<String, String>)object[4];
			    paramap.put("returnFybxYjs", yjsMap);
			    DxNormalDataManager dao = null;
			    // Only prescriptions in cfhlist are checked; a single printed one ends the check
			    // with errcode "1".
			    for (int j = 0; j < dbgrid1.getRowCount(); j++) {
				    String icfh = dbgrid1.getColumnValueAsString(j,"处方号");
				    if(!cfhlist.contains(icfh))
				    	continue;
			    	dao = new DxNormalDataManager("select 1 from  门诊处方表 where 是否打印='1' and choscode=? and 门诊号=? and 处方号 = ? ");
				    dao.declareParameter(Types.VARCHAR);
				    dao.declareParameter(Types.VARCHAR);
				    dao.declareParameter(Types.VARCHAR);
				    dao.reload(new Object[] {paramap.get("choscode")+"",paramap.get("mzh"),dbgrid1.getColumnValueAsString(j,"处方号")});
				    if (dao.getRowCount() > 0) {
				    	maps.put("errcode","1");
				    	maps.put("errmsg", "当前处方已经打印过发票，必须先作废。");
						return maps;
				    }
			    }
				dao = DaoCreator.getNormalDao("kkfplistdao");
				dao.reload(new Object[] { paramap.get("choscode")+"",paramap.get("useraccount")+"" });
	    	    System.out.println("发票号码数量"+dao.getRowCount());
				// The first row of kkfplistdao supplies the invoice: 发票号码 as fphm and RKEY as
				// rkry.
				if (dao.getRowCount() > 0) {
					dao.first();
					String fphm = dao.getColumnValueAsString("发票号码");
					String fpls = dao.getColumnValueAsString("RKEY");
					maps.put("fphm", fphm);
			    	maps.put("rkry", fpls);
			    	maps.put("yjsMap", yjsMap);
			    	// mzsfSucess saves SUM32 as 个人现金支付, SUM01 as 基金支付金额 and SUM31 as 总费用. isSsje
			    	// compares SUM32 with the amount paid, and doyjs uses SUM01 as the
			    	// reimbursable part. bz is remark text from which mzsfSucess extracts two
			    	// amounts.
			    	String grzfe0 = yjsMap.get("SUM32");
					String jjzfe00 = yjsMap.get("SUM01");
					String bcbxf0 = yjsMap.get("SUM31");
					String bcfhbc = yjsMap.get("SUM04");
					String bcyljz = yjsMap.get("SUM11");
					String ljbcje = yjsMap.get("SUM06");
					String ljbccs = yjsMap.get("SUM08");
					String bz = yjsMap.get("bz");
			    	maps.put("zje", paramap.get("jiangsuzje"));
			    	maps.put("ysje", paramap.get("ysje"));
			    	maps.put("scsj", paramap.get("scsj"));
			    	maps.put("kls", paramap.get("kls"));
					maps.put("errcode","0");
			    	maps.put("errmsg", "成功");
			    	// paramap keeps these figures for later steps in the same call, such as doyjs
			    	// on the pad path.
			    	paramap.put("SUM32", grzfe0);
					paramap.put("SUM01", jjzfe00);
					paramap.put("SUM31", bcbxf0);
					paramap.put("SUM04", bcfhbc);
					paramap.put("SUM11", bcyljz);
					paramap.put("SUM06", ljbcje);
					paramap.put("SUM08", ljbccs);
					paramap.put("bz", bz);
					// yjsreturnmap is the state the caller needs for the later settlement call:
					// the SUM figures, invoice, djid, grbh and disease fields. A key never set
					// earlier is carried as null.
					HashMap<String,Object> yjsreturnmap = new HashMap<String,Object>();
					yjsreturnmap.put("jb", paramap.get("jb"));
					yjsreturnmap.put("jbmc", paramap.get("jbmc"));
					yjsreturnmap.put("kdsj", paramap.get("kdsj"));
					yjsreturnmap.put("jblx", paramap.get("jblx"));
					yjsreturnmap.put("iszhcx", paramap.get("iszhcx"));
					yjsreturnmap.put("scsj", paramap.get("scsj"));
					yjsreturnmap.put("grzhye", paramap.get("grzhye"));
					yjsreturnmap.put("bxlx", paramap.get("bxlx"));
					yjsreturnmap.put("grbh", paramap.get("grbh"));
					yjsreturnmap.put("yyghlsh", paramap.get("yyghlsh"));
					yjsreturnmap.put("cardno", paramap.get("cardno"));
					yjsreturnmap.put("jblx", paramap.get("jblx"));
					yjsreturnmap.put("jb", paramap.get("jb"));
					yjsreturnmap.put("jbmc", paramap.get("jbmc"));
					yjsreturnmap.put("djid", paramap.get("djid"));
					yjsreturnmap.put("hasybzlf", paramap.get("hasybzlf"));
					yjsreturnmap.put("jiangsuzje", paramap.get("jiangsuzje"));
					yjsreturnmap.put("ysje", paramap.get("ysje"));
					yjsreturnmap.put("SUM32", grzfe0);
					yjsreturnmap.put("SUM01", jjzfe00);
					yjsreturnmap.put("SUM31", bcbxf0);
					yjsreturnmap.put("SUM04", bcfhbc);
					yjsreturnmap.put("SUM11", bcyljz);
					yjsreturnmap.put("SUM06", ljbcje);
					yjsreturnmap.put("SUM08", ljbccs);
					yjsreturnmap.put("bz", bz);
					yjsreturnmap.put("fphm", fphm);
					yjsreturnmap.put("rkry", fpls);
					maps.put("paramap", yjsreturnmap);
					return maps;
				}
				//获取登记ID，发票数量,不足,请求购进
				String djid = paramap.get("djid")+"";
				// jsqcsjAction with UploadFyxx2 sends an empty upload in mode "2" for this djid.
				// If it fails, its own message is returned unchanged.
				maps = jsqcsjAction(djid,"UploadFyxx2",paramap);
				String errcode = maps.get("errcode")+"";
				// Once jsqcsjAction has cleared the upload, the answer asks the operator to apply for invoices.
				if ("0".equals(errcode)) {
					maps.put("errcode", "1");
					maps.put("errmsg","当前操作员无购进发票,请先去申领发票!");
				}
			}else {
				maps.put("errcode", "1");
				maps.put("errmsg", "接口错误："+object[1]+"农合补偿预结算请求失败");
			}
		} catch (Exception e) {
			e.printStackTrace();
			maps.put("errcode", "1");
			maps.put("errmsg", e.getMessage());
		}
		return maps;
	}
	
	/**
	 * Returns {"0","操作成功"} when the paid amount ssje is at least SUM32, and otherwise "1" with a
	 * message. SUM32 is parsed outside the try, so a missing or non-numeric SUM32 throws out to
	 * entrance. An empty ssje counts as 0. Example: SUM32 35.50 with ssje 30 fails, and with ssje
	 * 40 passes. The values are compared as floats.
	 */
	private static String[] isSsje(HashMap<String, Object> paramap,String ssje) {
		String retarr[] = new String[2];
		retarr[0]="0";//默认为成功
		retarr[1]="操作成功";
		String ysje = (String) paramap.get("SUM32");
		float ysjei = Float.parseFloat(ysje+"");//应收金额
		if(ssje==null||"".equals(ssje))ssje="0";
		float ssjei = 0;//实收金额
		try {
		    ssjei = Float.parseFloat(ssje);	
		} catch (Exception e) {
			retarr[0]="1";//失败
			retarr[1]="请输入正确实收金额";
			return retarr;
		}
		
		if (ysjei > ssjei) {
			retarr[0]="1";//失败
			retarr[1]="实收金额不能小于应收金额,请重新输入";
			return retarr;
		}
		return retarr;
	}
	
	
	/**
	 * Settles after payment. With kls "0" there is no card, so it goes straight to settlement with
	 * the fphm and rkry from paramap. Otherwise it first adds SUM32 to the card's 充值总金额 and
	 * records a 充值流水 row, committing both in one transaction. It settles only if the result is
	 * "ok".
	 */
	private static HashMap<String, Object> button2Action(HashMap<String, Object> paramap) {
		HashMap<String, Object> maps = new HashMap<String, Object>();
		String kls = paramap.get("kls")+"";
		//卡流水为0时直接结算，否则先充值
		if(kls.equals("0")){
			String [] strn = new String[3];
			strn[0]="1";
			strn[1]=paramap.get("fphm")+"";
			strn[2]=paramap.get("rkry")+"";
		    maps = handle(strn,paramap);
		}else{
		DxNormalDataManager setczjedao = DaoCreator.getNormalDao("setczjedao");
        setczjedao.reload(new Object[]{kls,paramap.get("choscode")+""});
        final String kbm = setczjedao.getColumnValueAsString("卡编码");
        final String name = setczjedao.getColumnValueAsString("病人姓名");
        // Example: 充值总金额 100.00 with SUM32 35.50 becomes 135.50.
        setczjedao.setColumnValue("充值总金额",MathUtil.add(setczjedao.getColumnValueAsString("充值总金额"), paramap.get("SUM32")+""));
        final DxNormalDataManager setczlsdao = DaoCreator.getNormalDao("setczlsdao");
         setczlsdao.reload();
          setczlsdao.absolute(setczlsdao.insert(setczlsdao
                .getRowCount()));
          // RKEY comes from the 一卡通充值流水 sequence. 操作类型 "0" marks this top-up, while tfAction
          // writes "1" with a negative amount.
          setczlsdao.setColumnValue("RKEY", SequenceUtil.getNextId("一卡通充值流水"));
          setczlsdao.setColumnValue("卡流水", kls);
          setczlsdao.setColumnValue("卡编号", kbm);
          setczlsdao.setColumnValue("充值金额", paramap.get("SUM32"));
          setczlsdao.setColumnValue("充值人", paramap.get("username")+"");
          setczlsdao.setColumnValue("充值日期", System.currentTimeMillis());
          setczlsdao.setColumnValue("病人姓名", name);
          setczlsdao.setColumnValue("CHOSCODE",paramap.get("choscode")+"");
          setczlsdao.setColumnValue("充值类型", "0");
          setczlsdao.setColumnValue("操作类型", "0");
        DxTransactionController trans=new DxTransactionController();
        Object result=trans.execute(new AbstractTransactionCallback(){
			
			// Flags 1 and 2 name which commit failed; either returns true, and no flag returns
			// false. The transaction controller decides what true means; this code only checks
			// whether the result is "ok".
			public boolean doInException() {
				int flag = getExceptionFlag();
				if(flag == 1){//充值金额未提交
					return true;
				}
				if(flag == 2){//充值流水未提交
					return true;
				}
				return false;
			}
			
			public Object doInTransaction(TransactionStatus arg0) {
				//操作表
					trans.registerDataManager(setczjedao);
					trans.registerDataManager(setczlsdao);
					if(!setczjedao.commit()){
						setExceptionFlag(1);
					}
					if(!setczlsdao.commit()){
						setExceptionFlag(2);
					}
					return "ok";
			}
		});
         String [] strn = new String[3];
         if("ok".equals(result)){
        	 strn[0]="1";//充值成功
        	 strn[1]=paramap.get("fphm")+"";
        	 strn[2]=paramap.get("rkry")+"";
        	 maps = handle(strn,paramap);
         }else {
			maps.put("errcode", "1");
			maps.put("errmsg", "操作失败");
		}
		}
		return maps;
	}
	
	/**
	 * strn[0] "0" runs the clearing upload again; any other value stores fphm and fpls in paramap
	 * and runs the 农合 settlement.
	 */
	private static HashMap<String, Object> handle(String[] strn, HashMap<String, Object> paramap) {
		HashMap<String, Object> maps = new HashMap<String, Object>();
		if ("0".equals(strn[0])) {
			//操作失败，重新走购进流程
			String djid = paramap.get("djid")+"";
			maps = jsqcsjAction(djid,"UploadFyxx2",paramap);
		} else {
			String fphm = strn[1];
			String fpls = strn[2];
			paramap.put("fphm", fphm);
			paramap.put("fpls", fpls);
			//补偿结算
			maps = jiangsufybxJs(fphm,paramap);
		}
		return maps;
	}

	/**
	 * Sends the final settlement for djid with the year, today's date and the invoice number. It
	 * polls like the other stages and keeps only errcode and errmsg from fybxJs.
	 */
	private static HashMap<String, Object> jiangsufybxJs(String fphm,
			HashMap<String, Object> paramap) {
		HashMap<String, Object> maps = new HashMap<String, Object>();
		try {
			String djid = paramap.get("djid")+"";
			Calendar cal = Calendar.getInstance();
		    String year = cal.get(Calendar.YEAR)+"";
		    Date date = new Date();
		    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		    String time = format.format(date);
			String p_param = JavaToXmlUtil.fybxJsXml(paramap.get("username")+"", "1", djid, year, time, fphm, 
					"", paramap.get("zyjgbm")+"", "0");
			final String licence = paramap.get("license")+"";
			final String unique = Utils.getThirdLogNo();
			final String choscode = paramap.get("choscode")+"";
			System.out.println(p_param);
			String res = Utils.jswebReq(choscode, licence, unique, p_param);
			System.out.println(res);
			if (res.equals("ok")) {//通讯成功开始监听xml
				ScheduledExecutorService scheduler = Executors
						.newSingleThreadScheduledExecutor();
				final CountDownLatch countDownLatch = new CountDownLatch(1);
				scheduler.scheduleWithFixedDelay(Utils.answerOnError(maps, countDownLatch, new Runnable() {
					private int num;
					public void run() {
						String rexml = Utils.jswebResult(choscode, licence,unique);
						num++;
						if (num>120) {//超时
							maps.put("errcode", "1");
							maps.put("errmsg", "请求超时!");
							countDownLatch.countDown();
							return;
						}
						if (rexml!=null&&!"".equals(rexml)) {
							//处理XML
							System.out.println(rexml);
							HashMap<String, Object> nmaps = fybxJs(rexml,paramap);
							maps.put("errcode", nmaps.get("errcode"));
							maps.put("errmsg", nmaps.get("errmsg"));
							countDownLatch.countDown();
						}
					}
				}), 0, 1, TimeUnit.SECONDS);
				countDownLatch.await();
				scheduler.shutdown();
			}else {//发送失败
				maps.put("errcode", "1");
				maps.put("errmsg", "发送数据失败!");
			}
		} catch (JAXBException e) {
			e.printStackTrace();
		}catch (InterruptedException e) {
			e.printStackTrace();
		}
		return maps;
	}
	/**
	 * xmlToBeanJs returns the code, compensation id and message at indexes 0, 1 and 2. On code "1"
	 * the id is saved as djlsh and mzsfSucess writes the charge with it. Every other path
	 * overwrites the default success with 操作失败, so errcode "0" comes only from mzsfSucess and
	 * printDao.
	 */
	private static HashMap<String, Object> fybxJs(String fstr,
			HashMap<String, Object> paramap) {
		System.out.println("FybxJs");
		HashMap<String, Object> maps = new HashMap<String, Object>();
		maps.put("errcode", "0");  //0为成功
    	maps.put("errmsg", "成功");
		try {
			String[] strn = JavaToXmlUtil.xmlToBeanJs(fstr);
			String code = strn[0];
			String msg = strn[2];
			String bxid = strn[1];
			
			if("1".equals(code)){
				//农合结算成功,取得补偿ID
				paramap.put("djlsh", bxid);
				//门诊收费
				return mzsfSucess(bxid,paramap);
			}else{
				//补偿失败
				maps.put("errcode", "1");
				maps.put("errmsg", "操作失败");
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
			maps.put("errcode", "1");
			maps.put("errmsg", "操作失败");
		}
		return maps;
	}



	// 费用上传
	private static HashMap<String, Object> jsqcsjAction(String djid, String func,
			HashMap<String, Object> paramap) {
		// Sends an upload with empty fee and drug lists for djid in mode "2", after setting
		// jiangsuzje to "0". func picks the reply parser: UploadFyxx2 only checks the clearing,
		// while UploadFyxx3 goes on to reverse the charge. Any other value releases the latch with
		// an empty map. Only 30 polls are allowed here, against 120 elsewhere.
		ArrayList fylstmp = new ArrayList<>();
		ArrayList yplstmp = new ArrayList<>();
		final HashMap<String, Object> maps = new HashMap<String, Object>();
		// 江苏总金额置0
		paramap.put("jiangsuzje", "0");

		try {
			String p_param = JavaToXmlUtil.uploadFyxxXml(fylstmp, yplstmp,
					djid, "1", paramap.get("username") + "", "2",
					paramap.get("zyjgbm") + "");
			String licence = paramap.get("license") + "";
			final String unique = Utils.getThirdLogNo();
			final String choscode = paramap.get("choscode") + "";
			System.out.println(p_param);

			String f = Utils.jswebReq(choscode, licence, unique, p_param);
			System.out.println(f);
			if (f.equals("ok")) {
				// 轮询查询结果
				ScheduledExecutorService scheduler = Executors
						.newSingleThreadScheduledExecutor();
				final CountDownLatch countDownLatch = new CountDownLatch(1);
				// 立即执行，间隔1秒查询一次，超过30次视为超时
				scheduler.scheduleWithFixedDelay(Utils.answerOnError(maps, countDownLatch, new Runnable() {

					private int num;

					@Override
					public void run() {
						String rexml = Utils.jswebResult(choscode, licence,
								unique);
						num++;
						if (num > 30) {
							maps.put("errcode", "1");
							maps.put("errmsg", "请求超时");
							countDownLatch.countDown();
						} else if (rexml != null && !"".equals(rexml)) {
							System.out.println(rexml);
							if ("UploadFyxx2".equals(func)) {
								HashMap<String, Object> nmaps = uploadFyxx2(rexml);
								maps.put("errcode", nmaps.get("errcode"));
								maps.put("errmsg", nmaps.get("errmsg"));
							} else if ("UploadFyxx3".equals(func)) {
								HashMap<String, Object> nmaps = uploadFyxx3(
										rexml, paramap);
								maps.put("errcode", nmaps.get("errcode"));
								maps.put("errmsg", nmaps.get("errmsg"));
							}
							countDownLatch.countDown();
						}
					}
				}), 0, 1, TimeUnit.SECONDS);

				countDownLatch.await();
				scheduler.shutdown();
			} else {
				maps.put("errcode", "1");
				maps.put("errmsg", "发送数据失败");
			}
		} catch (JAXBException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return maps;
	}

	// 处理UploadFyxx3返回结果并冲销
	private static HashMap<String, Object> uploadFyxx3(String fstr,
			HashMap<String, Object> paramap) {
		// After a successful clearing this reverses the charge locally. It needs 上报流水 on dbgrid1's
		// current row and finds the invoice of the first selected prescription. It refunds the
		// personal cash share through tfAction, then undoes the records through mzsfcxSuccess.
		// When mzsfcxSuccess succeeds the default success answer is kept, so its own message is
		// not passed on.
		System.out.println("UploadFyx3");
		HashMap<String, Object> maps = new HashMap<String, Object>();
		maps.put("errcode", "0");
		maps.put("errmsg", "成功");

		ReturnUploadFyxx returnUploadFyxx = JavaToXmlUtil
				.returnUploadFyxxJava(fstr);
		String code = returnUploadFyxx.getCode();
		String msg = returnUploadFyxx.getMsg();
		DxNormalDataManager dbgrid1 = (DxNormalDataManager) paramap
				.get("dbgrid1");
		if ("1".equals(code)) {

			// Read without a row index, this is dbgrid1's current row, the first one after
			// dbgrid1ReloadAction.
			String sbls = dbgrid1.getColumnValueAsString("上报流水");
			if (sbls.length() <= 0) {
				maps.put("errcode", "1");
				maps.put("errmsg", "结算流水号为空，请检查。");
				return maps;
			}
			// 江苏退费成功
			System.out.println("冲销 HIS系统。-------------");
			String ccfh = "";
			@SuppressWarnings("unchecked")
			ArrayList<String> cfhlist = (ArrayList<String>) paramap
					.get("cfhlist");
			for (int i = 0; i < dbgrid1.getRowCount(); i++) {
				String cfh = dbgrid1.getColumnValueAsString(i, "处方号");
				if (cfhlist.contains(cfh)) {
					ccfh = dbgrid1.getColumnValueAsString(i, "处方号");
					break;
				}
			}
			DxNormalDataManager getfphmdao = DaoCreator.getNormalDao("getfphmdao");
			getfphmdao.reload(new Object[]{paramap.get("choscode") + "", ccfh});
			getfphmdao.first();
			String cxfphm = getfphmdao.getColumnValueAsString("发票号码");
			// 冲销
			String tfje = tfAction(sbls, cxfphm, paramap);
			paramap.put("tfje", tfje);
			// tfje=-1 表示，退费失败！
			if (tfje.equals("-1")) {
				maps.put("errcode", "1");
				maps.put("errmsg", "一卡通扣费失败,请重试!");
				return maps;
			}

			HashMap<String, Object> nmaps = mzsfcxSuccess(sbls, paramap);
			String errcode = (String) nmaps.get("errcode");
			String errmsg = (String) nmaps.get("errmsg");
			if (!"0".equals(errcode)) {
				maps.put("errcode", errcode);
				maps.put("errmsg", errmsg);
				return maps;
			}
			return maps;
		}
		maps.put("errcode", "1");
		maps.put("errmsg", "接口错误：" + msg);
		return maps;
	}



    // 门诊收费冲销：回退医嘱、处方明细、库存、发票及结算记录
    private static HashMap<String, Object> mzsfcxSuccess(String sbls, HashMap<String, Object> paramap) {
        // jsms and bxlx choose the branch. jsms "2" with bxlx "1" is the insurance path, which
        // reverses 医保结算表 and keeps the invoice; every other pair reverses 农合结算表 and voids the
        // invoice. jsms "1" reverses every line of a prescription, and any other jsms only the
        // lines not yet checked or dispensed. Each validation failure returns before anything is
        // saved.
        HashMap<String, Object> maps = new HashMap<>();
        String bxlx = paramap.get("bxlx") + "";//补偿类型
        String jsms = paramap.get("jsms") + "";//结算模式
        DxNormalDataManager dbgrid1 = (DxNormalDataManager) paramap.get("dbgrid1");
        ArrayList<String> cfhlist = (ArrayList<String>) paramap.get("cfhlist");
        String ccfh = "";
        // ccfh is the first prescription of cfhlist found in dbgrid1; its invoice number stands
        // for the whole reversal.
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
        // 结报属性 takes the card's current 卡状态 and is saved with the card row.
        yktlsdao.setColumnValue("结报属性", kzt);
        paramap.put("yktlsdao", yktlsdao);
        DecimalFormat df = new DecimalFormat("0.00");
        String jjzfe0 = "0";
        String cxfphm = "0";
        String zhzf = "0";
        // Without a matching insurance record, jjzfe0 and zhzf stay "0", so the balances are saved
        // unchanged.
        if (jsms.equals("2") && bxlx.equals("1")) {
            DxNormalDataManager ybjsfindjlsdao = DaoCreator.getNormalDao("ybjsfindjlsdao");
            ybjsfindjlsdao.reload(new Object[]{paramap.get("choscode"), kls, kbm, sbls});
            if (ybjsfindjlsdao.getRowCount() > 0) {
                ybjsfindjlsdao.first();
                paramap.put("hnybjzdjid", ybjsfindjlsdao.getColumnValueAsString("挂号流水"));
                paramap.put("hnybjzlsh", ybjsfindjlsdao.getColumnValueAsString("门诊流水"));
                jjzfe0 = ybjsfindjlsdao.getColumnValueAsString("基金支付金额");
                zhzf = ybjsfindjlsdao.getColumnValueAsString("账户支付");
            }
            String jjzfe = yktlsdao.getColumnValueAsString("医保结算金额");
            String ybgezh = yktlsdao.getColumnValueAsString("医保个人账户");
            if (jjzfe.length() == 0) {
                jjzfe = "0";
            }
            if (ybgezh.length() == 0) {
                ybgezh = "0";
            }
            // The fund payment is taken off 医保结算金额 and the account payment off 医保个人账户,
            // each kept to two decimals. For example, 120.50 minus 80.00 gives "40.50". Float
            // arithmetic is rounded by DecimalFormat's default HALF_EVEN mode.
            yktlsdao.setColumnValue("医保结算金额", df.format(Float.parseFloat(jjzfe) - Float.parseFloat(jjzfe0)));
            yktlsdao.setColumnValue("医保个人账户", df.format(Float.parseFloat(ybgezh) - Float.parseFloat(zhzf)));
        } else {
            DxNormalDataManager getfphmdao = DaoCreator.getNormalDao("getfphmdao");
            getfphmdao.reload(new Object[]{paramap.get("choscode"), ccfh});
            getfphmdao.first();
            cxfphm = getfphmdao.getColumnValueAsString("发票号码");
            paramap.put("cxfphm", cxfphm);
            // getjjzfjedao gives the fund share of this settlement, and with no row it stays "0".
            // Example: 农合结算金额 50.00 minus 15.30 saves "34.70".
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
        String choscode = (String) paramap.get("choscode");
        // The three order tables are loaded by hospital, card, invoice and 上报流水; on the insurance
        // path cxfphm is still "0". The prescription, detail, card-spend and stock-sale managers
        // are loaded by card so that reversal rows can be appended to them.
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
        kcxsjlbdao.reload();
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
            // Clearing 上报流水 and 是否上报 makes the rows eligible for another upload. local moves
            // mzcfnewdao's current row to the prescription, and the two setters without a row
            // index write to that row. A prescription not found there ends the reversal before
            // anything is saved.
            mzyzksjzbByFphmDao.setColumnValue(ksjzRow, "上报流水", "");
            mzyzksjzbByFphmDao.setColumnValue(ksjzRow, "是否上报", "0");
            mzyzksjzbByFphmDao.setColumnValue(ksjzRow, "iscxsb", "0");
            String cfh = mzyzksjzbByFphmDao.getColumnValueAsString(ksjzRow, "处方号");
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
            // rowIds holds every check detail row of this prescription.
            int[] rowIds = mzyzfzjcmxbDao.finds("处方号", cfh);
            if (rowIds != null && rowIds.length > 0) {
                for (int j = 0; j < rowIds.length; j++) {
                    int row = rowIds[j];
                    String jczt = mzyzfzjcmxbDao.getColumnValueAsString(row, "检查状态");
                    // A blank 检查状态 counts as "0", not yet checked, so the partial path reverses it
                    // too.
                    if (jczt == null || jczt.trim().length() == 0) {
                        jczt = "0";
                    }
                    if (jsms.equals("1")) {//退该处方下的所有项目
                        mzyzfzjcmxbDao.setColumnValue(row, "是否收费", "1");
                        mzyzfzjcmxbDao.setColumnValue(row, "检查状态", "1");
                        String rkey = mzyzfzjcmxbDao.getColumnValueAsString(row, "rkey");
                        // Only the charged row still marked ISZF "0" is matched, so a line already
                        // reversed is not reversed twice.
                        int k = cfmxnewdao.find(new String[]{"处方号", "关联ID", "ISZF"}, new Object[]{cfh, rkey, "0"});
                        if (k >= 0) {
                            long seq = SequenceUtil.getNextId("门诊处方明细表");
                            // The reversal pattern appends a row and makes it current, changes the
                            // source row at k, copies the source row into the new row, then
                            // overwrites the copy. The copy gets a new 自动编码, negated 数量 and 金额,
                            // and a 退费ID pointing at the source row. Because the source row is
                            // changed before the copy, the reversal row carries the same flag.
                            // Example: 金额 30.00 and 数量 2 give -30.00 and -2.
                            cfmxnewdao.absolute(cfmxnewdao.insert(cfmxnewdao.getRowCount()));
                            cfmxnewdao.setColumnValue(k, "发药状态", "1");
                            cfmxnewdao.copyRow(cfmxnewdao.getRow(k));
                            String je = MathUtil.multiply(cfmxnewdao.getColumnValue("金额"), -1);
                            String tysl = MathUtil.multiply(cfmxnewdao.getColumnValue("数量"), -1);

                            cfmxnewdao.setColumnValue("自动编码", seq);
                            cfmxnewdao.setColumnValue("操作员", "" + paramap.get("useraccount"));
                            cfmxnewdao.setColumnValue("数量", tysl);
                            cfmxnewdao.setColumnValue("金额", je);
                            cfmxnewdao.setColumnValue("退费ID", cfmxnewdao.getColumnValue(k, "自动编码"));
                            cfmxnewdao.setColumnValue("发药状态", "1");
                            cfmxnewdao.setColumnValue("退费申请人", paramap.get("useraccount"));
                            cfmxnewdao.setColumnValue("退费申请时间", curTimestamp);
                            cfmxnewdao.setColumnValue("退费执行人", paramap.get("useraccount"));
                            cfmxnewdao.setColumnValue("退费执行时间", curTimestamp);
                            cfmxnewdao.setColumnValue("KLS", kls);
                            // Adding the negative je lowers the card's spent total. The 花费流水 row
                            // for this prescription, found through 类型, is lowered the same way, or
                            // created with the negative amount. The prescription's 总金额, 实收金额 and
                            // 执行金额 drop by the same sum.
                            yktlsdao.setColumnValue("已花费金额", MathUtil.add(yktlsdao.getColumnValue("已花费金额"), je));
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
                            mzcfnewdao.setColumnValue("总金额", MathUtil.add(mzcfnewdao.getColumnValue("总金额"), je));
                            mzcfnewdao.setColumnValue("实收金额", MathUtil.add(mzcfnewdao.getColumnValue("实收金额"), je));
                            mzcfnewdao.setColumnValue("执行金额", MathUtil.add(mzcfnewdao.getColumnValue("执行金额"), je));
                        }
                    } else {
                        if (!jczt.equals("1")) {//检查状态：0：已开 1：已检
                            //其余的退费只退未检的
                            mzyzfzjcmxbDao.setColumnValue(row, "是否收费", "0");
                            String rkey = mzyzfzjcmxbDao.getColumnValueAsString(row, "rkey");
                            // The partial path matches only rows with 是否预扣费 "1" and marks the
                            // source row ISZF "1", so a later search for ISZF "0" skips it.
                            int k = cfmxnewdao.find(new String[]{"处方号", "关联ID", "ISZF", "是否预扣费"}, new Object[]{cfh, rkey, "0", "1"});
                            if (k >= 0) {
                                long seq = SequenceUtil.getNextId("门诊处方明细表");
                                cfmxnewdao.absolute(cfmxnewdao.insert(cfmxnewdao.getRowCount()));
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
                                yktlsdao.setColumnValue("已花费金额", MathUtil.add(yktlsdao.getColumnValue("已花费金额"), je));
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
                                mzcfnewdao.setColumnValue("总金额", MathUtil.add(mzcfnewdao.getColumnValue("总金额"), je));
                                mzcfnewdao.setColumnValue("实收金额", MathUtil.add(mzcfnewdao.getColumnValue("实收金额"), je));
                                mzcfnewdao.setColumnValue("执行金额", MathUtil.add(mzcfnewdao.getColumnValue("执行金额"), je));
                            }
                        }
                    }
                }
            }
        }

        //药品编号-库存流水 -> 药品编号&库存流水&数量&choscode
        LinkedHashMap ypmap = new LinkedHashMap();
        // Drug order rows are cleared like the others. An undispensed order gets 是否收费 "1" under
        // jsms "1" and "0" otherwise.
        for (int xzccfRow = 0; xzccfRow < mzyzxzccfbByFphmDao.getRowCount(); xzccfRow++) {
            mzyzxzccfbByFphmDao.setColumnValue(xzccfRow, "上报流水", "");
            mzyzxzccfbByFphmDao.setColumnValue(xzccfRow, "是否上报", "0");
            mzyzxzccfbByFphmDao.setColumnValue(xzccfRow, "iscxsb", "0");
            String fyzt = mzyzxzccfbByFphmDao.getColumnValueAsString(xzccfRow, "发药状态");
            String cfh = mzyzxzccfbByFphmDao.getColumnValueAsString(xzccfRow, "处方号");
            if (fyzt == null || fyzt.length() == 0) {
                fyzt = "0";
            }
            if ("0".equals(fyzt)) {
                //没发药:是否收费：0：没收 1：已收
                if (jsms.equals("1")) {
                    mzyzxzccfbByFphmDao.setColumnValue(xzccfRow, "是否收费", "1");
                } else {
                    mzyzxzccfbByFphmDao.setColumnValue(xzccfRow, "是否收费", "0");
                }
            }
            // A drug prescription not found in 门诊处方表 ends the reversal before saving.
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
                    String mxfyzt = mzyzxzccfmxbDao.getColumnValueAsString(row, "发药状态");
                    if (jsms.equals("1")) {
                        mzyzxzccfmxbDao.setColumnValue(row, "是否收费", "1");
                        mzyzxzccfmxbDao.setColumnValue(row, "发药状态", "1");
                        String rkey = mzyzxzccfmxbDao.getColumnValueAsString(row, "rkey");
                        // finds returns every matching charged line, since processYpkc may have
                        // split one order line over several stock batches. One sequence value is
                        // drawn per line.
                        int[] krows = cfmxnewdao.finds(new String[]{"处方号", "关联ID", "ISZF"}, new Object[]{cfh, rkey, "0"});
                        if (krows.length >= 0) {
                            long[] seqs = SequenceUtil.getNextIds("门诊处方明细表", krows.length);
                            for (int rowid = 0; rowid < krows.length; rowid++) {
                                int k = krows[rowid];
                                long seq = seqs[rowid];
                                cfmxnewdao.setColumnValue(k, "发药状态", "1");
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
                                yktlsdao.setColumnValue("已花费金额", MathUtil.add(yktlsdao.getColumnValue("已花费金额"), je));
                                // Each reversed drug line also gets a 库存销售记录表 row with the source
                                // row's positive quantity and a 费用ID equal to the reversal row's
                                // 自动编码.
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
                                // Quantities for the same drug and batch are summed. Example: two
                                // lines of one batch with 3 and 2 give a value whose quantity
                                // field is 5, and the stock update later adds 5. A code or serial
                                // containing & would shift the split fields.
                                String ypkey = bm + "-" + kcls;
                                if (ypmap.containsKey(ypkey)) {
                                    String value = ypmap.get(ypkey).toString();
                                    String[] v = value.split("&");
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
                                mzcfnewdao.setColumnValue("总金额", MathUtil.add(mzcfnewdao.getColumnValue("总金额"), je));
                                mzcfnewdao.setColumnValue("实收金额", MathUtil.add(mzcfnewdao.getColumnValue("实收金额"), je));
                                mzcfnewdao.setColumnValue("执行金额", MathUtil.add(mzcfnewdao.getColumnValue("执行金额"), je));
                            }
                        }
                    } else {//退的可能是已发/未发的药,所以这里应该根据发药状态退费
                        // On the partial path only lines with 发药状态 "0" are reversed; dispensed
                        // lines stay charged.
                        if (mxfyzt.equals("0")) {//0：待发 1：已发 2：已执行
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
                                    yktlsdao.setColumnValue("已花费金额", MathUtil.add(yktlsdao.getColumnValue("已花费金额"), je));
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
                                        String[] v = value.split("&");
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
                                    mzcfnewdao.setColumnValue("总金额", MathUtil.add(mzcfnewdao.getColumnValue("总金额"), je));
                                    mzcfnewdao.setColumnValue("实收金额", MathUtil.add(mzcfnewdao.getColumnValue("实收金额"), je));
                                    mzcfnewdao.setColumnValue("执行金额", MathUtil.add(mzcfnewdao.getColumnValue("执行金额"), je));
                                }
                            }
                        }
                    }
                }
            }
        }

        //作废发票
        DxNormalDataManager fpzfdao = DaoCreator.getNormalDao("fpzfdao");
        // Off the insurance path, the first invoice row found by hospital, card and cxfphm is set
        // to status "4" with the voiding user and time.
        if (!(jsms.equals("2") && bxlx.equals("1"))) {
            fpzfdao.reload(new Object[]{paramap.get("choscode") + "", kls, cxfphm});
            if (fpzfdao.getRowCount() > 0) {
                fpzfdao.first();
                fpzfdao.setColumnValue("发票状态", "4");
                fpzfdao.setColumnValue("作废人", paramap.get("useraccount") + "");
                fpzfdao.setColumnValue("作废日期", new Timestamp(System.currentTimeMillis()));
            }
        }
        String ffphm = cxfphm;

        //****************************数据保存的开始
        //添加共享锁
        byte[] lock = SynLockCreator.getInstance().getLock(paramap.get("choscode") + "", "cx");
        synchronized (lock) {
            System.out.println("----------1------卡流水" + kls + "|" + sbls + "农合医保系统冲销成功。");
            DxTransactionController trans = new DxTransactionController();
            Object result = trans.execute(new AbstractTransactionCallback() {
                // Flags 1 to 17 each name the table whose save failed. Each of them returns true,
                // and false is returned only when no flag was set.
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
                    // All data managers are registered before any commit so that their saves
                    // belong to this transaction.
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
                    // The invoice void is committed first. Unless jsms is "1", prescriptions
                    // printed with that invoice on this card are also reset to 是否打印 "0" with an
                    // empty 发票号码, taking the card value from dbgrid1's current row. If no row
                    // changes, flag 17 is set.
                    if (!(jsms.equals("2") && bxlx.equals("1"))) {
                        trans.registerDataManager(fpzfdao);
                        if (!fpzfdao.commit()) {
                            this.setExceptionFlag(16);
                        }
                        if (!jsms.equals("1")) {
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
                    // A reversing copy of the settlement record is inserted with 账户支付, 个人现金支付,
                    // 基金支付金额 and 总费用 negated, this operator and the database time. Its 结报属性 is
                    // derived from the card: 卡状态 '1' gives '1' and anything else '2'. The update
                    // that follows has no 状态 filter, so it marks both the charged record and the
                    // new one '1'.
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
                        // The 农合 record is reversed the same way, and the negated copy keeps its
                        // 发票号码.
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
                        // 发票号码. It reads the invoice number back from paramap, which is why the
                        // invoice and 农合 branch above stores it there.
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
                    // The remaining managers are committed in a fixed order, and each failure sets
                    // its own flag so the log names the table.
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

                    // Each ypmap value is split back into code, batch, summed quantity and
                    // hospital, and the quantity is added to 库存药品. The parameter order v[2], v[3],
                    // v[0], v[1] follows the placeholders. Any count other than exactly one
                    // updated row sets flag 15.
                    Iterator ite = ypmap.entrySet().iterator();
                    while (ite.hasNext()) {
                        Map.Entry entry = (Map.Entry) ite.next();
                        String value = entry.getValue().toString();
                        String[] v = value.split("&");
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
            // Only a result of "ok" counts as success; otherwise the caller gets errcode "1" and
            // the manual-reversal message.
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

	
	/**
	 * 总额减一卡通使用金额(个人现金支付)
	 * @param sbls(社保流水)
	 * @param fphm(发票号码)
	 */
	private static String tfAction(String sbls,String fphm,HashMap<String, Object> paramap) {
		//个人现金支付
		String kls = paramap.get("kls")+"";
		// Refunds the card's personal cash share. It reads 个人现金支付 for the hospital, card, 上报流水 and
		// invoice, lowers the card's 充值总金额 by it, and appends a 充值流水 row with the amount prefixed
		// by "-" and 操作类型 "1". Both saves run in one transaction. It returns the refunded amount
		// on "ok" and "-1" otherwise. Example: 充值总金额 100.00 and 个人现金支付 35.50 leave 64.50 and a row
		// of -35.50.
		DxNormalDataManager getgrxjzfdao = DaoCreator.getNormalDao("getgrxjzfdao");
		getgrxjzfdao.reload(new Object[]{paramap.get("choscode") ,  kls , sbls , fphm });
		
		//设置储金表
		DxNormalDataManager setczjedao = DaoCreator.getNormalDao("setczjedao");
		setczjedao.reload(new Object[]{kls,paramap.get("choscode") +""});
		String kbm       = setczjedao.getColumnValueAsString("卡编码");
		String name      = setczjedao.getColumnValueAsString("病人姓名");
		String czje      = setczjedao.getColumnValueAsString("充值总金额");
		setczjedao.setColumnValue("充值总金额", 
				MathUtil.subtract(czje,getgrxjzfdao.getColumnValueAsString("个人现金支付")));

		//设置储金流水表
		DxNormalDataManager setczlsdao = DaoCreator.getNormalDao("setczlsdao");
		setczlsdao.reload();
		setczlsdao.absolute(setczlsdao.insert(setczlsdao.getRowCount()));
		setczlsdao.setColumnValue("RKEY" , Long.valueOf(SequenceUtil.getNextId("一卡通充值流水")));
		setczlsdao.setColumnValue("卡流水" , kls);
		setczlsdao.setColumnValue("卡编号" , kbm);
		setczlsdao.setColumnValue("充值金额" , "-"+getgrxjzfdao.getColumnValueAsString("个人现金支付"));
		setczlsdao.setColumnValue("充值人" , paramap.get("username")+"");
		setczlsdao.setColumnValue("充值日期" , Long.valueOf(System.currentTimeMillis()));
		setczlsdao.setColumnValue("病人姓名" , name);
		setczlsdao.setColumnValue("CHOSCODE" , paramap.get("choscode")+"");
		setczlsdao.setColumnValue("充值类型" , "0");
		setczlsdao.setColumnValue("操作类型" , "1");
		//提交事务
		DxTransactionController trans = new DxTransactionController();
		// Flags 1 and 2 mark which commit failed; either returns true.
		Object result = trans.execute(new AbstractTransactionCallback(){
			@Override
			public boolean doInException() {
					int flag = this.getExceptionFlag();
					if (flag == 1)
						return true;
					if (flag == 2)
						return true;
					return false;
				}
			@Override
			public Object doInTransaction(TransactionStatus arg0) {
				trans.registerDataManager(setczjedao);
				trans.registerDataManager(setczlsdao);
				if (!(setczjedao.commit())) {
					this.setExceptionFlag(1);
				}
				if (!(setczlsdao.commit())) {
					this.setExceptionFlag(2);
				}
				return "ok";
			}
		});
		if("ok".equals(result)){
			return getgrxjzfdao.getColumnValueAsString("个人现金支付");
		}
		return "-1";
	}
	
	
	
	
	/**
	 * 解析费用信息上传的返回结果
	 */
	private static HashMap<String, Object> uploadFyxx2(String fstr){
		// Only code "1" counts as cleared. Otherwise the message tells the operator to clear the
		// record at the 农合 center by hand.
		System.out.println("UploadFyxx2");
		HashMap<String,Object> maps = new HashMap<String,Object>();
		ReturnUploadFyxx returnUploadFyxx = JavaToXmlUtil.returnUploadFyxxJava(fstr);
		String code = returnUploadFyxx.getCode();
		String msg  = returnUploadFyxx.getMsg();
		if("1".equals(code)){
			maps.put("errcode", "0");
			maps.put("errmsg", "成功");
			return maps;
		}else{
			maps.put("errcode", "1");
			maps.put("errmsg", "接口错误："+msg+"农合数据清除失败,请到农合中心清除刚报销的记录。");
			return maps;
		}
	}
	
	//刷新数据集dbgrid3
	private static void dbgrid3ReloadAction(HashMap<String, Object> paramap){
		// Rebuilds dbgrid3 with one row per fee class found in dbgrid2; fybm and fylb are both set
		// to the class code, and je is the running sum. local moves the current row to an existing
		// class, and a new class is appended with je "0" first, so the add always applies to the
		// current row. Example: two lines of class A with 10 and 5.50 give one row with je 15.50.
		// printDao reads these rows.
		DxNormalDataManager dbgrid3 = DaoCreator.getNormalDao("dbgrid3dao");
		dbgrid3.reload();
		DxNormalDataManager dbgrid2 = (DxNormalDataManager)paramap.get("dbgrid2");//实际农合明细数据集
		dbgrid3.reload();//西合明细
		//农合费用类别的编码和描述的数据集
		DaoCreator.getNormalDao("nhfylbdao");
		for(int i=0;i<dbgrid2.getRowCount();i++){
			String nhfybm = dbgrid2.getColumnValueAsString(i,"费用类别");
			if(!dbgrid3.local("fybm",nhfybm)){//西合表中不存在这个费用的编码则添加
				dbgrid3.absolute(dbgrid3.insert(dbgrid3.getRowCount()));
				//设置费用编码
				dbgrid3.setColumnValue("fybm",nhfybm);
				//设置费用类别
				dbgrid3.setColumnValue("fylb",nhfybm);
				//设置金额
				dbgrid3.setColumnValue("je",  "0");
			}
			//累加金额
			String je = MathUtil.add(dbgrid3.getColumnValueAsString("je"),dbgrid2.getColumnValueAsString(i,"金额"));
			dbgrid3.setColumnValue("je",  je);
		}
		//返回数据集
		paramap.put("dbgrid3",dbgrid3);
	} 
	


    /**
     * Quotes a value for inline SQL: null becomes '', and each single quote is doubled, so O'Neil
     * becomes 'O''Neil'.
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
        // also hold the pre-settlement's SUM values and bz. The result is the printDao map on
        // success, otherwise errcode 1 with a failure message.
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
        final DxNormalDataManager newsavechufangmxdao = DaoCreator
                .getNormalDao("newsavechufangmxdao");
        // The details manager starts from a query with an empty parameter; rows are appended below
        // for each selected prescription.
        newsavechufangmxdao.setNormalParameters(new Object[] { "" });
        newsavechufangmxdao.reload();
        // Concatenation turns a missing map entry into the text "null" here, not an empty value.
        // The same applies to useraccount, choscode, ylzh, brname and djid below.
        final String fphm = "" + paramap.get("fphm");
        String djh = "";
        // One sequence value per dbgrid2 row is drawn up front, and each detail row takes keys[j]
        // by its dbgrid2 index, so IDs stay unique across prescriptions.
        long keys[] = SequenceUtil.getNextIds("门诊处方明细表",
                dbgrid2.getRowCount());
        // Only rows with chk "1", the prescriptions in cfhlist, are saved. djh ends as the last
        // saved prescription and is used as 处方或住院号 on the settlement row.
        for (int i = 0; i < dbgrid1.getRowCount(); i++) {
            Object se = dbgrid1.getCalcFieldValue(i, "chk");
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
            newsavechufangdao.setColumnValue("操作员", "" + paramap.get("useraccount"));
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
            newsavechufangdao.setColumnValue("CHOSCODE", "" + paramap.get("choscode"));
            newsavechufangdao.setColumnValue("是否结算", "1");
            newsavechufangdao.setColumnValue("是否发药", "1");
            newsavechufangdao.setColumnValue("上传标志", "1");
            newsavechufangdao.setColumnValue("上报流水", bxid);
            Object ifls = paramap.get("ifls");
            // ifls "1" marks the prescription as retail.
            if (ifls != null && ifls.equals("1")) {
                newsavechufangdao.setColumnValue("是否零售", "1");
            }
            djh = dbgrid1.getColumnValueAsString(i, "处方号");
            // The source order is marked done: a check item gets 执行状态 "1", otherwise a drug
            // prescription gets 发药状态 "1". local also moves that manager's current row.
            if (cunzlxmcfdao.local("处方号", djh)) {
                cunzlxmcfdao.setColumnValue("执行状态", "1");
            } else if (cunxyzcycfdao.local("处方号", djh)) {
                cunxyzcycfdao.setColumnValue("发药状态", "1");
            }
            // The saved totals are rebuilt from the detail lines. je starts empty and MathUtil.add
            // accumulates 金额, replacing the 总金额 copied from dbgrid1 above.
            String je = "";
            for (int j = 0; j < dbgrid2.getRowCount(); j++) {
                String cfh = dbgrid2.getColumnValueAsString(j, "处方号");
                if (djh.equals(cfh)) {
                    je = MathUtil.add(je, dbgrid2.getColumnValueAsString(j, "金额"));
                    newsavechufangmxdao.absolute(newsavechufangmxdao.insert(newsavechufangmxdao.getRowCount()));
                    newsavechufangmxdao.setColumnValue("自动编码", "" + keys[j]);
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
            newsavechufangdao.setColumnValue("总金额", je);
            newsavechufangdao.setColumnValue("执行金额", je);
            newsavechufangdao.setColumnValue("实收金额", je);
        }
        final DxNormalDataManager nhjsdao = DaoCreator
                .getNormalDao("nhjsdao");
        // The settlement manager is opened with three empty parameters and gets exactly one new
        // row for this charge.
        nhjsdao.setNormalParameters(new Object[] { "", "", "" });
        nhjsdao.reload();
        String grzfe = dbgrid2.getSumColumnValue("金额");
        String jjzfe = "0";
        String bcbxf = dbgrid2.getSumColumnValue("金额");
        String ghls = "";
        String bcfhbc = "0";
        String bcyljz = "0";
        String ljbcje = "0";
        String ljbccs = "0";
        String ybzlfbx = "0";
        String bchzylbc = "0";
        // Self-pay uses the grid total as both personal payment and total cost, with every
        // compensation field left at "0". Insured patients take these figures from the
        // pre-settlement values in paramap.
        if (!"门诊自费".equals(bxid)) {
            // The raw cast lets paramap be read as strings; a value under these keys that is not a
            // String throws ClassCastException on assignment.
            Map<String, String> yjsMap = (Map) paramap;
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
                // (.*?) stops at the first "元;" after the label, so one item's amount is taken even
                // when more items follow. If several matches occurred, the loop keeps the last one.
                String regex = "一般诊疗费补偿(.*?)元;";
                // The second capture is cut from its second character up to the first ")", so a
                // capture like "(12.30)" gives "12.30". Without a ")", substring throws.
                String regex2 = "本次合作医疗补偿(.*?)元;";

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
                    bchzylbc = je.substring(1, je.indexOf(")"));
                }
            }
            // ghls is the registration djid and is saved as both 挂号流水 and 门诊流水; self-pay leaves it
            // empty.
            ghls = "" + paramap.get("djid");
        }
        String jbbm = "" + paramap.get("jb");
        String lb = "P";
        DxNormalDataManager nhtsjbdao = DaoCreator
                .getNormalDao("nhtsjbdao");
        nhtsjbdao.reloadByDictionary("疾病名称", "疾病编码");
        // lb is "T" when the disease code is a key of the nhtsjbdao dictionary, and "P" otherwise.
        if (nhtsjbdao.hasDicValue(jbbm)) {
            lb = "T";
        }
        nhjsdao.absolute(nhjsdao.insert(nhjsdao.getRowCount()));
        nhjsdao.setColumnValue("挂号流水", ghls);
        nhjsdao.setColumnValue("门诊单据流水", bxid);
        nhjsdao.setColumnValue("门诊流水", ghls);
        nhjsdao.setColumnValue("农合证号", "" + paramap.get("ylzh"));
        nhjsdao.setColumnValue("姓名", "" + paramap.get("brname"));
        nhjsdao.setColumnValue("补偿类型", lb);
        // The pre-settlement figures go to these columns: SUM32 to 个人现金支付, SUM01 to 基金支付金额, SUM31
        // to 总费用, SUM04, SUM06 and SUM08 to the compensation columns, and SUM11 to 民政救助总额.
        nhjsdao.setColumnValue("个人现金支付", grzfe);
        nhjsdao.setColumnValue("基金支付金额", jjzfe);
        nhjsdao.setColumnValue("总费用", bcbxf);
        nhjsdao.setColumnValue("收费时间", Long.valueOf(System.currentTimeMillis()));
        nhjsdao.setColumnValue("收费人", "" + paramap.get("useraccount"));
        nhjsdao.setColumnValue("CHOSCODE", "" + paramap.get("choscode"));
        nhjsdao.setColumnValue("处方或住院号", djh);
        nhjsdao.setColumnValue("操作员", "" + paramap.get("useraccount"));
        nhjsdao.setColumnValue("操作时间", Long.valueOf(System.currentTimeMillis()));
        nhjsdao.setColumnValue("状态", "0");
        nhjsdao.setColumnValue("COMPENSATION_RANGE", bcfhbc);
        nhjsdao.setColumnValue("TOTAL_COMPENSATION", ljbcje);
        nhjsdao.setColumnValue("TOTAL_COMPENSATION_NUMBER", ljbccs);
        nhjsdao.setColumnValue("FARMERS_COMPENSATION", bchzylbc);
        nhjsdao.setColumnValue("民政救助总额", bcyljz);
        nhjsdao.setColumnValue("发票号码", fphm);
        nhjsdao.setColumnValue("一般诊疗费报销", ybzlfbx);

        final DxNormalDataManager yplxmxbDao = DaoCreator
                .getNormalDao("yplxmxbDao");
        yplxmxbDao.reload();
        final DxNormalDataManager mzfayaoxinxidao = DaoCreator
                .getNormalDao("mzfayaoxinxidao");
        mzfayaoxinxidao.reload();

        List<String> ypbms = new ArrayList<String>();
        // The visit is marked settled, and the change is saved with the other managers in the
        // transaction.
        mzzbdao.setColumnValue("是否结算", "1");
        // Lines with 标志 "0" are the drug lines that draw on stock; duplicate codes simply repeat
        // in the OR list.
        for (int m = 0; m < dbgrid2.getRowCount(); m++) {
            String bz = dbgrid2.getColumnValueAsString(m, "标志");
            if ("0".equals(bz)) {
                ypbms.add(dbgrid2.getColumnValueAsString(m, "编码"));
            }
        }

        DxNormalDataManager ypckdao = null;
        if (ypbms.size() > 0) {
            ypckdao = DaoCreator
                    .getNormalDao("ypckdao");
            String ypbm = "";
            for (int n = 0; n < ypbms.size(); n++) {
                String bm = ypbms.get(n).toString();
                ypbm = ypbm + " 药品编号=" + toSqlLiteral(bm) + " ";
                if (n < ypbms.size() - 1)
                    ypbm = ypbm + " or ";
            }
            // replaceAll puts the OR list in place of every occurrence of the text "length" in the
            // manager's stored SQL (getOrignSql). quoteReplacement keeps $ and \ in codes literal.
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
                // Inside the transaction, prescriptions are committed first, then stock is
                // allocated per drug line, then stock, details and the rest are committed.
                // rowcount is taken before the loop, so rows that processYpkc appends for extra
                // batches are not allocated again; the details commit that follows still saves
                // them.
                if (!newsavechufangdao.commit()) {
                    setExceptionFlag(1);
                }
                if (fypckdao != null) {
                    int rowcount = newsavechufangmxdao.getRowCount();
                    for (int i = 0; i < rowcount; i++) {
                        String bz = newsavechufangmxdao
                                .getColumnValueAsString(i, "标志");
                        if ("0".equals(bz)) {
                            String bm = newsavechufangmxdao
                                    .getColumnValueAsString(i, "编码");
                            // A line that cannot be fully covered sets flag 11, and batches
                            // already drawn for it stay changed in memory.
                            if (!processYpkc(fypckdao, bm,
                                    newsavechufangmxdao,
                                    mzfayaoxinxidao, yplxmxbDao,
                                    newsavechufangdao, i, paramap)) {
                                setExceptionFlag(11);
                            }
                        }
                    }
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
        // Printing happens after the save: printDao binds the invoice to the prescriptions and
        // returns the final answer.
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



   // Spreads the prescribed quantity over the stock batches (ordered by batch number),
   // splitting the prescription line per batch; returns false when stock is insufficient.
   private static boolean processYpkc(DxNormalDataManager ypckdao, String ypbm, DxNormalDataManager newchufangmxdao, DxNormalDataManager mzfayaoxinxidao, DxNormalDataManager yplxmxbDao, DxNormalDataManager newsavechufangdao, int rownum, HashMap<String, Object> paramap) {
      boolean flag = true;
      // The filter replaces the previous call's filter and matches the code with LIKE; rows are
      // then ordered by 库存流水.
      String filter = " 药品编号 like '" + ypbm + "'";
      ypckdao.setFilter(filter);
      ypckdao.filter();
      ypckdao.setSort("库存流水");
      ypckdao.sort();
      String sl = newchufangmxdao.getColumnValueAsString(rownum, "数量");
      DxRow row = newchufangmxdao.getRow(rownum);
      int index = rownum;
      boolean isfirst = false;

      for(int i = 0; i < ypckdao.getRowCount(); ++i) {
         String kcsl = ypckdao.getColumnValueAsString(i, "库存数量");
         String kccb = ypckdao.getColumnValueAsString(i, "库存成本");
         String kcls = ypckdao.getColumnValueAsString(i, "库存流水");
         // When this batch covers what is left, the rest is drawn from it and the loop ends. The
         // batch keeps 库存数量 minus sl, and 库存总额 becomes 库存成本 × the remaining quantity; for example,
         // a cost of 1.50 with 2 left gives 3.00.
         if (Double.parseDouble(sl) <= Double.parseDouble(kcsl)) {
            String sy = MathUtil.subtract(kcsl, sl);
            // The first batch reuses the source detail row. Later batches get a copy of it with a
            // new 自动编码, so one order line can become several saved lines.
            if (!isfirst) {
               newchufangmxdao.setColumnValue(index, "药品辅助编码", kcls);
               newchufangmxdao.setColumnValue(index, "数量", sl);
               newchufangmxdao.setColumnValue(index, "金额", MathUtil.multiply(sl, newchufangmxdao.getColumnValueAsString(index, "价格")));
               isfirst = true;
            } else {
               newchufangmxdao.absolute(newchufangmxdao.insert(newchufangmxdao.getRowCount()));
               newchufangmxdao.copyRow(row);
               newchufangmxdao.setColumnValue("自动编码", SequenceUtil.getNextId("门诊处方明细表"));
               newchufangmxdao.setColumnValue("药品辅助编码", kcls);
               newchufangmxdao.setColumnValue("数量", sl);
               newchufangmxdao.setColumnValue("金额", MathUtil.multiply(sl, newchufangmxdao.getColumnValueAsString("价格")));
               index = newchufangmxdao.getCurrentIndex();
            }

            // Each batch drawn writes one dispensing record and one stock-use record with a
            // negative quantity.
            mzfayaoxinxidao.absolute(mzfayaoxinxidao.insert(mzfayaoxinxidao.getRowCount()));
            mzfayaoxinxidao.setColumnValue("自动编码", SequenceUtil.getNextId("发药信息表"));
            mzfayaoxinxidao.setColumnValue("业务类别", "门诊");
            mzfayaoxinxidao.setColumnValue("处方号", newchufangmxdao.getColumnValueAsString(rownum, "处方号"));
            mzfayaoxinxidao.setColumnValue("药品编码", newchufangmxdao.getColumnValueAsString(rownum, "编码"));
            mzfayaoxinxidao.setColumnValue("药品名称", newchufangmxdao.getColumnValueAsString(rownum, "名称"));
            mzfayaoxinxidao.setColumnValue("药品规格", newchufangmxdao.getColumnValueAsString(rownum, "规格"));
            mzfayaoxinxidao.setColumnValue("药品单位", newchufangmxdao.getColumnValueAsString(rownum, "单位"));
            mzfayaoxinxidao.setColumnValue("发药数量", sl);
            mzfayaoxinxidao.setColumnValue("零售价", newchufangmxdao.getColumnValueAsString(rownum, "价格"));
            mzfayaoxinxidao.setColumnValue("金额", MathUtil.multiply(sl, newchufangmxdao.getColumnValueAsString(rownum, "价格")));
            mzfayaoxinxidao.setColumnValue("操作员", paramap.get("useraccount") + "");
            mzfayaoxinxidao.setColumnValue("操作时间", System.currentTimeMillis());
            mzfayaoxinxidao.setColumnValue("cHosCode", paramap.get("choscode") + "");
            mzfayaoxinxidao.setColumnValue("库存流水", kcls);
            yplxmxbDao.absolute(yplxmxbDao.insert(yplxmxbDao.getRowCount()));
            yplxmxbDao.setColumnValue("药品编号", newchufangmxdao.getColumnValueAsString(rownum, "编码"));
            yplxmxbDao.setColumnValue("库存流水", kcls);
            yplxmxbDao.setColumnValue("choscode", paramap.get("choscode") + "");
            yplxmxbDao.setColumnValue("用途", "门诊发药");
            yplxmxbDao.setColumnValue("用途数量", "-" + sl);
            yplxmxbDao.setColumnValue("用途时间", System.currentTimeMillis());
            yplxmxbDao.setColumnValue("操作人", paramap.get("useraccount") + "");
            yplxmxbDao.setColumnValue("使用人姓名", newsavechufangdao.getColumnValue("病人姓名"));
            sl = "0";
            ypckdao.setColumnValue(i, "库存数量", sy);
            ypckdao.setColumnValue(i, "库存总额", MathUtil.multiply(kccb, sy));
            break;
         }

         // Otherwise the whole batch is used and the remainder is carried on. Example: 10 needed
         // from batches of 4 and 8 gives a line of 4 from the first batch, a new line of 6 from
         // the second, and 2 left in the second.
         sl = MathUtil.subtract(sl, kcsl);
         if (!isfirst) {
            newchufangmxdao.setColumnValue(index, "药品辅助编码", kcls);
            newchufangmxdao.setColumnValue(index, "数量", kcsl);
            newchufangmxdao.setColumnValue(index, "金额", MathUtil.multiply(kcsl, newchufangmxdao.getColumnValueAsString(index, "价格")));
            isfirst = true;
         } else {
            newchufangmxdao.absolute(newchufangmxdao.insert(newchufangmxdao.getRowCount()));
            newchufangmxdao.copyRow(row);
            newchufangmxdao.setColumnValue("自动编码", SequenceUtil.getNextId("门诊处方明细表"));
            newchufangmxdao.setColumnValue("药品辅助编码", kcls);
            newchufangmxdao.setColumnValue("数量", kcsl);
            newchufangmxdao.setColumnValue("金额", MathUtil.multiply(kcsl, newchufangmxdao.getColumnValueAsString("价格")));
            index = newchufangmxdao.getCurrentIndex();
         }

         mzfayaoxinxidao.absolute(mzfayaoxinxidao.insert(mzfayaoxinxidao.getRowCount()));
         mzfayaoxinxidao.setColumnValue("自动编码", SequenceUtil.getNextId("发药信息表"));
         mzfayaoxinxidao.setColumnValue("业务类别", "门诊");
         mzfayaoxinxidao.setColumnValue("处方号", newchufangmxdao.getColumnValueAsString(rownum, "处方号"));
         mzfayaoxinxidao.setColumnValue("药品编码", newchufangmxdao.getColumnValueAsString(rownum, "编码"));
         mzfayaoxinxidao.setColumnValue("药品名称", newchufangmxdao.getColumnValueAsString(rownum, "名称"));
         mzfayaoxinxidao.setColumnValue("药品规格", newchufangmxdao.getColumnValueAsString(rownum, "规格"));
         mzfayaoxinxidao.setColumnValue("药品单位", newchufangmxdao.getColumnValueAsString(rownum, "单位"));
         mzfayaoxinxidao.setColumnValue("发药数量", kcsl);
         mzfayaoxinxidao.setColumnValue("零售价", newchufangmxdao.getColumnValueAsString(rownum, "价格"));
         mzfayaoxinxidao.setColumnValue("金额", MathUtil.multiply(kcsl, newchufangmxdao.getColumnValueAsString(rownum, "价格")));
         mzfayaoxinxidao.setColumnValue("操作员", paramap.get("useraccount") + "");
         mzfayaoxinxidao.setColumnValue("操作时间", System.currentTimeMillis());
         mzfayaoxinxidao.setColumnValue("cHosCode", paramap.get("choscode") + "");
         mzfayaoxinxidao.setColumnValue("库存流水", kcls);
         yplxmxbDao.absolute(yplxmxbDao.insert(yplxmxbDao.getRowCount()));
         yplxmxbDao.setColumnValue("药品编号", newchufangmxdao.getColumnValueAsString(rownum, "编码"));
         yplxmxbDao.setColumnValue("库存流水", kcls);
         yplxmxbDao.setColumnValue("choscode", paramap.get("choscode") + "");
         yplxmxbDao.setColumnValue("用途", "门诊发药");
         yplxmxbDao.setColumnValue("用途数量", "-" + kcsl);
         yplxmxbDao.setColumnValue("用途时间", System.currentTimeMillis());
         yplxmxbDao.setColumnValue("操作人", paramap.get("useraccount"));
         yplxmxbDao.setColumnValue("使用人姓名", newsavechufangdao.getColumnValue("病人姓名"));
         ypckdao.setColumnValue(i, "库存数量", "0");
         ypckdao.setColumnValue(i, "库存总额", "0");
         if (Double.parseDouble(sl) == 0.0D) {
            break;
         }
      }

      // A remainder after the last batch means stock ran short, and false is returned.
      if (Double.parseDouble(sl) > 0.0D) {
         flag = false;
      }

      return flag;
   }

   /**
    * Prepares a self-pay charge without the 农合 service. It repeats domzghsk's local checks,
    * refuses prescriptions with a printed invoice and takes the operator's first available
    * invoice. It then sets djlsh to 自费, kls to "0" and the amounts to the dbgrid2 total, so a
    * later settlement skips the card top-up. The reply map's "paramap" entry ends as paramap
    * itself.
    */
   private HashMap<String, Object> buttonzfAction(HashMap<String, Object> paramap) {
      HashMap<String, Object> maps = new HashMap<>();
      ArrayList<String> cfhlist = (ArrayList)paramap.get("cfhlist");
      String cfh = "";
      DxNormalDataManager dbgrid1 = (DxNormalDataManager)paramap.get("dbgrid1");
      DxNormalDataManager dbgrid2 = (DxNormalDataManager)paramap.get("dbgrid2");

      for(int i = 0; i < dbgrid1.getRowCount(); ++i) {
         String icfh = dbgrid1.getColumnValueAsString(i, "处方号");
         if (cfhlist.contains(icfh)) {
            cfh = cfh + "'" + dbgrid1.getColumnValueAsString(i, "处方号") + "',";
            String sbls = dbgrid1.getColumnValueAsString(i, "上报流水");
            if (sbls.length() > 0) {
               maps.put("errcode", "1");
               maps.put("errmsg", "已经结算的数据不允许再次结算！请检查。");
               return maps;
            }
         }
      }

      if (dbgrid2.getRowCount() <= 0) {
         maps.put("errcode", "1");
         maps.put("errmsg", "请选择要结算的数据！");
         return maps;
      } else {
         String je = dbgrid2.getSumColumnValue("je");
         if (je.length() == 0) {
            je = "0";
         }

         try {
            if (Double.parseDouble(je) <= 0.0D) {
               maps.put("errcode", "1");
               maps.put("errmsg", "当前处方明细金额为0，不允许结报。");
               return maps;
            }
         } catch (Exception e) {
            maps.put("errcode", "1");
            maps.put("errmsg", "当前处方明细金额为0，不允许结报。");
            return maps;
         }

         HashMap<String, Object> kcpdmap = getNewje(paramap);
         String errcode = (String)kcpdmap.get("errcode");
         String errmsg = (String)kcpdmap.get("errmsg");
         if (!"0".equals(errcode)) {
            maps.put("errcode", "1");
            maps.put("errmsg", errmsg);
            return maps;
         } else {
            DxNormalDataManager dao = null;

            for(int j = 0; j < dbgrid1.getRowCount(); ++j) {
               if ("1".equals(dbgrid1.getCalcFieldValue(j, "chk"))) {
                  dao = new DxNormalDataManager("select 1 from  门诊处方表 where 是否打印='1' and choscode=? and 门诊号=? and 处方号 = ? ");
                  // One VARCHAR for each of the three placeholders, in order.
                  dao.declareParameter(Types.VARCHAR);
                  dao.declareParameter(Types.VARCHAR);
                  dao.declareParameter(Types.VARCHAR);
                  dao.reload(new Object[]{paramap.get("choscode") + "", paramap.get("mzh") + "", dbgrid1.getColumnValueAsString(j, "处方号")});
                  if (dao.getRowCount() > 0) {
                     maps.put("errcode", "1");
                     maps.put("errmsg", "当前处方已经打印过发票，必须先作废。");
                     return maps;
                  }
               }
            }

            dao = DaoCreator.getNormalDao("kkfplistdao");
            dao.reload(new Object[]{paramap.get("choscode") + "", paramap.get("useraccount")});
            System.out.println("发票号码数量" + dao.getRowCount());
            if (dao.getRowCount() <= 0) {
               maps.put("errcode", "1");
               maps.put("errmsg", "当前操作员无购进发票,请先去申领发票!");
               return maps;
            } else {
               paramap.put("returnFybxYjs", null);
               paramap.put("djlsh", "自费");
               dao.first();
               String fphm = dao.getColumnValueAsString("发票号码");
               String fpls = dao.getColumnValueAsString("RKEY");
               String zje = dbgrid2.getSumColumnValue("金额");
               paramap.put("jiangsuzje", zje);
               // getMxhb is called for its side effect of storing dycfmx in paramap.
               getMxhb(paramap);
               paramap.put("fphm", fphm);
               paramap.put("rkry", fpls);
               paramap.put("ysje", zje);
               paramap.put("zje", zje);
               paramap.put("kls", "0");
               HashMap<String, Object> yjsrespmap = new HashMap<>();
               yjsrespmap.put("fphm", fphm);
               yjsrespmap.put("rkry", fpls);
               yjsrespmap.put("ysje", zje);
               yjsrespmap.put("zje", paramap.get("jiangsuzje"));
               yjsrespmap.put("kls", paramap.get("kls"));
               yjsrespmap.put("iszhcx", paramap.get("iszhcx"));
               yjsrespmap.put("returnFybxYjs", null);
               yjsrespmap.put("djlsh", "自费");
               yjsrespmap.put("jiangsuzje", zje);
               yjsrespmap.put("hasybzlf", paramap.get("hasybzlf"));
               maps.put("paramap", yjsrespmap);
               maps.put("errcode", "0");
               maps.put("errmsg", "成功");
               maps.put("paramap", paramap);
               return maps;
            }
         }
      }
   }

   /**
    * Flattens each dbgrid2 row into a 25-slot array, of which slots 0 to 14 are filled: 0 code, 1
    * name, 2 quantity, 3 amount, 4 fee class, 5 base-drug flag, 6 price, 7 cflx, 8 农合 code, 9
    * spec, 10 unit, 11 form, 12 self-pay ratio, 13 prescription number, 14 贴数. mzghSuccess depends
    * on these positions. The list is also stored as dycfmx.
    */
   private static ArrayList<String[]> getMxhb(HashMap<String, Object> paramap) {
      ArrayList<String[]> lstmp = new ArrayList<>();
      DxNormalDataManager cunypzddic = (DxNormalDataManager)paramap.get("cunypzddic");
      DxNormalDataManager cunxmzddic = (DxNormalDataManager)paramap.get("cunxmzddic");
      DxNormalDataManager dbgrid2 = (DxNormalDataManager)paramap.get("dbgrid2");

      for(int i = 0; i < dbgrid2.getRowCount(); ++i) {
         String cflx = dbgrid2.getCalcFieldValue(i, "cflx") + "";
         String[] lsupdstr = new String[25];
         String ypbm = dbgrid2.getColumnValueAsString(i, "编码");
         lsupdstr[0] = ypbm;
         lsupdstr[1] = dbgrid2.getColumnValueAsString(i, "名称");
         lsupdstr[2] = dbgrid2.getColumnValueAsString(i, "数量");
         lsupdstr[3] = dbgrid2.getColumnValueAsString(i, "金额");
         lsupdstr[4] = dbgrid2.getColumnValueAsString(i, "费用类别");
         lsupdstr[6] = dbgrid2.getColumnValueAsString(i, "价格");
         lsupdstr[7] = cflx;
         lsupdstr[13] = dbgrid2.getColumnValueAsString(i, "处方号");
         String ts = dbgrid2.getColumnValueAsString(i, "ts");
         if (ts == null || "".equals(ts)) {
            ts = "1";
         }

         lsupdstr[14] = ts;
         // Items (cflx "2") take the 农合 code, unit and MZZFBL from the item dictionary, with "0"
         // as the base-drug flag. Drugs take the code, package spec, unit, form and ratio from the
         // drug dictionary.
         if ("2".equals(cflx)) {
            lsupdstr[5] = "0";
            String nhbm = cunxmzddic.getDicValueAsString(ypbm, "农合编码");
            if (nhbm == null || "".equals(nhbm)) {
               nhbm = "wdz999999";
            }

            lsupdstr[8] = nhbm;
            lsupdstr[9] = "";
            lsupdstr[10] = cunxmzddic.getDicValueAsString(ypbm, "项目单位");
            lsupdstr[11] = "";
            lsupdstr[12] = cunxmzddic.getDicValueAsString(ypbm, "MZZFBL");
         } else {
            lsupdstr[5] = cunypzddic.getDicValueAsString(ypbm, "是否为国家基本药物");
            String nhbm = cunypzddic.getDicValueAsString(ypbm, "农合编号");
            if (nhbm == null || "".equals(nhbm)) {
               nhbm = "wdz999999";
            }

            lsupdstr[8] = nhbm;
            lsupdstr[9] = cunypzddic.getDicValueAsString(ypbm, "规格包装");
            lsupdstr[10] = cunypzddic.getDicValueAsString(ypbm, "最小计价单位");
            lsupdstr[11] = cunypzddic.getDicValueAsString(ypbm, "剂型");
            lsupdstr[12] = cunypzddic.getDicValueAsString(ypbm, "自付比例");
         }

         lstmp.add(lsupdstr);
      }

      paramap.put("dycfmx", lstmp);
      return lstmp;
   }


	/*校验药品库存是否充足*/
	private static HashMap<String, Object> getNewje(HashMap<String, Object> paramap) {
		// Checks that every stock-drawn drug in dbgrid2 has enough stock. Quantities are summed
		// per code bm over the rows that pass the "0" test, and one name mc per code is kept for
		// messages. The codes go into one OR list in the stored SQL, and ypkcckdao is loaded for
		// parentcode and choscode. The check stops at the first code with no stock row or too
		// little stock, answering errcode "1".
		Map<String, String> ypbms = new LinkedHashMap<String, String>();
		Map<String, String> ypmcs = new HashMap<String, String>();
		DxNormalDataManager dbgrid2 = (DxNormalDataManager) paramap.get("dbgrid2");
		HashMap<String, Object> maps = new HashMap<String, Object>();
		maps.put("errcode", "0");
		maps.put("errmsg", "\u6210\u529f");
		for (int i = 0; i < dbgrid2.getRowCount(); i++) {
			if ("0".equals(dbgrid2.getColumnValueAsString(i, "\u6807\u5fd7"))) {
				String sl = dbgrid2.getColumnValueAsString(i, "\u6570\u91cf");
				String bm = dbgrid2.getColumnValueAsString(i, "\u7f16\u7801");
				String mc = dbgrid2.getColumnValueAsString(i, "\u540d\u79f0");
				ypmcs.put(bm, mc);
				if (!ypbms.containsKey(bm)) {
					ypbms.put(bm, sl);
				} else {
					// Example: two lines of one drug with 3 and 4 give 7.
					ypbms.put(bm, MathUtil.add(sl, ypbms.get(bm)));
				}

			}
		}

		if (ypbms.size() > 0) {
			DxNormalDataManager ypkcckdao = DaoCreator.getNormalDao("ypkcckdao");
			String ypbm = "";
			int i = 0;
			for (Iterator<Map.Entry<String, String>> ite = ypbms.entrySet().iterator(); ite.hasNext();) {
				Map.Entry<String, String> entry = ite.next();
				String bm = entry.getKey().toString();
				// Each code is quoted with single quotes doubled, and " or " is added after every
				// code but the last.
				ypbm += " \u836f\u54c1\u7f16\u53f7='" + bm.replace("'", "''") + "' ";
				if (i < ypbms.size() - 1) {
					ypbm += " or ";
				}

				i++;

			}
			// replaceAll treats "length" as a pattern and the OR list as replacement text, putting
			// the list wherever the stored SQL holds that word.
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
				if (ypkcckdao.getRowCount() == 0) {
					maps.put("errcode", "1");
					maps.put("errmsg", "\u5f53\u524d\u836f\u54c1\u3010" + ypmcs.get(bm) + "\u3011\u5e93\u5b58\u4e0d\u5b58\u5728");
					break;
				} else {
					// Only the first filtered row's quantity is compared. Example: needing 7 with
					// 5 in stock answers with the shortfall of 2 from MathUtil.subtract(sl, kcsl).
					ypkcckdao.absolute(0);
					String kcsl = ypkcckdao.getColumnValueAsString("\u5e93\u5b58\u6570\u91cf");
					if (Double.parseDouble(sl) > Double.parseDouble(kcsl)) {
						maps.put("errcode", "1");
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
	private static HashMap<String, Object> printDao(final String fphm, String bxid, HashMap<String, Object> paramap) {
		// Records the issued invoice. The invoice row for this hospital, operator, fphm and mzh
		// must be exactly one; otherwise the operator is asked to print again. The method renders
		// a barcode image for fphm and fills the invoice row from dbgrid3 and the visit. One
		// transaction then saves it and marks each selected prescription in 门诊处方表 with the
		// invoice.
		final String mzh = "" + paramap.get("mzh");
		final HashMap<String, Object> maps = new HashMap<String, Object>();
		//记录打印的
		final DxNormalDataManager tygjmzfpdao = DaoCreator.getNormalDao("tygjmzfpdao");
		tygjmzfpdao.setNormalParameters(new Object[] { "" + paramap.get("choscode"), "" + paramap.get("useraccount"), fphm, mzh });
		tygjmzfpdao.reload(); 
		if (tygjmzfpdao.getRowCount() != 1) {
			maps.put("errcode", "1");
			maps.put("errmsg", "\u53d1\u7968\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u8fdb\u884c\u6253\u5370");
			return maps;
		}
		Calendar calendar = Calendar.getInstance();
		// The image is stored under a path built from the hospital code and the current date
		// string, ending in mzbarimage; bpath is the returned URL.
		BarcodeImageCreator bc = new BarcodeImageCreator("/" + paramap.get("choscode") + "/" + Delphi.getDateStr(calendar.getTimeInMillis()) + "/mzbarimage");
		String bpath = bc.createBarcodeReportImageUrl(fphm);
		DxNormalDataManager dbgrid3 = (DxNormalDataManager) paramap.get("dbgrid3");
		final DxNormalDataManager dbgrid1 = (DxNormalDataManager) paramap.get("dbgrid1");
		@SuppressWarnings("unchecked")
		final ArrayList<String> cfhlist = (ArrayList<String>) paramap.get("cfhlist");
		String fpmx = "";
		if (dbgrid3.getRowCount() > 0) {
			for (int i = 0; i < dbgrid3.getRowCount(); i++) {
				// fpmx lists each fee class as fylb:je with a trailing comma, such as
				// A:15.50,B:4.00,.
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
		// This literal is the same escape sequence zfAction passes, so its charges get BRLX "0"
		// and any 农合 compensation id gets "1".
		if (bxid.equals("\u95e8\u8bca\u81ea\u8d39")) {
			brlx = "0";//自费
		} else {
			brlx = "1";//医保
		}
		tygjmzfpdao.setColumnValue("BRLX", brlx);

		DxTransactionController trans = new DxTransactionController();
		Object result = trans.execute(new AbstractTransactionCallback() {
			public Object doInTransaction(TransactionStatus status) {
				trans.registerDataManager(tygjmzfpdao);
				if (tygjmzfpdao.commit() == false) {
					this.setExceptionFlag(1);
				}
				// The update only changes rows still marked '0', so a prescription already bound
				// to an invoice sets flag 2.
				for (int i = 0; i < dbgrid1.getRowCount(); i++) {
					String cfh = dbgrid1.getColumnValueAsString(i, "\u5904\u65b9\u53f7");
					if (cfhlist.contains(cfh)) {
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
		// Settles a self-pay charge by passing mzsfSucess a fixed bxid. That bxid is saved as 上报流水
		// and 门诊单据流水 and makes printDao set BRLX "0".
		String bxid = "\u95e8\u8bca\u81ea\u8d39";
		return mzsfSucess(bxid, paramap); //正式开急诊发票

	}

	/*预结算*/
	private static JSONObject doyjs(HashMap<String, Object> paramap) {
		// Computes the pad's pre-settlement summary from the card balance and dbgrid2. kbxje is
		// SUM01 from the pre-settlement, or 0.00 when type is "1" or SUM01 is empty. The
		// outstanding amount is the balance minus the unpaid lines, then corrected by kbxje. When
		// short, kbxje is added; otherwise it is subtracted, with the result floored at 0 when
		// kbxje is above 0. A negative result gives code "1" and the shortfall.
		JSONObject json = new JSONObject();
		DxNormalDataManager yktlsdao = DaoCreator.getNormalDao("yktlsdao");
		//卡流水号
		String kls =  paramap.get("kls")+"";
		yktlsdao.reload(new Object[] { kls });

		String jsms =  paramap.get("jsms")+"";
		String bxlx =  paramap.get("bxlx")+"";
		
		String kbxje = (String) paramap.get("SUM01");//医保结算部分
		String type =  paramap.get("type")+"";//判断是否只已保结算 0：有医保结算 1（只自费）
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

		// zje sums every non-empty 金额, starting from 0.00.
		String zje = "0.00";
			for (int i = 0; i < dbgrid2.getRowCount(); i++) {
				String je = dbgrid2.getColumnValueAsString(i, "金额");
				if (je.length() > 0) {
					zje = MathUtil.add(zje, je);
				}
			}

			if (zje.length() == 0) {
				zje = "0.00";
			}

		String haszfje ="0.00";
		String wzfje ="0.00";
		// Rows with fybz "1" count as paid and all others as unpaid: the village grid holds the
		// visit's unsettled details and has no fybz.
		for (int i = 0; i < dbgrid2.getRowCount(); i++) {
			String fybz = dbgrid2.getColumnValueAsString(i, "fybz");
			String je1 = dbgrid2.getColumnValueAsString(i, "金额");
			if (je1.length() != 0) {
				if (!"1".equals(fybz)) {
					wzfje = MathUtil.add(wzfje, je1);
				} else {
					haszfje = MathUtil.add(haszfje, je1);
				}

			}
		}
		String kye = getkye(choscode, kls);// 卡余额

		// Example: balance 50, unpaid 80 and kbxje 20 give 50 - 80 = -30 and -30 + 20 = -10, so 10
		// more must be paid. Balance 100, unpaid 80 and kbxje 30 give 20 - 30 = -10, which is
		// floored to 0.00.
		String yfje = MathUtil.subtract(kye, wzfje);

		if (yfje.length() == 0) {
			yfje = "0.00";
		}
		if (Double.parseDouble(yfje) < 0) {
			yfje = MathUtil.add(yfje, kbxje);

		} else {

			yfje = MathUtil.subtract(yfje, kbxje);
			if (yfje.length() == 0) {
				yfje = "0.00";
			}
			if ((Double.parseDouble(kbxje) > 0) && (Double.parseDouble(yfje) < 0)) {
				yfje = "0.00";
			}
		}
		if (yfje.length() == 0) {
			yfje = "0.00";
		}
		// hxzf keeps the signed figure; yfje is made positive only for the message.
		String hxzf = yfje;
		if (Double.parseDouble(yfje) < 0) {
			yfje = MathUtil.multiply(yfje, "-1");
			msg = "\u5361\u5185\u4f59\u989d\u4e0d\u8db3,\u8fd8\u9700\u7f34\u7eb3\uff1a" + yfje + "\u5143";
			flag = "1";

		} else {
			msg = "\u6210\u529f";
			flag = "0";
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
		// Balance of card kls, computed as czje + nhjsje + (ybjsje − hfje), with hfje from
		// gethfje. Example: 200 + 30 + (10 − 150) = 90. kbm and klx decide in gethfje whether the
		// card deposit counts.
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

		return MathUtil.add(MathUtil.add(czje, nhjsje), MathUtil.subtract(ybjsje, hfje));//kye
	}

	/**
	 * Returns the card's spent total as a float: the outpatient, deposit, inpatient and
	 * physical-exam sums named in the comments below, plus the card deposit kyj. hoscode filters
	 * the first two queries; the inpatient query and both spend-log queries are keyed by kls only.
	 */
	public static float gethfje(String kls, String klx, String kbm, String hoscode) {

		DxNormalDataManager dao = new DxNormalDataManager("select nvl(sum(\u91d1\u989d),0) \u91d1\u989d  from \u95e8\u8bca\u5904\u65b9\u660e\u7ec6\u8868 where choscode=? and \u5904\u65b9\u53f7 in (select \u5904\u65b9\u53f7 from \u95e8\u8bca\u5904\u65b9\u8868 where choscode=? and \u5361\u6d41\u6c34=?)");
		dao.declareParameter(Types.VARCHAR);
		dao.declareParameter(Types.VARCHAR);
		dao.declareParameter(Types.VARCHAR);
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
		float bkyj = dao.getColumnValueAsFloat("\u82b1\u8d39\u91d1\u989d");// 卡押金
		float kyj = bkyj;
		if (kbm.length() < 16)
		{// 卡编码不足16位时不计卡押金
			kyj = 0;
		}
		// Card type "4" also excludes the deposit, whatever the code length.
		if (klx.equals("4")) {
			kyj = 0;
		}
		return zje + kyj;
	}
}

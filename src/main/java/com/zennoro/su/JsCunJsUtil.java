package com.zennoro.su;
import com.wat.core.config.DaoCreator;
import com.wat.core.dal.DxNormalDataManager;
import com.wat.core.util.MathUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsCunJsUtil {
	@SuppressWarnings("unchecked")
	public static Object entrance(HashMap<String, Object> entermap) {
		HashMap<String, Object> nmaps = new HashMap<String, Object>();
		ArrayList<String> cfhlist = new ArrayList<String>();
		String kls = "";
		String mzh = "";
		String yllb = "";
		long btime = 0L;
		long etime = 0L;
		// Without "jsczbz" the flag stays "0", so the prescription summary branch runs.
		String jsczbz = "0";
		String isphone = "0";
		//获取参数
		if(entermap.containsKey("cfhlist")){
			cfhlist = (ArrayList<String>)entermap.get("cfhlist");
		}
		kls = entermap.get("kls") + "";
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
		String para = "";
		if(entermap.containsKey("parastr"))
			para = (String)entermap.get("parastr"); 
		// iszf becomes "1" whenever the key is present, whatever its value.
		String iszf = "0";
		if(entermap.containsKey("iszf")){
			iszf = "1";
		}
		int index = 0;
		if(entermap.containsKey("index")){
			String index1 = (String)entermap.get("k");
			index = Integer.parseInt(index1);
		}
		String ssje = "0.00";//实收金额
		if(entermap.containsKey("ssje")){
			ssje = (String)entermap.get("ssje");
		}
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
		JSONObject parajs = null;
		try{
			JSONObject js = null;
			// With no "parastr" the text is empty, parsing throws, the error is only printed, and
			// paramap stays empty; jsbefore still runs.
			parajs = new JSONObject(para);
			js = (JSONObject)parajs.get("paramap");
			Iterator<?> ite = js.keys();
			while(ite.hasNext()){
				String key = ite.next().toString();
				String value = null;
				// Every value is stored as its string form, so a nested object or array becomes
				// JSON text.
				value = js.get(key).toString();
				paramap.put(key, value);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		// jsbefore fills the given map and returns that same map.
		paramap = jsbefore(kls, mzh, useraccount, username, index, ifls, cfhlist, paramap);
		HashMap<String, Object> maps = new HashMap<String, Object>();
		paramap.put("cfhlist", cfhlist);
		paramap.put("type", iszf);
		if("0".equals(jsczbz)){
			jsHqForPhone(paramap);
		}else if("1".equals(jsczbz)){
			maps = domzghsk(paramap);
			// On the pad path domzghsk still runs first, but the JSON built by doyjs is returned
			// in place of its map.
			if("1".equals(isphone)){//手机端PAD
				JSONObject json = doyjs(paramap);
				return json;
			}
			return maps;
		}else if("2".equals(jsczbz)){
			// isSsje returns a pair: element 0 is "0" when the check passes, element 1 holds the
			// message shown otherwise.
			String[] retarr = isSsje(paramap,ssje);
			if(!retarr[0].equals("0")){
				maps = new HashMap<String, Object>();
				maps.put("errcode", "1");
				maps.put("errmsg", retarr[1]);
				return maps;
			}
			maps = button2Action(paramap);
			return maps;
		}
		// Flag "0" and any unknown flag both return the prepared parameter map.
		return paramap;
	}
	/**
	 * 汇总处方及明细信息为手机端使用的JSON
	 */
	private static JSONObject jsHqForPhone(HashMap<String, Object> paramap){
		JSONObject json = new JSONObject();
		DxNormalDataManager dbgrid2 = (DxNormalDataManager)paramap.get("dbgrid2");
		DxNormalDataManager dao = (DxNormalDataManager)paramap.get("dbgrid1");
		JSONArray cfinfolb = new JSONArray();
		try{
			for(int i =0;i<dao.getRowCount();i++){
				JSONObject joData = new JSONObject();
				String cfh = dao.getColumnValueAsString(i, "处方号");
				String je = "";//处方的金额
				
				// Holds the indexes of the detail rows whose prescription number equals this one.
				int[] index = dbgrid2.finds("处方号", cfh);
				JSONArray jsonarr = new JSONArray();
				String sfsb = dao.getColumnValueAsString(i,"是否上报");
				String fybz = dao.getColumnValueAsString(i,"是否收费");
				for(int j = 0;j < index.length ;j++){
					// je starts empty; if no detail row matches this prescription it stays empty
					// and is shown as "0.00" below.
					je = MathUtil.add(je, dbgrid2.getColumnValueAsString(index[j], "金额"));
					JSONObject mxjson = new JSONObject();
					mxjson.put("mc", dbgrid2.getColumnValueAsString(index[j], "名称"));
					mxjson.put("yf", dbgrid2.getColumnValueAsString(index[j], "ypyf"));
					mxjson.put("pc", dbgrid2.getColumnValueAsString(index[j], "yppc"));
					mxjson.put("sl", dbgrid2.getColumnValueAsString(index[j], "sl"));
					mxjson.put("ts", dbgrid2.getColumnValueAsString(index[j], "yyts"));
					mxjson.put("ypje", dbgrid2.getColumnValueAsString(index[j], "je")); 
					jsonarr.put(mxjson);
				}
				String kdsj = dao.getColumnValueAsString(i, "开单时间");
			    String cfzt = dao.getColumnValueAsString(i, "lx");
			    // An lx code outside these five leaves "cflx" out of the entry.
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
			ArrayList<String> jblist = (ArrayList<String>)paramap.get("jblist");
			JSONArray jbjar = new JSONArray();
			for(int i = 0;i < jblist.size(); i++){
				jbjar.put(jblist.get(i));
			}
			json.put("jzys", jzys);
			json.put("yymc", chosname);
			json.put("jzsj", jzsj);
			// The total is the column sum over all detail rows, not the sum of the
			// per-prescription amounts above.
			String zje = dbgrid2.getSumColumnValue("je");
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
	 * Loads everything a settlement needs into the given map. Order matters: choscode is read from
	 * the card record first, because every later query is keyed by it.
	 */
	private static HashMap<String, Object> jsbefore(String kls, String mzh, String useraccount, String username, int index, String ifls,
			ArrayList<String> cfhlist, HashMap<String, Object> maps){
		maps.put("kls", kls);
		maps.put("mzh", mzh);
		DxNormalDataManager yktlsdao = DaoCreator.getNormalDao("yktlsdao");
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
		// Uses choscode from above together with mzh to load the visit record.
		mzzbdao.reload(new Object[] { choscode, mzh });
		maps.put("mzzbdao", mzzbdao);
		maps.put("brname", mzzbdao.getColumnValueAsString("病人姓名"));
		maps.put("jb", mzzbdao.getColumnValueAsString("ICD10"));
		maps.put("jbmc", mzzbdao.getColumnValueAsString("疾病名称"));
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
		// "address" is set only when a row exists; otherwise the key is absent.
		if(getyhbaddressdao.getRowCount() > 0){
			maps.put("address", getyhbaddressdao.getColumnValueAsString("ADDRESS"));
		}
		
		Map<String, String> cflxdic = new HashMap<String, String>();

		cflxdic.put("0", "西药/中成药");
		cflxdic.put("1", "中草药");
		cflxdic.put("2", "诊疗项目");

		DxNormalDataManager newsavechufangdao = DaoCreator.getNormalDao("newsavechufangdao");
		newsavechufangdao.setNormalParameters(new Object[] { choscode });
		newsavechufangdao.reload();
		maps.put("newsavechufangdao", newsavechufangdao);
		//农合费用类别字典
		DxNormalDataManager nhfylbdao = DaoCreator.getNormalDao("nhfylbdao");
		nhfylbdao.reloadByDictionary("农合名称", "农合编码");
		maps.put("nhfylbdao", nhfylbdao);

		//获取医疗机构信息
		DxNormalDataManager getyljginfodao = DaoCreator.getNormalDao("getYljginfodao");
		getyljginfodao.setNormalParameters(new Object[]{choscode});
		getyljginfodao.reload();
		// The drug and item dictionaries below are keyed by this parent code, not by choscode.
		String parentcode = getyljginfodao.getColumnValueAsString("PARENTHOSCODE");
		maps.put("parentcode", parentcode);
		maps.put("zyjgbm", getyljginfodao.getColumnValueAsString("智业机构编码"));
		maps.put("license", getyljginfodao.getColumnValueAsString("licence"));

		DxNormalDataManager cunypzddic = DaoCreator.getNormalDao("cunypzddic");
		cunypzddic.setNormalParameters(new Object[] { parentcode });
		cunypzddic.reloadByDictionary(
				new String[] { "是否为国家基本药物", "农合编号", "农合名称", "剂型", "规格包装", "最小计价单位",
						"自付比例", "费用归类" }, "SNO");
		maps.put("cunypzddic", cunypzddic);

		DxNormalDataManager cunxmzddic = DaoCreator.getNormalDao("cunxmzddic");
		cunxmzddic.setNormalParameters(new Object[] { parentcode });
		cunxmzddic.reloadByDictionary(
				new String[] { "农合编码", "项目单位", "MZZFBL", "费用类别" }, "项目编码");

		//得到要处理的数据
		DxNormalDataManager dbgrid1 = DaoCreator.getNormalDao("newchufangdao");
		dbgrid1.setNormalParameters(new Object[] { choscode });
		dbgrid1.reload();
		maps.put("dbgrid1", dbgrid1);
		DxNormalDataManager dbgrid2 = DaoCreator.getNormalDao("newchufangmxdao");
		dbgrid2.setNormalParameters(new Object[] { choscode });
		dbgrid2.reload();
		maps.put("zt", "0");
		DxNormalDataManager dbgrid3 = DaoCreator.getNormalDao("dbgrid3dao");
		dbgrid3.reload();
		maps.put("dbgrid3", dbgrid3);
		maps.put("index", index);
		maps.put("func", "");
		// Called last, with every entry above already in the map.
		dbgrid1ReloadAction(maps);
		
		return maps;
	}
}

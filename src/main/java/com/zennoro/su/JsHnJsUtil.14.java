package com.zennoro.su;

import com.zennoro.su.IDUtils.IDCard;
import com.zennoro.su.hnjavatoxml.HnJavaToXmlUtil;
import com.zennoro.su.hnjavatoxml.HnJsUtil;
import com.zennoro.su.hnjavatoxml.HnXmlToJavaUtil;
import com.wat.core.config.DaoCreator;
import com.wat.core.dal.DxNormalDataManager;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Client for the Hainan settlement web services. Each step stores what it learns (region_id,
 * person_id, baoxiao_type) into the caller's paramap, so later steps and the caller read those
 * keys from that same map.
 */
public class JsHnJsUtil {
	
	/**
	 * Same routing as the single-region branch of hnNhGetdq, but for a given region_id, and the
	 * number is read from "sfzh" rather than "ylzh".
	 */
	private static HashMap<String, Object> getdq(HashMap<String, Object> paramap,String region_id){
		HashMap<String, Object> maps = new HashMap<String,Object>();
		
		paramap.put("region_id", region_id);
		String ylzh = paramap.get("sfzh") + "";
		
		// A non-empty result from IDCardValidate goes to the family lookup (BI011, then BI012); an
		// empty result goes to the direct person lookup (BI014).
		if (!"".equals(IDCard.IDCardValidate(ylzh))) {
			maps = hnCxjtxx(paramap);
		} else {
			maps = hnHzcx(paramap);
		}
		
		return maps;
		
	}

	/**
	 * Continues with a given baoxiao_type, as the single-type branch of hnHqbxlx does.
	 */
	private static HashMap<String, Object> getbxlx(HashMap<String, Object> paramap,String baoxiao_type){
		HashMap<String, Object> maps = new HashMap<String,Object>();
		paramap.put("baoxiao_type", baoxiao_type);

		maps = mzghSuccess("0","","","","",paramap);
		
		return maps;
		
	}
	
	
	private static String jscgcallback(HashMap<String, Object> paramap) {
		Object kfms = paramap.get("kfms");

		String jsms = paramap.get("jsms")+"";
		String bxlx = paramap.get("bxlx")+"";
		
		DxNormalDataManager cfmxbdao = DaoCreator.getNormalDao("cfmxbdao");
		cfmxbdao.reload(new Object[] { paramap.get("choscode")+"", paramap.get("kls")+"" });

		if ("1".equals(jsms) || "2".equals(jsms)) {
			if (bxlx.equals("1")) {
			}
		} else {
			DxNormalDataManager yktlsdao = (DxNormalDataManager) paramap.get("yktlsdao");
			String ylzh = paramap.get("ylzh")+"";
			String kls = paramap.get("kls")+"";
			String hhje = yktlsdao.getColumnValueAsString("已花费金额")+"";
			String czje = yktlsdao.getColumnValueAsString("充值总金额")+"";
			String ybzh = yktlsdao.getColumnValueAsString("医保结算金额")+"";
			String ybgr = yktlsdao.getColumnValueAsString("医保个人账户")+"";
			String nhje = yktlsdao.getColumnValueAsString("农合结算金额")+"";
			if (kfms.equals("1")) {
				// Float.parseFloat throws on an empty string, so blank insurance and cooperative
				// amounts are set to "0" before they are summed.
				if (ybzh.length() <= 0) {
					ybzh = "0";
				}
				if (ybgr.length() <= 0) {
					ybgr = "0";
				}
				if (nhje.length() <= 0) {
					nhje = "0";
				}
				// recharge total plus insurance and rural-cooperative settlement amounts
				czje = Float.toString(Float.parseFloat(czje) + Float.parseFloat(ybzh) + Float.parseFloat(ybgr)
						+ Float.parseFloat(nhje));
				float czjeValue = Float.parseFloat(czje);
				float hhjeValue = Float.parseFloat(hhje);
			}
		}

		return null;
	}

	
	private static HashMap<String,Object> hnNhGetdq(HashMap<String,Object> paramap){
		String hnurl =  paramap.get("hnurl")+"";
		HashMap<String,Object> maps = new HashMap<String,Object>();
		if (hnurl == null || hnurl.equals("") ){
			maps.put("errcode", "1");
			maps.put("errmsg", "海南结算服务地址未设置,无法结算,请先去医院综合参数设置!");
			return maps;
		}
		String reqXml = HnJavaToXmlUtil.getYySqdq();
		
		String resXml = HnJsUtil.invokRemoveWSDLByAxis(reqXml, hnurl, "BI001");
		if (resXml == null || "".equals(resXml)){
			maps.put("errcode", "1");
			maps.put("errmsg", "与服务链接出错!");
			return maps;
		}else{
			Object[] object = HnXmlToJavaUtil.xmlToBI001(resXml);
			String state = object[0]+"";
			if ("1".equals(state)){
				ArrayList<String[]> strns = (ArrayList<String[]>) object[1]; 
				// None authorised gives an error. Exactly one is picked automatically. With
				// several, the list and paramap come back under type "1" for a choice.
				if (strns.size() < 1){
					maps.put("errcode", "1");
					maps.put("errmsg", "当前医院授权地区数为0,请核实");
					return maps;
				}else if (strns.size() == 1){
					String id = strns.get(0)[0];
					String dzname = strns.get(0)[1];
					paramap.put("region_id", id);
					String ylzh = paramap.get("ylzh") +"";
					if (!"".equals(IDCard.IDCardValidate(ylzh))) {
						maps = hnCxjtxx(paramap);
					} else {
						maps = hnHzcx(paramap);
					}
				}else{
					maps.put("type", "1");
					maps.put("diqu", strns);
					maps.put("paramap",paramap);
					return maps;
				}
			}else{
				maps.put("errcode", "1");
				maps.put("errmsg", object[1]+"");
				return maps;
			}
		}
		
		return maps;
	}


	private static HashMap<String, Object> hnHzcx(HashMap<String, Object> paramap) {
		String ylzh = paramap.get("ylzh") + "";
		String region_id = paramap.get("region_id") + "";
		String reqXml = HnJavaToXmlUtil.getSfzXx(region_id, ylzh.toUpperCase());

		String url = paramap.get("hnurl") + "";
		String resXml = HnJsUtil.invokRemoveWSDLByAxis(reqXml, url, "BI014");
		HashMap<String, Object> maps = new HashMap<String, Object>();

		if (resXml == null || "".equals(resXml)) {
			maps.put("errcode", "1");
			maps.put("errmsg", "与服务链接出错!");
			return maps;
		} else {
			Object[] object = HnXmlToJavaUtil.xmlToBI014(resXml);
			String state = object[0] + "";
			if ("1".equals(state)) {
				ArrayList<String[]> strns = (ArrayList<String[]>) object[1];
				if (strns.size() < 1) {
					maps.put("errcode", "1");
					maps.put("errmsg",
							"地区选择错误,未找到当前患者");
				} else if (strns.size() >= 1) {
					// The person id is column 5 of the first row; any further rows are ignored.
					paramap.put("person_id", strns.get(0)[5]);
					maps = hnHqbxlx(paramap);
				}
			} else {
				maps.put("errcode", "1");
				maps.put("errmsg", object[1]);
			}
		}
		return maps;
	}

	private static HashMap<String, Object> hnHqbxlx(HashMap<String, Object> paramap) {
		String region_id = paramap.get("region_id") + "";
		String reqXml = HnJavaToXmlUtil.getHqnhBxlx("2", region_id);
		HashMap<String, Object> maps = new HashMap<String, Object>();

		String url = paramap.get("hnurl") + "";
		String resXml = HnJsUtil.invokRemoveWSDLByAxis(reqXml, url, "BI010");
		if (resXml == null || "".equals(resXml)) {
			maps.put("errcode", "1");
			maps.put("errmsg", "与服务链接出错!");
			return maps;
		} else {
			Object[] object = HnXmlToJavaUtil.xmlToBI010(resXml);
			String state = object[0] + "";
			if ("1".equals(state)) {
				ArrayList<String[]> strns = (ArrayList<String[]>) object[1];
				if (strns.size() < 1) {
					maps.put("errcode", "1");
					maps.put("errmsg",
							"当前地区报销类型数为0,请核实");
				} else if (strns.size() == 1) {
					String id = strns.get(0)[0];
					String name = strns.get(0)[1];
					paramap.put("baoxiao_type", id);
					maps = mzghSuccess("0", "", "", "", "", paramap);
				} else {
					// Several insurance types come back as type "2" with errcode "0". Unlike type
					// "1", paramap is not included.
					maps.put("errcode", "0");
					maps.put("errmsg", "成功");
					maps.put("type", "2");
					maps.put("diqu", strns);
				}
			} else {
				maps.put("errcode", "1");
				maps.put("errmsg", "所选择病种不在报销范围内，请选择其他病种进行报销!"+object[2]);
			}
		}
		return maps;
	}

	private static HashMap<String, Object> hnCxjtxx(HashMap<String, Object> paramap) {
		String ylzh = paramap.get("ylzh") + "";
		HashMap<String, Object> maps = new HashMap<String, Object>();
		String region_id = paramap.get("region_id") + "";
		String reqXml = HnJavaToXmlUtil.getHnzhJtxx(region_id, ylzh);

		String url = paramap.get("hnurl") + "";
		String resXml = HnJsUtil.invokRemoveWSDLByAxis(reqXml, url, "BI011");
		if (resXml == null || "".equals(resXml)) {
			maps.put("errcode", "1");
			maps.put("errmsg", "与服务链接出错!");
			return maps;
		} else {
			Object[] object = HnXmlToJavaUtil.xmlToBI011(resXml);
			String state = object[0] + "";
			if ("1".equals(state)) {
				ArrayList<String[]> strns = (ArrayList<String[]>) object[1];
				if (strns.size() < 1) {
					maps.put("errcode", "1");
					maps.put("errmsg",
							"地区选择错误,未找到当前患者家庭");
					return maps;
				} else if (strns.size() >= 1) {
					// The family id is column 1 of the first row; any further rows are ignored.
					String id = strns.get(0)[1];
					maps = hnCxjtcyxx(id, paramap);
					return maps;
				}
			} else {
				maps.put("errcode", "1");
				maps.put("errmsg", object[1]);
				return maps;
			}
		}
		return maps;
	}

	private static HashMap<String, Object> hnCxjtcyxx(String family_id, HashMap<String, Object> paramap) {
		String region_id = paramap.get("region_id") + "";

		String reqXml = HnJavaToXmlUtil.getJtbmJtcy(region_id, family_id);

		String url = paramap.get("hnurl") + "";
		String resXml = HnJsUtil.invokRemoveWSDLByAxis(reqXml, url, "BI012");
		HashMap<String, Object> maps = new HashMap<String, Object>();
		if (resXml == null || "".equals(resXml)) {
			maps.put("errcode", "1");
			maps.put("errmsg", "与服务链接出错!");
			return maps;
		} else {
			Object[] object = HnXmlToJavaUtil.xmlToBI012(resXml);
			String state = object[0] + "";
			if ("1".equals(state)) {
				ArrayList<String[]> strns = (ArrayList<String[]>) object[1];
				if (strns.size() < 1) {
					maps.put("errcode", "1");
					maps.put("errmsg", "当前家庭未找到人员信息");
					return maps;
				} else if (strns.size() >= 1) {
					String xm = paramap.get("xm") + "";
					boolean bool = false;
					// The loop does not break, so if several family members share the name, the
					// last one's person id wins.
					for (int i = 0; i < strns.size(); i++) {
						if (xm.equals(strns.get(i)[1])) {
							paramap.put("person_id", strns.get(i)[0]);
							bool = true;
						}
					}
					if (bool) {
						maps = hnHqbxlx(paramap);
						return maps;
					}else{
						maps.put("errcode", "1");
						maps.put("errmsg", "当前家庭中未找到名字为["+xm+"]的患者,请确认");
						return maps;
					}
				}

			} else {
				maps.put("errcode", "1");
				maps.put("errmsg", object[1] + "");
				return maps;
			}
		}
		return maps;
	}

	
	private static HashMap<String, Object> hnybgrzf(String ywbm, HashMap<String, Object> paramap) {
		// Cleared first so a failed lookup leaves no earlier value behind.
		paramap.put("hnybssxtbs", "");
		String grbh = "";
		String zjh = paramap.get("sfzh") + "";
		String jtbh = "";
		String xzlx = "";
		// Only the id number is filled, e.g. "|" + sfzh + "||" with the other three fields empty.
		String rc = grbh + "|" + zjh + "|" + jtbh + "|" + xzlx;

		HashMap<String, Object> maps = new HashMap<String, Object>();
		String resXML = hnYbString("1400", rc, "YB1400", paramap);
		if (resXML == null || "".equals(resXML)) {
			maps.put("errcode", "1");
			maps.put("errmsg", "服务连接出错!" );
			return maps;
		} else {
			Object[] ob = HnXmlToJavaUtil.xmlTo1400(resXML);
			String state = ob[0] + "";
			// This service reports success as "0", whereas the BI services use "1".
			if ("0".equals(state)) {
				String[] strarr = (String[]) ob[1];
				String strgrbh = strarr[0];
				String strid = strarr[2];
				String strname = strarr[3];
				String xtbs = strarr[29];
				// Stop if the insured name returned differs from the patient's name, before
				// anything is written to yktlsdao or paramap.
				if (!(strname.equals(paramap.get("xm")+""))) {
					maps.put("errcode", "1");
					maps.put("errmsg", "医保返回姓名与系统不一致,请确认!" );
					return maps;
				}
				DxNormalDataManager yktlsdao = (DxNormalDataManager) paramap.get("yktlsdao");
				yktlsdao.setColumnValue("医保号", strgrbh);
				paramap.put("yktlsdao", yktlsdao);
				paramap.put("hnybgrbh", strgrbh);
				paramap.put("hnybssxtbs", strarr[29]);
				if (ywbm.equals("2210")) {
					maps = hnYbMzdj(paramap);
				} else if (ywbm.equals("2240")) {
					maps = hnYbMzdjCx("1", "0", paramap);
				} else if (ywbm.equals("2320")) {
					maps = hnYbCfmxCx(paramap);
				} else if (ywbm.equals("2430")) {
					maps = hnYbFyjsCxqz(paramap);
				}
				// For a ywbm outside the four handled codes, the map is empty and carries no
				// errcode.
				return maps;
			} else {
				maps.put("errcode", "1");
				maps.put("errmsg", ob[1]);
				return maps;
			}
		}
	}

	
	private static HashMap<String, Object>  hnYbFyjsCxqz(HashMap<String, Object> paramap){
		String fyjsid =  "";
		DxNormalDataManager dbgrid1 = (DxNormalDataManager) paramap.get("dbgrid1");
		ArrayList<String> cfhlist = (ArrayList<String>) paramap.get("cfhlist");
		HashMap<String, Object> maps = new HashMap<String, Object>();
		
		// fyjsid takes the upload serial of the last grid row whose prescription number is in
		// cfhlist. If no row matches, it stays "".
		for (int i = 0; i < dbgrid1.getRowCount(); i++) {
			String cfh = dbgrid1.getColumnValueAsString(i, "处方号");
			if (cfhlist.contains(cfh)) {
				fyjsid = dbgrid1.getColumnValueAsString(i, "上报流水");
			}
		}
		DxNormalDataManager ybjsfindjlsdao = DaoCreator.getNormalDao("ybjsfindjlsdao");
		ybjsfindjlsdao.reload(new Object[]{paramap.get("choscode")+"",paramap.get("kls")+"",paramap.get("kbm")+"",fyjsid});
		
		if (ybjsfindjlsdao.getRowCount() <= 0) {
			maps.put("errcode", "1");
			maps.put("errmsg","当前未有可以门诊结算撤销的登记号,请检查!" );
			return maps;
		} 
		String jzlsh = ybjsfindjlsdao.getColumnValueAsString("门诊流水");
		// Both the visit serial and the registration number come from the same column.
		String djh = ybjsfindjlsdao.getColumnValueAsString("门诊流水");
		hnYbFyjsCx(fyjsid,jzlsh,djh,"1", paramap);
		
		return maps;

	}

}

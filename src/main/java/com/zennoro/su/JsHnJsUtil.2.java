package com.zennoro.su;
import com.wat.core.dal.DxNormalDataManager;
import com.wat.core.util.MathUtil;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsHnJsUtil {

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static float gethfje(String kls, String klx, String kbm, String hoscode) {
		float rt = 0f;
		DxNormalDataManager dao = new DxNormalDataManager(
				"select nvl(sum(金额),0) 金额  from 门诊处方明细表 where choscode=? and 处方号 in (select 处方号 from 门诊处方表 where choscode=? and 卡流水=?)");
		dao.declareParameter(Types.VARCHAR);
		dao.declareParameter(Types.VARCHAR);
		dao.declareParameter(Types.VARCHAR);
		dao.reload(new Object[] { hoscode, hoscode, kls });
		dao.first();
		float zje = dao.getColumnValueAsFloat("金额");

		dao = new DxNormalDataManager(
				"select sum(押金数额) yj from 押金表 a ,住院登记表 b where a.choscode=b.choscode and a.住院号=b.住院号  and 是否在院='1' and a.choscode=? and b.卡流水=?");
		dao.declareParameter(Types.VARCHAR);
		dao.declareParameter(Types.VARCHAR);
		dao.reload(new Object[] { hoscode, kls });
		dao.first();
		zje += dao.getColumnValueAsFloat("yj");

		dao = new DxNormalDataManager(
				"select nvl(sum(a.金额),0) 金额 from 住院处方明细表 a ,住院登记表 b where a.choscode=b.choscode and a.住院号=b.住院号  and 是否在院='0'and b.卡流水=?");
		dao.declareParameter(Types.VARCHAR);
		dao.reload(new Object[] { kls });
		dao.first();
		zje += dao.getColumnValueAsFloat("金额");

		dao = new DxNormalDataManager(
				"select sum(nvl(花费金额,0)) 花费金额 from 一卡通花费流水 where 卡流水 = ? and 门诊或住院  like '%体检%'");
		dao.declareParameter(Types.VARCHAR);
		dao.reload(new Object[] { kls });
		dao.first();
		zje += dao.getColumnValueAsFloat("花费金额");

		dao = new DxNormalDataManager(
				"select nvl(花费金额,0) 花费金额   from 一卡通花费流水 where 卡流水 = ? and 类型 like '%卡押金暂扣%'");
		dao.declareParameter(Types.VARCHAR);
		dao.reload(new Object[] { kls });
		dao.first();
		float bkyj = dao.getColumnValueAsFloat("花费金额");
		float kyj = bkyj;
		// The card deposit hold counts only for card numbers of 16 or more characters and card
		// types other than "4". kbm and klx must be non-null, or these checks throw.
		if (kbm.length() < 16) {
			kyj = 0f;
		}
		if (klx.equals("4")) {
			kyj = 0f;
		}
		rt = zje + kyj;
		return rt;
	}
	// 返回手机端处方 和 既往史列表
	private static JSONObject jsHqForPhone(HashMap<String, Object> paramap) {
		JSONObject json = new JSONObject();
		DxNormalDataManager dbgrid2 = (DxNormalDataManager) paramap.get("dbgrid2");
		DxNormalDataManager dao = (DxNormalDataManager) paramap.get("dbgrid1");
		JSONArray cfinfolb = new JSONArray();
		try {
			for (int i = 0; i < dao.getRowCount(); i++) {
				JSONObject joData = new JSONObject();

				String cfh = dao.getColumnValueAsString(i, "处方号");
				String je = "";
				// Row indexes in dbgrid2 whose cfh matches this prescription. With no matches, je
				// stays empty and becomes "0.00" below.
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
				// An lx code outside these five leaves cflx out of the item.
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
				if (je.length() == 0)
					je = "0.00";
				joData.put("je", je);
				joData.put("kdsj", kdsj);
				cfinfolb.put(joData);
			}
			String chosname = (String) paramap.get("chosname");
			String jzys = (String) paramap.get("jzys");
			String jzsj = (String) paramap.get("jzsj");

			// A null jblist throws here, so the fallback object below is returned.
			ArrayList<String> jblist = (ArrayList<String>) paramap.get("jblist");

			JSONArray jbjar = new JSONArray();
			for (int i = 0; i < jblist.size(); i++) {
				jbjar.put(jblist.get(i));
			}
			json.put("jzys", jzys);
			json.put("yymc", chosname);
			json.put("jzsj", jzsj);
			String zje = dbgrid2.getSumColumnValue("je");
			if ("".equals(zje))
				zje = "0.00";
			json.put("cflist", cfinfolb);
			json.put("jblist", jbjar);
			json.put("zje", zje);
			// Concatenation turns a missing kls or mzh into the string "null", not JSON null.
			json.put("kls", paramap.get("kls") + "");
			json.put("mzh", paramap.get("mzh") + "");
			json.put("zcyjs", "0");

		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the same keys are still written, with "null" placeholders and a zero
			// total, so the phone always receives every field.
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

	public static JSONObject doyjsForPhone(HashMap<String, Object> paramap) {
		return null;
	}

	private static HashMap<String, Object> domzghsk(HashMap<String, Object> paramap, DxNormalDataManager yktlsdao,
			ArrayList<String> cfhlist, String choscode, int k, String mzh, long btime, long etime, String useraccount,
			String username, String yllb, String ssje) {
		String cfh = "";
		String bxlx = (String) paramap.get("bxlx");
		DxNormalDataManager dbgrid1 = (DxNormalDataManager) paramap.get("dbgrid1");
		String name = yktlsdao.getColumnValueAsString("病人姓名");
		for (int i = 0; i < dbgrid1.getRowCount(); i++) {
			String cfhstr = dbgrid1.getColumnValueAsString(i, "处方号");
			// Each matching row overwrites jb, jbmc, kdsj and jblx in paramap, so the last
			// matching prescription in dbgrid1 order wins.
			if (cfhlist.contains(cfhstr)) {
				dbgrid1.getColumnValueAsString(i, "处方号");
				paramap.put("jb", dbgrid1.getColumnValueAsString(i, "jb"));
				paramap.put("jbmc", dbgrid1.getColumnValueAsString(i, "jbmc"));
				paramap.put("kdsj", dbgrid1.getColumnValueAsString(i, "开单时间"));
				paramap.put("jblx", dbgrid1.getColumnValueAsString(i, "jblx"));
				cfh += "'" + dbgrid1.getColumnValueAsString(i, "处方号") + "',";
			}
		}

		paramap.put("func", "");
		String p_chkupd = "0";
		String p_type = "1";

		String ylzh = paramap.get("ylzh") + "";
		paramap.put("iszhcx", "0");
		// jsms selects which settlement interface handles the registration
		String jsms = (String)paramap.get("jsms");
		HashMap<String,Object> maps = null;
		if (jsms.equals("1")){
			maps = jsNhZhyz(ylzh, name, paramap);
		}else if (jsms.equals("2")){
			// Mode "2" rejects an empty medical category before any interface is called.
			if (yllb == null || "".equals(yllb)){
				maps = new HashMap<String, Object>();
				maps.put("errcode", "1");
				maps.put("errmsg", "医疗类别不能为空");
				return maps;
			}
			// bxlx must be non-null. "0" uses hnNhGetdq and any other value uses hnybgrzf with
			// "2210".
			if (bxlx.equals("0")){
				maps = hnNhGetdq(paramap);
			}else{
				maps = hnybgrzf("2210", paramap);
			}
		}else{
			lyYbGhsq(ylzh,name,p_chkupd,p_type,paramap);
		}
		return maps;
	}

	private static HashMap<String, Object> queryAction(HashMap<String, Object> paramap, int i, long btime, long etime,
													   ArrayList<String> cfhlist) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		DxNormalDataManager dbgrid2 = (DxNormalDataManager) paramap.get("dbgrid2");

		DxNormalDataManager dbgrid3 = (DxNormalDataManager) paramap.get("dbgrid3");
		Timestamp btmp = new Timestamp(btime);
		Timestamp etmp = new Timestamp(etime);
		String kls = (String) paramap.get("kls");
		String yljg = (String) paramap.get("choscode");
		String choscode = (String) paramap.get("choscode");
		// Both detail grids are emptied before the master grid is reloaded, so they never keep
		// rows from an earlier query.
		dbgrid2.deleteAll();
		dbgrid3.deleteAll();
		String sqlString = "select '检' lx,处方号,to_char(开单时间,'yyyy-mm-dd') as 开单时间,上报流水,卡流水,开单科室 ks,'' jb,'' jbmc,'' jblx, 门诊号,nvl(iscxsb,'0') iscxsb from 门诊医嘱辅助检查表 where 卡流水=? and 开单时间 between ? and ?  "
				+ "union all " + "select (case when 处方状态='0' then '西' when 处方状态='1' and 颗粒剂='1' then '颗' else '中' end) lx,处方号,to_char(开单时间,'yyyy-mm-dd') as 开单时间,上报流水,卡流水,开单科室 ks,'' jb,'' jbmc,'' jblx,门诊号 ,nvl(iscxsb,'0') iscxsb from 门诊医嘱西中成处方表 where 卡流水=? and 开单时间  between ? and ?  "
				+ "union all "
				+ "select distinct '科' lx,处方号,to_char(登记时间,'yyyy-mm-dd') as 开单时间,上报流水,卡流水,执行科室 ks,'' jb,'' jbmc,'' jblx,门诊号 ,nvl(iscxsb,'0') iscxsb from 门诊医嘱科室记账表  where 卡流水=? and 登记时间  between ? and ? ";
		if (i == 0) {
			sqlString = "select '检' lx,处方号,to_char(开单时间,'yyyy-mm-dd') as 开单时间,上报流水,卡流水,开单科室 ks,'' jb,'' jbmc,'' jblx, 门诊号,nvl(iscxsb,'0') iscxsb from 门诊医嘱辅助检查表 where 卡流水=? and 开单时间 between ? and ?  and 上报流水 is null   "
					+ "union all "
					+ "select (case when 处方状态='0' then '西' when 处方状态='1' and 颗粒剂='1' then '颗' else '中' end) lx,处方号,to_char(开单时间,'yyyy-mm-dd') as 开单时间,上报流水,卡流水,开单科室 ks,'' jb,'' jbmc,'' jblx,门诊号,nvl(iscxsb,'0') iscxsb from 门诊医嘱西中成处方表 where 卡流水=? and 开单时间 between ? and ?  and 上报流水 is null   "
					+ "union all "
					+ "select distinct '科' lx,处方号,to_char(登记时间,'yyyy-mm-dd') as 开单时间,上报流水,卡流水,执行科室 ks,'' jb,'' jbmc,'' jblx,门诊号,nvl(iscxsb,'0') iscxsb  "
					+ "from 门诊医嘱科室记账表  where 卡流水=? and 登记时间  between ? and ?  and 上报流水 is null  ";
		} else if (i == 1) {
			sqlString = "select '检' lx,处方号,to_char(开单时间,'yyyy-mm-dd') as 开单时间,上报流水,卡流水,开单科室 ks,'' jb,'' jbmc,'' jblx,门诊号,nvl(iscxsb,'0') iscxsb from 门诊医嘱辅助检查表 where 卡流水=? and 开单时间 between ? and ?  and 上报流水 is not null  "
					+ "union all "
					+ "select (case when 处方状态='0' then '西' when 处方状态='1' and 颗粒剂='1' then '颗' else '中' end) lx,处方号,to_char(开单时间,'yyyy-mm-dd') as 开单时间,上报流水,卡流水,开单科室 ks,'' jb,'' jbmc,'' jblx,门诊号,nvl(iscxsb,'0') iscxsb from 门诊医嘱西中成处方表 where 卡流水=? and 开单时间 between ? and ? and 上报流水 is not null   "
					+ "union all "
					+ "select distinct '科' lx,处方号,to_char(登记时间,'yyyy-mm-dd') as 开单时间,上报流水,卡流水,执行科室 ks,'' jb,'' jbmc,'' jblx,门诊号 ,nvl(iscxsb,'0') iscxsb "
					+ "from 门诊医嘱科室记账表  where 卡流水=? and 登记时间  between ? and ? and 上报流水 is not null  ";
		}

		DxNormalDataManager dbgrid1  =  new DxNormalDataManager(sqlString);
		dbgrid1.declareParameter(Types.VARCHAR);
		dbgrid1.declareParameter(Types.TIMESTAMP);
		dbgrid1.declareParameter(Types.TIMESTAMP);
		dbgrid1.declareParameter(Types.VARCHAR);
		dbgrid1.declareParameter(Types.TIMESTAMP);
		dbgrid1.declareParameter(Types.TIMESTAMP);
		dbgrid1.declareParameter(Types.VARCHAR);
		dbgrid1.declareParameter(Types.TIMESTAMP);
		dbgrid1.declareParameter(Types.TIMESTAMP);
		// Each of the three union branches takes card number, start and end, so the nine values
		// must stay in this order.
		dbgrid1.reload(new Object[] { kls, btmp, etmp, kls, btmp, etmp, kls, btmp, etmp });
		DxNormalDataManager jbdao = (DxNormalDataManager) paramap.get("yzjbdao");
		for (int j = 0; j < dbgrid1.getRowCount(); j++) {
			String mzh = dbgrid1.getColumnValueAsString(j, "门诊号");
			if (jbdao.local("门诊号", mzh)) {
				dbgrid1.setColumnValue(j, "jb", jbdao.getColumnValue("ICD10"));
				dbgrid1.setColumnValue(j, "jbmc", jbdao.getColumnValue("疾病名称"));
				String jblx = jbdao.getColumnValueAsString("疾病类型");
				String tempjblx = "P";
				// 疾病类型 "1" or "2" maps to "T", and everything else maps to "P". Rows with no match
				// in jbdao keep empty diagnosis fields.
				if (jblx.equals("2") || jblx.equals("1")) {
					tempjblx = "T";
				}
				dbgrid1.setColumnValue(j, "jblx", tempjblx);
			}

		}
		dbgrid1.first();
		paramap.put("dbgrid1", dbgrid1);
		String jsczbz = (paramap.get("jsczbz")) + "";

		// Only when jsczbz is "0" are all loaded prescriptions appended to the caller's cfhlist.
		// The list is not cleared first, so repeated calls can add duplicates.
		if ("0".equals(jsczbz)) {
			for (int j = 0; j < dbgrid1.getRowCount(); j++) {
				String cfh = dbgrid1.getColumnValueAsString(j, "处方号");
				cfhlist.add(cfh);
			}
		}
		paramap.put("cfhlist", cfhlist);

		Object[] strs = dbgrid1selected(paramap);
		// Elements 3 and 4 of the selection result become errcode and errmsg.
		String flag =(String)strs[3];
		String msg = (String)strs[4];
		map.put("errcode", flag);
		map.put("errmsg", msg);
		return map;
	}
}

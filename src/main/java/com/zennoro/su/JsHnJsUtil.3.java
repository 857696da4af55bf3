package com.zennoro.su;
import com.wat.core.config.DaoCreator;
import com.wat.core.dal.DxNormalDataManager;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

public class JsHnJsUtil {

	// 查询门诊的诊疗项目，西药，药品信息,诊断信息，并存放哈希表
	private static HashMap<String, Object> queryMzhAction(HashMap<String, Object> paramap, String mzh, int i, ArrayList<String> cfhlist) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		DxNormalDataManager dbgrid2 = DaoCreator.getNormalDao("dbgrid2dao");
		dbgrid2.reload();
		DxNormalDataManager dbgrid3 = DaoCreator.getNormalDao("dbgrid3dao");
		dbgrid3.reload();
		String kls = (String) paramap.get("kls");
		String yljg = (String) paramap.get("choscode");
		String sqlString = "select '检' lx,处方号,to_char(开单时间,'yyyy-mm-dd') as 开单时间,上报流水,卡流水,开单科室 ks,'' jb,'' jbmc,'' jblx, 门诊号,"
				+ "nvl(iscxsb,'0') iscxsb from 门诊医嘱辅助检查表 where 卡流水=?   and 门诊号 = ? and choscode = ? " + " union all "
				+ "select (case when 处方状态='0' then '西' when 处方状态='1' and 颗粒剂='1' then '颗' else '中' end) lx,处方号,to_char(开单时间,'yyyy-mm-dd') as 开单时间,上报流水,卡流水,开单科室 ks,"
				+ "'' jb,'' jbmc,'' jblx,门诊号 ,nvl(iscxsb,'0') iscxsb from 门诊医嘱西中成处方表 where 卡流水=?  and 门诊号 = ? and choscode = ? "
				+ " union all select distinct '科' lx,处方号,to_char(登记时间,'yyyy-mm-dd') as 开单时间,上报流水,卡流水,执行科室 ks,"
				+ "'' jb,'' jbmc,'' jblx,门诊号 ,nvl(iscxsb,'0') iscxsb from 门诊医嘱科室记账表  where 卡流水=?   and 门诊号 = ? and choscode = ? ";
		// Each branch must keep the three union parts with the same columns in the same order, or
		// the union fails.
		if (i == 0) {
			sqlString = "select '检' lx,处方号,to_char(开单时间,'yyyy-mm-dd') as 开单时间,上报流水,卡流水,开单科室 ks,'' jb,'' jbmc,'' jblx, 门诊号,nvl(iscxsb,'0') iscxsb "
					+ "from 门诊医嘱辅助检查表 where 卡流水=?   and 门诊号 = ? and choscode = ? and 上报流水 is null   "
					+ "union all select (case when 处方状态='0' then '西' when 处方状态='1' and 颗粒剂='1' then '颗' else '中' end) lx,"
					+ "处方号,to_char(开单时间,'yyyy-mm-dd') as 开单时间,上报流水,卡流水,开单科室 ks,'' jb,'' jbmc,'' jblx,门诊号,"
					+ "nvl(iscxsb,'0') iscxsb from 门诊医嘱西中成处方表 where 卡流水=?  and 门诊号 = ? and choscode = ? and 上报流水 is null  "
					+ " union all select distinct '科' lx,处方号,to_char(登记时间,'yyyy-mm-dd') as 开单时间,上报流水,卡流水,执行科室 ks,"
					+ "'' jb,'' jbmc,'' jblx,门诊号,nvl(iscxsb,'0') iscxsb  from 门诊医嘱科室记账表  where 卡流水=?  and 门诊号 = ? and choscode = ?  and 上报流水 is null  ";

		} else if (i == 1) {
			sqlString = "select '检' lx,处方号,to_char(开单时间,'yyyy-mm-dd') as 开单时间,上报流水,卡流水,开单科室 ks,'' jb,'' jbmc,'' jblx,门诊号,nvl(iscxsb,'0') iscxsb "
					+ "from 门诊医嘱辅助检查表 where 卡流水=?   and 门诊号 = ? and choscode = ?  and 上报流水 is not null  " + "union all select "
					+ "(case when 处方状态='0' then '西' when 处方状态='1' and 颗粒剂='1' then '颗' else '中' end) lx,"
					+ "处方号,to_char(开单时间,'yyyy-mm-dd') as 开单时间,上报流水,卡流水,开单科室 ks,'' jb,'' jbmc,'' jblx,"
					+ "门诊号,nvl(iscxsb,'0') iscxsb from 门诊医嘱西中成处方表 where 卡流水=?  and 门诊号 = ? and choscode = ? and 上报流水 is not null   "
					+ "union all select distinct '科' lx,处方号,to_char(登记时间,'yyyy-mm-dd') as 开单时间,上报流水,卡流水,"
					+ "执行科室 ks,'' jb,'' jbmc,'' jblx,门诊号 ,nvl(iscxsb,'0') iscxsb from 门诊医嘱科室记账表  where 卡流水=?  and 门诊号 = ? and choscode = ?  and 上报流水 is not null  ";

		}
		DxNormalDataManager dbgrid1 = new DxNormalDataManager(sqlString);
		// Nine parameters, three for each union part, in the order 卡流水, 门诊号, choscode.
		dbgrid1.declareParameter(Types.VARCHAR);
		dbgrid1.declareParameter(Types.VARCHAR);
		dbgrid1.declareParameter(Types.VARCHAR);
		dbgrid1.declareParameter(Types.VARCHAR);
		dbgrid1.declareParameter(Types.VARCHAR);
		dbgrid1.declareParameter(Types.VARCHAR);
		dbgrid1.declareParameter(Types.VARCHAR);
		dbgrid1.declareParameter(Types.VARCHAR);
		dbgrid1.declareParameter(Types.VARCHAR);
		dbgrid1.reload(new Object[] { kls, mzh, yljg, kls, mzh, yljg, kls, mzh, yljg });

		DxNormalDataManager jbdao = (DxNormalDataManager) paramap.get("yzjbdao");
		for (int j = 0; j < dbgrid1.getRowCount(); j++) {// 判断一个处方下的诊疗项目的诊断情况
			// The lookup is keyed on the visit number, not on the row, so every row gets the same
			// diagnosis.
			if (jbdao.local("门诊号", mzh)) {
				dbgrid1.setColumnValue(j, "jb", jbdao.getColumnValue("ICD10"));
				dbgrid1.setColumnValue(j, "jbmc", jbdao.getColumnValue("疾病名称"));
				String jblx = jbdao.getColumnValueAsString("疾病类型");
				// 疾病类型 "1" or "2" becomes "T"; any other value becomes "P".
				String tempjblx = "P";
				if (jblx.equals("2") || jblx.equals("1")) {
					tempjblx = "T";
				}
				dbgrid1.setColumnValue(j, "jblx", tempjblx);
			}
		}
		// Moves the grid back to its first row before it is handed on through paramap.
		dbgrid1.first();
		paramap.put("dbgrid1", dbgrid1);
		// A missing jsczbz becomes the string "null", so prescription numbers are only collected
		// when it is exactly "0".
		String jsczbz = "" + paramap.get("jsczbz");// 结算操作标志
		if ("0".equals(jsczbz)) {// 收集全部处方号
			for (int j = 0; j < dbgrid1.getRowCount(); j++) {
				String cfh = dbgrid1.getColumnValueAsString(j, "处方号");
				// cfhlist is the caller's list and is only appended to, never cleared.
				cfhlist.add(cfh);
			}
		}
		paramap.put("cfhlist", cfhlist);
		Object[] strs = dbgrid1selected(paramap);
		// Slot 3 holds the error flag and slot 4 the message.
		String flag = (String) strs[3];
		String msg = (String) strs[4];
		map.put("errcode", flag);
		map.put("errmsg", msg);
		return map;
	}

}

package com.zennoro.su;
import com.wat.core.config.DaoCreator;
import com.wat.core.dal.DxNormalDataManager;
import java.util.HashMap;

/**
 * Builds the village outpatient prescription grid for the current visit from the drug and item
 * tables.
 */
public class JsCunJsUtil
{
	/**
	 * 按 index 设置村门诊处方查询语句，并放入 cunxyzcycfdao、cunzlxmcfdao
	 */
	private static void setSql(HashMap<String, Object> params)
	{
		// index must be set and hold an Integer, or unboxing throws. Any value other than 1 or 2
		// keeps the default queries.
		int group = (Integer) params.get("index");

		// The default query reads only rows not yet dispensed. It returns constant upload columns
		// so its column list matches the joined variants.
		String sqlString = "select 门诊号,处方号,处方类型,开单医师,开单科室,开单时间,发药状态,CHOSCODE,处方状态,总金额,贴数,"
				+ "是否允许全退药,中草药用法,RKEY,农合门诊编号,YLZMZLSH,处方号合并,'0' 上传标志,'' 上报流水,'0' 是否打印,'' 发票号码"
				+ " from 村门诊医嘱西中成处方表"
				+ " where choscode=? and 门诊号=?  and (发药状态 is null or 发药状态 != '1')";
		// 1 已发药且已上传
		if (group == 1)
		{
			// Inner join, so only prescriptions that are dispensed and have upload flag '1' come
			// back.
			sqlString = "select a.门诊号,a.处方号,a.处方类型,a.开单医师,a.开单科室,a.开单时间,a.发药状态,a.CHOSCODE,a.处方状态,a.总金额,a.贴数,"
					+ "a.是否允许全退药,a.中草药用法,a.RKEY,a.农合门诊编号,a.YLZMZLSH,a.处方号合并,"
					+ "b.上传标志,b.上报流水,b.是否打印,b.发票号码 from 村门诊医嘱西中成处方表 a,门诊处方表 b where a.choscode = b.choscode and a.处方号 = b.处方号 "
					+ "and a.门诊号 = b.门诊号 and a.choscode=? and a.门诊号=?  and a.发药状态 = '1' and b.上传标志 = '1'";
		}
		// 2 已上传、未上传
		else if (group == 2)
		{
			// Left join, so prescriptions with no 门诊处方表 match still come back with null upload
			// columns.
			sqlString = "select a.门诊号,a.处方号,a.处方类型,a.开单医师,a.开单科室,a.开单时间,a.发药状态,a.CHOSCODE,a.处方状态,a.总金额,a.贴数,"
					+ "a.是否允许全退药,a.中草药用法,a.RKEY,a.农合门诊编号,a.YLZMZLSH,a.处方号合并,"
					+ "b.上传标志,b.上报流水,b.是否打印,b.发票号码 from 村门诊医嘱西中成处方表 a left join 门诊处方表 b on a.choscode = b.choscode and a.处方号 = b.处方号 "
					+ "and a.门诊号 = b.门诊号 where a.choscode=? and a.门诊号=?";
		}
		DxNormalDataManager cunxyzcycfdao = DaoCreator
				.getNormalDao("cunxyzcycfdao");

		// Every variant binds choscode first and 门诊号 second, matching the parameter arrays in
		// dbgrid1ReloadAction.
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
					+ "and a.门诊号 = b.门诊号 where a.choscode=? and a.门诊号=? and a.执行状态 = '1' and b.上传标志 = '1'";
		}

		DxNormalDataManager cunzlxmcfdao = DaoCreator
				.getNormalDao("cunzlxmcfdao");

		cunzlxmcfdao.setSelect(sqlString, false);

		params.put("cunzlxmcfdao", cunzlxmcfdao);

	}

	/**
	 * Item rows are appended to the grid first, then drug rows. The grid is then handed on to
	 * dbgrid2ReloadAction.
	 */
	private static void dbgrid1ReloadAction(HashMap<String, Object> params)
	{

		DxNormalDataManager mzzbdao = (DxNormalDataManager) params
				.get("mzzbdao");
		// Reads the current row of mzzbdao, so that cursor must already be on the visit being
		// shown.
		String mzh = mzzbdao.getColumnValueAsString("门诊号");

		// setSql has to run first, because it puts the two daos into params that are read below.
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

		for (int i = 0; i < cunzlxmcfdao.getRowCount(); i++)
		{
			// Inserting at getRowCount appends, and absolute moves to the new row so the setters
			// below write to it.
			int row = dbgrid1.insert(dbgrid1.getRowCount());
			dbgrid1.absolute(row);
			dbgrid1.setCalcFieldValue("chk", "1");
			dbgrid1.setCalcFieldValue("cflx", "2"); // 1 药品 2 项目
			dbgrid1.setColumnValue("处方号", cunzlxmcfdao.getColumnValueAsString(i, "处方号"));
			dbgrid1.setColumnValue("门诊号", mzzbdao.getColumnValue("门诊号"));
			dbgrid1.setColumnValue("病人姓名", mzzbdao.getColumnValue("病人姓名"));
			dbgrid1.setColumnValue("病人性别", mzzbdao.getColumnValue("病人性别"));
			dbgrid1.setColumnValue("病人年龄", mzzbdao.getColumnValue("病人年龄"));
			dbgrid1.setColumnValue("处方科室", mzzbdao.getColumnValue("接诊科室"));
			dbgrid1.setColumnValue("处方医生", mzzbdao.getColumnValue("接诊医生"));
			dbgrid1.setColumnValue("处方日期", mzzbdao.getColumnValue("就诊时间"));
			dbgrid1.setColumnValue("总金额",
					cunzlxmcfdao.getColumnValue(i, "金额"));
			dbgrid1.setColumnValue("处方状态", "1");
			// String concatenation turns a null into the text "null", not an empty value.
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
			dbgrid1.setCalcFieldValue("chk", "1");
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
					cunxyzcycfdao.getColumnValue(i, "金额"));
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
		// The cursor goes back to the first row before the grid is stored and dbgrid2ReloadAction
		// runs.
		dbgrid1.first();
		params.put("dbgrid1", dbgrid1);

		dbgrid2ReloadAction(params);
	}

}

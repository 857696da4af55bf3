package com.zennoro.su;
import com.wat.core.config.DaoCreator;
import com.wat.core.dal.DxNormalDataManager;
import com.wat.core.util.MathUtil;
import com.wat.delphi.util.Delphi;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

@SuppressWarnings("unchecked")
public class JsHnJsUtil {

	//根据医生是否存在对应药房取最新价格
	private static String[] getNewje(HashMap<String, Object> paramap){
		DxNormalDataManager yishengyfszdao = DaoCreator.getNormalDao("yishengyfszdao");
		yishengyfszdao.reload(new Object[]{paramap.get("choscode"),"0","1","3","5"});
		String kls = new StringBuilder().append(paramap.get("kls")).toString();
		DxNormalDataManager dbgrid2 = (DxNormalDataManager)paramap.get("dbgrid2");
		String newzje = "0";
		String[] result = new String[]{"0",""};
		LinkedHashMap ypmap = new LinkedHashMap();
		LinkedHashMap ypjemap = new LinkedHashMap();
		for (int i = 0; i < dbgrid2.getRowCount(); i++) {
			String fybz = dbgrid2.getColumnValueAsString(i, "fybz");
			String lb = dbgrid2.getColumnValueAsString(i, "lb");
			if("0".equals(fybz) && "0".equals(lb)){
				String ypbh = dbgrid2.getColumnValueAsString(i, "bm");
				String sl = dbgrid2.getColumnValueAsString(i, "sl");
				String ys = dbgrid2.getColumnValueAsString(i, "ys");
				String kcsql = "";
				List<Object> kcparams = new ArrayList<Object>();
				if(!yishengyfszdao.local("USERACCOUNT", ys)){
					//如果医生没有对应药房 则去价格最新的库存价格 但药库不取  1=药库
					kcsql = new StringBuilder().append("select a.* from 库存药品 a ") 
												.append(" left join 药房表 d on a.仓库编号=d.ID and a.choscode=d.choscode")
												.append(" where (d.是否药库 !='1' or d.是否药库 is null) and a.choscode=?")
												.append(" and a.药品编号=?")
												.append(" and (nvl(库存数量,0)-nvl(冻结数量,0)) > 0 order by to_number(库存流水) asc")
												.toString();
					kcparams.add(paramap.get("choscode"));
					kcparams.add(ypbh);
				}else{
					String[] yfbhs = getdyckbh(ys, paramap);
					// With no warehouse ids, the in-list is only an empty string, so no stock row
					// is expected and the drug is reported as having no stock.
					String inStr =  "''";
					List<Object> yfparams = new ArrayList<Object>();
					if(null!=yfbhs && yfbhs.length!=0){
						inStr =  "";
						for (String yfbh : yfbhs) {
							inStr = new StringBuilder().append(inStr).append("?").append(",").toString();
							yfparams.add(yfbh);
						}
						// Drops the trailing comma, e.g. three ids give "?,?,?".
						inStr = inStr.substring(0,inStr.length()-1);
					}
					kcparams.add(paramap.get("choscode"));
					kcparams.add(ypbh);
					// Warehouse ids must follow choscode and ypbh to match the placeholder order
					// in the SQL.
					kcparams.addAll(yfparams);
					kcsql = new StringBuilder().append("select * from 库存药品  where choscode=?")
											   .append(" and 药品编号=?")
											   .append(" and 仓库编号  in (").append(inStr).append(")")
											   .append(" and (nvl(库存数量,0)-nvl(冻结数量,0)) > 0 order by to_number(库存流水) asc")
											   .toString();
				}
				DxNormalDataManager dqkcdao = new DxNormalDataManager(kcsql);
				dqkcdao.reload(kcparams.toArray());
				if(dqkcdao.getRowCount()>0){
					double kjsl = Double.parseDouble(sl);
					int isok = 0;
					for (int k = 0; k < dqkcdao.getRowCount(); k++) {
						double kcsl = dqkcdao.getColumnValueAsDouble(k,"库存数量");
						String kcls = dqkcdao.getColumnValueAsString(k,"库存流水");
						String kccb = dqkcdao.getColumnValueAsString(k,"库存成本");
						double kcdj = dqkcdao.getColumnValueAsDouble(k,"零售单价");
						// Remaining batch stock is tracked per batch and drug across all rows, so
						// two rows of the same drug draw down the same batches.
						String key = new StringBuilder().append(kcls).append("-").append(ypbh).toString();
						String[] v = new String[5];
						double sykcs = kcsl;
						if(ypmap.containsKey(key)){
							sykcs = Double.parseDouble(ypmap.get(key).toString());
						}
						// Batches already used up by earlier rows are skipped.
						if(sykcs > 0){
							if(kjsl <= sykcs){
								// Example: sl=5 with batches of 3 and 10 leaves 0 and 8, and the
								// price is the higher of the two batch prices.
								sykcs = Double.parseDouble(MathUtil.subtract(sykcs,kjsl));
								if(ypjemap.containsKey(ypbh)){
									double olddj = Double.parseDouble(ypjemap.get(ypbh).toString());
									if(kcdj > olddj){
										ypjemap.put(ypbh, kcdj);
									}
								}else{
									ypjemap.put(ypbh, kcdj);
								}
								ypmap.put(key, sykcs);
								isok = 1;
								break;
							}else{
								kjsl = Double.parseDouble(MathUtil.subtract(kjsl,sykcs));
								sykcs = 0;
								if(ypjemap.containsKey(ypbh)){
									double olddj = Double.parseDouble(ypjemap.get(ypbh).toString());
									if(kcdj > olddj){
										ypjemap.put(ypbh, kcdj);
									}
								}else{
									ypjemap.put(ypbh, kcdj);
								}
								ypmap.put(key, sykcs);
							}
						}
					}
					// All batches together could not cover sl; this returns before any dj or je is
					// written.
					if(isok == 0){
						return new String[]{"-1",new StringBuilder().append("药品编号：").append(ypbh).append("；药品名称：").append(dbgrid2.getColumnValueAsString(i, "MC")).append("库存数量不足！").toString()};
					}
				}else{
					return new String[]{"-1",new StringBuilder().append("药品编号：").append(ypbh).append("；药品名称：").append(dbgrid2.getColumnValueAsString(i, "MC")).append("无库存信息！").toString()};
				}
			}
		}
		String jsms = new StringBuilder().append(paramap.get("jsms")).toString();
		for (int i = 0; i < dbgrid2.getRowCount(); i++) {
			String fybz = dbgrid2.getColumnValueAsString(i, "fybz");
			String lb = dbgrid2.getColumnValueAsString(i, "lb");
			if("0".equals(fybz) && "0".equals(lb)){
				String ypbh = dbgrid2.getColumnValueAsString(i, "bm");
				String sl = dbgrid2.getColumnValueAsString(i, "sl");
				if(ypjemap.containsKey(ypbh)){
					double dj=Double.parseDouble(ypjemap.get(ypbh).toString());
					// je is sl times the highest batch price among the batches used, formatted to
					// two decimals.
					dbgrid2.setColumnValue(i, "dj",Double.valueOf(dj));
					dbgrid2.setColumnValue(i, "je",Delphi.format("0.00",MathUtil.multiply(sl, dj)));
				}
			}
		}
		DxNormalDataManager dbgrid3 = (DxNormalDataManager)paramap.get("dbgrid3");
		if(jsms.equals("1")){
			// Totals are rebuilt from dbgrid2 on each call rather than added to earlier ones.
			dbgrid3.deleteAll();
			for (int i = 0; i < dbgrid2.getRowCount(); i++) {
				String nhfybm = dbgrid2.getColumnValueAsString(i, "fybm");
				String nhfylb = dbgrid2.getColumnValueAsString(i, "fylb");
				if(!dbgrid3.local("fybm", nhfybm)){
					dbgrid3.absolute(dbgrid3.insert(dbgrid3.getRowCount()));
					dbgrid3.setColumnValue("fybm", nhfybm);
					dbgrid3.setColumnValue("fylb", nhfylb);
					dbgrid3.setColumnValue("je","0");
				}
				// The running total is kept in the current row of dbgrid3, which must be the row
				// for nhfybm.
				String je = MathUtil.add(dbgrid3.getColumnValueAsString("je"), dbgrid2.getColumnValueAsString(i, "je"));
				dbgrid3.setColumnValue("je", je);
			}
			return result;
		}else{
			return result;
		}
	}

	private static void lyYbGhsq(String ylzh, String name, String p_chkupd, String p_type, HashMap<String, Object> paramap) {
	}
}

package com.zennoro.su;

import com.wat.core.config.DaoCreator;
import com.wat.core.dal.DxNormalDataManager;
import com.wat.core.util.MathUtil;
import com.wat.delphi.util.Delphi;
import com.wat.delphi.util.SequenceUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class JsHnJsUtil {

	  private static String[] kcdj(DxNormalDataManager mzcfnewdao,DxNormalDataManager cfmxnewdao,DxNormalDataManager yktxflsdao,DxNormalDataManager kcxsjlbdao,LinkedHashMap ypmap,HashMap<String,Object> paramap){

			String kls = paramap.get("kls")+""; 
			String sbls = paramap.get("ylz_mzdjlsh")+""; 
			DxNormalDataManager dbgrid2 = (DxNormalDataManager) paramap.get("dbgrid2");
			Timestamp curTime = new Timestamp(System.currentTimeMillis());
			DxNormalDataManager yishengyfszdao = DaoCreator.getNormalDao("yishengyfszdao");
			// Loaded once per call; each drug row then looks up its doctor in these rows.
			yishengyfszdao.reload(new Object[]{paramap.get("choscode"),"0","1","3","5"}); 
			DxNormalDataManager yktlsdao = (DxNormalDataManager) paramap.get("yktlsdao");
			Object djybm = paramap.get("djybm");
	 		String djy="0";
			// Result code "0" means success, "1" means a price mismatch, "-1" means insufficient
			// stock; the second element is the message.
			String[] rt=new String[]{"0",""};
			if(djybm!=null&&!"".equals(djybm))
			{
				djy="1";
			}
			// Only rows whose fybz is "0" are processed; all others are ignored.
			for (int i = 0; i < dbgrid2.getRowCount(); i++) {
				String lx = dbgrid2.getColumnValueAsString(i, "lx").trim();
				String fybz = dbgrid2.getColumnValueAsString(i,"fybz");
				String lb =dbgrid2.getColumnValueAsString(i,"lb");
				if("0".equals(fybz)){
					String cfh =dbgrid2.getColumnValueAsString(i,"cfh");
					String bm = dbgrid2.getColumnValueAsString(i,"bm"); 
					String rkey =dbgrid2.getColumnValueAsString(i,"rkey");
					String je = dbgrid2.getColumnValueAsString(i, "je");
					// "-1" in rkey means no related record and is stored as empty.
					if("-1".equals(rkey))rkey="";
					if("0".equals(lb)){//药品
						String kcsqlString="";
						List<Object> kcparams = new ArrayList<Object>();
						kcparams.add(paramap.get("choscode")+"");
						kcparams.add(bm);
						String ys = dbgrid2.getColumnValueAsString(i, "ys");
						double kjsl=dbgrid2.getColumnValueAsDouble(i, "sl");
						double dj=dbgrid2.getColumnValueAsDouble(i, "dj");//单价
						String zje="0";
						// A prescribing doctor with no row in yishengyfszdao draws from any store
						// not flagged as warehouse. Otherwise only the stores from getdyckbh are
						// used.
						if(!yishengyfszdao.local("USERACCOUNT",ys)){
							kcsqlString="select a.库存数量,a.库存流水,a.库存成本,a.零售单价,nvl(a.冻结数量,0) 冻结数量 from 库存药品  a  left join 药房表 d on a.仓库编号=d.ID and a.choscode=d.choscode where (d.是否药库 !='1' or d.是否药库 is null) and a.choscode=? and a.药品编号=? and (nvl(库存数量,0)-nvl(冻结数量,0)) > 0 order by to_number(库存流水) asc";
						}else{
							String[] yfbhs = getdyckbh(ys,paramap);
							// Without store numbers the IN list gets one literal and no
							// parameters, so placeholders still match kcparams.
							String inStr="''";
							if(yfbhs!=null&&yfbhs.length!=0){
								inStr = "";
								for (String yfbh : yfbhs) {
									inStr+="?"+",";
									kcparams.add(yfbh);
								}
								// Drops the trailing comma, e.g. three stores give "?,?,?". Their
								// values follow choscode and bm in kcparams, matching placeholder
								// order.
								inStr=inStr.substring(0, inStr.length()-1);
							}
							kcsqlString="select nvl(a.库存数量,0) 库存数量,a.库存流水,a.库存成本,a.零售单价,nvl(a.冻结数量,0) 冻结数量 from 库存药品   a where choscode=? and 药品编号=? and 仓库编号  in ("+inStr+") and (nvl(库存数量,0)-nvl(冻结数量,0)) > 0 order by to_number(库存流水) asc";
						}
						DxNormalDataManager dqkcdao = new DxNormalDataManager(kcsqlString); 
						dqkcdao.reload(kcparams.toArray());
						if(dqkcdao.getRowCount()>0){
							int isok=0;
							for (int k = 0; k < dqkcdao.getRowCount(); k++) {
								double kcsl = dqkcdao.getColumnValueAsDouble(k, "库存数量");
								String kcls = dqkcdao.getColumnValueAsString(k, "库存流水");
								dqkcdao.getColumnValueAsString(k, "库存成本");
								double kcdj = dqkcdao.getColumnValueAsDouble(k, "零售单价");
								String djsl = dqkcdao.getColumnValueAsString(k, "冻结数量");
								// Any batch whose retail price is above the row's unit price
								// aborts the whole call with code "1".
								if (kcdj>dj) { 
									return new String[]{"1","药品编号:"+bm+";药品名称："+dbgrid2.getColumnValueAsString(i, "mc")+"该批次库存不够，冲销并重新结算。"}; 
								}
								String key=kcls+"-"+bm;
								String[] v = new String[7];
								double sykcs=kcsl;
								double ydjsl=0;
								// ypmap carries each batch's remaining quantity across grid rows,
								// keyed "batch-drugcode". The value holds seven "&"-joined fields:
								// 0 code, 1 remaining, 2 batch, 3 original stock, 4 choscode, 5
								// allocated so far, 6 frozen. On first sight of a batch, remaining
								// starts from the queried 库存数量.
								if(ypmap.containsKey(key)){
									  String value = ypmap.get(key).toString();
									  v=value.split("&");
									  sykcs=Double.parseDouble(v[1]);
									  ydjsl=Double.parseDouble(v[5]);//已冻结数量
								}
								// Batches are consumed oldest serial first, and kjsl shrinks to
								// what is still needed. Example: need 10, batch A has 6, batch B
								// has 8. A gives 6 (kjsl becomes 4), B gives 4 and keeps 4 in
								// ypmap.
								double tempsl=kjsl;
								// A batch already used up by earlier rows in ypmap is skipped even
								// though the query returned it.
								if(sykcs>0){
									if(kjsl<=sykcs){//当前批次剩余库存足够扣减
										sykcs = Double.parseDouble(MathUtil.subtract(sykcs, kjsl)) ;
										tempsl=kjsl;
										ydjsl=ydjsl+kjsl;
										isok=1;
									}else{
										kjsl = Double.parseDouble(MathUtil.subtract(kjsl, sykcs)) ;
										tempsl=sykcs;
										ydjsl=ydjsl+sykcs;
										sykcs=0;

									}
									long seq = SequenceUtil.getNextId("门诊处方明细表");
									String tempje = Delphi.format("0.00", MathUtil.multiply(tempsl,dj));
									zje=MathUtil.add(zje, tempje);
									cfmxnewdao.absolute(cfmxnewdao.insert(cfmxnewdao.getRowCount()));
									cfmxnewdao.setColumnValue("自动编码",seq);
									cfmxnewdao.setColumnValue("关联ID",rkey);
									cfmxnewdao.setColumnValue("处方号",cfh);
									cfmxnewdao.setColumnValue("标志", lb);//目前是否药品药品0 
									cfmxnewdao.setColumnValue("编码", bm);
									cfmxnewdao.setColumnValue("名称", dbgrid2.getColumnValueAsString(i, "mc") );
									cfmxnewdao.setColumnValue("规格", dbgrid2.getColumnValueAsString(i, "gg"));
									cfmxnewdao.setColumnValue("单位", dbgrid2.getColumnValueAsString(i, "dw"));
									cfmxnewdao.setColumnValue("数量", tempsl);
									cfmxnewdao.setColumnValue("价格",dj);
									cfmxnewdao.setColumnValue("金额", tempje);
									cfmxnewdao.setColumnValue("费用类别", dbgrid2.getColumnValueAsString(i,"ylfylb"));
									cfmxnewdao.setColumnValue("药品辅助编码", kcls);
									cfmxnewdao.setColumnValue("操作员", paramap.get("useraccount")+"");
									cfmxnewdao.setColumnValue("核算科室", paramap.get("userssks")+"");
									cfmxnewdao.setColumnValue("农合名称", dbgrid2.getColumnValueAsString(i,"nhmc"));
									cfmxnewdao.setColumnValue("农合编码", dbgrid2.getColumnValueAsString(i,"nhbm"));
									cfmxnewdao.setColumnValue("执行单价", dbgrid2.getColumnValueAsString(i,"dj"));
									cfmxnewdao.setColumnValue("处方科室",dbgrid2.getColumnValueAsString(i, "ks"));
									cfmxnewdao.setColumnValue("处方医生",dbgrid2.getColumnValueAsString(i, "ys"));
									cfmxnewdao.setColumnValue("处方时间",curTime);//处方时间
									cfmxnewdao.setColumnValue("CHOSCODE",paramap.get("choscode")+"");
									cfmxnewdao.setColumnValue("科室记账", "0");
									cfmxnewdao.setColumnValue("发药状态", "0");
									cfmxnewdao.setColumnValue("ISZF", "0");
									cfmxnewdao.setColumnValue("是否预扣费", "1");
									cfmxnewdao.setColumnValue("kls", kls);

									if(ypmap.containsKey(key)){
										ypmap.put(key, v[0]+"&"+sykcs+"&"+v[2]+"&"+v[3]+"&"+v[4]+"&"+ydjsl+"&"+v[6]);//更新map 可用数量和已扣数量
									}else{
										ypmap.put(key, bm+"&"+sykcs+"&"+kcls+"&"+kcsl+"&"+paramap.get("choscode")+"&"+ydjsl+"&"+djsl);
									}
									long zdbm = SequenceUtil.getNextId("库存销售记录表"); 
									kcxsjlbdao.absolute(kcxsjlbdao.insert(kcxsjlbdao.getRowCount()));
									kcxsjlbdao.setColumnValue("药品编号",bm);
									kcxsjlbdao.setColumnValue("库存流水", kcls);
									kcxsjlbdao.setColumnValue("CHOSCODE", paramap.get("choscode")+"");
									kcxsjlbdao.setColumnValue("处方号", cfh);
									kcxsjlbdao.setColumnValue("销售类型","门诊发药");
									// Stock leaves as a negative quantity, e.g. 4 is written as
									// -4.
									kcxsjlbdao.setColumnValue("数量", MathUtil.multiply(tempsl,-1));
									kcxsjlbdao.setColumnValue("自动编号", zdbm);
									kcxsjlbdao.setColumnValue("操作时间", curTime);
									kcxsjlbdao.setColumnValue("操作人", paramap.get("useraccount")+"");
									kcxsjlbdao.setColumnValue("卡流水", yktlsdao.getColumnValue("流水号"));
									kcxsjlbdao.setColumnValue("病人姓名", yktlsdao.getColumnValue("病人姓名"));
									// Links the sales record to the detail row through the same
									// sequence value.
									kcxsjlbdao.setColumnValue("费用ID", seq);  
								}
								// Each batch portion is priced and rounded separately, so the last
								// detail row absorbs the difference and the rows sum to the grid
								// amount je. Example: je 1.00 split into three rows of 0.33; the
								// last row becomes 0.34.
								if(isok==1){
									// The current row of cfmxnewdao is the one just inserted,
									// because absolute() moved to it.
									String tempje = cfmxnewdao.getColumnValueAsString("金额");
									cfmxnewdao.setColumnValue("金额", MathUtil.add(tempje, MathUtil.subtract(je, zje)));
									break;
								} 
							} 
							// Running out of batches returns "-1". Detail rows, sales records and
							// ypmap entries already written for this item stay in place.
							if(isok==0){ 
								return new String[]{"-1","药品编号："+bm+"；药品名称："+dbgrid2.getColumnValueAsString(i, "MC")+"库存数量不足！"};
							}
						}
						else{ 
							return new String[]{"-1","药品编号："+bm+"；药品名称："+dbgrid2.getColumnValueAsString(i, "MC")+"库存数量不足！"};
						} 
					}else{//诊疗
						// Treatment items take quantity, price and amount straight from the grid,
						// with no stock check.
						long seq=SequenceUtil.getNextId("门诊处方明细表");
						cfmxnewdao.absolute(cfmxnewdao.insert(cfmxnewdao.getRowCount()));
						cfmxnewdao.setColumnValue("自动编码",seq);
						cfmxnewdao.setColumnValue("关联ID",rkey);
						cfmxnewdao.setColumnValue("处方号",cfh);
						cfmxnewdao.setColumnValue("标志", lb);//目前是否药品药品0 
						cfmxnewdao.setColumnValue("编码", bm);
						cfmxnewdao.setColumnValue("名称", dbgrid2.getColumnValueAsString(i, "mc") );
						cfmxnewdao.setColumnValue("规格", dbgrid2.getColumnValueAsString(i, "gg"));
						cfmxnewdao.setColumnValue("单位", dbgrid2.getColumnValueAsString(i, "dw"));
						cfmxnewdao.setColumnValue("数量", dbgrid2.getColumnValueAsString(i,"sl"));
						cfmxnewdao.setColumnValue("价格", dbgrid2.getColumnValueAsString(i, "dj"));
						cfmxnewdao.setColumnValue("金额", je);
						cfmxnewdao.setColumnValue("费用类别", dbgrid2.getColumnValueAsString(i,"ylfylb"));
						cfmxnewdao.setColumnValue("发药状态", "0");
						cfmxnewdao.setColumnValue("药品辅助编码", bm);
						cfmxnewdao.setColumnValue("操作员", paramap.get("useraccount")+"");
						cfmxnewdao.setColumnValue("核算科室", paramap.get("userssks")+"");
						cfmxnewdao.setColumnValue("农合名称", dbgrid2.getColumnValueAsString(i,"nhmc"));
						cfmxnewdao.setColumnValue("农合编码", dbgrid2.getColumnValueAsString(i,"nhbm"));
						cfmxnewdao.setColumnValue("执行单价", dbgrid2.getColumnValueAsString(i,"dj"));
						cfmxnewdao.setColumnValue("处方科室",dbgrid2.getColumnValueAsString(i, "ks"));
						cfmxnewdao.setColumnValue("处方医生",dbgrid2.getColumnValueAsString(i, "ys"));
						cfmxnewdao.setColumnValue("处方时间",curTime);//处方时间
						cfmxnewdao.setColumnValue("CHOSCODE",paramap.get("choscode")+"");
						cfmxnewdao.setColumnValue("ISZF","0");
						cfmxnewdao.setColumnValue("是否预扣费","1");
						cfmxnewdao.setColumnValue("kls", kls);
						// Rows of type "科" are flagged for department accounting.
						if(lx.equals("科"))
							cfmxnewdao.setColumnValue("科室记账", "1");
						else
							cfmxnewdao.setColumnValue("科室记账", "0");
					}
					// One header per prescription number; later rows of the same prescription add
					// je to all three totals.
					if(mzcfnewdao.local("处方号", cfh)){
						mzcfnewdao.setColumnValue("总金额", MathUtil.add(mzcfnewdao.getColumnValue("总金额"), je));
						mzcfnewdao.setColumnValue("实收金额", MathUtil.add(mzcfnewdao.getColumnValue("实收金额"), je));
						mzcfnewdao.setColumnValue("执行金额", MathUtil.add(mzcfnewdao.getColumnValue("执行金额"), je));//执行金额
						mzcfnewdao.setColumnValue("上传标志", "1");
						mzcfnewdao.setColumnValue("上报流水", sbls);
					}
					else{
						mzcfnewdao.absolute(mzcfnewdao.insert(mzcfnewdao.getRowCount()));
						mzcfnewdao.setColumnValue("处方号",cfh);
						mzcfnewdao.setColumnValue("病人姓名", yktlsdao.getColumnValue("病人姓名"));
						mzcfnewdao.setColumnValue("病人性别", yktlsdao.getColumnValue("病人性别"));
						mzcfnewdao.setColumnValue("病人年龄", yktlsdao.getColumnValue("病人年龄"));
						mzcfnewdao.setColumnValue("处方科室", dbgrid2.getColumnValue(i, "ks"));
						mzcfnewdao.setColumnValue("处方医生", dbgrid2.getColumnValue(i, "ys"));
						mzcfnewdao.setColumnValue("处方日期", dbgrid2.getColumnValue(i, "rq"));
						mzcfnewdao.setColumnValue("总金额", je);
						mzcfnewdao.setColumnValue("是否结算", "1");
						mzcfnewdao.setColumnValue("处方状态", "1");
						mzcfnewdao.setColumnValue("上传标志", "1");
						mzcfnewdao.setColumnValue("操作员",  paramap.get("useraccount")+"");
						mzcfnewdao.setColumnValue("实收金额",  je);
						mzcfnewdao.setColumnValue("执行金额", je);//执行金额
						mzcfnewdao.setColumnValue("CHOSCODE", paramap.get("choscode")+"");
						mzcfnewdao.setColumnValue("卡流水", kls);
						mzcfnewdao.setColumnValue("卡编号", yktlsdao.getColumnValue("卡编码"));
						mzcfnewdao.setColumnValue("上报流水", sbls);
					}

					//卡消费流水：科室记账按类型和处方号合并，其余按处方号合并
					if(lx.equals("科")){
						if(yktxflsdao.local(new String[]{"类型","处方号"}, new String[]{"科室记账",cfh})){
							String yje= yktxflsdao.getColumnValueAsString("花费金额");
							yktxflsdao.setColumnValue("花费金额", MathUtil.add(je, yje));
						}
						else{
							yktxflsdao.absolute(yktxflsdao.insert(yktxflsdao.getRowCount()));
							yktxflsdao.setColumnValue("卡流水",kls);
							yktxflsdao.setColumnValue("卡编码",yktlsdao.getColumnValue("卡编码"));
							yktxflsdao.setColumnValue("类型","科室记账");
							yktxflsdao.setColumnValue("花费金额", je);
							yktxflsdao.setColumnValue("门诊或住院", "门诊");
							yktxflsdao.setColumnValue("choscode",paramap.get("choscode")+"");
							yktxflsdao.setColumnValue("病人姓名",yktlsdao.getColumnValue("病人姓名"));
							yktxflsdao.setColumnValue("流水日期",curTime);
							yktxflsdao.setColumnValue("处方号",cfh);
						}
					}else{
						// Non-ward rows store the prescription number itself as 类型, so looking up
						// 类型 finds the earlier entry.
						if(yktxflsdao.local("类型", cfh)){
							String yje = yktxflsdao.getColumnValueAsString("花费金额");
							yktxflsdao.setColumnValue("花费金额",  MathUtil.add(je, yje));
						}
						else{
							yktxflsdao.absolute(yktxflsdao.insert(yktxflsdao.getRowCount()));
							yktxflsdao.setColumnValue("卡流水",kls);
							yktxflsdao.setColumnValue("卡编码",yktlsdao.getColumnValue("卡编码"));
							yktxflsdao.setColumnValue("类型", cfh);
							yktxflsdao.setColumnValue("花费金额", je);
							yktxflsdao.setColumnValue("门诊或住院", "门诊");
							yktxflsdao.setColumnValue("choscode", paramap.get("choscode")+"");
							yktxflsdao.setColumnValue("病人姓名",yktlsdao.getColumnValue("病人姓名"));
							yktxflsdao.setColumnValue("流水日期", curTime);
							yktxflsdao.setColumnValue("处方号",cfh);
						}
					}

				}
			}
			return rt;
					
		}


  }

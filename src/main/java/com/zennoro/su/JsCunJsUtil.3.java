package com.zennoro.su;
import com.wat.core.config.DaoCreator;
import com.wat.core.dal.DxNormalDataManager;
import com.wat.core.util.MathUtil;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

public class JsCunJsUtil {

    //处方明细形象化
    private static void dbgrid2ReloadAction(HashMap<String,Object> paramap ){
        // The list comes from the caller and is extended in place, so added numbers stay visible
        // in paramap afterwards. A missing list fails at the first add or contains.
        ArrayList<String> cfhlist=(ArrayList<String>)paramap.get("cfhlist");
        DxNormalDataManager dbgrid2=DaoCreator.getNormalDao("newchufangmxdao");
        DxNormalDataManager dbgrid1 = (DxNormalDataManager) paramap.get("dbgrid1");
        // The reload runs before any rows are appended, so rows built here come after whatever the
        // reload loaded.
        dbgrid2.reload();
        String jsczbz=paramap.get("jsczbz")+"";
        // With flag "0", every prescription number in dbgrid1 is added; otherwise only numbers
        // already in the list are processed. Appending null gives "null", so a missing flag never
        // counts as "0".
        if("0".equals(jsczbz)){
            for(int i=0;i<dbgrid1.getRowCount();i++){
                String cfh=dbgrid1.getColumnValueAsString(i, "处方号");
                cfhlist.add(cfh);
            }
        }
        DxNormalDataManager cunypzddic=(DxNormalDataManager)paramap.get("cunypzddic");
        DxNormalDataManager cunxmzddic=(DxNormalDataManager)paramap.get("cunxmzddic");
        DxNormalDataManager mzzbdao=(DxNormalDataManager)paramap.get("mzzbdao");
        // The outpatient number is read from the current row of mzzbdao and is shared by every
        // detail query below.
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
                // Parameter order is choscode, outpatient number, prescription number, then the
                // header rkey. The drug detail query uses the same order.
                cunzlxmcfmxdao.setNormalParameters(new Object[]{paramap.get("choscode")+"", mzh,cfh,
                        cunzlxmcfdao.getColumnValueAsString(i,"rkey")});
                cunzlxmcfmxdao.reload();
                // This is overwritten on each matching prescription, so after the loop it holds
                // the detail set of the last one processed.
                paramap.put("cunzlxmcfmxdao", cunzlxmcfmxdao);
                for(int num=0;num<cunzlxmcfmxdao.getRowCount();num++){
                    String sfdxmmx=cunzlxmcfmxdao.getColumnValueAsString(num,"是否大项目明细");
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
                        // The query binds choscode to the parentcode value rather than choscode,
                        // and every member item of the big item gets the detail row's quantity.
                        // Because of the left joins, a big item with no members still yields one
                        // row whose item fields are empty.
                        dao.reload(new Object[]{hos,dxmid});
                        // A big-item detail row whose query returns nothing adds no row to the
                        // grid.
                        if(dao.getRowCount()>0){
                            for(int j=0;j<dao.getRowCount();j++){
                                // Insert at the current row count appends a row, and absolute
                                // moves the cursor onto it. This must come first because the
                                // following set calls write to the current row.
                                dbgrid2.absolute(dbgrid2.insert(dbgrid2.getRowCount()));
                                dbgrid2.setCalcFieldValue("cflx", "2");
                                dbgrid2.setColumnValue("处方号", cfh);
                                // Item rows carry 标志 "1" and cflx "2", while drug rows carry 标志
                                // "0" and take cflx from 处方状态.
                                dbgrid2.setColumnValue("标志", "1");
                                dbgrid2.setColumnValue("编码",dao.getColumnValueAsString(j, "项目编码"));
                                dbgrid2.setColumnValue("名称",dao.getColumnValueAsString(j, "项目名称"));
                                dbgrid2.setColumnValue("单位", dao.getColumnValueAsString(j, "项目单位"));
                                String sl=cunzlxmcfmxdao.getColumnValueAsString(num,"数量");
                                System.out.println("数量:"+sl);
                                dbgrid2.setColumnValue("数量",sl );
                                dbgrid2.setColumnValue("价格", dao.getColumnValueAsString(j, "项目价格"));
                                dbgrid2.setColumnValue("规格", "");
                                // Here the amount is recomputed as the member price times the
                                // detail quantity; for example, price 12.5 and quantity 2 give 25.
                                // The plain branch instead copies the stored 核算金额.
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
                String cflx=cunxyzcycfdao.getColumnValueAsString(i, "处方状态");
                DxNormalDataManager cunypcfmxdao=DaoCreator.getNormalDao("cunypcfmxdao");
                cunypcfmxdao.setNormalParameters(new Object[]{paramap.get("choscode")+"", mzh,cfh,
                        cunxyzcycfdao.getColumnValueAsString(i, "rkey")});
                cunypcfmxdao.reload();
                for(int num=0;num<cunypcfmxdao.getRowCount();num++){
                    // The multiplier stays 1 unless 处方状态 is "1". In that case both quantity and
                    // amount are scaled by 贴数; for example, 贴数 3 with 数量 10 and 核算金额 4.5 gives 30
                    // and 13.5.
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
        // The rebuilt grid must be in paramap before the next step runs, since that step receives
        // only paramap.
        paramap.put("dbgrid2", dbgrid2);
        dbgrid3ReloadAction(paramap);
    }

    private void button4Action(HashMap<String,Object> paramap){

        String zt=paramap.get("zt")+"";
        // The flag is set to "1" before domzghsk runs, so later calls return at once. Nothing here
        // sets it back, and a missing flag reads as "null", which lets the call proceed.
        if("1".equals(zt)){
            return ;
        }
        DxNormalDataManager dbgrid1 = (DxNormalDataManager)paramap.get("dbgrid1");
        paramap.put("zt", "1");
        domzghsk(paramap);

    }
}

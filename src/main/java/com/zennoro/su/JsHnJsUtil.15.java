package com.zennoro.su;

import com.zennoro.su.hnjavatoxml.HnXmlToJavaUtil;
import com.wat.core.config.DaoCreator;
import com.wat.core.dal.DxNormalDataManager;
import com.wat.core.util.MathUtil;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

public class JsHnJsUtil {
    private static HashMap<String,Object> hnYbMzdj(HashMap<String, Object> paramap) {
        String[] str=new String[] {"1","1000"};
        HashMap<String,Object> maps=new HashMap<String,Object>();
        // The initial pair is always replaced by the first call. The loop stops early when the
        // status is "1". After three tries without "1", the last returned pair is still used.
        for (int j = 0; j < 3; j++) {
           str=Utils.getMaxHnYbJyLsh(paramap.get("choscode")+"","HN"+paramap.get("mzh"));
           if("1".equals(str[0])){
               break;
           }
        }
        DxNormalDataManager ybjsfindmzhdao=(DxNormalDataManager)DaoCreator.getNormalDao("ybjsfindmzhdao");
        // The "%" suffix lets this query match the outpatient serials built below, which start
        // with mzh.
        ybjsfindmzhdao.reload(new Object[]{paramap.get("choscode")+"",paramap.get("kls"),paramap.get("kbm"),paramap.get("mzh")+"%"});
        // For an existing registration, the prescription details are revoked through 2320 and
        // success is reported, without calling 2210 again.
        if(ybjsfindmzhdao.getRowCount()>0){//已登记则撤销处方明细后写入挂号成功
        	//获取过挂号流水号
        	String jzdjid=ybjsfindmzhdao.getColumnValueAsString("挂号流水");
        	String jzlsh=ybjsfindmzhdao.getColumnValueAsString("门诊流水");
        	String jylsh = "";
        	String cfmxid = "";
        	String jbr = paramap.get("username")+"";
        	String cfh = "";
        	//组装请求
        	String rc="";
        	DxNormalDataManager dbgrid1=(DxNormalDataManager)paramap.get("dbgrid1");
        		for (int i = 0; i < dbgrid1.getRowCount(); i++) {
        			// Each segment is jzdjid|jzlsh|jylsh|cfmxid|jbr|cfh and ends with "$". One
        			// segment is added per grid row.
        			rc=rc+jzdjid+"|"+jzlsh+"|"+jylsh+"|"+cfmxid+"|"+jbr+"|"+cfh+"$";
        		}
        	//服务调用
        		String resXML=hnYbString("2320", rc, "YB2320",paramap);
        		if(resXML==null||"".equals(resXML)){
        			maps.put("errcode", "1");	
                    maps.put("errmsg", "服务链接出错");
                    return maps;
                }
        		Object[] ob=HnXmlToJavaUtil.xmlTo1400(resXML);
        		String state=ob[0]+"";
        		if("0".equals(state)){
        			mzghSuccess("1", ybjsfindmzhdao.getColumnValueAsString("挂号流水"),"", "","",paramap);
        		}else{
        			maps.put("errcode", "1");	
                    maps.put("errmsg", ob[1]+"");
        		}
        	return maps;
        }else{
        	//走初始接口写入挂号
        	String jzlsh=paramap.get("mzh")+str[1];
        	String yllb=paramap.get("yllb")+"";
        	//时间
        	DxNormalDataManager getmzhdao=(DxNormalDataManager)paramap.get("getmzhdao");
        	getmzhdao.local("门诊号",paramap.get("mzh")+"");
        	// The visit time is read as milliseconds and sent as a 14-digit yyyyMMddHHmmss string.
        	String djsj=Utils.format(getmzhdao.getColumnValueAsLong("就诊时间"), "yyyyMMddHHmmss");
        	//疾病
        	String jbbm="";
        	String jbmc="";
        	DxNormalDataManager dbgrid1=(DxNormalDataManager)paramap.get("dbgrid1");
			ArrayList<String> cfhlist=(ArrayList<String>)paramap.get("cfhlist");
            // The diagnosis comes from the first grid row whose prescription is selected. If no
            // row is selected, both fields stay empty.
            for (int i = 0; i < dbgrid1.getRowCount(); i++) {
                String cfh=dbgrid1.getColumnValueAsString(i, "处方号");
                if(cfhlist.contains(cfh)){
                	jbbm=dbgrid1.getColumnValueAsString(i, "jb");
                    jbmc=dbgrid1.getColumnValueAsString(i, "jbmc");
                    break;
                }}

        	String blxx="";
        	String csmc="";
        	String cwh="";
        	String ysdm="";
        	String ysname="";
        	String ghf="0";
        	String jcf="0";
        	String syrq="";
        	String syfylb="";
        	String syzh="";
        	String cszh="";
        	String pozjh="";
        	String poname="";
        	String zhzs="";
        	String gslb="";
        	String jbr=paramap.get("username")+"";
        	String grbh=paramap.get("hnybgrbh")+"";
        	String kfs="XINDAYOU";
        	String zd="";
        	String fjh="";
        	// The 25 fields are read by position, so adding, removing or reordering one shifts
        	// every later field.
        	String rc=jzlsh+"|"+yllb+"|"+djsj+"|"+jbbm+"|"+jbmc+"|"+blxx+"|"
        	+csmc+"|"+cwh+"|"+ysdm+"|"+ysname+"|"+ghf+"|"+jcf+"|"+syrq+"|"
        	+syfylb+"|"+syzh+"|"+cszh+"|"+pozjh+"|"+poname+"|"+zhzs+"|"+gslb+"|"
        	+jbr+"|"+grbh+"|"+kfs+"|"+zd+"|"+fjh;
        	String resXML=hnYbString("2210", rc, "YB2210",paramap);
    		if(resXML==null||"".equals(resXML)){
    			maps.put("errcode", "1");
                maps.put("errmsg", "服务链接出错");
                return maps;
            }
    		Object[] ob=HnXmlToJavaUtil.xmlTo1400(resXML);
    		String state=ob[0]+"";
    		if("0".equals(state)){
    			// On success, ob[1] is a String array holding the registration id, settlement id
    			// and treatment type at indices 0 to 2.
    			String[] strarr=(String[])ob[1];
    			//登记返回的jzdjid、fyjsid、yldylb
    			String jzdjid=strarr[0];
    			String fyjsid=strarr[1];
    			String yldylb=strarr[2];
    			// These are written back into paramap so the caller's map carries the new
    			// registration ids.
    			paramap.put("hnybjzdjid", jzdjid);
    			paramap.put("hnybfyjsid", fyjsid);
    			paramap.put("hnybyldylb", yldylb);
    			
    			// A new row is appended at the end to record the registration locally.
    			int rownum=ybjsfindmzhdao.insert(ybjsfindmzhdao.getRowCount());
    			ybjsfindmzhdao.absolute(rownum);
    			ybjsfindmzhdao.setColumnValue("卡流水", paramap.get("kls")+"");
    			ybjsfindmzhdao.setColumnValue("卡编码", paramap.get("kbm")+"");
    			ybjsfindmzhdao.setColumnValue("挂号流水", jzdjid);
    			ybjsfindmzhdao.setColumnValue("门诊流水", jzlsh);
    			ybjsfindmzhdao.setColumnValue("CHOSCODE", paramap.get("choscode")+"");
    			ybjsfindmzhdao.setColumnValue("操作员", paramap.get("username")+"");
    			ybjsfindmzhdao.setColumnValue("操作时间", System.currentTimeMillis());
    			ybjsfindmzhdao.setColumnValue("姓名", paramap.get("xm")+"");
    			ybjsfindmzhdao.setColumnValue("结报属性", paramap.get("jbsx")+"");
    			// The registration with the insurance service already exists at this point. If the
    			// local save fails, the message asks for a cancel so the two sides do not diverge.
    			if(ybjsfindmzhdao.commit()){
    				maps=mzghSuccess("1", jzdjid,"","","",paramap);
    			}else{
    				maps.put("errcode", "1");
                    maps.put("errmsg", "医保登记成功,数据保存失败,以避免后续出错,请点击登记撤销");
    			}
    			return maps;
    		}else{
    			System.out.println(ob[1]+"");
    			maps.put("errcode", "1");
                maps.put("errmsg", ob[1]+"");
                return maps;
    		}
		}
	}
    /**撤销医保处方明细**/
    private static HashMap<String,Object> hnYbCfmxCx(HashMap<String, Object> paramap) {
        HashMap<String,Object> maps=new HashMap<String,Object>();
        DxNormalDataManager ybjsfindmzhdao=(DxNormalDataManager)DaoCreator.getNormalDao("ybjsfindmzhdao");
        ybjsfindmzhdao.reload(new Object[]{paramap.get("choscode")+"",paramap.get("kls")+"",paramap.get("kbm")+"",paramap.get("mzh")+"%"});
        if(ybjsfindmzhdao.getRowCount()<=0){
        	maps.put("errcode", "1");	
            maps.put("errmsg", "当前未有可以门诊处方撤销的登记号,请检查!");
            return maps;
        }
        //获取过挂号流水号
        String jzdjid=ybjsfindmzhdao.getColumnValueAsString("挂号流水");
        String jzlsh=ybjsfindmzhdao.getColumnValueAsString("门诊流水");
        String jylsh = "";
        String cfmxid = "";
        String jbr = paramap.get("username")+"";
        String cfh = "";
        //组装请求
        String rc="";
        ArrayList<String> cfhlist=(ArrayList<String>)paramap.get("cfhlist");
            //遍历选中的处方号
        	DxNormalDataManager dbgrid1=(DxNormalDataManager)paramap.get("dbgrid1");
            for (int i = 0; i < dbgrid1.getRowCount(); i++) {
            	String icfh=dbgrid1.getColumnValueAsString(i, "处方号");
        		if(cfhlist.contains(icfh)){
        			// Only selected prescriptions add a segment. If none are selected, rc stays
        			// empty and is still sent.
        			rc=rc+jzdjid+"|"+jzlsh+"|"+jylsh+"|"+cfmxid+"|"+jbr+"|"+cfh+"$";
        		}
            }
        	
        //服务调用
        	String resXML=hnYbString("2320", rc, "YB2320",paramap);
    		if(resXML==null||"".equals(resXML)){
    			maps.put("errcode", "1");	
                maps.put("errmsg", "服务链接出错");
                return maps;
            }
    		Object[] ob=HnXmlToJavaUtil.xmlTo1400(resXML);
    		String state=ob[0]+"";
    		if("0".equals(state)){
    			String[] strarr=(String[])ob[1];
    			// The first returned element is the number of revoked detail rows.
    			String cxjls=strarr[0];
    			maps.put("errcode", "0");
                maps.put("errmsg", "门诊处方明细撤销成功,撤销明细数为:"+cxjls);
    			return maps;
    		}else{
    			System.out.println(ob[1]+"");
    			maps.put("errcode", "0");
                maps.put("errmsg", ob[1]+"");
                return maps;
    		}
	}
    /**
     * 自己收费点击
     */
	private static HashMap<String, Object> buttonzfAction(HashMap<String, Object> paramap) {
		String cfh="";
		String jsms=paramap.get("jsms")+"";//结算模式
		HashMap<String,Object> nmaps=new HashMap<String,Object>();
		DxNormalDataManager dbgrid1 = (DxNormalDataManager)paramap.get("dbgrid1");
		DxNormalDataManager dbgrid2 = (DxNormalDataManager)paramap.get("dbgrid2"); 
		// Keys of cwcfmaps are prescription numbers that block settlement. Any selected one found
		// there aborts the whole action.
		HashMap<String,String> maps=(HashMap<String,String>)paramap.get("cwcfmaps");
		ArrayList<String> cfhlist = (ArrayList<String>)paramap.get("cfhlist");
		for (int i = 0; i < dbgrid1.getRowCount(); i++) {
			String cfhString= dbgrid1.getColumnValueAsString(i, "处方号");
			if(cfhlist.contains(cfhString)){
				if(maps.containsKey(dbgrid1.getColumnValueAsString(i, "处方号"))){
					nmaps.put("errcode", "1");	
					nmaps.put("errmsg", "选择报销的处方存在异常数据，请联系管理员。");	
					return nmaps;
				}
				// These values are overwritten for each selected row, so the last selected row
				// wins.
				nmaps.put("jb", dbgrid1.getColumnValueAsString(i, "jb"));
				nmaps.put("jbmc", dbgrid1.getColumnValueAsString(i, "jbmc"));
				nmaps.put("kdsj", dbgrid1.getColumnValueAsString(i, "开单时间"));
				nmaps.put("jblx", dbgrid1.getColumnValueAsString(i, "jblx"));
				// This builds a quoted list with a trailing comma, e.g. 'A1','A2',
				cfh=cfh+"'"+dbgrid1.getColumnValueAsString(i, "处方号")+"',";
				String sbls = dbgrid1.getColumnValueAsString(i, "上报流水");
				// A non-empty report serial means the prescription was already settled.
				if(sbls.length()>0){
					nmaps.put("errcode", "1");	
					nmaps.put("errmsg", "已经结报的数据不允许再次结报！请检查。");	
					return nmaps;
				}
			}
		}
		nmaps.put("jscfh", cfh);//处方号
		if (dbgrid2.getRowCount() <= 0) {
            nmaps.put("errcode", "1");	
            nmaps.put("errmsg", "请选择要结报的数据！");	
            return nmaps;
		}
		// An empty sum counts as 0. A non-positive or unparsable amount is rejected with the same
		// message.
		String je = dbgrid2.getSumColumnValue("je");
		if (je.length()==0) {
			je = "0";
		}
		try {
			if (Double.parseDouble(je)<=0) {
	            nmaps.put("errcode", "1");	
	            nmaps.put("errmsg", "当前处方明细金额为0，不允许结报。");	
	            return nmaps;
			}
		} catch (Exception e) {
            nmaps.put("errcode", "1");	
            nmaps.put("errmsg", "当前处方明细金额为0，不允许结报。");	
            return nmaps;
		}
		// A null result skips this check. A first element other than "0" aborts with the message
		// in the second element.
		String[] rt = getNewje(paramap);
		if(rt!=null){
			if(!rt[0].equals("0")){
				nmaps.put("errcode", "1");	
				nmaps.put("errmsg", rt[1]);	
				return nmaps;
			}
		}
 		//校验是否存在已经打印过发票的存在
		DxNormalDataManager dao = null;
		for (int j = 0; j < dbgrid1.getRowCount(); j++) {
		    String icfh = dbgrid1.getColumnValueAsString(j, "处方号");
		    if(cfhlist.contains(icfh)){ 
		    	// One query runs per selected prescription. Any printed invoice aborts before
		    	// anything is written.
		    	dao=new DxNormalDataManager(
		            "select 1 from  门诊处方表 where 是否打印='1' and choscode=? and 卡流水=? and 处方号 = ? ");
		    	dao.declareParameter(Types.VARCHAR);
		    	dao.declareParameter(Types.VARCHAR);
		    	dao.declareParameter(Types.VARCHAR);
		    	dao.reload(new Object[]{
		              paramap.get("choscode"),
		              paramap.get("kls"),
		              dbgrid1.getColumnValueAsString(j, "处方号")
		              });
			    if(dao.getRowCount()>0){
					nmaps.put("errcode", "1");	
					nmaps.put("errmsg", "当前处方已经打印过发票，必须先作废。");	
					return nmaps;
			    } 	
		    }
		}
		paramap.put("iszhcx", "0");
        dao=DaoCreator.getNormalDao("kkfplistdao");
        dao.reload(
              new Object[]{paramap.get("choscode")+"",paramap.get("useraccount")+""});
        System.out.println("发票号码数量"+dao.getRowCount());
        String fphm="";
        String fpls="";
        if(dao.getRowCount()<=0){
	        nmaps.put("errcode", "1");	
	        nmaps.put("errmsg", "当前操作员无购进发票,请先去申领发票!");	
	        return nmaps;
        }
		paramap.put("returnFybxYjs", null);
		paramap.put("djlsh", "自费");
        // The first invoice in the operator's list is used.
        dao.first();
        fphm = dao.getColumnValueAsString("发票号码");
        fpls = dao.getColumnValueAsString("RKEY");
        String ysje="0";
        
        // ysje sums only rows with fybz "0", while zje sums all rows. For example, je 10 with fybz
        // "0" and je 5 with fybz "1" give ysje 10 and zje 15.
        for(int i=0;i<dbgrid2.getRowCount();i++){
        	if(dbgrid2.getColumnValueAsString(i, "fybz").equals("0")){
        		ysje=MathUtil.add(ysje,dbgrid2.getColumnValueAsString(i, "je"));
        	}
        }
        String zje =dbgrid2.getSumColumnValue("je");
        paramap.put("jiangsuzje",zje);
        paramap.put("ysje",ysje);
		paramap.put("fphm", fphm);
		paramap.put("rkry", fpls);
		// The invoice and amount entries are put into paramap before this call, which receives
		// paramap.
		nmaps = mzghSuccess("0", "门诊自费","","","",paramap);
		HashMap<String,Object> yjsrespmap=new HashMap<String,Object>();
		yjsrespmap.put("fphm", fphm);
		yjsrespmap.put("rkry", fpls);
		yjsrespmap.put("ysje",ysje);
		yjsrespmap.put("zje",paramap.get("jiangsuzje"));
        yjsrespmap.put("kls",paramap.get("kls"));
        yjsrespmap.put("iszhcx",paramap.get("iszhcx"));
        yjsrespmap.put("returnFybxYjs",null);
        yjsrespmap.put("djlsh","自费");
        yjsrespmap.put("jiangsuzje",zje);
        yjsrespmap.put("hasybzlf", paramap.get("hasybzlf"));
        // The response repeats the invoice and amount values so the caller can read them without
        // paramap.
        nmaps.put("paramap", yjsrespmap);
        nmaps.put("errcode", "0");
        nmaps.put("errmsg", "成功");
		return nmaps;
	}
	
	/**
	 * 自费收费点击
	 */
	private static HashMap<String, Object> zfAction(HashMap<String, Object> paramap) {
		HashMap<String,Object> maps= new HashMap<>();
		String orignalfphm = paramap.get("fphm")+"";
		String orignalfprkry = paramap.get("fphm")+"";
		maps = mzsfSucess("门诊自费",paramap);
		return maps;
	}
}

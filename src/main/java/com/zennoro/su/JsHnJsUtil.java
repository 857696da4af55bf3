/*
 * Settles outpatient charges on a patient card (kls) through external insurance services and
 * records the outcome in the hospital's card, prescription, stock and settlement tables. entrance
 * copies the request into one shared paramap, which the query methods fill with the card's
 * prescriptions (dbgrid1), their detail lines (dbgrid2) and per-category totals (dbgrid3), then
 * dispatches on jsczbz and the settlement mode jsms. Posted requests are polled once a second
 * until a CountDownLatch opens, while the other interfaces answer synchronously. mzsfSucess writes
 * a successful charge in one transaction under a per-hospital lock, and failures after a remote
 * settlement go through docxAfterBx to reverse it.
 */
package com.zennoro.su;
import com.wat.core.config.DaoCreator;
import com.wat.core.dal.DxNormalDataManager;
import com.wat.core.util.MathUtil;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import org.json.JSONException;
import org.json.JSONObject;
import java.sql.Timestamp;
import org.json.JSONArray;
import com.zennoro.su.jsjavatoxml.JavaToXmlUtil;
import com.zennoro.su.jsjavatoxml.ReturnCheckGrzh;
import com.zennoro.su.jsjavatoxml.ReturnMzdj;
import com.zennoro.su.jsjavatoxml.ReturnPatient;
import com.zennoro.su.jsjavatoxml.ReturnPatientRow;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.xml.bind.JAXBException;
import com.zennoro.su.hnjavatoxml.HnXmlToJavaUtil;
import com.zennoro.su.hnjavatoxml.HisMzFymx;
import com.zennoro.su.hnjavatoxml.HnJavaToXmlUtil;
import com.zennoro.su.hnjavatoxml.HnJsUtil;
import com.zennoro.su.hnjavatoxml.MzBcjs;
import com.zennoro.su.hnjavatoxml.QrMzbc;
import com.zennoro.su.jsjavatoxml.ReturnUploadFyxx;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.wat.core.dal.DxTransactionController;
import com.wat.core.dal.transaction.TransactionStatus;
import com.wat.core.dal.transaction.support.AbstractTransactionCallback;
import com.wat.delphi.util.SequenceUtil;
import java.util.Map;
import com.wat.core.dal.jdbc.core.SqlParameter;
import com.wat.core.dal.operate.DxSqlUpdate;
import com.wat.core.util.SynLockCreator;
import com.wat.delphi.util.BarcodeImageCreator;
import com.wat.delphi.util.Delphi;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.zennoro.su.hnjavatoxml.CxMzbc;
import com.zennoro.su.IDUtils.IDCard;

/**
 * Static helpers that route a card-based settlement request by the jsczbz mode and build the card
 * balance summary that phone clients receive.
 *
 * Client for the Hainan settlement web services. Each step stores what it learns (region_id,
 * person_id, baoxiao_type) into the caller's paramap, so later steps and the caller read those
 * keys from that same map.
 */
@SuppressWarnings("unchecked")
public class JsHnJsUtil {
	//获取入参
	public static Object entrance(HashMap<String, Object> entermap){
		
		// Answer for an empty card serial. The jsczbz 1 and 3 branches reuse it for their
		// validation result, and every other branch returns a map or a JSON object of its own.
		HashMap<String, Object> nmaps = new HashMap<String, Object>();
		
		String kls = "";//卡流水号
		String mzh = "";//就诊号
		String yllb = "";//医疗类别
		
		long btime = 0;//开始时间
		long etime = 0;//结束时间
	    String jsczbz = "0";//结算操作标志
	   
	    String isphone = "0";//0:pc 1：手机
	    ArrayList<String> cfhlist = new ArrayList<String>();//处方号的组合 菜单参数
		kls = entermap.get("kls")+"";
		
		// Every later step keys on kls: the card row loaded below, both prescription queries, and
		// the card, order and settlement tables written when the charge is committed.
		if (kls != null && !"".equals(kls)) {
			
			// cfhlist holds the prescription numbers the operator selected. With jsczbz "0" the
			// query methods append every listed prescription to it, so a first listing starts with
			// all of them selected.
			if(entermap.containsKey("cfhlist")){
				cfhlist = (ArrayList<String>)entermap.get("cfhlist");
			}
			if(entermap.containsKey("mzh")){
				mzh = entermap.get("mzh")+"";
			}
			if(entermap.containsKey("yllb"))
			{
				yllb = entermap.get("yllb")+"";
			}
			if(entermap.containsKey("btime"))
			{
			 // btime and etime must arrive as Long epoch milliseconds, because they are cast here
			 // and become the Timestamp bounds of queryAction's between clauses; when absent they
			 // stay 0.
			 btime = (Long)(entermap.get("btime"));
			}
			if(entermap.containsKey("etime"))
			{
			 etime = (Long)(entermap.get("etime"));
			}
			if(entermap.containsKey("jsczbz"))
			{
				jsczbz = entermap.get("jsczbz")+"";
			}
			// k filters by report state in both query methods: 0 keeps prescriptions whose 上报流水 is
			// empty, 1 keeps reported ones, and any other number keeps both. A value that is not a
			// number throws NumberFormatException here.
			int k = 0;
			if(entermap.containsKey("k"))
			{
				String index = (String)(entermap.get("k"));			
				k = Integer.parseInt(index);
			}
			// sfmzyljz is passed on unchanged and is finally sent as MzBcjs.ifmz in the
			// compensation request that hnNhCfmxSc builds.
			String sfmzyljz = "0";
			if(entermap.containsKey("sfmzyljz"))
			{
				sfmzyljz = (String)(entermap.get("sfmzyljz"));
			}
			if(entermap.containsKey("isphone")){
				isphone = (String)(entermap.get("isphone"));
			}
			String lb = "0";
			if(entermap.containsKey("lb")){
				lb = (String)entermap.get("lb");
			}
			
			// Only the presence of iszf counts; its value is never read. It becomes paramap
			// "type", and doyjs then reports the insurer share kbxje as 0.00.
			String iszf = "0";
			if(entermap.containsKey("iszf")){
				 iszf = "1";
			}
			// ssje is the cash the operator received. Before a jsczbz "2" charge isSsje compares
			// it with the amount due stored as SUM32.
			String ssje = "0.00";
			if(entermap.containsKey("ssje")){
				ssje = (String)entermap.get("ssje");
			}
			String para = "";
			if(entermap.containsKey("parastr")){
				para = (String)entermap.get("parastr");
			}
			HashMap<String, Object> paramap = new HashMap<String, Object>();
			paramap.put("type",iszf);
			// The client sends back the paramap of an earlier answer inside parastr, and each key
			// of its "paramap" object is copied here. This is how values such as fphm, temp_id,
			// SUM32 or hnresop001 reach the next step. A missing parastr is empty text, fails to
			// parse, and only prints a stack trace.
			try {
				JSONObject parajs = new JSONObject(para);
				JSONObject js = (JSONObject)parajs.get("paramap");
				Iterator ite = js.keys();
				while(ite.hasNext()) {
					String key = ite.next().toString();
					Object value = js.get(key);
					paramap.put(key, value);
				} 
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
			
			
			String useraccount = "";
			String username = "";
			if(entermap.containsKey("useraccount")){
				useraccount = (String)entermap.get("useraccount");	
			}
			if(entermap.containsKey("username")){
				username = (String)entermap.get("username");
			}
			
			//根据卡流水获取院区编码和病人类型
			 DxNormalDataManager yktlsdao=DaoCreator.getNormalDao("yktlsdao");
	         // The first card row gives the hospital code and the patient type brlx. brlx "0" is
	         // handled as self-pay in the branches below; other values go through insurance
	         // registration and settlement.
	         yktlsdao.reload(new Object[]{kls});
	         String choscode = yktlsdao.getColumnValueAsString("CHOSCODE");
	         String brlx = yktlsdao.getColumnValueAsString("病人类型");
	         // Phone requests act under the operator account configured for the hospital through
	         // findappjssfy, replacing any useraccount and username sent by the client.
	         if("1".equals(isphone)){
	        	 DxNormalDataManager findappjssfy=DaoCreator.getNormalDao("findappjssfy");
		           findappjssfy.reload(new Object[]{choscode});
		           useraccount=findappjssfy.getColumnValueAsString("USERACCOUNT");
		           username=findappjssfy.getColumnValueAsString("NAME");
	         }
	         // region_id and baoxiao_type come back from the client after it picked one of the
	         // regions or insurance types offered by hnNhGetdq or hnHqbxlx.
	         String region_id = "";
	         if(entermap.containsKey("region_id")){
	        	 region_id = entermap.get("region_id")+"";
	        	 paramap.put("region_id", region_id);
	         }
	         String baoxiao_type = "";
	         if(entermap.containsKey("baoxiao_type")){
	        	 baoxiao_type = entermap.get("baoxiao_type")+"";
	        	 paramap.put("baoxiao_type", baoxiao_type);
	         }
	         // These puts come after the parastr copy, so values from this request replace any
	         // that were carried back from the previous answer.
	         paramap.put("jsczbz", jsczbz);
	         paramap.put("ssje", ssje);
	         paramap.put("kls", kls);
	         paramap.put("sfmzyljz", sfmzyljz);
	         paramap.put("jsczbz", jsczbz);
	       
	         // Utils.jsbefore runs before any query, so the keys the query methods and later steps
	         // read without setting them, such as ismzjsmzh, jsms, bxlx, dbgrid2, dbgrid3,
	         // yzjbdao, mzypyxts and the dictionary daos, have to be present once it returns.
	         Utils.jsbefore(paramap,choscode,yktlsdao,useraccount,username,mzh,yllb,lb);
	       
	         String ismzjsmzh = (String)paramap.get("ismzjsmzh");
	        //门诊以就诊号结算时按就诊号查询，否则按处方号查询
	         if(ismzjsmzh.equals("1")){
	        	 queryMzhAction(paramap,mzh,k,cfhlist);
	         }else{
	        	 queryAction(paramap,k,btime,etime,cfhlist);
	         }
	         // jsczbz "0" is the first listing. It resets the state flags, reprices undelivered
	         // drugs through getNewje, and returns paramap itself to the PC client or the
	         // prescription JSON to a phone.
	         if("0".equals(jsczbz)){//初始化信息
	        	 paramap.put("isBxSuccess", "0");
	 			paramap.put("isAgainBx", "0");
	 			paramap.put("count", 0);
	 			paramap.put("zt", "0");
	 			paramap.put("czzt", "0");
	 			paramap.put("iszhcx","0");
	 			getNewje(paramap);
	 			if("1".equals(isphone)){
	 				return jsHqForPhone(paramap);
	 			}else{
	 				return paramap;
	 			}
	         }else if("1".equals(jsczbz)){
	        	//一览结算 对数据进行校验 以备 结算操作
	        	 nmaps = yjscheckMx(paramap);
	        	 // yjscheckMx answers errcode "0" when the selection, identity and prices pass;
	        	 // any other code is returned to the caller as it came.
	        	 String errcode = (String)nmaps.get("errcode");
	        	 String errmsg = (String)nmaps.get("errmsg");
	        	 if (!"0".equals(errcode)) {
	        		nmaps.put("errcode", errcode);
	        		nmaps.put("errmsg", errmsg);
	        		return nmaps;
	        	 }
	        	 
	        	 // Self-pay patients are pre-checked by buttonzfAction. A phone then receives the
	        	 // balance summary from doyjs in place of that map.
	        	 if("0".equals(brlx)){//病人类型==0 散户
	        		nmaps = buttonzfAction(paramap);
	        		if("1".equals(isphone)){
	        			return doyjs(paramap);
	        		}else{
	        			return nmaps;
	        		}
	        		
	        	 }else{
	        		// Insured patients register with the insurer and upload their lines through
	        		// domzghsk, whose chain ends in a pre-settlement that leaves its amounts in
	        		// paramap.
	        		nmaps = domzghsk(
	        				paramap, yktlsdao, cfhlist, choscode, k, ismzjsmzh,
							btime, etime, useraccount, username, yllb,
							ssje);
	        		String jsms = ""+paramap.get("jsms");
	        		if("1".equals(jsms) && "1".equals(isphone) && "0".equals(nmaps.get("errcode"))){
	        			return doyjs(paramap);
	        		}else{
	        			// Phone clients get the JSON summary only for jsms "1", or for jsms "2"
	        			// when brlx is "3", and only when domzghsk succeeded.
	        			if("2".equals(jsms) && "1".equals(isphone) && "3".equals(brlx) && "0".equals(nmaps.get("errcode"))){
	        				return doyjs(paramap);
	        			}else{
	        				return nmaps;
	        			}
	        		}
	        	}
	         }else if("2".equals(jsczbz)){//实时结算按钮
	        	 HashMap<String,Object> maps;
	        	 String jsms = "" + paramap.get("jsms");
	    		 // jsczbz "2" charges. With jsms "1" the cash received must first cover SUM32;
	    		 // self-pay then charges through zfAction, and insured patients through
	    		 // button2Action, which credits the card and runs the real remote settlement.
	    		 if("1".equals(jsms)){//结算模式是普通结算执行以下逻辑
	    			 String[] retarr = isSsje(paramap,ssje);
	    			 if(!retarr[0].equals("0")){
	    				 maps = new HashMap<String,Object>();
	    				 maps.put("errcode","1");
	    				 maps.put("errmsg",retarr[1]);
	    				 return maps;
	    			 }
	    			 
	    			 if("0".equals(brlx)){//病人类型==0 散户
	    				  maps = zfAction(paramap);
	    			 }else{//其他病人类型
	    				 maps = button2Action(paramap);
	    			 }
	    			 return maps;
	    		 }else if("2".equals(jsms)){//结算模式是农合结算执行以下逻辑
	    			 //病人类型==0 走散户模式
	    			 if("0".equals(brlx)){
	    				 // With jsms "2" self-pay keeps the cash check, brlx "1" resolves the
	    				 // patient under the region the client chose through getdq, and every
	    				 // other type runs the real insurance settlement hnybqrjs.
	    				 String[] retarr = isSsje(paramap,ssje);
	    				 if(!retarr[0].equals("0")){
		    				 maps = new HashMap<String,Object>();
		    				 maps.put("errcode","1");
		    				 maps.put("errmsg",retarr[1]);
		    				 return maps;
		    			 }
		    			 return zfAction(paramap);
	    			 }else if("1".equals(brlx)){//病人类型==1
	    				 return getdq(paramap,region_id);
	    			 }else{//其他病人类型
	    				 return hnybqrjs(paramap);
	    			 }
	    		 }else{
	    			 // A jsms other than "1" and "2" has no charge path in this branch.
	    			 HashMap<String,Object> returnmap = new HashMap<String,Object>();
	    			 returnmap.put("errcode", "1");
	    			 returnmap.put("errmsg", "系统错误");
	    			 return returnmap;
	    		 }
	         }else if("3".equals(jsczbz)){//农合结算  根据报销类型获取信息
	        	 // getbxlx runs before validation, and its failure is answered as it is. doyjs is
	        	 // computed for every client, but its JSON is returned only to phone clients.
	        	 HashMap<String,Object> maps = getbxlx(paramap,baoxiao_type);
	        	 if ("1".equals(maps.get("errcode"))) {
	        		 return maps;
	        	 }
	        	 nmaps = yjscheckMx(paramap);
	        	 String errcode = (String)nmaps.get("errcode");
	        	 String errmsg = (String)nmaps.get("errmsg");
	        	 if (!"0".equals(errcode)) {
	        		nmaps.put("errcode", errcode);
	        		nmaps.put("errmsg", errmsg);
	        		return nmaps;
	        	 }
	        	 JSONObject json = doyjs(paramap);
	        	 if("1".equals(isphone)){
	        		 return json;
	        	 }else{
	        		 return maps;
	        	 }
	         }else{
	        	 // Any other jsczbz confirms the compensation computed by hnNhCfmxSc: the temp_id
	        	 // and invoice carried back in parastr go to hnNhQrjs, which then writes the
	        	 // charge.
	        	 return hnNhQrjs(paramap);
	         }
			
		} else{
			nmaps.put("errcode", "1");
			nmaps.put("errmsg", "卡流水不能为空");
		}
		
		return nmaps;
	}
	
	 /**
	  * Pre-checks a selection before pre-settlement. dbgrid2 must have lines, the identity number
	  * and name must be present, no selected insured prescription may be in cwcfmaps or already
	  * reported, and getNewje must find stock for every unpaid drug. The first failure is answered
	  * with errcode "1"; success leaves jb, jbmc, kdsj, jblx and jscfh in paramap.
	  */
	 private static HashMap<String,Object> yjscheckMx(HashMap<String, Object> paramap){
         HashMap<String,Object> nmaps=new HashMap<String, Object>();
         nmaps.put("errcode","0");
         nmaps.put("errmsg","成功");
         DxNormalDataManager dbgrid2=(DxNormalDataManager)paramap.get("dbgrid2");
         if(dbgrid2.getRowCount()<=0){
                 nmaps.put("errcode","1");
                 nmaps.put("errmsg","请选择要结报的数据！");
                 return nmaps;
         }
         
         
      
    	 String ylzh="";
    	 String jsms = (String)paramap.get("jsms");
    	 // jsms "2" checks the identity number sfzh; other modes check the medical card number
    	 // nhh.
    	 if(jsms.equals("2")){
    		 ylzh=paramap.get("sfzh")+"";
    		 if(ylzh==null || "".equals(ylzh.trim())){
    			 nmaps.put("errcode","1");
                 nmaps.put("errmsg","请输入身份证号。");
                 return nmaps;
    		 }
    	 }else{
    		 ylzh=paramap.get("nhh")+"";
    		 if(ylzh==null || "".equals(ylzh.trim())){
    			 nmaps.put("errcode","1");
                 nmaps.put("errmsg","请输入医疗证号。");
                 return nmaps;
    		 }    		 
    	 }
    	 
    	 
    	 String name=paramap.get("xm")+"";
         if(name==null || "".equals(name.trim())){
        	 nmaps.put("errcode","1");
             nmaps.put("errmsg","姓名不能为空。");
             return nmaps; 
         }
         
        
         
         
         
         String brlx=paramap.get("brlx")+"";
         ArrayList<String> cfhlist = (ArrayList<String>)paramap.get("cfhlist");
         String cfh="";
         // Only brlx "1" and "3" walk the selected prescriptions. Each match overwrites jb, jbmc,
         // kdsj and jblx, so the diagnosis of the last selected row is the one kept.
         if("1".equals(brlx) || "3".equals(brlx)){
        		 HashMap<String,String> maps=(HashMap<String,String>)paramap.get("cwcfmaps");
        	     DxNormalDataManager dbgrid1 = (DxNormalDataManager)paramap.get("dbgrid1");
        		 for( int i = 0 ; i < dbgrid1.getRowCount(); i++ ){
        			 String mcfh = dbgrid1.getColumnValueAsString(i, "处方号");
        			 if(cfhlist.contains(mcfh)){//处方号在已选列表中
        				 String cfhString = dbgrid1.getColumnValueAsString(i, "处方号");
        				 if(maps.containsKey(cfhString)){
        					 nmaps.put("errcode", "1");
     	        		    nmaps.put("errmsg", "选择报销的处方存在异常数据，请联系管理员。");
     	        		    return nmaps; 
        				 }
                       //处方
        				
        				 paramap.put("jb", dbgrid1.getColumnValueAsString(i, "jb"));
                        //病种名称
        				paramap.put("jbmc", dbgrid1.getColumnValueAsString(i, "jbmc"));
                       //开单时间
        				paramap.put("kdsj", dbgrid1.getColumnValueAsString(i, "开单时间"));
                       //疾病类型
        				paramap.put("jblx", dbgrid1.getColumnValueAsString(i, "jblx"));
        				// jscfh collects quoted numbers each followed by a comma, e.g.
        				// '101','102', in the shape of an SQL in list.
        				cfh = cfh + "'" + dbgrid1.getColumnValueAsString(i, "处方号") + "',";
						//判断是否已经上报过，如果已经上报过不能再次报销
    					String sbls = dbgrid1.getColumnValueAsString( i, "上报流水");
    					if(sbls.length()>0){
    						nmaps.put("errcode","1");
    						nmaps.put("errmsg","已经结报的数据不允许再次结报！请检查。");
    						return nmaps;
    					}
    				}
    			}
        		paramap.put("jscfh", cfh);
        		 
          }
         // Repricing runs last, so a stock shortage only surfaces after the identity and selection
         // checks have passed.
         String[] rt = getNewje(paramap);
         if( rt!=null && !rt[0].equals("0")){
        	 nmaps.put("errcode", "1");
        	 nmaps.put("errmsg", rt[1]);
        	 return nmaps; 
           }
         
         return nmaps;
         
       }
	
	 /**
	  * Builds the phone summary of what the card can pay: total, insurer share kbxje, card
	  * balance, amount still to collect and the split into paid and unpaid lines. The answer keys
	  * are code, text, zje, kbxje, kye, hxzf, haszfje and wzfje.
	  */
	 private static JSONObject doyjs(HashMap<String, Object> paramap) {
		 JSONObject json = new JSONObject();
			DxNormalDataManager yktlsdao=DaoCreator.getNormalDao("yktlsdao");
		 
		 String kls = paramap.get("kls")+"";
	         // The card row is reloaded here rather than taken from paramap, so an unknown kls
	         // shows up as the card error set below.
	         yktlsdao.reload(new Object[]{kls});
	         String kbxje = "0.00";
			 String jsms = paramap.get("jsms")+"";
			 String bxlx = paramap.get("bxlx") + "";
			 // kbxje comes from the pre-settlement stored earlier: SUM01 for jsms "1"; for jsms
			 // "2" with bxlx "1" the total resstrn[1] minus the personal share resstrn[9] minus
			 // the account share resstrn[2], e.g. 100 - 30 - 20 = 50; otherwise hnresop001[6].
			 if("1".equals(jsms)){
				 kbxje = (String)paramap.get("SUM01");
			 }else if("2".equals(jsms)){
				//获取可报销金额
				 if(bxlx.equals("1")){
					 String[] strn = (String[])paramap.get("resstrn");
					 kbxje = MathUtil.subtract(MathUtil.subtract(strn[1], strn[9]), strn[2]);
				 }else{
					String[] strn = (String[])paramap.get("hnresop001");
					 kbxje = strn[6];
				 }
			 }

			 String type= paramap.get("type") + "";
			 // A self-pay request (type "1") or an empty share counts as nothing covered by the
			 // insurer.
			 if("1".equals(type) ||  kbxje.length()==0){
				 kbxje  = "0.00";
			 }

	          //开始获取数据
	          DxNormalDataManager dbgrid2 = (DxNormalDataManager)paramap.get("dbgrid2");
	          DxNormalDataManager dbgrid3 = (DxNormalDataManager)paramap.get("dbgrid3");
	          
	          ArrayList<String> cfhlist = (ArrayList<String>)paramap.get("cfhlist");
	          String choscode  = paramap.get("choscode")+"";
	          // flag and msg start from the listing problem recorded by dbgrid1selected and are
	          // only replaced further down when the card row exists.
	          String flag = (String)paramap.get("errflag");
	          String msg = (String)paramap.get("errtext");
	          if( yktlsdao.getRowCount() <= 0 ) {
	        	  flag = "1";
	        	  msg =  "卡信息错误.";
	          }
	         String[] returninfo = new String[8];
	         
	         String zje = "0.00", ypje="";
	    	 	// zje totals every dbgrid2 line; lines with an empty amount are skipped.
	    	 	for(int i=0;i<dbgrid2.getRowCount();i++) {
	    		ypje = dbgrid2.getColumnValueAsString(i, "je");
	    		if(ypje.length()>0) zje = MathUtil.add(zje, ypje);
	    	}
	    	if(zje.length()==0) zje = "0.00";
	    	
	    	 //已支付金额
        	String haszfje = "0.00";
            //未支付金额
        	String wzfje = "0.00";
        	// Lines with fybz "1" were charged before and count as paid; fybz "0" lines are what
        	// this charge still has to collect.
        	for(int i=0;i<dbgrid2.getRowCount();i++){
        		String fybz = dbgrid2.getColumnValueAsString(i, "fybz");
        		String je1 = dbgrid2.getColumnValueAsString(i, "je");
        		if(je1.length()!=0){
        			if("0".equals(fybz)){//未支付费用标志
        				wzfje = MathUtil.add(wzfje,je1);
        			}else if("1".equals(fybz)){//已支付费用标志
        				haszfje = MathUtil.add( haszfje,je1);
        			}
	    		}
        	}
	    	//查询卡余额
                      String kye   = getkye(choscode, kls);
                      // yfje starts as balance minus unpaid lines. Example: balance 100, unpaid
                      // 150 gives -50, and kbxje 30 makes it -20, so 20 is still due. Balance 100,
                      // unpaid 60 and kbxje 50 give 40 - 50 = -10, which is lifted to 0.00 because
                      // the insurer share is positive.
                      String yfje = MathUtil.subtract(kye, wzfje);
	    	//余额 （余额 - 未支付费用）- 可报销金额，余额为负返回需补缴金额
                      if(yfje.length()==0) yfje="0.00";
                      if(Double.parseDouble(yfje)<0){
                    	  yfje = MathUtil.add( yfje, kbxje );
    	    	}else{
    	    		yfje = MathUtil.subtract(yfje,kbxje);
        	      	if(yfje.length()==0) yfje="0.00";
        	      	if (Double.parseDouble(kbxje) > 0 && Double.parseDouble(yfje) < 0) {//门诊缴费 可报销大于0时 应缴费金额不能小于0
        	      		yfje = "0.00";
        	      	}
    	    	}
                      if(yfje.length()==0) yfje="0.00";
	    	//核销总费用
      	  	String hxzf = "0.00";
      	  	// hxzf is worked out before yfje changes sign. With a negative balance it is unpaid
      	  	// plus the overdraft, e.g. unpaid 40 and balance -10 give 50; otherwise it is the
      	  	// shortfall, 20 in the first example above, or 0.00.
      	  	if(Double.parseDouble(kye)<0){
      	  		hxzf = MathUtil.add( wzfje, MathUtil.multiply( kye, "-1" ));
    		}else if(Double.parseDouble(yfje)<0){
    			hxzf = MathUtil.multiply( yfje, -1);
    		} 
      	  
	    	//判断余额缴费是否小于0 小于0 直接提示需要补交金额
    		if( yktlsdao.getRowCount() <= 0 ) {
    			// The card error set above stands.
    		}else if(Double.parseDouble(yfje)<0){
    			// A negative yfje becomes the error answer with its sign flipped, so the message
    			// states the positive amount still to pay; with an existing card and no shortfall
    			// the answer is success, replacing any listing problem.
    			yfje = MathUtil.multiply( yfje, "-1");
    			msg = "卡内余额不足,还需缴纳："+yfje+"元";
    	  		flag = "1"; 
    		}else{
    	  		msg = "成功"; 
    	  		flag = "0"; 
    		}
      	  
	    	//需要返回的总费用 
	    	//卡内余额 
	    	//可报销金额
	           returninfo[0] = flag;
	           returninfo[1] = msg;
	           returninfo[2] = zje;
	           returninfo[3] = kbxje;
	           returninfo[4] = kye;
	           returninfo[5] = hxzf;
	           returninfo[6] = haszfje;
	           returninfo[7] = wzfje;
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
	 
	 /**
	  * Computes the card's spendable balance: recharges plus the cooperative and insurance
	  * settlement credits, minus everything gethfje counts as spent or held. Example: recharge
	  * 200, cooperative 30, insurance 20 and 120 spent give 130.
	  */
	 private static String getkye(String choscode,String kls ){
			//查询卡业务信息
			String sql = "SELECT 流水号,卡编码,充值总金额,农合结算金额,医保结算金额,医保个人账户,卡类型 FROM 一卡通业务 WHERE 流水号=? and choscode=?";
			DxNormalDataManager dao=new DxNormalDataManager(sql);
			dao.declareParameter(Types.VARCHAR);
			dao.declareParameter(Types.VARCHAR);
			// Values follow the placeholders: card serial first, then hospital code.
			dao.reload(new Object[]{kls,choscode});
			String kbm = dao.getColumnValueAsString("卡编码");
			String czje = dao.getColumnValueAsString("充值总金额");
			String nhjsje = dao.getColumnValueAsString("农合结算金额");
			String ybjsje = dao.getColumnValueAsString("医保结算金额");
			String gry = dao.getColumnValueAsString("医保个人账户");
			String klx = dao.getColumnValueAsString("卡类型");
			//获取冻结金额
			float hfje = gethfje(kls,klx,kbm,choscode);
			
			//充值总金额+农合结算金额+医保结算金额-冻结金额
			return MathUtil.add(MathUtil.add(czje, nhjsje),MathUtil.subtract(ybjsje, hfje));
		}

	
	

	/**
	 * Adds up what the card has spent or has on hold: outpatient detail amounts, deposits of stays
	 * still in hospital, details of finished stays, physical-exam spending and a held card
	 * deposit, all summed as float.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static float gethfje(String kls, String klx, String kbm, String hoscode) {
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
		// Deposits only count while the stay is marked 是否在院 '1'; a finished stay adds its detail
		// amounts through the next query instead.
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
		// Spend rows whose 门诊或住院 text contains 体检 are added through a like match.
		zje += dao.getColumnValueAsFloat("花费金额");

		dao = new DxNormalDataManager(
				"select nvl(花费金额,0) 花费金额   from 一卡通花费流水 where 卡流水 = ? and 类型 like '%卡押金暂扣%'");
		dao.declareParameter(Types.VARCHAR);
		dao.reload(new Object[] { kls });
		dao.first();
		// The held card deposit is the first matching spend row. It is dropped when the card code
		// has fewer than 16 characters or the card type is "4".
		float kyj = dao.getColumnValueAsFloat("花费金额");
		if (kbm.length() < 16) {
			kyj = 0f;
		}
		if (klx.equals("4")) {
			kyj = 0f;
		}
		return zje + kyj;
	}
	// 返回手机端处方 和 既往史列表
	private static JSONObject jsHqForPhone(HashMap<String, Object> paramap) {
		// Builds the phone listing: one cflist entry per dbgrid1 prescription with its dbgrid2
		// lines (name, usage, frequency, quantity, days, amount), plus doctor, hospital, visit
		// time, diagnosis list and grand total. Any exception replaces the fields with placeholder
		// values, so the phone still receives every key.
		JSONObject json = new JSONObject();
		DxNormalDataManager dbgrid2 = (DxNormalDataManager) paramap.get("dbgrid2");
		DxNormalDataManager dao = (DxNormalDataManager) paramap.get("dbgrid1");
		JSONArray cfinfolb = new JSONArray();
		try {
			for (int i = 0; i < dao.getRowCount(); i++) {
				JSONObject joData = new JSONObject();

				String cfh = dao.getColumnValueAsString(i, "处方号");
				String je = "";
				// dbgrid2 lines are tied to their prescription through cfh; je sums their amounts
				// and becomes "0.00" when the prescription has no lines.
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
				// lx holds the one-character kind written by the query SQL; a kind outside the
				// five listed gets no cflx key.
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

			// jblist has to be in paramap; when it is missing the loop throws and the placeholder
			// answer is sent instead.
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
			json.put("kls", paramap.get("kls") + "");
			json.put("mzh", paramap.get("mzh") + "");
			json.put("zcyjs", "0");

		} catch (Exception e) {
			e.printStackTrace();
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

	/**
	 * Public entry for phone clients that need the balance summary outside entrance. The paramap
	 * passed in must already hold dbgrid2, kls, jsms, choscode and the pre-settlement values doyjs
	 * reads.
	 */
	public static JSONObject doyjsForPhone(HashMap<String, Object> paramap) {
		return doyjs(paramap);
	}

	/**
	 * Starts an insured settlement for the selected prescriptions. The last selected dbgrid1 row
	 * supplies jb, jbmc, kdsj and jblx, and jsms then picks the remote chain; each chain ends in a
	 * detail upload and pre-settlement whose answer is what this method returns.
	 */
	private static HashMap<String, Object> domzghsk(HashMap<String, Object> paramap, DxNormalDataManager yktlsdao,
			ArrayList<String> cfhlist, String choscode, int k, String ismzjsmzh, long btime, long etime, String useraccount,
			String username, String yllb, String ssje) {
		String bxlx = (String) paramap.get("bxlx");
		DxNormalDataManager dbgrid1 = (DxNormalDataManager) paramap.get("dbgrid1");
		String name = yktlsdao.getColumnValueAsString("病人姓名");
		for (int i = 0; i < dbgrid1.getRowCount(); i++) {
			String cfhstr = dbgrid1.getColumnValueAsString(i, "处方号");
			if (cfhlist.contains(cfhstr)) {
				paramap.put("jb", dbgrid1.getColumnValueAsString(i, "jb"));
				paramap.put("jbmc", dbgrid1.getColumnValueAsString(i, "jbmc"));
				paramap.put("kdsj", dbgrid1.getColumnValueAsString(i, "开单时间"));
				paramap.put("jblx", dbgrid1.getColumnValueAsString(i, "jblx"));
			}
		}

		// iszhcx "0" tells checkGrzh to continue into registration instead of stopping after the
		// account check.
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
			// jsms "2" needs yllb, which the 2210 registration and hnYbFyjs send as the medical
			// category.
			if (yllb == null || "".equals(yllb)){
				maps = new HashMap<String, Object>();
				maps.put("errcode", "1");
				maps.put("errmsg", "医疗类别不能为空");
				return maps;
			}
			// bxlx "0" walks the region, patient and insurance-type lookups of hnNhGetdq; any
			// other value registers with the insurer through hnybgrzf using business code 2210.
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

	/**
	 * Loads the card's prescriptions opened between btime and etime into dbgrid1, fills each row's
	 * diagnosis, and hands off to dbgrid1selected to rebuild the detail and category grids. The
	 * returned map only repeats dbgrid1selected's flag and message.
	 */
	private static HashMap<String, Object> queryAction(HashMap<String, Object> paramap, int i, long btime, long etime,
													   ArrayList<String> cfhlist) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		DxNormalDataManager dbgrid2 = (DxNormalDataManager) paramap.get("dbgrid2");

		DxNormalDataManager dbgrid3 = (DxNormalDataManager) paramap.get("dbgrid3");
		Timestamp btmp = new Timestamp(btime);
		Timestamp etmp = new Timestamp(etime);
		String kls = (String) paramap.get("kls");
		// The grids in paramap are emptied first; dbgrid1selected then replaces them with freshly
		// loaded ones.
		dbgrid2.deleteAll();
		dbgrid3.deleteAll();
		// Three queries joined by union all give one row shape for checks (lx 检), western, granule
		// or Chinese prescriptions (西, 颗, 中, chosen from 处方状态 and 颗粒剂) and department charges (科),
		// with empty jb, jbmc and jblx columns that are filled below.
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

		// Each union part takes the card serial and the two time bounds, so nine parameters are
		// declared and bound in that order.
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
		dbgrid1.reload(new Object[] { kls, btmp, etmp, kls, btmp, etmp, kls, btmp, etmp });
		DxNormalDataManager jbdao = (DxNormalDataManager) paramap.get("yzjbdao");
		// Rows whose visit number is found in yzjbdao receive its ICD10 code and disease name.
		// Disease type "1" or "2" becomes jblx "T", any other "P"; mzsfSucess books "P" as
		// ordinary outpatient compensation and everything else as special.
		for (int j = 0; j < dbgrid1.getRowCount(); j++) {
			String mzh = dbgrid1.getColumnValueAsString(j, "门诊号");
			if (jbdao.local("门诊号", mzh)) {
				dbgrid1.setColumnValue(j, "jb", jbdao.getColumnValue("ICD10"));
				dbgrid1.setColumnValue(j, "jbmc", jbdao.getColumnValue("疾病名称"));
				String jblx = jbdao.getColumnValueAsString("疾病类型");
				String tempjblx = "P";
				if (jblx.equals("2") || jblx.equals("1")) {
					tempjblx = "T";
				}
				dbgrid1.setColumnValue(j, "jblx", tempjblx);
			}

		}
		dbgrid1.first();
		paramap.put("dbgrid1", dbgrid1);
		String jsczbz = (paramap.get("jsczbz")) + "";

		// On the first listing every loaded prescription is added to the selection.
		if ("0".equals(jsczbz)) {
			for (int j = 0; j < dbgrid1.getRowCount(); j++) {
				String cfh = dbgrid1.getColumnValueAsString(j, "处方号");
				cfhlist.add(cfh);
			}
		}
		paramap.put("cfhlist", cfhlist);

		Object[] strs = dbgrid1selected(paramap);
		String flag =(String)strs[3];
		String msg = (String)strs[4];
		map.put("errcode", flag);
		map.put("errmsg", msg);
		return map;
	}

	// 查询门诊的诊疗项目，西药，药品信息,诊断信息，并存放哈希表
	private static HashMap<String, Object> queryMzhAction(HashMap<String, Object> paramap, String mzh, int i, ArrayList<String> cfhlist) {
		// Same flow as queryAction, filtered by visit number mzh and hospital instead of a time
		// range; dbgrid2 and dbgrid3 are loaded fresh from DaoCreator here rather than cleared.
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
		dbgrid1.declareParameter(Types.VARCHAR);
		dbgrid1.declareParameter(Types.VARCHAR);
		dbgrid1.declareParameter(Types.VARCHAR);
		dbgrid1.declareParameter(Types.VARCHAR);
		dbgrid1.declareParameter(Types.VARCHAR);
		dbgrid1.declareParameter(Types.VARCHAR);
		dbgrid1.declareParameter(Types.VARCHAR);
		dbgrid1.declareParameter(Types.VARCHAR);
		dbgrid1.declareParameter(Types.VARCHAR);
		// Each union part takes card serial, visit number and hospital, so the nine values repeat
		// that triple.
		dbgrid1.reload(new Object[] { kls, mzh, yljg, kls, mzh, yljg, kls, mzh, yljg });

		DxNormalDataManager jbdao = (DxNormalDataManager) paramap.get("yzjbdao");
		for (int j = 0; j < dbgrid1.getRowCount(); j++) {// 判断一个处方下的诊疗项目的诊断情况
			// The diagnosis lookup uses the requested mzh for every row, so all rows receive the
			// same diagnosis.
			if (jbdao.local("门诊号", mzh)) {
				dbgrid1.setColumnValue(j, "jb", jbdao.getColumnValue("ICD10"));
				dbgrid1.setColumnValue(j, "jbmc", jbdao.getColumnValue("疾病名称"));
				String jblx = jbdao.getColumnValueAsString("疾病类型");
				String tempjblx = "P";
				if (jblx.equals("2") || jblx.equals("1")) {
					tempjblx = "T";
				}
				dbgrid1.setColumnValue(j, "jblx", tempjblx);
			}
		}
		dbgrid1.first();
		paramap.put("dbgrid1", dbgrid1);
		String jsczbz = "" + paramap.get("jsczbz");// 结算操作标志
		if ("0".equals(jsczbz)) {// 收集全部处方号
			for (int j = 0; j < dbgrid1.getRowCount(); j++) {
				String cfh = dbgrid1.getColumnValueAsString(j, "处方号");
				cfhlist.add(cfh);
			}
		}
		paramap.put("cfhlist", cfhlist);
		Object[] strs = dbgrid1selected(paramap);
		String flag = (String) strs[3];
		String msg = (String) strs[4];
		map.put("errcode", flag);
		map.put("errmsg", msg);
		return map;
	}


	/**
	 * 门诊结算：将选中处方的明细汇总到dbgrid2，按费用类别汇总金额到dbgrid3
	 */
	@SuppressWarnings("unchecked")
	private static Object[] dbgrid1selected(HashMap<String, Object> paramap) {
		// flag and msg keep only the last problem found. The loop carries on after setting them,
		// so later lines still enter dbgrid2.
		String flag = "0";
		String msg = "成功";
		String choscode = (String) paramap.get("choscode");
		DxNormalDataManager dbgrid1 = (DxNormalDataManager) paramap.get("dbgrid1");
		String kls = (String) paramap.get("kls");
		ArrayList<String> cfhlist = (ArrayList<String>) paramap.get("cfhlist");
		String jsms = (String) paramap.get("jsms");
		String bxlx = (String) paramap.get("bxlx");
		// mzypyxts and mzfzyxts must be Integer values in paramap; a missing one fails the
		// unboxing.
		int mzypyxts = (Integer) paramap.get("mzypyxts");
		int mzfzyxts = (Integer) paramap.get("mzfzyxts");
		String yblx = (String) paramap.get("ybbxlx");
		DxNormalDataManager getuseridcard = (DxNormalDataManager) paramap.get("getuseridcard");
		DxNormalDataManager nhfylbdao = (DxNormalDataManager) paramap.get("nhfylbdao");
		DxNormalDataManager dicfylb = (DxNormalDataManager) paramap.get("dicfylb");

		DxNormalDataManager dbgrid2 = DaoCreator.getNormalDao("dbgrid2dao");
		dbgrid2.reload();
		DxNormalDataManager dbgrid3 = DaoCreator.getNormalDao("dbgrid3dao");
		dbgrid3.reload();

		// cfmxbdao holds the card's rows already in the outpatient detail table; an order line
		// found there has already been charged.
		DxNormalDataManager cfmxbdao = DaoCreator.getNormalDao("cfmxbdao");
		cfmxbdao.reload(new Object[] { choscode, kls });

		long curtime = System.currentTimeMillis();
		DxNormalDataManager mxdao = null;
		String lxbz = "";

		// maps collects prescriptions with inconsistent data. It is stored as cwcfmaps, and
		// yjscheckMx and buttonzfAction refuse any selected prescription listed in it.
		HashMap<String, String> maps = new HashMap<String, String>();

		for (int m = 0; m < dbgrid1.getRowCount(); m++) {
			String cfh = dbgrid1.getColumnValueAsString(m, "处方号");
			if (cfhlist.contains(cfh)) {
				String lx = dbgrid1.getColumnValueAsString(m, "lx").trim();
				System.out.print("门诊处方明细类型为------：" + lx + "||||||");
				// The kind picks the order detail source and lxbz, the 标志 value that links a
				// charged detail row back to it: 1 for checks, 2 for department charges, 0 for
				// prescriptions.
				if ("检".equals(lx)) {
					mxdao = DaoCreator.getNormalDao("mzyzfzjcmxdao");
					lxbz = "1";
				} else if ("科".equals(lx)) {
					lxbz = "2";
					mxdao = DaoCreator.getNormalDao("mzyzksjzdao");
				} else {
					lxbz = "0";
					mxdao = DaoCreator.getNormalDao("mzyzxzccfmxdao");
				}
				mxdao.reload(new Object[] { kls, cfh });
				for (int i = 0; i < mxdao.getRowCount(); i++) {
					String rkey = mxdao.getColumnValueAsString(i, "RKEY");
					String bm = mxdao.getColumnValueAsString(i, "bm");
					String sfsf = mxdao.getColumnValueAsString(i, "是否收费");
					String sypl = mxdao.getColumnValueAsString(i, "频次");
					String yyts = mxdao.getColumnValueAsString(i, "天");
					String ypyl = mxdao.getColumnValueAsString(i, "剂量");
					String iszx = mxdao.getColumnValueAsString(i, "是否执行");
					if (sfsf == null || sfsf.trim().length() == 0) {
						sfsf = "0";
					}
					String fyzt = mxdao.getColumnValueAsString(i, "fyzt");
					String nhbm = "";
					String ybbm = "";
					String fybm = "";
					String fylb = "";
					String nhfylb = "";
					String nhfybm = "";
					String ybfylb = "";
					String ybfybm = "";
					int[] indexs = null;

					// An RKEY of "-1" marks a line without its own key, matched by prescription
					// and item code; other lines are matched by kind and 关联ID.
					if ("-1".equals(rkey)) {
						indexs = cfmxbdao.finds(new String[] { "处方号", "编码" }, new Object[] { cfh, bm });
					} else {
						indexs = cfmxbdao.finds(new String[] { "标志", "关联ID" }, new Object[] { lxbz, rkey });
					}

					if (indexs != null && indexs.length > 0) {
						System.out.print("------处方号：" + cfh + "编码：" + bm + "关联ID：" + rkey + "是否收费：" + sfsf + "在门诊处方明细表中存在"
								+ indexs.length);
						// A line already in dbgrid2 under the same prescription, code and key is
						// not added a second time.
						if (dbgrid2.find(new String[] { "cfh", "bm", "rkey" }, new String[] { cfh, bm, rkey }) >= 0) {
							continue;
						}
						for (int j = 0; j < indexs.length; j++) {
							int row = indexs[j];
							// Several charged rows for one order line split it by stock batch. The
							// first opens a new dbgrid2 line; each later row joins a line with the
							// same price or opens another. Example: rows of 2 and 1 units, both at
							// 3.00, become one line of 3 units and 9.00.
							int rows = -1;
							// 不等于0 查找同价格的已有行，找到则累加数量和金额
							if (j == 0) {
								rows = -1;
								// 插入dbgrid2处方凭据
							} else {
								String djString = cfmxbdao.getColumnValueAsString(row, "价格");
								rows = dbgrid2.find(new String[] { "cfh", "bm", "rkey", "dj" }, new String[] { cfh, bm, rkey, djString });
							}
							if (rows < 0) {
								dbgrid2.absolute(dbgrid2.insert(dbgrid2.getRowCount()));
								nhbm = cfmxbdao.getColumnValueAsString(row, "nhbm");
								ybbm = cfmxbdao.getColumnValueAsString(row, "ybbm");
								dbgrid2.setColumnValue("iszx", iszx);
								dbgrid2.setColumnValue("nhbm", nhbm);
								dbgrid2.setColumnValue("nhmc", cfmxbdao.getColumnValueAsString(row, "nhmc"));
								dbgrid2.setColumnValue("ybbm", ybbm);
								dbgrid2.setColumnValue("ybmc", cfmxbdao.getColumnValueAsString(row, "ybmc"));
								dbgrid2.setColumnValue("mc", cfmxbdao.getColumnValueAsString(row, "名称"));
								dbgrid2.setColumnValue("cfh", cfh);
								dbgrid2.setColumnValue("lb", cfmxbdao.getColumnValueAsString(row, "标志"));
								// fybz "1" marks a line already paid: doyjs counts it in haszfje
								// and kcdj does not charge it again.
								dbgrid2.setColumnValue("fybz", "1");
								// 费用编码
								fybm = cfmxbdao.getColumnValueAsString(row, "fybm");
								fylb = cfmxbdao.getColumnValueAsString(row, "fymc");
								// Outside jsms "1", a line without a fee name gets code "0" and
								// name "空", so it still lands in one dbgrid3 group.
								if (!jsms.equals("1") && (fylb == null || "".equals(fylb))) {
									fybm = "0";
									fylb = "空";
								}
								dbgrid2.setColumnValue("fylb", fylb);
								dbgrid2.setColumnValue("fybm", fybm);
								dbgrid2.setColumnValue("dw", cfmxbdao.getColumnValueAsString(row, "计价单位"));
								dbgrid2.setColumnValue("ybdw", cfmxbdao.getColumnValueAsString(row, "ybjjdw"));
								dbgrid2.setColumnValue("gg", cfmxbdao.getColumnValueAsString(row, "规格"));
								dbgrid2.setColumnValue("sl", cfmxbdao.getColumnValueAsString(row, "数量"));
								dbgrid2.setColumnValue("dj", cfmxbdao.getColumnValueAsString(row, "价格"));
								dbgrid2.setColumnValue("je", cfmxbdao.getColumnValueAsString(row, "金额"));
								String ys = cfmxbdao.getColumnValueAsString(row, "处方医生");
								// A doctor flagged IS_MEDIASTINUS is replaced by the SUPERVISOR
								// from the user dictionary, and that person's IDENTITY_ID goes
								// with the line. With jsms "0" a missing id sets the error flag,
								// yet the line is still added.
								if ("1".equals(getuseridcard.getDicValueAsString(ys, "IS_MEDIASTINUS"))) {
									ys = getuseridcard.getDicValueAsString(ys, "SUPERVISOR");
								}
								dbgrid2.setColumnValue("ys", ys);
								String yscardid = getuseridcard.getDicValueAsString(ys, "IDENTITY_ID");
								if ((yscardid == null || "".equals(yscardid)) && jsms.equals("0")) {
									DxNormalDataManager allsysuser = (DxNormalDataManager) paramap.get("allsysuser");
									flag = "1";
									msg = "处方号：" + cfh + "编码：" + bm + "处方医生：" + allsysuser.getDicValue(ys) + "未认证身份证,请先去完善个人信息。 ";
								}
								dbgrid2.setColumnValue("yscardid", yscardid);
								dbgrid2.setColumnValue("ypyl", ypyl);
								dbgrid2.setColumnValue("sypl", sypl);
								dbgrid2.setColumnValue("yyts", yyts);
								dbgrid2.setColumnValue("rq", Long.valueOf(cfmxbdao.getColumnValueAsLong(row, "处方时间")));
								dbgrid2.setColumnValue("bm", cfmxbdao.getColumnValueAsString(row, "编码"));
								dbgrid2.setColumnValue("kcls", cfmxbdao.getColumnValueAsString(row, "药品辅助编码"));
								dbgrid2.setColumnValue("ylfylb", cfmxbdao.getColumnValueAsString(row, "费用类别"));
								dbgrid2.setColumnValue("choscode", cfmxbdao.getColumnValueAsString(row, "choscode"));
								dbgrid2.setColumnValue("rkey", rkey);
								dbgrid2.setColumnValue("lx", lx);
								dbgrid2.setColumnValue("fyzt", fyzt);
								// 新农合的费用类别转换成对应的代码
								if (jsms.equals("1")) {
									// jsms "1" keeps the fee code and name of the charged row;
									// jsms "2" maps 费用类别 through dicfylb; other modes derive the
									// category with getfylb and translate it into a code through
									// nhfylbdao, reading "其它费" as "其他费".
									nhfybm = cfmxbdao.getColumnValueAsString(row, "fybm");
									nhfylb = cfmxbdao.getColumnValueAsString(row, "fymc");
								} else if (jsms.equals("2")) {
									nhfylb = dicfylb.getDicValue(cfmxbdao.getColumnValueAsString(row, "费用类别"));
									ybfylb = dicfylb.getDicValue(cfmxbdao.getColumnValueAsString(row, "费用类别"));
									nhfybm = cfmxbdao.getColumnValueAsString(row, "费用类别");
									ybfybm = cfmxbdao.getColumnValueAsString(row, "费用类别");
								} else {
									nhfylb = getfylb(nhbm, fylb, cfmxbdao.getColumnValueAsString(row, "标志"), yblx, bxlx).trim();
									if ("其它费".equals(nhfylb)) {
										nhfybm = nhfylbdao.getDicValue("其他费");
									} else {
										nhfybm = nhfylbdao.getDicValue(nhfylb);
									}
									ybfylb = getfylb(nhbm, fylb, cfmxbdao.getColumnValueAsString(row, "标志"), yblx, bxlx).trim();
									if ("其它费".equals(ybfylb)) {
										ybfybm = nhfylbdao.getDicValue("其他费");
									} else {
										ybfybm = nhfylbdao.getDicValue(ybfylb);
									}
								}
								dbgrid2.setColumnValue("nhfybm", nhfybm);
								dbgrid2.setColumnValue("nhfylb", nhfylb);
								dbgrid2.setColumnValue("ybfybm", ybfybm);
								dbgrid2.setColumnValue("ybfylb", ybfylb);
								dbgrid2.setColumnValue("zfbl", cfmxbdao.getColumnValueAsString(row, "MZZFBL"));
								dbgrid2.setColumnValue("jx", cfmxbdao.getColumnValueAsString(row, "剂型"));
								dbgrid2.setColumnValue("sfjbyp", cfmxbdao.getColumnValueAsString(row, "是否基本药品"));
								dbgrid2.setColumnValue("ypfl", cfmxbdao.getColumnValueAsString(row, "药品分类"));
								dbgrid2.setColumnValue("xmlb", cfmxbdao.getColumnValueAsString(row, "XMLB"));
								dbgrid2.setColumnValue("isyb", cfmxbdao.getColumnValueAsString(row, "是否医保"));

							} else {
								// A merged row adds its quantity and amount to the existing line;
								// the unit price stays unchanged.
								dbgrid2.setColumnValue(rows, "sl",
										MathUtil.add(dbgrid2.getColumnValue(rows, "sl"), cfmxbdao
												.getColumnValueAsString(row, "数量")));
								dbgrid2.setColumnValue(rows, "je",
										MathUtil.add(dbgrid2.getColumnValue(rows, "je"), cfmxbdao
												.getColumnValueAsString(row, "金额")));
							}
							// 按费用类别汇总金额到dbgrid3
							if ("0".equals(bxlx)) {
								// dbgrid3 sums amounts per fee code: the cooperative code for bxlx
								// "0", the insurance code otherwise. local leaves the cursor on
								// the group row, so the addition below updates that group.
								if (!dbgrid3.local("fybm", nhfybm)) {
									dbgrid3.absolute(dbgrid3.insert(dbgrid3.getRowCount()));
									dbgrid3.setColumnValue("fybm", nhfybm);
									dbgrid3.setColumnValue("fylb", nhfylb);
									dbgrid3.setColumnValue("je", "0");
								}
							} else {
								if (!dbgrid3.local("fybm", ybfybm)) {
									dbgrid3.absolute(dbgrid3.insert(dbgrid3.getRowCount()));
									dbgrid3.setColumnValue("fybm", ybfybm);
									dbgrid3.setColumnValue("fylb", ybfylb);
									dbgrid3.setColumnValue("je", "0");
								}
							}
							String je = MathUtil.add(dbgrid3.getColumnValueAsString("je"), cfmxbdao
									.getColumnValueAsString(row, "金额"));
							dbgrid3.setColumnValue("je", je);
						}
					} else {
						// A line missing from the charged table but marked charged points to
						// inconsistent data; its prescription is recorded and the line skipped.
						if ("1".equals(sfsf)) {
							if (!maps.containsKey(cfh)) {
								maps.put(cfh, cfh);
							}
							continue;
						}

						// When the charged table holds the prescription and code but the link does
						// not resolve, because 关联ID is empty or names no order row, the line is
						// refused and the prescription recorded.
						indexs = cfmxbdao.finds(new String[] { "处方号", "编码" }, new Object[] { cfh, bm });
						if (indexs != null && indexs.length > 0) {
							boolean isError = false;
							for (int k = 0; k < indexs.length; k++) {
								int rowid = indexs[k];
								String glid = cfmxbdao.getColumnValueAsString(rowid, "关联ID");
								if (glid.trim().length() == 0) {
									isError = true;
									break;
								}
								int[] rows = mxdao.finds("RKEY", glid);
								if (rows == null || rows.length == 0) {
									isError = true;
								}
							}
							if (isError) {
								flag = "1";
								msg = "处方号：" + cfh + "编码：" + bm + "关联ID：" + rkey + "收费标志未打，且关联ID未赋值，数据异常，请点击数据修复。 ";
								if (!maps.containsKey(cfh)) {
									maps.put(cfh, cfh);
								}
								continue;
							}
						}

						if ("0".equals(lxbz)) {
							if (mzypyxts > 0) {
								// Undelivered drug lines expire after mzypyxts days. ts is the
								// whole days since rq, so with a limit of 3 a line written four
								// days ago gives ts 4 and is skipped. A limit of 0 disables the
								// check.
								int ts = (int) ((curtime - mxdao.getColumnValueAsLong(i, "rq")) / (1000 * 60 * 60 * 24));
								if (ts >= mzypyxts) {
									continue;
								}
							}
						} else {
							String jcks = mxdao.getColumnValueAsString(i, "检查科室");
							// Other kinds only expire when a check department is set and mzfzyxts
							// is positive.
							if (jcks != null && jcks.trim().length() > 0 && mzfzyxts > 0) {
								int ts = (int) ((curtime - mxdao.getColumnValueAsLong(i, "rq")) / (1000 * 60 * 60 * 24));
								if (ts >= mzfzyxts) {
									continue;
								}
							}
						}

						System.out.print("------处方号：" + cfh + "编码：" + bm + "关联ID：" + rkey + "是否收费：" + sfsf + "在门诊处方明细表中存在0");
						if (dbgrid2.find(new String[] { "cfh", "bm", "rkey" }, new String[] { cfh, bm, rkey }) >= 0) {
							continue;
						}
						dbgrid2.absolute(dbgrid2.insert(dbgrid2.getRowCount()));
						nhbm = mxdao.getColumnValueAsString(i, "农合编码");
						ybbm = mxdao.getColumnValueAsString(i, "医保编码");
						dbgrid2.setColumnValue("iszx", iszx);
						dbgrid2.setColumnValue("nhbm", nhbm);
						dbgrid2.setColumnValue("nhmc", mxdao.getColumnValueAsString(i, "农合名称"));
						dbgrid2.setColumnValue("ybbm", ybbm);
						dbgrid2.setColumnValue("ybmc", mxdao.getColumnValueAsString(i, "医保名称"));
						dbgrid2.setColumnValue("mc", mxdao.getColumnValueAsString(i, "mc"));
						dbgrid2.setColumnValue("cfh", mxdao.getColumnValueAsString(i, "处方号"));
						dbgrid2.setColumnValue("lb", mxdao.getColumnValueAsString(i, "lb"));
						// fybz "0" marks a line still to be paid: doyjs counts it in wzfje, and
						// kcdj turns it into charged detail rows.
						dbgrid2.setColumnValue("fybz", "0");
						// 费用编码
						fybm = mxdao.getColumnValueAsString(i, "fybm");
						fylb = mxdao.getColumnValueAsString(i, "fymc");
						if (!jsms.equals("1") && (fylb == null || "".equals(fylb))) {
							fybm = "0";
							fylb = "空";
						}
						dbgrid2.setColumnValue("fylb", fylb);
						dbgrid2.setColumnValue("dw", mxdao.getColumnValueAsString(i, "计价单位"));
						dbgrid2.setColumnValue("ybdw", mxdao.getColumnValueAsString(i, "ybjjdw"));
						dbgrid2.setColumnValue("gg", mxdao.getColumnValueAsString(i, "gg"));
						// Quantity and amount are multiplied by the row's ts value, e.g. sl 2 and
						// ts 3 give 6; the dbgrid3 total below uses the same product.
						dbgrid2.setColumnValue("sl", MathUtil.multiply(mxdao.getColumnValueAsString(i, "sl"), mxdao
								.getColumnValueAsString(i, "ts")));
						dbgrid2.setColumnValue("dj", mxdao.getColumnValueAsString(i, "dj"));
						dbgrid2.setColumnValue("je", MathUtil.multiply(mxdao.getColumnValueAsString(i, "je"), mxdao
								.getColumnValueAsString(i, "ts")));
						String ys = mxdao.getColumnValueAsString(i, "ys");
						if ("1".equals(getuseridcard.getDicValueAsString(ys, "IS_MEDIASTINUS"))) {
							ys = getuseridcard.getDicValueAsString(ys, "SUPERVISOR");
						}
						dbgrid2.setColumnValue("ys", ys);
						String yscardid = getuseridcard.getDicValueAsString(ys, "IDENTITY_ID");
						if ((yscardid == null || "".equals(yscardid)) && jsms.equals("0")) {
							DxNormalDataManager allsysuser = (DxNormalDataManager) paramap.get("allsysuser");
							flag = "1";
							msg = "处方号：" + cfh + "编码：" + bm + "处方医生：" + allsysuser.getDicValue(ys) + "未认证身份证,请先去完善个人信息。 ";
						}
						dbgrid2.setColumnValue("yscardid", yscardid);
						dbgrid2.setColumnValue("ypyl", ypyl);
						dbgrid2.setColumnValue("sypl", sypl);
						dbgrid2.setColumnValue("yyts", yyts);
						dbgrid2.setColumnValue("rq", Long.valueOf(mxdao.getColumnValueAsLong(i, "rq")));
						dbgrid2.setColumnValue("bm", mxdao.getColumnValueAsString(i, "bm"));
						dbgrid2.setColumnValue("kcls", "");
						dbgrid2.setColumnValue("fybm", fybm);
						dbgrid2.setColumnValue("ylfylb", mxdao.getColumnValueAsString(i, "费用类别"));
						dbgrid2.setColumnValue("choscode", mxdao.getColumnValueAsString(i, "choscode"));
						dbgrid2.setColumnValue("rkey", rkey);
						dbgrid2.setColumnValue("lx", lx);
						dbgrid2.setColumnValue("fyzt", fyzt);
						// 新农合的费用类别转换成对应的代码
						if (jsms.equals("1")) {
							nhfybm = mxdao.getColumnValueAsString(i, "fybm");
							nhfylb = mxdao.getColumnValueAsString(i, "fymc");
						} else if (jsms.equals("2")) {
							nhfylb = dicfylb.getDicValue(mxdao.getColumnValueAsString(i, "费用类别"));
							ybfylb = dicfylb.getDicValue(mxdao.getColumnValueAsString(i, "费用类别"));
							nhfybm = mxdao.getColumnValueAsString(i, "费用类别");
							ybfybm = mxdao.getColumnValueAsString(i, "费用类别");

						} else {
							nhfylb = getfylb(ybbm, fylb, mxdao.getColumnValueAsString(i, "lb"), yblx, bxlx).trim();
							if ("其它费".equals(nhfylb)) {
								nhfybm = nhfylbdao.getDicValue("其他费");
							} else {
								nhfybm = nhfylbdao.getDicValue(nhfylb);
							}
							ybfylb = getfylb(ybbm, fylb, mxdao.getColumnValueAsString(i, "lb"), yblx, bxlx).trim();
							if ("其它费".equals(ybfylb)) {
								ybfybm = nhfylbdao.getDicValue("其他费");
							} else {
								ybfybm = nhfylbdao.getDicValue(ybfylb);
							}
						}
						dbgrid2.setColumnValue("nhfybm", nhfybm);
						dbgrid2.setColumnValue("nhfylb", nhfylb);
						dbgrid2.setColumnValue("ybfybm", ybfybm);
						dbgrid2.setColumnValue("ybfylb", ybfylb);
						dbgrid2.setColumnValue("zfbl", mxdao.getColumnValueAsString(i, "MZZFBL"));
						dbgrid2.setColumnValue("jx", mxdao.getColumnValueAsString(i, "剂型"));
						dbgrid2.setColumnValue("sfjbyp", mxdao.getColumnValueAsString(i, "是否基本药品"));
						dbgrid2.setColumnValue("ypfl", mxdao.getColumnValueAsString(i, "药品分类"));
						dbgrid2.setColumnValue("xmlb", mxdao.getColumnValueAsString(i, "XMLB"));
						dbgrid2.setColumnValue("isyb", mxdao.getColumnValueAsString(i, "是否医保"));
						if ("0".equals(bxlx)) {
							if (!dbgrid3.local("fybm", nhfybm)) {
								dbgrid3.absolute(dbgrid3.insert(dbgrid3.getRowCount()));
								dbgrid3.setColumnValue("fybm", nhfybm);
								dbgrid3.setColumnValue("fylb", nhfylb);
								dbgrid3.setColumnValue("je", "0");
							}
						} else {
							if (!dbgrid3.local("fybm", ybfybm)) {
								dbgrid3.absolute(dbgrid3.insert(dbgrid3.getRowCount()));
								dbgrid3.setColumnValue("fybm", ybfybm);
								dbgrid3.setColumnValue("fylb", ybfylb);
								dbgrid3.setColumnValue("je", "0");
							}
						}
						// The category total grows by the same multiplied amount written to the
						// line.
						String je = MathUtil.add(dbgrid3.getColumnValueAsString("je"), MathUtil.multiply(mxdao
								.getColumnValueAsString(i, "je"), mxdao.getColumnValueAsString(i, "ts")));
						dbgrid3.setColumnValue("je", je);
					}
					if ("0".equals(bxlx)) {
						dbgrid2.setColumnValue("colr", "0");
					} else {
						dbgrid2.setColumnValue("colr", "0");
					}
				}
			}
		}
		// The fresh grids replace those in paramap, so every later step sees this listing; errflag
		// and errtext carry the last problem on to doyjs.
		paramap.put("dbgrid2", dbgrid2);
		paramap.put("cwcfmaps", maps);
		paramap.put("dbgrid3", dbgrid3);// 封装费用类型和费用编码
		paramap.put("errflag", flag);
		paramap.put("errtext", msg);
		return new Object[] { dbgrid2, maps, dbgrid3, flag, msg };
	}


	/**
	 * Finds the fee category of an item code in the catalogue of the scheme: for bxlx "0" the
	 * cooperative table, by 项目编号 for drugs (lx "0") and by 计算机编码 otherwise; else 铁路医保药品 when yblx
	 * is "1", or 福建医保药品表. When nothing matches, the incoming fylb is returned.
	 */
	private static String getfylb(String nhbm,String fylb,String lx,String yblx,String bxlx)
	{
		String rt=fylb;
		
		if(bxlx.equals("0"))
		{
			// Any code containing this fixed item code is booked as 其他医疗费 without a lookup.
			if(nhbm.indexOf("603350000000")>=0)
			{
				return "其他医疗费";
			}
					
			if(lx.equals("0"))
			{
				DxNormalDataManager ypzd=new DxNormalDataManager("SELECT 项目编号,发票项目 FROM 农合药品表 WHERE 项目编号=?");
				ypzd.declareParameter(Types.VARCHAR);
				ypzd.reload(new Object[]{nhbm});
				if(ypzd.getRowCount()>0)
				{
					rt=ypzd.getColumnValueAsString("发票项目");
				}
			}
			else
			{
				DxNormalDataManager ypzd=new DxNormalDataManager("SELECT 计算机编码,财务项目 FROM 农合药品表 WHERE 计算机编码=?");
				ypzd.declareParameter(Types.VARCHAR);
				ypzd.reload(new Object[]{nhbm});
				if(ypzd.getRowCount()>0)
				{
					rt=ypzd.getColumnValueAsString("财务项目");
				}
			}

		}
		else
		{
			if(yblx.equals("1"))
			{
				DxNormalDataManager ypzd=new DxNormalDataManager("SELECT 项目编号,票据类型 FROM 铁路医保药品 WHERE 项目编号=?");
				ypzd.declareParameter(Types.VARCHAR);
				ypzd.reload(new Object[]{nhbm});
				if(ypzd.getRowCount()>0)
				{
					rt=ypzd.getColumnValueAsString("票据类型");
				}
			}
			else
			{
				DxNormalDataManager ypzd=new DxNormalDataManager("SELECT 项目编号,发票项目 FROM 福建医保药品表 WHERE 项目编号=?");
				ypzd.declareParameter(Types.VARCHAR);
				ypzd.reload(new Object[]{nhbm});
				if(ypzd.getRowCount()>0)
				{
					rt=ypzd.getColumnValueAsString("发票项目");
				}
			}

		}
		return rt;
	}
	
	
	//农合个人帐户验证
	private static HashMap<String,Object> jsNhZhyz(String ylzh,String name, HashMap<String, Object> paramap)
	{
		// Posts the account check for medical card ylzh and the current year, then waits for the
		// answer. On success checkGrzh continues into registration, upload and pre-settlement, so
		// the map returned carries the result of that whole chain.
		Calendar cal=Calendar.getInstance();
		final HashMap<String,Object> maps=new HashMap<String,Object>();
		try
		{
			String p_param=JavaToXmlUtil.checkGrzhXml(paramap.get("username")+"", ylzh, cal.get(Calendar.YEAR)+"", paramap.get("ddyljgbh")+"", name);
			final String licence = paramap.get("license")+"";
			final String unique = Utils.getThirdLogNo()+"";
			final String choscode = paramap.get("choscode")+"";
			System.out.println(p_param);
			// jswebReq answers "ok" when the request was accepted; the result is fetched
			// separately under the same choscode, licence and unique log number.
			String res=Utils.jswebReq(choscode, licence, unique, p_param);
			System.out.println(res);
			//判断请求是否成功
			if(res.equals("ok"))
			{
				paramap.put("scsj", System.currentTimeMillis());
				//如果成功 继续进行循环请求获取返回xml
				ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
				final CountDownLatch countDownLatch = new CountDownLatch(1);
				// The task runs at once and then one second after each run ends. It opens the
				// latch on the first non-empty answer or on the 31st poll, about thirty seconds;
				// Utils.answerOnError receives the same map and latch.
				scheduler.scheduleWithFixedDelay(Utils.answerOnError(maps, countDownLatch, new Runnable() {
					private int num;
					public void run() {
						String rexml = Utils.jswebResult(choscode, licence, unique);
						num++;
						System.out.println(num);
						if(num>30)
						{
							maps.put("errcode", "1");
							maps.put("errmsg", "请求超时!");
							countDownLatch.countDown();
						}
						else if(rexml!=null&&!"".equals(rexml))
						{
							System.out.println(rexml);
							HashMap<String,Object> retmaps=JsHnJsUtil.checkGrzh(rexml, paramap);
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
				}), 0L, 1L, TimeUnit.SECONDS);

				// The caller's thread blocks here until the latch opens, and the scheduler is shut
				// down only afterwards. A JAXB failure or an interrupt leaves maps without
				// errcode.
				countDownLatch.await();
				scheduler.shutdown();

			}
			else
			{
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
	
	
	//农合查询个人帐户是否有效申请连接返回
	private static HashMap<String,Object> checkGrzh(String fstr, HashMap<String, Object> paramap)
	{
		System.out.println("CheckGrzh");
		System.out.print("-----------验证个人帐户是否有效申请连接返回------------------------------");
		
		// brxm is the patient name matched against the rows the insurer returns.
		String brxm=(String)paramap.get("brxm");
		HashMap<String,Object> maps=new HashMap<String,Object>();

		try
		{
			ReturnCheckGrzh returnCheckGrzh = JavaToXmlUtil.returnCheckGrzhJava(fstr);
			String code = returnCheckGrzh.getCode();
			String msg = returnCheckGrzh.getMsg();
			// Code "1" with at least one row means the account is valid; with no rows the empty
			// map is returned.
			if("1".equals(code))
			{
				ReturnPatient returnPatient = returnCheckGrzh.getPatient();
				List<ReturnPatientRow> listrow = returnPatient.getRow();
				if(listrow.size()>0)
				{
					String grzhye ="0";
					String iszhcx = paramap.get("iszhcx")+"";
					paramap.put("grzhye", grzhye);
					// iszhcx "1" stops after the check; domzghsk sets it to "0", so registration
					// follows there.
					if("1".equals(iszhcx))
					{
						maps.put("errcode", "0");
						maps.put("errmsg", "操作成功");
						return maps;
					}
					else
					{
						System.out.println("bxlx:农合");
						paramap.put("bxlx","0");
						
						int num = 0;
						// Names are compared after trimming. Every match stores its grbh, so with
						// two matching rows the later one is kept.
						for (int i = 0; i < listrow.size(); i++)
						{
							String xming0 = listrow.get(i).getName();
							String grbh = listrow.get(i).getGrbh();

							
							String xm1 = "";
							String xm2 = "";
							
							if(xming0!=null)
								xm1=xming0.trim();
							if(brxm!=null)
							xm2=brxm.trim();
							if(xm1.equals(xm2))
							{
								paramap.put("grbh", grbh);
								num++;
							}
						}
						if(num>0)
						{
							//个人帐户有效  进入挂号
							
							return dojb(paramap);
						}
						else
						{
							maps.put("errcode", "1");
							maps.put("errmsg", "上传患者名称与农户中心登记的姓名名称不一致，请检查！");
							return maps;
						}
					}
				}
				else
				{
					return maps;
				}
			}
			else
			{
				//验证个人账号是否有效接口返回错误
				maps.put("errcode", "1");
				maps.put("errmsg", "接口错误：" + msg+"门诊挂号刷卡不成功");
			}
		}
		catch(Exception e)
		{
			// Any failure, a parse error included, is printed and leaves maps as built so far.
			e.printStackTrace();
		}

		return maps;
	}
	 
	private static HashMap<String,Object> dojb(HashMap<String, Object> paramap)
	{
		// Registers the visit with the insurer: checks the medical card number nhh and the name
		// brxm, picks the department, stores diagnosis and card fields in paramap and, for jsms
		// "1", posts the registration and waits for mzdj to continue the chain.
		DxNormalDataManager dbgrid1 = (DxNormalDataManager)paramap.get("dbgrid1");
		System.out.println("==============开始挂号DOJB==============");
		String ylzh = (String)paramap.get("nhh");
		HashMap<String,Object> maps=new HashMap<String,Object>();
		if(ylzh==null||"".equals(ylzh.trim()))
		{
			maps.put("errcode", "1");
			maps.put("errmsg", "请输入医疗证号");
			return maps;
		}
		ylzh = ylzh.trim();
		String name =(String)paramap.get("brxm");
		if(name==null||"".equals(name.trim()))
		{
			maps.put("errcode", "1");
			maps.put("errmsg", "姓名不能为空。");
			return maps;
		}
		name = name.trim();
		
		
		String ks="";
		String ksbm="";
		DxNormalDataManager keshitree = (DxNormalDataManager)paramap.get("keshitree");
		// The first prescription with a department code names the department through keshitree;
		// without one the name is 收费处.
		for(int i=0;i<dbgrid1.getRowCount();i++)
		{
			ks = dbgrid1.getColumnValueAsString(i, "ks");
			if(ks.length()>0)
			{
				ksbm = ks;
				ks = keshitree.getDicValue(ks);
				break;
			}
		}
		
		if(ks.length()==0)
			ks="收费处";
		//门诊挂号登记流水号
		Calendar calendar=Calendar.getInstance();
		// The registration serial joins month, day, hour, minute and second without padding, e.g.
		// month 3, day 5, 9:07:03 gives "35973".
		String ghlsh=(calendar.get(Calendar.MONTH)+1)+""+calendar.get(Calendar.DAY_OF_MONTH)+calendar.get(Calendar.HOUR_OF_DAY)+calendar.get(Calendar.MINUTE)+calendar.get(Calendar.SECOND);
		paramap.put("yyghlsh", ghlsh);
		String jb=paramap.get("jb")+"";
		String jbmc=paramap.get("jbmc")+"";
		String jblx=paramap.get("jblx")+"";
		paramap.put("cardno", ylzh);
		paramap.put("jblx", jblx);
		paramap.put("jb", jb);
		paramap.put("jbmc", jbmc);
		String ghfy = "0";
		String p_param = "";
		String jsms = paramap.get("jsms")+"";
		if("1".equals(jsms))
		{
			try
			{
				String cardid = (String) paramap.get("nhh");
				String grbh0 = paramap.get("grbh")+"";
				String kdsj = paramap.get("kdsj")+"";
				Calendar cal = Calendar.getInstance();//获取当前日期
				String year = cal.get(Calendar.YEAR)+"";
				// The registration carries diagnosis jb and jbmc, card and personal numbers, the
				// institution code ddyljgbh, the year and kdsj, the opening time of the last
				// selected prescription.
				p_param = JavaToXmlUtil.mzdjXml(paramap.get("username")+"", jb, jbmc, "", "", cardid, grbh0, paramap.get("ddyljgbh")+"", year, kdsj, "", "", "3", "", "");
			
				String licence = (String)paramap.get("license");
				final String unique = Utils.getThirdLogNo();
				final String choscode = paramap.get("choscode")+"";
				System.out.println(p_param);
				String res=Utils.jswebReq(choscode, licence, unique, p_param);
				System.out.println(res);
				//判断请求是否成功
				if(res.equals("ok"))
				{
					//如果成功 继续进行循环请求获取返回xml
					ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
					final CountDownLatch countDownLatch = new CountDownLatch(1);
					// Same one-second polling as jsNhZhyz, up to thirty tries; mzdj's keys are
					// copied into maps before the latch opens.
					scheduler.scheduleWithFixedDelay(Utils.answerOnError(maps, countDownLatch, new Runnable() {
						private int num;
						public void run() {
							String rexml = Utils.jswebResult(choscode, licence, unique);
							num++;
							if(num>30)
							{
								maps.put("errcode", "1");
								maps.put("errmsg", "请求超时");
								countDownLatch.countDown();
							}
							else if(rexml!=null&&!"".equals(rexml))
							{
								System.out.println(rexml);
								HashMap<String,Object> nmaps=JsHnJsUtil.mzdj(rexml, paramap);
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
					}), 0L, 1L, TimeUnit.SECONDS);

					countDownLatch.await();
					scheduler.shutdown();
				}
				else
				{
					maps.put("errcode", "1");
					maps.put("errmsg", "发送请求失败");
				}
			} catch (JAXBException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		else
		{
			//不使用卡不往后走
			p_param = "[mzgh]|request=TRUE|success=|error=|cardno=" + ylzh + "|ghksmc=" + ks + "|ksbm00=" + ksbm
					+ "|ghfy00=" + ghfy + "|yy_ghlsh0=" + ghlsh;
		}

		return maps;
	}
	 
	private static HashMap<String,Object> mzdj(String fstr, HashMap<String, Object> paramap)
	{
		// Reads the registration answer. djid is stored even on failure and later names the bill
		// in pre-settlement, settlement and clearing; code "1" moves on to the detail upload with
		// bxlx "0".
		System.out.println("Mzdj");
		
		ReturnMzdj returnMzdj = JavaToXmlUtil.returnMzdjJava(fstr);
		String code = returnMzdj.getCode();
		String msg = returnMzdj.getMsg();
		String djid = returnMzdj.getDjid();//登记号
		
		HashMap<String,Object> maps=new HashMap<String,Object>();
		 
		paramap.put("djid", djid);
		System.out.println("==============门诊登记返回==============");
		//返回正确
		if("1".equals(code))
		{
			String cardno = paramap.get("cardno")+"";
			String jb = paramap.get("jb")+"";
			String jblx = paramap.get("jblx")+"";
		//使用卡 处理挂号信息
			maps = mzghSuccess("0", cardno, djid, jb, jblx, paramap);
		}
		//返回错误
		else
		{
			//门诊登记返回错误信息
			maps.put("errcode", "1");
			maps.put("errmsg", "接口错误："+msg+"农合门诊登记请求失败");
		}

		return maps;
	}

		/**
		 * 上传门诊收费明细
		 */
		private static HashMap<String, Object> mzghSuccess(String bxlx,
				String cardno, String mzlsh0, String jb, String jblx,
				HashMap<String, Object> paramap) {
			// Turns dbgrid2 into the detail rows every upload needs and sends them to the
			// interface of the mode. Each row is a 28-entry array; among them 0 is the scheme item
			// code, 1 the getsfyb flag, 2 the fee category, 5 the unit, 6 dj, 7 sl, 8 je, 9 the
			// doctor name, 10 rq as yyyyMMdd, 11 bm, 17 cfh, 20 lx, 24 fybz, 25 the fee code, 26
			// xmlb and 27 isyb.
			String jsms = paramap.get("jsms") + "";
			HashMap<String, Object> maps = new HashMap<String, Object>();
			DxNormalDataManager dbgrid2 = (DxNormalDataManager) paramap
					.get("dbgrid2");
			if ((!bxlx.equals("0")) && (!"T".equals(jblx))) {
				jb = "";
			}
			DxNormalDataManager xmdwdao = (DxNormalDataManager) paramap
					.get("xmdwdao");
			DxNormalDataManager allsysuser = (DxNormalDataManager) paramap
					.get("allsysuser");
			DxNormalDataManager getuseridcard = (DxNormalDataManager) paramap
					.get("getuseridcard");
			DxNormalDataManager hldwzddao = (DxNormalDataManager) paramap
					.get("hldwzddao");
			DxNormalDataManager yypcdao = (DxNormalDataManager) paramap
					.get("yypcdao");
			ArrayList lstmp = new ArrayList();
			String hasybzlf = "0";// 是否有诊疗费
			for (int i = 0; i < dbgrid2.getRowCount(); i++) {
				String curcfh = dbgrid2.getColumnValueAsString(i, "cfh");
				String nhxmbm = dbgrid2.getColumnValueAsString(i, "nhbm");
				String nhxmmc = dbgrid2.getColumnValueAsString(i, "nhmc");
				String nhfylb = dbgrid2.getColumnValueAsString(i, "nhfylb");
				String nhfybm = dbgrid2.getColumnValueAsString(i, "nhfybm");// 农合费用编码
				// bxlx "1" uploads the insurance code, name, category and fee code in place of the
				// cooperative ones.
				if (bxlx.equals("1")) {
					nhxmbm = dbgrid2.getColumnValueAsString(i, "ybbm");
					nhxmmc = dbgrid2.getColumnValueAsString(i, "ybmc");
					nhfylb = dbgrid2.getColumnValueAsString(i, "ybfylb");
					nhfybm = dbgrid2.getColumnValueAsString(i, "ybfybm");
				}
				nhxmbm = nhxmbm.trim();
				// A line with this fixed item code sets hasybzlf, which mzsfSucess turns into a
				// 门诊特殊一般诊疗费报销记录 row.
				if (nhxmbm.equals("603350000000")) {
					hasybzlf = "1";
				}
				String bm = dbgrid2.getColumnValueAsString(i, "bm");
				String gg = dbgrid2.getColumnValueAsString(i, "gg");
				String dw = dbgrid2.getColumnValueAsString(i, "ybdw");
				// The unit comes from ybdw unless it is empty or the mode is jsms "2"; then the dw
				// code is looked up in xmdwdao and, failing that, in hldwzddao.
				if (dw == null || "".equals(dw) || jsms.equals("2")) {
					dw = xmdwdao.getDicValue(dbgrid2.getColumnValueAsString(i,
							"dw"));
				}
				if (dw == null || "".equals(dw)) {
					dw = hldwzddao.getDicValue(dbgrid2.getColumnValueAsString(
							i, "dw"));
				}
				String sl = dbgrid2.getColumnValueAsString(i, "sl");
				String jg = dbgrid2.getColumnValueAsString(i, "dj");
				String zje = dbgrid2.getColumnValueAsString(i, "je");
				String ys = allsysuser.getDicValue(dbgrid2.getColumnValueAsString(
						i, "ys"));
				String yszjhm = getuseridcard.getDicValueAsString(
						dbgrid2.getColumnValueAsString(i, "ys"), "IDENTITY_ID");
				String ypyl = dbgrid2.getColumnValueAsString(i, "ypyl");
				String yyts = dbgrid2.getColumnValueAsString(i, "yyts");
				// Frequency goes out as the YBCODE of the doctor's frequency code; an empty result
				// later defaults to "9999", and empty dose and days default to "1".
				String sypl = yypcdao.getDicValueAsString(
						dbgrid2.getColumnValueAsString(i, "sypl"), "YBCODE");// 根据大夫的频次代码，取成医保频次编码
				String zfbl = dbgrid2.getColumnValueAsString(i, "zfbl");
				String jx = dbgrid2.getColumnValueAsString(i, "jx");
				String lx = dbgrid2.getColumnValueAsString(i, "lx");
				String isjy = dbgrid2.getColumnValueAsString(i, "sfjbyp");
				String mc = dbgrid2.getColumnValueAsString(i, "mc");
				String ypfl = dbgrid2.getColumnValueAsString(i, "ypfl");
				String xmlb = dbgrid2.getColumnValueAsString(i, "xmlb");
				String isyb = dbgrid2.getColumnValueAsString(i, "isyb");
				String fybz = dbgrid2.getColumnValueAsString(i, "fybz");// 费用标志
				// getYsName shortens the doctor name to its first part, at most four characters.
				ys = getYsName(ys);
				Calendar calendar = Calendar.getInstance();
				// rq becomes yyyyMMdd with zero-padded month and day, e.g. month 3 and day 5 give
				// "03" and "05".
				calendar.setTimeInMillis(dbgrid2.getColumnValueAsLong(i, "rq"));
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH) + 1;
				int day = calendar.get(Calendar.DATE);
				String smonth = Integer.toString(month);
				if (smonth.length() == 1) {
					smonth = new StringBuilder().append("0").append(smonth).toString();
				}
				String sday = Integer.toString(day);
				if (sday.length() == 1) {
					sday = new StringBuilder().append("0").append(sday).toString();
				}
				String cssj = year + smonth + sday;
				if (gg.length() <= 0) {
					gg = "次";
				}
				String kcls = dbgrid2.getColumnValueAsString(i, "kcls");
				if (kcls == null || kcls.length() == 0) {
					kcls = "0";
				}
				String[] lsupdstr = new String[28];
				if (nhxmbm != null) {
					// The pattern also matches empty runs, so replacing with nothing removes every
					// space, tab and line break from the field.
					nhxmbm = nhxmbm.trim().replaceAll("\\s*|\t|\r|\n", "");
				}
				if (nhfylb != null) {
					nhfylb = nhfylb.trim().replaceAll("\\s*|\t|\r|\n", "");
				}
				if (nhxmmc != null) {
					nhxmmc = nhxmmc.trim().replaceAll("\\s*|\t|\r|\n", "");
				}
				if (gg != null) {
					gg = gg.replaceAll("\\s*|\t|\r|\n", "");
				}
				if (dw != null) {
					dw = dw.replaceAll("\\s*|\t|\r|\n", "");
				}
				if (ypyl == null || "".equals(ypyl)) {
					ypyl = "1";
				}
				if (yyts == null || "".equals(yyts)) {
					yyts = "1";
				}
				if (sypl == null || "".equals(sypl)) {
					sypl = "9999";
				}
				String sfyb = getsfyb(nhxmbm);// 获取自理自费标志
				// jsms "1" never sends an empty code: items without one go out under a fixed
				// placeholder code.
				if ("1".equals(jsms) && (nhxmbm == null || "".equals(nhxmbm))) {
					nhxmbm = "wdz999999";
				}
				lsupdstr[0] = nhxmbm;
				lsupdstr[1] = sfyb;
				lsupdstr[2] = nhfylb;
				lsupdstr[3] = nhxmmc;
				lsupdstr[4] = gg;
				lsupdstr[5] = dw;
				lsupdstr[6] = jg;
				lsupdstr[7] = sl;
				lsupdstr[8] = zje;
				lsupdstr[9] = ys;
				lsupdstr[10] = cssj;
				lsupdstr[11] = bm;
				lsupdstr[12] = kcls;
				lsupdstr[13] = yszjhm;
				lsupdstr[14] = ypyl;
				lsupdstr[15] = yyts;
				lsupdstr[16] = sypl;
				lsupdstr[17] = curcfh;
				lsupdstr[18] = zfbl;
				lsupdstr[19] = jx;
				lsupdstr[20] = lx;
				lsupdstr[21] = isjy;
				lsupdstr[22] = mc;
				lsupdstr[23] = ypfl;
				lsupdstr[24] = fybz;
				lsupdstr[25] = nhfybm;
				lsupdstr[26] = xmlb;
				lsupdstr[27] = isyb;
				lstmp.add(lsupdstr);
				String temp = new StringBuilder().append(nhxmbm).append("|").append(sfyb).append("|")
						.append(nhfylb).append("|").append(nhxmmc).append("|")
						.append(gg).append("|").append(dw).append("|")
						.append(jg).append("|").append(sl).append("|")
						.append(zje).append("|").append(ys).append("|")
						.append(cssj).append("|").append(bm).append("|")
						.append(yszjhm).append("|").append(ypyl).append("|")
						.append(yyts).append("|").append(sypl).append("|")
						.toString();
				System.out.println(new StringBuilder().append("明细列表").append(temp).toString());
			}
			paramap.put("hasybzlf", hasybzlf);
			ArrayList lsupd = new ArrayList();
			boolean exist = false;
			int i = 0;
			// Rows with the same item code (entry 11) and price (entry 6) are merged by adding
			// quantity and amount. Example: code A at 2.00 with 1 and 3 units, 2.00 and 6.00,
			// becomes one row of 4 units and 8.00.
			while (i < lstmp.size()) {
				String[] lsupdstr = (String[]) lstmp.get(i);
				exist = false;
				for (int j = 0; j < lsupd.size(); j++) {
					String[] test = (String[]) lsupd.get(j);
					if ((test[11].equals(lsupdstr[11]))
							&& (test[6].equals(lsupdstr[6]))) {
						test[7] = MathUtil.add(test[7], lsupdstr[7]);
						test[8] = MathUtil.add(test[8], lsupdstr[8]);
						lsupd.set(j, test);
						System.out.println(new StringBuilder().append("合并，编号：").append(test[11]).append("|").append(test[6])
								.append("|").append(lsupdstr[6]).toString());
						exist = true;
					}
				}
				if (!exist) {
					lsupd.add(lsupdstr);
				}
				i++;
			}
			// dycfmx keeps the merged rows in paramap.
			paramap.put("dycfmx", lsupd);
			// 数量为0的明细不计入上传明细数
			int mxs = lsupd.size();
			// Rows whose quantity text is exactly "0" stay in lsupd but are not counted; every
			// upload method skips them as well.
			for (int i1 = 0; i1 < lsupd.size(); i1++) {
				String[] lsupdstr = (String[]) lsupd.get(i1);
				if (lsupdstr[7].equals("0")) {
					mxs--;
				}
			}
			System.out.println(new StringBuilder().append("上传明细数").append(mxs)
					.toString());
			if (mxs > 0) {
				if ("1".equals(jsms)) {
					// 江苏
					maps = jsNhCfmxSc(cardno, mzlsh0, lsupd, paramap);
				} else if ("2".equals(jsms)) {
					// 河南
					if (bxlx.equals("0")) {
						// 新农合
						maps = hnNhCfmxSc(lsupd, paramap, cardno);
					} else {
						// 河南医保门诊收方
						maps = hnYbCfmxSc(lsupd, paramap, cardno);
					}
				} else {
					// 辽阳
					maps = lyYbCfmxSc(cardno, mzlsh0, jb, jblx, mxs, lsupd);
				}

				return maps;
			} else {
				maps.put("errcode", "1");
				maps.put("errmsg", "门诊收费上传失败，没有明细。");
				return maps;
			}

		}

		/**
		 * 河南医保上传处方明细
		 */
		private static HashMap<String, Object> hnYbCfmxSc(ArrayList lsupd,
				HashMap<String, Object> paramap, String cardno) {
			// Uploads the merged rows to the insurer with business code 2310 and, on success,
			// pre-settles through hnYbFyjs with "yjs". The card number "门诊自费" skips everything and
			// returns an empty map.
			HashMap<String, Object> maps = new HashMap<String, Object>();
			// 自费不用上传
			if (!"门诊自费".equals(cardno)) {
				DxNormalDataManager ybjsfindmzhdao = DaoCreator
						.getNormalDao("ybjsfindmzhdao");
				// The registration row of this visit is matched by hospital, card, card code and
				// mzh as a prefix; its 挂号流水 and 门诊流水 head every uploaded row.
				ybjsfindmzhdao.reload(new Object[] {paramap.get("choscode") + "",paramap.get("kls"),paramap.get("kbm"),paramap.get("mzh")+"%"});
				String jzdjid = ybjsfindmzhdao.getColumnValueAsString("挂号流水"); // 就诊登记ID
				String jzlsh = ybjsfindmzhdao.getColumnValueAsString("门诊流水"); // 就诊流水号
				String sfxmzl  = "";
				String sflb    = "";
				String cfh     = "";
				String cfrq    = "";
				String yysfxmnm= "";
				String sfxmzxbm= "";
				String yysxmxmc= "";
				String dj      = "";
				String sl      = "";
				String jx      = "";
				String gg      = "";
				String yl      = "";
				String sypc    = "";
				String ysxm    = "";
				String cfys    = "";
				String yf      = "";
				String dw      = "";
				String ksmc    = "";
				String zxts    = "";
				String cydffbz = "";
				String jbr     = paramap.get("username") + "";
				String ypjldw  = "";
				String ksbm    = "";
				String sxh     = "";
				String je      = "";
				String jezfbz  = "";
				String zxsydw  = "";
				String sfhy    = "";
				String sfplq   = "";
				String rc = "";
				DxNormalDataManager dicfylb = (DxNormalDataManager) paramap.get("dicfylb");// 医保费用类别字典
				// The fee-category dictionary is reloaded for this hospital before the lookups;
				// sflb is its value for the row's fee code (entry 25).
				dicfylb.setNormalParameters(new Object[] { paramap.get("choscode")
						+ "" });
				dicfylb.reloadByDictionary("农合编码", "ID");
				for (int i = 0; i < lsupd.size(); i++) {
					String[] lsupdstr = (String[]) lsupd.get(i);
					if (!lsupdstr[7].equals("0")) {// 数量为0的明细不上传
						String xmlb= lsupdstr[26];
			            // Item class "01", "02" and "03" are sent as "1", "2" and "3"; an empty
			            // class becomes "1", and any other value passes unchanged.
			            if(xmlb!=null&&!"".equals(xmlb)){
			              if(xmlb.equals("01")){
			                xmlb="1";
			              }else if(xmlb.equals("02")){
			                xmlb="2";
			              }else if(xmlb.equals("03")){
			                xmlb="3";
			              }
			            }else{
			             xmlb="1";
			            }
						sfxmzl  = xmlb;
						sflb    = dicfylb.getDicValue(lsupdstr[25]); //按费用编码取字典值
						cfh     = lsupdstr[17];
						cfrq    = "";
						yysfxmnm= lsupdstr[11];
						sfxmzxbm= lsupdstr[0];
						yysxmxmc= lsupdstr[22];
						dj      = lsupdstr[6];
						sl      = lsupdstr[7];
						jx      = lsupdstr[19];
						gg      = lsupdstr[4];
						yl      = lsupdstr[14];
						sypc    = lsupdstr[16];
						ysxm    = lsupdstr[9];
						cfys    = "";
						yf      = "";
						dw      = lsupdstr[5];
						ksmc    = "";
						zxts    = lsupdstr[15];
						cydffbz = "";
						ypjldw  = "";//药品计量单位
						ksbm    = "";
						je      = lsupdstr[8]; 
						jezfbz  = "";
						zxsydw  = lsupdstr[5];//最小使用单位
						sfhy    = "";
						sfplq   = "";
						// Each row is 30 pipe-separated fields closed by "$"; fields without a HIS
						// value are sent empty.
						rc = rc + new StringBuilder().append(jzdjid).append("|").append(jzlsh)
								.append("|").append(sfxmzl).append("|").append(sflb)
								.append("|").append(cfh).append("|").append(cfrq)
								.append("|").append(yysfxmnm).append("|")
								.append(sfxmzxbm).append("|").append(yysxmxmc).append("|")
								.append(dj).append("|").append(sl).append("|")
								.append(jx).append("|").append(gg).append("|")
								.append(yl).append("|").append(sypc).append("|")
								.append(ysxm).append("|").append(cfys).append("|")
								.append(yf).append("|").append(dw).append("|")
								.append(ksmc).append("|").append(zxts).append("|")
								.append(cydffbz).append("|").append(jbr).append("|")
								.append(ypjldw).append("|").append(ksbm).append("|")
								.append(sxh).append("|").append(je).append("|")
								.append(jezfbz).append("|").append(zxsydw).append("|")
								.append(sfhy).append("|").append(sfplq).append("$")
								.toString();
					}
				}
				String resXML = hnYbString("2310", rc, "YB2310", paramap);				
				if (resXML != null && !"".equals(resXML)) {
					Object[] ob = HnXmlToJavaUtil.xmlToYb(resXML);
					String state = ob[0] + "";
					// State "0" is success; the pre-settlement answer then replaces this map, so
					// the caller sees hnYbFyjs's result.
					if ("0".equals(state)) {
						// 门诊处方明细上传成功
						maps.put("errcode","0");
						maps.put("errmsg","门诊处方明细上传成功");
						//直接调用门诊费用预结算
						maps = hnYbFyjs("yjs", paramap);							
					} else {
						maps.put("errcode", "1");
						maps.put("errmsg", ob[1] + "");
						System.out.println(ob[1] + "");
						return maps;
					}
				} else {
					maps.put("errcode", "1");
					maps.put("errmsg", "服务连接出错");
				}
			}
			return maps;
		}

		/**
		 * 河南医保费用结算
		 */
		private static HashMap<String, Object> hnYbFyjs(String type, HashMap<String, Object> paramap) {
			// Runs the insurer's outpatient settlement for the visit's registration. Type "yjs"
			// sends business code 2420 and only stores the answer; any other type sends 2410 and,
			// on success, writes the charge through mzsfSucess with the first answer field as
			// settlement id.
			HashMap<String, Object> maps = new HashMap<String, Object>();
			DxNormalDataManager ybjsfindmzhdao = DaoCreator.getNormalDao("ybjsfindmzhdao");
			ybjsfindmzhdao.reload(new Object[] {paramap.get("choscode")+"",paramap.get("kls")+"",paramap.get("kbm")+"",paramap.get("mzh")+"%"});
			// Without a registration row for this visit nothing is sent.
			if(ybjsfindmzhdao.getRowCount()<=0){
				maps.put("errcode", "1");
				maps.put("errmsg", "当前未有可以门诊结算的登记号,请检查!");
				return maps;
			}
			String jzdjid = ybjsfindmzhdao.getColumnValueAsString("挂号流水"); // 就诊登记ID
			String jzlsh = ybjsfindmzhdao.getColumnValueAsString("门诊流水"); // 就诊流水号
			String djh    = ybjsfindmzhdao.getColumnValueAsString("门诊流水");//登记号
			String yllb     = paramap.get("yllb")+""; //医疗类别
			String jsrq     = Utils.format(System.currentTimeMillis(), "yyyyMMddHHmmss");
			String cyrq     = "";//出院日期
			String cyyy     = "";//出院原因
			String cyjbbm1  = "";//出院疾病编码1
			String cyjbmc1  = "";//出院疾病名称1
			String cyjbbm2  = "";//出院疾病编码2
			String cyjbmc2  = "";//出院疾病名称2
			String cyfjbmc1 = "";//出院附加疾病名称1
			String cyfjbmc2 = "";//出院附加疾病名称2
			String cyfjbmc3 = "";//出院附加疾病名称3
			String cyfjbmc4 = "";//出院附加疾病名称4
			String zjsybz   = "1";
			String ztjsbz   = "";//中途结算标志
			String jbr      = paramap.get("username")+""; //经办人			
			String djsfyze  = "";//当前结算费用总额			
			String by1      = "";//备用1			
			String by2      = "";//备用2			
			String kfsbs    = "XINDAYOU";//开发商标识
			String cyfjbmc5 = "";//出院附加疾病5			
			String cyfjbmc6 = "";//出院附加疾病6			
			String syrq     = "";
			String syfylb   = "";
			String syzh     = "";
			String csz      = "";
			// The request is 29 pipe-separated fields: registration ids, medical category yllb,
			// the settlement time as yyyyMMddHHmmss, the operator and fixed flags; the fields
			// commented as discharge data stay empty.
			String rc = new StringBuilder().append(jzdjid).append("|").append(jzlsh)
			.append("|").append(djh).append("|").append(yllb)
			.append("|").append(jsrq).append("|").append(cyrq)
			.append("|").append(cyyy).append("|").append(cyjbbm1)
			.append("|").append(cyjbmc1).append("|").append(cyjbbm2)
			.append("|").append(cyjbmc2).append("|").append(cyfjbmc1)
			.append("|").append(cyfjbmc2).append("|").append(cyfjbmc3)
			.append("|").append(cyfjbmc4).append("|").append(zjsybz)
			.append("|").append(ztjsbz).append("|").append(jbr)
			.append("|").append(djsfyze).append("|").append(by1)
			.append("|").append(by2).append("|").append(kfsbs)
			.append("|").append(cyfjbmc5).append("|").append(cyfjbmc6)
			.append("|").append(syrq).append("|").append(syfylb)
			.append("|").append(syzh).append("|").append(csz).toString();
			String resXML = "";
			if (type.equals("yjs")) {// 预结算
				resXML = hnYbString("2420", rc, "YB2420", paramap);
			} else {// 真实结算
				resXML = hnYbString("2410", rc, "YB2410", paramap);
			}
			if (resXML != null && !"".equals(resXML)) {
				Object[] ob = HnXmlToJavaUtil.xmlToYb(resXML);
				String state = ob[0] + "";
				if ("0".equals(state)) {
					String[] strarr = (String[]) ob[1];
					// The pre-settlement array goes into paramap as resstrn, where doyjs reads it,
					// and into a reduced map that the client sends back through parastr for the
					// charge step.
					if (type.equals("yjs")) {
						maps.put("resstrn", strarr);
						maps.put("errcode", "0");
						maps.put("errmsg", "成功");
						paramap.put("resstrn", strarr);//预结算回传数据放入paramap，供后续收费使用
						
						HashMap<String, Object> yjsrespmap = new HashMap<String, Object>();
						yjsrespmap.put("jb", paramap.get("jb"));
						yjsrespmap.put("jbmc", paramap.get("jbmc"));
						yjsrespmap.put("kdsj", paramap.get("kdsj"));
						yjsrespmap.put("jblx", paramap.get("jblx"));
						yjsrespmap.put("iszhcx", paramap.get("iszhcx"));
						yjsrespmap.put("hasybzlf", paramap.get("hasybzlf"));
						yjsrespmap.put("hnybssxtbs", paramap.get("hnybssxtbs"));
						yjsrespmap.put("hnybgrbh", paramap.get("hnybgrbh"));
						yjsrespmap.put("hnybssxtbs", paramap.get("hnybssxtbs"));
						yjsrespmap.put("resstrn", paramap.get("resstrn"));
						yjsrespmap.put("hnybjzdjid", paramap.get("hnybjzdjid"));
						yjsrespmap.put("hnybfyjsid", paramap.get("hnybfyjsid"));
						yjsrespmap.put("hnybyldylb", paramap.get("hnybyldylb"));
						maps.put("paramap", yjsrespmap);
					} else {
						//把医保结算要用的参数放入paramap
						paramap.put("hnresop001", strarr);
						
						String fyjsid = strarr[0];//费用结算ID		
						//结算成功后写入收费数据
						maps = mzsfSucess(fyjsid, paramap);							
					}
				} else {
					maps.put("errcode", "1");
					maps.put("errmsg", ob[1] + "");
				}
			} else {
				maps.put("errcode", "1");
				maps.put("errmsg", "服务连接出错!");
			}
			return maps;
		}
		
		/**
		 * Real settlement for the insured path of jsczbz "2"; the registration and pre-settlement
		 * values carried back must already be in paramap.
		 */
		private static HashMap<String, Object> hnybqrjs(
				HashMap<String, Object> paramap) {
			return hnYbFyjs("js",paramap);
		}

		/**
		 * 辽阳医保门诊收方
		 */
		private static HashMap<String, Object> lyYbCfmxSc(String cardno, String mzlsh0, String jb, String jblx, int mxs,
				ArrayList lsupd) {
			return null;
		}


    /**
     * Builds the compensation request OP001 from the merged rows, sends it and, on success,
     * reserves the operator's next invoice. The answer's first field becomes temp_id, which
     * hnNhQrjs later confirms; the reduced paramap in the answer carries it back to the client.
     */
    private static HashMap<String, Object> hnNhCfmxSc(ArrayList lsupd, HashMap<String, Object> paramap, String cardno) {
        HashMap<String, Object> maps = new HashMap<String, Object>();
        if (!"门诊自费".equals(cardno)) {
            DxNormalDataManager allsysuser = (DxNormalDataManager) paramap.get("allsysuser");
            MzBcjs mzBcjs = new MzBcjs();//门诊补偿计算


            ArrayList<HisMzFymx> listitem = new ArrayList<HisMzFymx>();
            String mzh = paramap.get("mzh") + "";
            // op_code is the visit number plus the current milliseconds, so every attempt sends a
            // new code.
            mzBcjs.setOp_code(mzh + System.currentTimeMillis());//门诊编号+毫秒
            mzBcjs.setRegion_id(paramap.get("region_id") + "");
            mzBcjs.setPerson_id(paramap.get("person_id") + "");
            mzBcjs.setBaoxiao_type(paramap.get("baoxiao_type") + "");
            // mzh must have at least eight characters; its first eight are read as year, month and
            // day and joined with dashes for in_date.
            mzBcjs.setIn_date(mzh.substring(0, 4) + "-" + mzh.substring(4, 6) + "-" + mzh.substring(6, 8));


            DxNormalDataManager gethnjbdao = DaoCreator.getNormalDao("gethnjbdao");
            gethnjbdao.reload(new Object[]{paramap.get("choscode"), mzh});
            String icd1 = "";
            String icd2 = "";
            String icd3 = "";
            String icd4 = "";
            String icd5 = "";
            String yscode = "";
            String kscode = "";
            // Up to five diagnoses of the visit are sent as ICD10 codes in row order; the first
            // row also supplies the doctor and department.
            if (gethnjbdao.getRowCount() > 0) {
                for (int i = 0; i < gethnjbdao.getRowCount(); i++) {
                    if (i == 0) {
                        icd1 = gethnjbdao.getColumnValueAsString("ICD10");
                        yscode = gethnjbdao.getColumnValueAsString("医生");
                        kscode = gethnjbdao.getColumnValueAsString("科室");
                    }
                    if (i == 1) {
                        icd2 = gethnjbdao.getColumnValueAsString(i, "ICD10");
                    }
                    if (i == 2) {
                        icd3 = gethnjbdao.getColumnValueAsString(i, "ICD10");
                    }
                    if (i == 3) {
                        icd4 = gethnjbdao.getColumnValueAsString(i, "ICD10");
                    }
                    if (i == 4) {
                        icd5 = gethnjbdao.getColumnValueAsString(i, "ICD10");
                    }

                }
            }
            mzBcjs.setIcd10_1(icd1);
            mzBcjs.setIcd10_2(icd2);
            mzBcjs.setIcd10_3(icd3);
            mzBcjs.setIcd10_4(icd4);
            mzBcjs.setIcd10_5(icd5);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            mzBcjs.setCreate_date(sdf.format(new Date()));

            mzBcjs.setIfmz(paramap.get("sfmzyljz") + "");
            DxNormalDataManager keshitree = (DxNormalDataManager) paramap.get("keshitree");
            mzBcjs.setDoctor_name(allsysuser.getDicValue(yscode));
            mzBcjs.setTelphone(paramap.get("lxdh") + "");
            mzBcjs.setDept_name(keshitree.getDicValue(kscode));


            mzBcjs.setName("");
            mzBcjs.setSex("");
            mzBcjs.setBirthday("");
            mzBcjs.setCode("");


            String zje = "0";
            for (int i = 0; i < lsupd.size(); i++) {
                String[] lsupdstr = (String[]) lsupd.get(i);
                if (!lsupdstr[7].equals("0")) {

                    //处理费用类别
                    HisMzFymx mzmx = new HisMzFymx();
                    mzmx.setCharge_code(lsupdstr[11]);//海南收费码
                    mzmx.setCharge_name(lsupdstr[22]);//海南收费名
                    String lx = lsupdstr[20];
                    // Checks and department charges go as charge type "3"; drugs whose class is 5,
                    // 7, 8 or 9 as "2", and other drugs as "1".
                    if ("检".equals(lx) || "科".equals(lx)) {
                        mzmx.setCharge_type("3");//费用类型
                    } else {
                        String ypfl = lsupdstr[23];
                        if ("5".equals(ypfl) || "7".equals(ypfl) || "8".equals(ypfl) || "9".equals(ypfl)) {
                            mzmx.setCharge_type("2");//费用类型
                        } else {
                            mzmx.setCharge_type("1");
                        }
                    }

                    mzmx.setCharge_amount(lsupdstr[7]);  //数量

                    mzmx.setCharge_price(lsupdstr[6]);    //单价
                    mzmx.setTotal_cost(lsupdstr[8]);       //总金额

                    mzmx.setTotal_costa(lsupdstr[8]);

                    if (lsupdstr[27] != null && !"".equals(lsupdstr[27])) {
                        if ("0".equals(lsupdstr[27])) { //标化自费不计算
                            mzmx.setTotal_costa("Null");
                        }
                    }

                    mzmx.setCharge_unit(lsupdstr[5]);
                    mzmx.setCharge_spec(lsupdstr[4]);
                    mzmx.setInvoice_name(lsupdstr[2]);
                    mzmx.setTrade_name(lsupdstr[3]);
                    mzmx.setUse_method("");
                    mzmx.setUse_number("");
                    // request_money is the sum of the amounts sent.
                    zje = MathUtil.add(zje, lsupdstr[8]);
                    listitem.add(mzmx);

                }
            }


            mzBcjs.setRequest_money(zje);
            mzBcjs.setHisitem(listitem);
            String reqXml = HnJavaToXmlUtil.getMzBcjs(mzBcjs);
            String resXml = HnJsUtil.invokRemoteWSDLByAxis(reqXml, paramap.get("hnurl") + "", "OP001");
            if (resXml != null && !"".equals(resXml)) {
                Object[] object = HnXmlToJavaUtil.xmlToOP001(resXml);
                String state = object[0] + "";
                if ("1".equals(state)) {
                    String strn[] = (String[]) object[1];
                    paramap.put("temp_id", strn[0]);
                    paramap.put("hnresop001", strn);

                    // The first free invoice of this hospital and operator is reserved; without
                    // one the compensation has been computed but the answer is an error.
                    DxNormalDataManager dao = DaoCreator.getNormalDao("kkfplistdao");
                    dao.reload(new Object[]{paramap.get("choscode") + "", paramap.get("useraccount") + ""});
                    System.out.println("发票号码数量" + dao.getRowCount());
                    if (dao.getRowCount() > 0) {
                        dao.first();
                        String fphm = dao.getColumnValueAsString("发票号码");
                        String fpls = dao.getColumnValueAsString("RKEY");
                        paramap.put("fphm", fphm);
                        paramap.put("fpls", fpls);
                        maps.put("errcode", "0");
                        maps.put("errmsg", "操作成功");
                        maps.put("fphm", fphm);
                        maps.put("fpls", fpls);
                        maps.put("temp_id", strn[0]);
                        maps.put("hnresop001", strn);
                        maps.put("paramap", paramap);

                        // yjsrespmap is the reduced state the client sends back through parastr
                        // for the confirm step.
                        HashMap<String, Object> yjsrespmap = new HashMap<String, Object>();
                        yjsrespmap.put("jb", paramap.get("jb"));
                        yjsrespmap.put("jbmc", paramap.get("jbmc"));
                        yjsrespmap.put("kdsj", paramap.get("kdsj"));
                        yjsrespmap.put("jblx", paramap.get("jblx"));
                        yjsrespmap.put("iszhcx", paramap.get("iszhcx"));
                        yjsrespmap.put("person_id", paramap.get("person_id"));
                        yjsrespmap.put("hasybzlf", paramap.get("hasybzlf"));
                        yjsrespmap.put("temp_id", paramap.get("temp_id"));
                        yjsrespmap.put("hnresop001", paramap.get("hnresop001"));
                        yjsrespmap.put("fphm", fphm);
                        yjsrespmap.put("fpls", fpls);
                        maps.put("paramap", yjsrespmap);
                        return maps;
                    } else {
                        maps.put("errcode", "1");
                        maps.put("errmsg", "当前操作员无发票，请去申领");
                        return maps;
                    }
                } else {
                    //补偿计算失败
                    maps.put("errcode", "1");
                    maps.put("errmsg", object[1] + "");
                    return maps;
                }
            } else {
                maps.put("errcode", "1");
                maps.put("errmsg", "与服务链接出错!");
                return maps;
            }
        }
        return maps;
    }
    
	/***
     * 海南确认费用
     *
     */
    private static HashMap<String, Object> hnNhQrjs(HashMap<String, Object> paramap) {
        // Confirms the compensation computed by OP001: temp_id and the invoice number go out as
        // OP002, and success writes the charge through mzsfSucess with the answer's first field as
        // compensation id.
        HashMap<String, Object> maps = new HashMap<String, Object>();
        String fphm = paramap.get("fphm") + "";
        String fpls = paramap.get("fpls") + "";
        // tyfprkey records the invoice row key of this charge.
        paramap.put("tyfprkey", fpls);
        QrMzbc qrMzbc = new QrMzbc();
        qrMzbc.setTemp_id(paramap.get("temp_id") + "");
        qrMzbc.setTicket_code(fphm);
        String reqXml = HnJavaToXmlUtil.getQrMzbc(qrMzbc);
        String resXml = HnJsUtil.invokRemoteWSDLByAxis(reqXml, paramap.get("hnurl") + "", "OP002");
        if (resXml != null && !"".equals(resXml)) {
            Object[] object = HnXmlToJavaUtil.xmlToOP002(resXml);
            String state = object[0] + "";
            if ("1".equals(state)) {
                String[] strns = (String[]) object[1];
                //弹出单据
                String dydz=strns[1];
                // A non-empty second field is handed to HnJsUtil.browse; a failure there is
                // printed and the charge still goes on.
                if(dydz!=null&&!"".equals(dydz)){
                	try {
						HnJsUtil.browse(dydz);
					} catch (Exception e) {
						e.printStackTrace();
					};
                }
                // baoxiao_id is kept so docxAfterBx can reverse the compensation through hnNhcx
                // when the HIS charge fails.
                paramap.put("baoxiao_id", strns[0]);
                return mzsfSucess(strns[0], paramap);
            } else {
                //补偿计算失败
                maps.put("errcode", "1");
                maps.put("errmsg", object[1] + "");
                return maps;
            }
        } else {
            maps.put("errcode", "1");
            maps.put("errmsg", "与服务链接出错!");
            return maps;
        }
    }

    /**
     * Uploads the merged rows under registration mzlsh0. Lines of kind 检 or 科 go into the fee
     * list, the rest into the drug list, both as 17-field arrays with the form translated through
     * jxzddao. On acceptance it polls up to thirty times, and uploadFyxx1 continues into
     * pre-settlement.
     */
    private static HashMap<String, Object> jsNhCfmxSc(String cardno, String mzlsh0, ArrayList lsupd, HashMap<String, Object> paramap) {
        HashMap<String, Object> maps = new HashMap<String, Object>();
        if (!cardno.equals("门诊自费")) {
            try {
                ArrayList fylstmp = new ArrayList();
                ArrayList yplstmp = new ArrayList();
                Date date = new Date();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                String time = format.format(date);
                String jiangsuzje = "0";
                String ysje = "0";

                DxNormalDataManager jxzddao = DaoCreator.getNormalDao("jxzddao");
                jxzddao.reloadByDictionary("DICDESC", "DICID");
                for (int i = 0; i < lsupd.size(); i++) {
                    String[] lsupdstr = (String[]) lsupd.get(i);
                    if (!lsupdstr[7].equals("0")) {

                        String lx = lsupdstr[20];
                        if (!"检".equals(lx) && !"科".equals(lx)) {
                            String[] yplstmpstr = new String[17];
                            yplstmpstr[0] = lsupdstr[0];
                            yplstmpstr[1] = lsupdstr[3];
                            yplstmpstr[2] = lsupdstr[4];
                            yplstmpstr[3] = lsupdstr[5];
                            yplstmpstr[4] = jxzddao.getDicValue(lsupdstr[19]);

                            yplstmpstr[5] = "1";

                            yplstmpstr[6] = lsupdstr[7];
                            yplstmpstr[7] = lsupdstr[6];
                            yplstmpstr[8] = "";
                            yplstmpstr[9] = "";
                            yplstmpstr[10] = time;
                            yplstmpstr[11] = lsupdstr[18];
                            yplstmpstr[12] = lsupdstr[8];
                            yplstmpstr[13] = lsupdstr[11];
                            yplstmpstr[14] = lsupdstr[17];
                            yplstmpstr[15] = lsupdstr[9];
                            yplstmpstr[16] = lsupdstr[2];

                            yplstmp.add(yplstmpstr);

                        } else {
                            String[] fylstmpstr = new String[17];
                            fylstmpstr[0] = lsupdstr[0];
                            fylstmpstr[1] = lsupdstr[3];
                            fylstmpstr[2] = lsupdstr[4];
                            fylstmpstr[3] = lsupdstr[5];
                            fylstmpstr[4] = jxzddao.getDicValue(lsupdstr[19]);
                            fylstmpstr[5] = "1";

                            fylstmpstr[6] = lsupdstr[7];
                            fylstmpstr[7] = lsupdstr[6];
                            fylstmpstr[8] = "";
                            fylstmpstr[9] = "";
                            fylstmpstr[10] = time;
                            fylstmpstr[11] = lsupdstr[18];
                            fylstmpstr[12] = lsupdstr[8];
                            fylstmpstr[13] = lsupdstr[11];
                            fylstmpstr[14] = lsupdstr[17];
                            fylstmpstr[15] = lsupdstr[9];
                            fylstmpstr[16] = lsupdstr[2];

                            fylstmp.add(fylstmpstr);

                        }
                        // jiangsuzje totals every uploaded amount and ysje only the unpaid ones
                        // (fybz "0"); both go into paramap for the answer and the self-pay path.
                        jiangsuzje = MathUtil.add(jiangsuzje, lsupdstr[8]);

                        if (lsupdstr[24].equals("0")) {
                            ysje = MathUtil.add(ysje, lsupdstr[8]);
                        }

                    }
                }

                paramap.put("jiangsuzje", jiangsuzje);
                paramap.put("ysje", ysje);
                String p_param = JavaToXmlUtil.uploadFyxxXml1(fylstmp, yplstmp, mzlsh0, "1", paramap.get("username") + "", "1", paramap.get("ddyljgbh") + "");
                String license = paramap.get("license") + "";
                String unique = Utils.getThirdLogNo();
                String choscode = paramap.get("choscode") + "";


                System.out.println(p_param);
                String res = Utils.jswebReq(choscode, license, unique, p_param);
                System.out.println(res);

                if (res.equals("ok")) {

                    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(); // 创建定时任务线程池
                    CountDownLatch countDownLatch = new CountDownLatch(1);
                    // 每秒轮询一次结果，超过30次视为超时
                    scheduler.scheduleWithFixedDelay(Utils.answerOnError(maps, countDownLatch, new Runnable() {
                        private int num;  //记录请求次数
                        @Override
                        public void run() {

                            String rexml = Utils.jswebResult(choscode, license, unique);
                            num++;
                            if (num > 30) {
                                maps.put("errcode", "1");
                                maps.put("errmsg", "请求超时");
                                countDownLatch.countDown();
                            } else {
                                if (rexml != null && !"".equals(rexml)) {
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


        }
        return maps;
    }

    /**
     * 上传费用信息返回
     */
    private static HashMap<String, Object> uploadFyxx1(String fstr, HashMap<String, Object> paramap) {
        System.out.println("UploadFyxx1");

        HashMap<String, Object> maps = new HashMap<String, Object>();

        // Code "1" means the insurer took the rows, so pre-settlement follows at once; otherwise
        // the message is wrapped into an error.
        ReturnUploadFyxx returnUploadFyxx = JavaToXmlUtil.returnUploadFyxxJava(fstr);
        String errcode = returnUploadFyxx.getCode();
        String msg = returnUploadFyxx.getMsg();

        if ("1".equals(errcode)) {
            return jiangsufybxYjs(paramap);
        } else {
            //补偿计算失败
            String errmsg = "接口错误：" + msg + "农合费用登记请求失败";

            maps.put("errcode", "1");
            maps.put("errmsg", errmsg);
            return maps;
        }
    }


    /**
     * Answers "N" when the catalogue marks the item 是否医保 'N', otherwise "Y". Quotes in the code
     * are doubled before it is placed in the SQL text.
     */
    private static String getsfyb(String aybbm) {
        String rt = "Y";
        DxNormalDataManager dao = new DxNormalDataManager("select  count(1) num from 福建医保药品表 where 项目编号 = '" + String.valueOf(aybbm).replace("'", "''") + "' and 是否医保 ='N'");
        dao.reload();

        if (dao.getColumnValueAsInt("num") > 0) {
            rt = "N";
        }
        return rt;
    }

    /**
     * Keeps the part of a doctor name before the first backslash, slash or pipe and cuts it to
     * four characters, e.g. "ABCDEF/G" gives "ABCD". Null and empty names come back unchanged.
     */
    private static String getYsName(String ys) {
        if (null == ys || ys.length() == 0) return ys;

        String[] yss = ys.split("\\\\|/|\\|");
        ys = yss[0];

        if (ys.length() > 4) {

            ys = ys.substring(0, 4);
        }

        return ys;
    }


    /**
     * 江苏省医保预结算请求
     *@param paramap
     *djid="djid";//单据号
	 *cardno="cardno";//卡号
	 *grbh="grbh";//个人编号
	 *jiangsuzje="jiangsuzje"; //总金额
	 */
    @SuppressWarnings("deprecation")
	private static HashMap<String,Object> jiangsufybxYjs(HashMap<String,Object> paramap){
    	// Requests the pre-settlement of bill djid for the card, personal number and total
    	// jiangsuzje of the upload, then polls up to thirty times; fybxYjs reads the answer and
    	// its keys are copied into maps.
    	final HashMap<String,Object> maps=new HashMap<String, Object>();
    	try{
		String djid=paramap.get("djid")+"";//单据号
		String cardno=paramap.get("cardno")+"";//卡号
		String grbh=paramap.get("grbh")+"";//个人编号	
		String zje=paramap.get("jiangsuzje")+"";//总金额
		Calendar cal = Calendar.getInstance();
		 String year=cal.get(Calendar.YEAR)+"";
		final String p_param=JavaToXmlUtil.fybxYjsXml(paramap.get("username")+"", djid, cardno, grbh, paramap.get("ddyljgbh")+"", zje, year,"1","","","","","","","","","","","","","","","","","","","","","","","","","","","","","");
		final String licence=(String)paramap.get("license");
		final String unique=Utils.getThirdLogNo();
		final String choscode=(String)paramap.get("choscode");
		System.out.println(p_param);
		String res=Utils.jswebReq(choscode, licence, unique, p_param);
		System.out.println(res);
		if(res.equals("ok")){
			ScheduledExecutorService scheduler=Executors.newSingleThreadScheduledExecutor();
			final CountDownLatch countDownLatch=new CountDownLatch(1);
			scheduler.scheduleWithFixedDelay(Utils.answerOnError(maps, countDownLatch, new Runnable() {
				private int num;
				@Override
				public void run() {
					String rexml=Utils.jswebResult(choscode, licence, unique);
					num++;
					if(num>30){
						maps.put("errcode", "1");
						maps.put("errmsg", "请求超时");
						countDownLatch.countDown();
					}else{
						if(rexml!=null&&!"".equals(rexml)){
				          System.out.println(rexml);
						  HashMap<String,Object> nmaps=fybxYjs(rexml,paramap);
						  String errcode=nmaps.get("errcode")+"";
						  String errmsg=nmaps.get("errmsg")+"";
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
					
				}
			}), 0, 1, TimeUnit.SECONDS);
			countDownLatch.await();
			scheduler.shutdown();
			
		}else{
			maps.put("errcode", "1");
			maps.put("errmsg", "发送数据失败!");
		}
    	}catch (JAXBException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return maps;
    }
    /**
     * 解析江苏省医保的预结算
     * @param fstr
     * @param paramap
	 * @return
     */
    private static HashMap<String,Object> fybxYjs(String fstr,HashMap<String,Object> paramap){
		// Reads the pre-settlement answer. On code "1" the fifth element is the amount map, every
		// selected prescription must still be unprinted, and the operator needs an unused invoice.
		// The SUM values go into paramap, where isSsje, button2Action, doyjs and mzsfSucess read
		// them, and into a reduced map for the client.
		HashMap<String,Object> returnmap=new HashMap<String,Object>();
		System.out.println("FybxYjs");
		String errmsg="";
		returnmap.put("errmsg", errmsg);
		returnmap.put("errcode", "0");  
		DxNormalDataManager dbgrid1=(DxNormalDataManager) paramap.get("dbgrid1");
		String kls=(String) paramap.get("kls");
		try{
			Object[] object=  JavaToXmlUtil.xmlToBeanYjs(fstr);
			if("1".equals(object[0])){
				@SuppressWarnings("unchecked")
				Map<String,String> yjsMap=(Map<String,String>)object[4];
				paramap.put("returnFybxYjs", yjsMap);
				DxNormalDataManager dao=null;
				@SuppressWarnings("unchecked")
				ArrayList<String> cfhlist=(ArrayList<String>) paramap.get("cfhlist");
				for(int j=0;j<dbgrid1.getRowCount();j++){
					String cfh=dbgrid1.getColumnValueAsString(j, "处方号");
					if(cfhlist.contains(cfh)){
						// A prescription already printed on an invoice stops the pre-settlement;
						// that invoice must be voided first.
						dao=new DxNormalDataManager("select 1 from  门诊处方表 where 是否打印='1' and choscode=? and 卡流水=? and 处方号 = ? ");
						dao.declareParameter(Types.VARCHAR);
						dao.declareParameter(Types.VARCHAR);
						dao.declareParameter(Types.VARCHAR);
						dao.reload(new Object[]{paramap.get("choscode")+"",kls,dbgrid1.getColumnValueAsString(j, "处方号")});
						if(dao.getRowCount()>0){
							errmsg="当前处方已经打印过发票，必须先作废。";
							returnmap.put("errmsg", errmsg);
							returnmap.put("errcode", "1");
							return returnmap;
						}
					}
				}
				
				
				dao=DaoCreator.getNormalDao("kkfplistdao");
				dao.reload(new Object[]{paramap.get("choscode")+"",paramap.get("useraccount")});
				System.out.println("发票号码数量"+dao.getRowCount());
				if(dao.getRowCount()>0){
					dao.first();
					String fphm=dao.getColumnValueAsString("发票号码");
					String fpls=dao.getColumnValueAsString("RKEY");
					returnmap.put("fphm",fphm);
					returnmap.put("rkry", fpls);
					returnmap.put("yjsMap", yjsMap);
					// SUM32 is the amount isSsje checks the cash against and button2Action credits
					// to the card; SUM01 is what doyjs reports as the insurer's share.
					String grzfe0=yjsMap.get("SUM32");//个人支付额
					String jjzfe00=yjsMap.get("SUM01");//基金支付额
					String bcbxf0=yjsMap.get("SUM31");//本次报销费用
					String bcfhbc=yjsMap.get("SUM04");
					String bcyljz=yjsMap.get("SUM11");
					String ljbcje=yjsMap.get("SUM06");//累计报销金额
					String ljbccs=yjsMap.get("SUM08");//累计报销次数
					String bz=yjsMap.get("bz");//病种
	    			returnmap.put("zje", paramap.get("jiangsuzje"));
	    			returnmap.put("ysje", paramap.get("ysje"));
	    		    returnmap.put("scsj",paramap.get("scsj"));
	    		    returnmap.put("kls",paramap.get("kls"));
	    		    returnmap.put("errcode", "0");
	    		    returnmap.put("errmsg","成功");
	    			
	    			paramap.put("SUM32", grzfe0);
	    			paramap.put("SUM01", jjzfe00);
	    			paramap.put("SUM31", bcbxf0);
	    			paramap.put("SUM04", bcfhbc);
	    			paramap.put("SUM11", bcyljz);
	    			paramap.put("SUM06", ljbcje);
	    			paramap.put("SUM08", ljbccs);
	    			paramap.put("bz", bz);
	    			HashMap<String,Object> yjsreturnmap=new HashMap<String,Object>();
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
	    			returnmap.put("paramap", yjsreturnmap);
	    			return returnmap;	
				}else{
					// When the operator has no invoice left, jsqcsjAction clears the upload. Once it
					// has, the answer asks the operator to apply for invoices.
					String djid=paramap.get("djid")+"";
					returnmap=jsqcsjAction(djid, "UploadFyxx2", paramap);
					String errcode=returnmap.get("errcode")+"";
					if("0".equals(errcode)){
						returnmap.put("errcode", "1");
		    			returnmap.put("errmsg", "当前操作员无购进发票,请先去申领发票!");
					}
					return returnmap;
				}
			}else {
				returnmap.put("errcode", "1");
				returnmap.put("errmsg", "接口错误："+object[1]+"农合补偿预结算请求失败");
				return returnmap;
			}
		}catch(Exception e){
			e.printStackTrace();
			returnmap.put("errcode", "1");
			returnmap.put("errmsg", e.getMessage());
			return returnmap;
		}
	}
   

    /**
     * Checks the cash received against the amount due SUM32. Example: SUM32 25.50 fails with ssje
     * 20 and passes with 30; an empty ssje counts as 0, and one that does not parse fails.
     */
    private static String[] isSsje(HashMap<String, Object> paramap, String ssje) {
    	String[] retarr = new String[2];
    	retarr[0] = "0";
    	retarr[1] = "操作成功";
		String ysje = (String) paramap.get("SUM32");
		// This parse sits outside the try. SUM32 is the amount due that the pre-settlement answered.
		float ysjei = Float.parseFloat(ysje + "");
		if (ssje == null || "".equals(ssje)) {
			ssje = "0";
		}
		float ssjei = 0;
		try {
			ssjei = Float.parseFloat(ssje + "");
		} catch (Exception e) {
			retarr[0] = "1";
	    	retarr[1] = "请输入正确实收金额";
			return retarr;
		}
		if (ysjei > ssjei) {
			retarr[0] = "1";
	    	retarr[1] = "实收金额不能小于应收金额,请重新输入";
			return retarr;
		} else {
			return retarr;
		}
	}

    /**
     * Charges an insured patient after pre-settlement. The card's 充值总金额 grows by SUM32 and a
     * recharge row of that amount is written, both in one transaction, then handle runs the real
     * settlement with the invoice fphm and rkry carried back. Example: 100 recharged and SUM32 25
     * give 125. A kls of "0" skips the card update.
     */
    private static HashMap<String,Object> button2Action(HashMap<String, Object> paramap) {
    	HashMap<String,Object> maps=new HashMap<String, Object>();
		// 更新一卡通金额
		final String kls= paramap.get("kls")+"";
		if (kls.equals("0")) {
			String[] strn=new String[3];
			strn[0]="1";
			strn[1]=paramap.get("fphm")+"";
			strn[2]=paramap.get("rkry")+"";
			maps=handle(strn, paramap);
		} else {
			final DxNormalDataManager setczjedao=DaoCreator.getNormalDao("setczjedao");
    		setczjedao.reload(new Object[]{kls,paramap.get("choscode")+""});
    		String kbm = setczjedao.getColumnValueAsString("卡编码");
    		String name = setczjedao.getColumnValueAsString("病人姓名");
    		String czje=setczjedao.getColumnValueAsString("充值总金额");
    		czje = MathUtil.add(czje,paramap.get("SUM32")+"");// 更新一卡通充值总金额
    		setczjedao.setColumnValue("充值总金额", czje);
    		final DxNormalDataManager setczlsdao=DaoCreator.getNormalDao("setczlsdao");
    		setczlsdao.reload();
    		// 在一卡通充值流水中新建一条充值数据
    		setczlsdao.absolute(setczlsdao.insert(setczlsdao.getRowCount()));
    		setczlsdao.setColumnValue("RKEY", SequenceUtil.getNextId("一卡通充值流水"));
    		setczlsdao.setColumnValue("卡流水", kls);
    		setczlsdao.setColumnValue("卡编号", kbm);
    		setczlsdao.setColumnValue("充值金额", paramap.get("SUM32"));// 充值金额
    		setczlsdao.setColumnValue("充值人", paramap.get("username")+"");
    		setczlsdao.setColumnValue("充值日期", System.currentTimeMillis());
    		setczlsdao.setColumnValue("病人姓名", name);
    		setczlsdao.setColumnValue("CHOSCODE", paramap.get("choscode")+"");
    		setczlsdao.setColumnValue("充值类型", "0");
    		setczlsdao.setColumnValue("操作类型", "0");
    		DxTransactionController trans=new DxTransactionController();
			Object result=trans.execute(new AbstractTransactionCallback() {
				
				@Override
				public boolean doInException() {
					int flag=this.getExceptionFlag();
					if(flag==1){
						return true;
					}else if (flag==2) {
						return true;
					}else {
						return false;
					}
				}
				
				@Override
				public Object doInTransaction(TransactionStatus arg0) {
					trans.registerDataManager(setczjedao);
					trans.registerDataManager(setczlsdao);
					if (!setczjedao.commit()) {
						this.setExceptionFlag(1);
					}
					if (!setczlsdao.commit()) {
						this.setExceptionFlag(2);
					}
					return "ok";
				}
			});
			String[] strn=new String[3];
			// Each failed commit sets an exception flag; the settlement only runs when execute
			// returns "ok".
			if ("ok".equals(result)) {
				strn[0]="1";
				strn[1]=paramap.get("fphm")+"";
				strn[2]=paramap.get("rkry")+"";
				maps=handle(strn, paramap);
			} else {
				maps.put("errcode", "1");
				maps.put("errmsg", "操作失败");
				return maps;
			}
		}
		return maps;
	}

    /**
     * strn[0] "0" clears the upload of bill djid; any other value stores the invoice and runs the
     * real settlement. The callers in this class pass "1".
     */
    @SuppressWarnings({ "unchecked", "unused" })
	private static HashMap<String,Object> handle(String[] strn, HashMap<String, Object> paramap) {
    	HashMap<String,Object> maps=new HashMap<String, Object>();
    	if ("0".equals(strn[0])) {
    		String djid=paramap.get("djid")+"";
    		maps=jsqcsjAction(djid,"UploadFyxx2",paramap);
		} else {
			String fphm = strn[1];
			String fpls = strn[2];
			paramap.put("fphm",fphm);
			paramap.put("fpls",fpls);
			maps=jiangsufybxJs(fphm,paramap);

		}
		return maps;
	}
	 /**
	 * 医院提供结算数据to江苏省接口Java
	 */
    @SuppressWarnings("deprecation")
	private static HashMap<String,Object> jiangsufybxJs(String fphm,HashMap<String,Object> paramap) {
		// Sends the real settlement of bill djid with today's date as yyyy-MM-dd and invoice fphm,
		// polls up to 120 times, about two minutes, and fybxJs writes the charge; only errcode and
		// errmsg are copied back.
		final HashMap<String,Object> maps=new HashMap<String, Object>();
	    try {
	    	String djid=paramap.get("djid")+"";//单据号
	    	Calendar cal = Calendar.getInstance();
			String year=cal.get(Calendar.YEAR)+"";
			Date date = new Date();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd"); 
			String time = format.format(date);

		    String p_param=JavaToXmlUtil.fybxJsXml(paramap.get("username")+"","1",djid,year,time,fphm,"",paramap.get("ddyljgbh")+"","0");
	    	final String licence=paramap.get("license")+"";
			final String unique=Utils.getThirdLogNo();
			final String choscode=paramap.get("choscode")+"";
			System.out.println(p_param);
			String res=Utils.jswebReq(choscode, licence, unique, p_param);
			System.out.println(res);
			// 每秒查询一次结算结果，超过120次视为超时
			if(res.equals("ok")){
				ScheduledExecutorService scheduler=Executors.newSingleThreadScheduledExecutor();
				final CountDownLatch countDownLatch= new CountDownLatch(1);
				scheduler.scheduleWithFixedDelay(Utils.answerOnError(maps, countDownLatch, new Runnable() {
					private int num;
					@Override
					public void run() {
						String rexml=Utils.jswebResult(choscode, licence, unique);
						num++;
						if(num>120){
							maps.put("errcode", "1");
							maps.put("errmsg", "请求超时!");
							countDownLatch.countDown();
						}else{
							if(rexml!=null&&!"".equals(rexml)){
					          System.out.println(rexml);
					          final HashMap<String,Object> nmaps=fybxJs(rexml,paramap);
					          maps.put("errcode", nmaps.get("errcode"));
					          maps.put("errmsg", nmaps.get("errmsg"));
					          countDownLatch.countDown();
						    }
						}		
					}
				}), 0, 1, TimeUnit.SECONDS);
				countDownLatch.await();
				scheduler.shutdown();
			}else{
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
	    
	/**
	 * Reads the settlement answer. Code "1" stores the id as djlsh and writes the charge through
	 * mzsfSucess; any other code or a parse failure answers 操作失败.
	 */
	private static HashMap<String,Object> fybxJs(String fstr, HashMap<String, Object> paramap) {
		System.out.println("FybxJs");
		HashMap<String,Object> maps=new HashMap<String, Object>();
		maps.put("errcode", "0");  //默认还是成功的
		maps.put("errmsg","成功");
		try{
			String[] strn=JavaToXmlUtil.xmlToBeanJs(fstr);
			// The parsed array is ordered code, bxid, msg, so index 1 is the id.
			String code = strn[0];
            String bxid = strn[1];
            if ("1".equals(code)) {
            	paramap.put("djlsh", bxid);
            	return mzsfSucess(bxid, paramap);
            }else{
            	maps.put("errcode", "1");
      		    maps.put("errmsg", "操作失败");
      		    return maps;
            }
		}catch(Exception e){
			System.err.println(e.getMessage());
			maps.put("errcode", "1");
		    maps.put("errmsg", "操作失败");
		    return maps;
		}
	}
	
	/**
	 * Compares two flags treating null or blank as "0", so null and "0" match while "" and "1" do
	 * not.
	 */
	private static boolean isSameValue(String value1, String value2) {
		if (Utils.isNullString(value1)) {
			value1 = "0";
		}
		if (Utils.isNullString(value2)) {
			value2 = "0";
		}
		if (value1.equals(value2)) {
			return true;
		}
		return false;
	}
	
	//门诊收费：写结算记录、更新一卡通与处方状态，并在一个事务中统一提交
	private static HashMap<String,Object> mzsfSucess(
			String bxid,HashMap<String,Object> paramap){


		// Writes a settled charge into the HIS: picks the amounts by scheme, fills the settlement
		// row, adds the insurer credit to the card, reserves stock through kcdj, marks each
		// selected prescription reported, stores the invoice, then commits all tables in one
		// transaction. bxid is the remote settlement id, or "门诊自费" for self-pay.
		DxNormalDataManager yktlsdao=(DxNormalDataManager) paramap.get("yktlsdao");
		String kls=paramap.get("kls")+"";
		String kbm=paramap.get("kbm")+"";
		String djlsh0=bxid;
		String fphm=paramap.get("fphm")+"";
		HashMap<String,Object> maps=new HashMap<String,Object>();
		String bxlx=paramap.get("bxlx")+"";
		String xming0=paramap.get("xm")+"";
		String jsms=paramap.get("jsms")+"";
		String grzfe0="0";//个人支付8
		String jjzfe00="0";//基金9
		String bcbxf0="0";//总费用5
		String ghls="";
		String zhzf="0";
		String jblx=paramap.get("jblx")+"";
		String ylzh=paramap.get("ylzh")+"";

		//医疗救助
		String bcfhbc="0";
		String bcyljz="0";
		//新农合补偿款明细
		String ljbcje="0";
		String ljbccs="0";
		String ybzlfbx="0";
		String bchzylbc="0";
		String bz="";

		// Self-pay books the whole total jiangsuzje as the personal payment, with no fund share.
		if(!djlsh0.equals("门诊自费")){
			if (jsms.equals("1")){
				grzfe0=paramap.get("SUM32")+"";
				jjzfe00=paramap.get("SUM01")+"";
				bcbxf0=paramap.get("SUM31")+"";

				//江苏新农合补偿款明细
				bcfhbc=paramap.get("SUM04")+"";
				//医疗救助
				bcyljz=paramap.get("SUM11")+"";
				ljbcje= paramap.get("SUM06")+"";
				ljbccs=paramap.get("SUM08")+"";

				bz=paramap.get("bz")+"";
				if(!Utils.isNullString(bz)){
					// The remark bz is searched for two amounts, and with several matches the last
					// wins. The second capture drops its first character and ends at the first
					// ")", e.g. "(12.50)" gives "12.50".
					String regex="一般诊疗费补偿(.*?)元"; 
					String regex2="本次合作医疗补偿(.*?)元;";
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

				ghls=paramap.get("djid")+"";
			}else if (jsms.equals("2")){
				// Brought back through parastr, the array arrives as a JSONArray.
				Object op001=paramap.get("hnresop001");
				String []strn=op001 instanceof JSONArray?((JSONArray)op001).toList().toArray(new String[0]):(String [])op001;
				// With bxlx "1" the answer is read as total [1], personal [9] and account [2], the
				// fund being the rest, e.g. 100 - 30 - 20 = 50; otherwise personal [7] and fund
				// [6] add up to the total.
				if (bxlx.equals("1")){
					grzfe0=strn[9];//个人支付
					jjzfe00=MathUtil.subtract(MathUtil.subtract(strn[1],strn[9]),strn[2]);//基金
					bcbxf0=strn[1];//总费用
					zhzf=strn[2];//账户支付
				}else{
					grzfe0=strn[7];//个人支付
					jjzfe00=strn[6];//基金
					bcbxf0= MathUtil.add(strn[7],strn[6]);//总费用 =自付+基金支付
				}
			}
		}else{
			grzfe0=paramap.get("jiangsuzje")+"";
			jjzfe00="0";
			bcbxf0=paramap.get("jiangsuzje")+"";
		}

		paramap.put("ylz_mzdjlsh", djlsh0);
		DxNormalDataManager dbgrid1=(DxNormalDataManager) paramap.get("dbgrid1");
		// chufanghao starts as the prescription at dbgrid1's cursor; it is reset and rebuilt after
		// kcdj.
		String chufanghao=dbgrid1.getColumnValueAsString("处方号");
		System.out.println("==========门诊收费返回："+chufanghao);
		//农合结算
		String jsdaomc="nhjsdao";
		//医保结算
		if (bxlx.equals("1"))jsdaomc="ybjsfindmzhdao";
		//门诊自费结算
		if (djlsh0.equals("门诊自费"))jsdaomc="fpnhjsdao";
		// The settlement table depends on the case: the registration row found by ybjsfindmzhdao
		// for bxlx "1", fpnhjsdao for self-pay and nhjsdao otherwise; the self-pay choice wins
		// when both apply.
		DxNormalDataManager nhjsdao=DaoCreator.getNormalDao(jsdaomc);
		String kzt=yktlsdao.getColumnValueAsString("卡状态");
		String hasybzjf=paramap.get("hasybzlf")+"";//是否有一般诊疗费的就诊
		if (!djlsh0.equals("门诊自费")){
			if (bxlx.equals("1")){


				nhjsdao.reload(new Object[]{paramap.get("choscode")+"",paramap.get("kls"),paramap.get("kbm"),paramap.get("mzh")+"%"});
				// The insured case updates the visit's registration row in place and needs exactly
				// one; the other cases insert a new row.
				if (nhjsdao.getRowCount()!=1){
					System.err.println("系统出错,请联系管理员。");
					maps.put("errcode", "1");
					maps.put("errmsg", "系统出错,请联系管理员。");
					return maps;
				}
				//填写农合收款数据
				nhjsdao.setColumnValue("处方或住院号", chufanghao);
				nhjsdao.setColumnValue("农合证号", ylzh);

				if("P".equals(jblx)){
					nhjsdao.setColumnValue("补偿类型", "门诊普通");
				}else{
					nhjsdao.setColumnValue("补偿类型", "门诊特殊");
				}
				nhjsdao.setColumnValue("门诊单据流水", djlsh0);

				/*bcbxf0 补偿费总费用5*/
				nhjsdao.setColumnValue("个人现金支付",grzfe0 );//8
				nhjsdao.setColumnValue("账户支付", zhzf);//5-3-2
				nhjsdao.setColumnValue("基金支付金额",jjzfe00 );//补偿费基金支付9
				nhjsdao.setColumnValue("总费用", bcbxf0);//总费用5

				nhjsdao.setColumnValue("结报属性",  kzt);
				Calendar calendar = Calendar.getInstance();
				nhjsdao.setColumnValue("收费时间", new Timestamp(calendar.getTimeInMillis()));

				nhjsdao.setColumnValue("收费人", paramap.get("useraccount") + "");
				nhjsdao.setColumnValue("发票号码", fphm);
			}else{

				// The dao is reloaded with hospital, card, card code and registration id before
				// inserting, so the new row joins that result set and is saved by the transaction.
				nhjsdao.setNormalParameters(new Object[]{paramap.get("choscode")+"",kls,kbm,ghls});
				nhjsdao.reload();
				nhjsdao.absolute(nhjsdao.insert(nhjsdao.getRowCount()));
				//填写农合收款数据
				nhjsdao.setColumnValue("卡流水", kls);
				nhjsdao.setColumnValue("卡编码", kbm);
				nhjsdao.setColumnValue("挂号流水", ghls);
				nhjsdao.setColumnValue("农合证号", ylzh);
				nhjsdao.setColumnValue("姓名", xming0);

				nhjsdao.setColumnValue("CHOSCODE", paramap.get("choscode")+"");
				nhjsdao.setColumnValue("处方或住院号", chufanghao);
				if("P".equals(jblx)){
					nhjsdao.setColumnValue("补偿类型", "门诊普通");
				}else{
					nhjsdao.setColumnValue("补偿类型", "门诊特殊");
				}
				nhjsdao.setColumnValue("门诊单据流水", djlsh0);
				nhjsdao.setColumnValue("门诊流水", ghls);
				nhjsdao.setColumnValue("个人现金支付",grzfe0);//8
				nhjsdao.setColumnValue("基金支付金额",jjzfe00);//补偿费基金支付9
				nhjsdao.setColumnValue("发票号码", fphm);
				nhjsdao.setColumnValue("总费用", bcbxf0);//总费用5


				nhjsdao.setColumnValue("结报属性",  kzt);
				Calendar calendar = Calendar.getInstance();
				nhjsdao.setColumnValue("收费时间", new Timestamp(calendar.getTimeInMillis()));

				nhjsdao.setColumnValue("收费人", paramap.get("useraccount")+"");

				nhjsdao.setColumnValue("操作时间",new Timestamp(calendar.getTimeInMillis()));
				nhjsdao.setColumnValue("操作员",paramap.get("useraccount"));

				//补偿范围
				nhjsdao.setColumnValue("COMPENSATION_RANGE",bcfhbc);
				//累计补偿金额
				nhjsdao.setColumnValue("TOTAL_COMPENSATION",ljbcje);
				//累计补偿次数
				nhjsdao.setColumnValue("TOTAL_COMPENSATION_NUMBER",ljbccs);

				//医疗救助金额
				nhjsdao.setColumnValue("民政救助总额",bcyljz);
				//一般诊疗费和本次合作医疗补偿
				nhjsdao.setColumnValue("一般诊疗费报销",ybzlfbx);
				nhjsdao.setColumnValue("FARMERS_COMPENSATION", bchzylbc);
			}
		}else{

			hasybzjf="0";//自费的就诊不计费
			nhjsdao.setNormalParameters(new Object[]{paramap.get("choscode")+"",kls,kbm,fphm});
			nhjsdao.reload();
			nhjsdao.absolute(nhjsdao.insert(nhjsdao.getRowCount()));
			//填写农合收款数据
			nhjsdao.setColumnValue("卡流水", kls);
			nhjsdao.setColumnValue("卡编码", kbm);
			nhjsdao.setColumnValue("姓名", xming0);

			nhjsdao.setColumnValue("CHOSCODE", paramap.get("choscode")+"");
			nhjsdao.setColumnValue("处方或住院号", chufanghao);
			if("P".equals(jblx)){
				nhjsdao.setColumnValue("补偿类型", "门诊普通");
			}else{
				nhjsdao.setColumnValue("补偿类型", "门诊特殊");
			}
			nhjsdao.setColumnValue("门诊单据流水", djlsh0);
			nhjsdao.setColumnValue("个人现金支付",grzfe0);//8
			nhjsdao.setColumnValue("基金支付金额",jjzfe00);//补偿费基金支付9
			nhjsdao.setColumnValue("发票号码", fphm);
			nhjsdao.setColumnValue("总费用", bcbxf0);//总费用5
			nhjsdao.setColumnValue("结报属性",  kzt);
			Calendar calendar = Calendar.getInstance();
			nhjsdao.setColumnValue("收费时间", new Timestamp(calendar.getTimeInMillis()));
			nhjsdao.setColumnValue("收费人", paramap.get("useraccount")+"");
			nhjsdao.setColumnValue("操作时间",new Timestamp(calendar.getTimeInMillis()));
			nhjsdao.setColumnValue("操作员", paramap.get("useraccount"));
		}
		// The final copy lets the transaction callback read the flag.
		final String fhasybzjf=hasybzjf;
		String nhh= paramap.get("nhh")+"";
		//更新一卡通余额
		String zqnhjsje =yktlsdao.getColumnValueAsString("医保个人账户");//报销前余额
		System.out.println("报销前一卡通个人账户："+zqnhjsje);
		// The insurance account field grows by the account share zhzf, which is only non-zero for
		// jsms "2" with bxlx "1".
		String zhzfe=MathUtil.add(zqnhjsje, zhzf);//报销后余额
		System.out.println("报销后一卡通个人账户："+zhzfe);
		yktlsdao.setColumnValue("医保个人账户", zhzfe);
		// bxlx "0" adds the fund share to 农合结算金额, which getkye counts into the balance; other
		// values add it to 医保结算金额.
		if (bxlx.equals("0")){
			String jjzfe =yktlsdao.getColumnValueAsString("农合结算金额");
			jjzfe=MathUtil.add(jjzfe, jjzfe00);
			yktlsdao.setColumnValue("农合结算金额", jjzfe);

			//*********************************更新一卡通所属的个人健康档案标注为参与新农合***************************
			try {

				String personid=yktlsdao.getColumnValueAsString("健康档案标识符")+"";
				// The linked health record is flagged for the scheme when no row for that person
				// and name carries the flag yet; this update runs at once, before the transaction
				// below starts.
				if(personid.length()>0){
					DxNormalDataManager personchk =new DxNormalDataManager("select * from person where 个人标识ID = ? and 个人姓名=? and 新型农村合作医疗='1'");
					personchk.declareParameter(Types.VARCHAR);
					personchk.declareParameter(Types.VARCHAR);
					personchk.reload(new Object[]{personid,paramap.get("xm")+""});
					/*
					 * 如果不是
					 */
					if(personchk.getRowCount()<=0){
						DxSqlUpdate upd = new DxSqlUpdate("update person  set 新型农村合作医疗='1',城镇职工基本医疗保险='',城镇居民基本医疗保险='' where  个人标识ID = ? and 个人姓名=?"
								, new String[]{"person"});
						upd.declareParameter(Types.VARCHAR);
						upd.declareParameter(Types.VARCHAR);
						upd.update(new Object[]{personid,paramap.get("xm")+""});	
					}

				}
			} catch (Exception e) {
				// A failure here returns before kcdj and the transaction, so no order, stock or
				// settlement row is written.
				maps.put("errcode", "1");
				maps.put("errmsg", "更新健康档案错误："+e.getMessage());
				return maps;
			}
		}else{
			//更新非农合个人账户的结算金额
			String jjzfe =yktlsdao.getColumnValueAsString("医保结算金额");
			jjzfe=MathUtil.add(jjzfe, jjzfe00);
			yktlsdao.setColumnValue("医保结算金额", jjzfe);

			//*********************************更新一卡通所属的个人健康档案标注为参与城镇职工医保***************************
			try {

				String personid=yktlsdao.getColumnValueAsString("健康档案标识符")+"";
				if(personid.length()>0){
					DxNormalDataManager personchk =new DxNormalDataManager("select * from person where 个人标识ID = ? and 个人姓名=? and (城镇职工基本医疗保险='1' or 城镇居民基本医疗保险='1') ");
					personchk.declareParameter(Types.VARCHAR);
					personchk.declareParameter(Types.VARCHAR);
					personchk.reload(new Object[]{personid,paramap.get("xm")+""});
					/*
					 * 如果不是
					 */
					if(personchk.getRowCount()<=0){
						DxSqlUpdate upd = new DxSqlUpdate("update person  set 新型农村合作医疗='',城镇职工基本医疗保险='1',城镇居民基本医疗保险='' where  个人标识ID = ? and 个人姓名=?"
								, new String[]{"person"});
						upd.declareParameter(Types.VARCHAR);
						upd.declareParameter(Types.VARCHAR);
						upd.update(new Object[]{personid,paramap.get("xm")+""});	
					}

				}
			} catch (Exception e) {
				maps.put("errcode", "1");
				maps.put("errmsg", "更新健康档案错误："+e.getMessage());
				return maps;
			}
		}
		yktlsdao.setColumnValue("结报属性", kzt);
		yktlsdao.setColumnValue("农合号", nhh);
		DxNormalDataManager dbgrid2=(DxNormalDataManager) paramap.get("dbgrid2");
		// The order, charge, spend and stock tables are reloaded for this card, so the checks and
		// commits below work on current rows.
		DxNormalDataManager mzcfnewdao= DaoCreator.getNormalDao("mzcfnewdao");
		mzcfnewdao.reload(new Object[]{kls});
		DxNormalDataManager cfmxnewdao=DaoCreator.getNormalDao("cfmxnewdao");
		cfmxnewdao.reload(new Object[]{paramap.get("choscode")+"",kls});

		//一卡通与费用流水关联的数据集
		DxNormalDataManager yktxflsdao=DaoCreator.getNormalDao("yktxflsdao2");
		yktxflsdao.reload(new Object[]{paramap.get("choscode")+"",kls});


		DxNormalDataManager mzyzksjzbDao=DaoCreator.getNormalDao("mzyzksjzbDao");
		mzyzksjzbDao.reload(new Object[]{paramap.get("choscode")+"",kls});
		//门诊医嘱西中成处方表
		DxNormalDataManager mzyzxzccfbDao=DaoCreator.getNormalDao("mzyzxzccfbDao");
		mzyzxzccfbDao.reload(new Object[]{paramap.get("choscode")+"",kls});

		//门诊医嘱西中成处方明细表
		DxNormalDataManager mzyzxzccfmxDao=DaoCreator.getNormalDao("mzyzxzccfmxbDao");
		mzyzxzccfmxDao.reload(new Object[]{paramap.get("choscode")+"",kls});
		//门诊医嘱辅助检查表
		DxNormalDataManager mzyzfzjcbDao=DaoCreator.getNormalDao("mzyzfzjcbDao");
		mzyzfzjcbDao.reload(new Object[]{paramap.get("choscode")+"",kls});
		// 门诊医嘱辅助检查明细表
		DxNormalDataManager mzyzfzjcmxbDao=DaoCreator.getNormalDao("mzyzfzjcmxbDao");
		mzyzfzjcmxbDao.reload(new Object[]{paramap.get("choscode")+"",kls});
		//库存销售记录表
		DxNormalDataManager kcxsjlbdao=DaoCreator.getNormalDao("kcxsjlbdao");
		kcxsjlbdao.reload();
		System.out.println("===============cfh:"+chufanghao);
		// ypmap collects one entry per batch and drug from kcdj, holding the stock values the
		// transaction writes back.
		LinkedHashMap ypmap=new LinkedHashMap();
		paramap.put("isBxSuccess", "1");
		paramap.put("isAgainBx", "0");
		// kcdj runs before the prescription checks and fills ypmap with the stock updates applied
		// inside the transaction. On a "-1" result (stock too short) the central settlement is
		// handed to docxAfterBx with isAgainBx set to "1"; the answer stays the failure unless the
		// reversal fails too.
		String[] rt=kcdj(mzcfnewdao,cfmxnewdao,yktxflsdao,kcxsjlbdao,ypmap,paramap);
		if (!rt[0].equals("0")){
			//等于-1的时候为当前的处方已经收费过了，程序不需要继续执行正常收费
			if (rt[0].equals("-1")){
				//医保结算的时候但是返回-1的时候接着操作进行中心结算
				paramap.put("isAgainBx", "1");
				maps.put("errcode", "1");
				maps.put("errmsg", "操作失败");
				if (!djlsh0.equals("门诊自费")){
					if (jsms.equals("2") && bxlx.equals("1")){//省统筹医保的区域结算
						paramap.put("hnybfyjsid", bxid);
						paramap.put("hnybdjh", nhjsdao.getColumnValueAsString("门诊流水"));
					}
					HashMap<String, Object> cxmaps=docxAfterBx(paramap);//处理中心结算
					if ("1".equals(cxmaps.get("errcode")))maps=cxmaps;
				}
				return maps;
			}else{
				// Other non-zero results, such as a batch priced above the line, only report
				// kcdj's message.
				maps.put("errcode", "1");
				maps.put("errmsg", rt[1]);
				return maps;
			}
		}
		chufanghao="";
		boolean istrue=true;
		ArrayList<String> cfhlist=(ArrayList<String>) paramap.get("cfhlist");
		// Each selected prescription with lines in dbgrid2 is checked against the current order
		// tables: the number of order lines must equal the lines listed, and each line's paid flag
		// must still match. A mismatch means the order changed since the listing and stops the
		// loop.
		for (int i=0;i<dbgrid1.getRowCount();i++){
			String icfh=dbgrid1.getColumnValueAsString(i,"处方号");
			if (!cfhlist.contains(icfh))continue;
			String cfh=dbgrid1.getColumnValueAsString(i, "处方号");
			int[] temprows=dbgrid2.finds("cfh", cfh);
			if (temprows==null||temprows.length==0) continue;
			chufanghao+="'"+cfh+"',";
			String lx=dbgrid1.getColumnValueAsString(i, "lx").trim();

			if ("检".equals(lx)) {
				// 警告:总 if: 只考虑如果存在,不做单条明细数量是否一致的判定,因为如果不满足,程序的以前判断不能通过.
				if (!mzyzfzjcbDao.local("处方号", cfh)) {
					System.err.println("处方号;" + cfh
							+ "已经被删除，请刷新数据");
					// 已经没有当前记录了.
					istrue = false;
					maps.put("errcode", "1");
					maps.put("errmsg", "处方号;" + cfh
							+ "已经被删除，请刷新数据");
					break;
				}
				// Passing rows are marked reported under djlsh0 and charged; the marks are only
				// saved by the transaction.
				mzyzfzjcbDao.setColumnValue("是否上报", "1");
				mzyzfzjcbDao.setColumnValue("上报流水", djlsh0);
				mzyzfzjcbDao.setColumnValue("是否收费", "1");
				int[] rows = mzyzfzjcmxbDao.finds("处方号", cfh);
				// 有记录被修改.
				if (rows == null || temprows.length != rows.length) {
					istrue = false;
					maps.put("errcode", "1");
					maps.put("errmsg", "处方号;" + cfh + "处方明细已经被修改,请刷新数据");
					break;
				}
				// 判断明细是否相同, 理论根据为:前提保证控件得到的数据一定比业务逻辑里的数据少(减少),如果不成立,抛出错误
				if (rows != null && rows.length > 0) {
					for (int j = 0; j < temprows.length; j++) {
						String rkey = dbgrid2.getColumnValueAsString(
								temprows[j], "rkey");
						String fybz = dbgrid2.getColumnValueAsString(
								temprows[j], "fybz");
						if (mzyzfzjcmxbDao.local(new String[] { "处方号", "rkey" },
								new Object[] { cfh, rkey })) {
							String tempfybz = mzyzfzjcmxbDao
									.getColumnValueAsString("是否收费");
							if (isSameValue(fybz, tempfybz)) {
								mzyzfzjcmxbDao.setColumnValue("是否收费", "1");
							} else {
								istrue = false;
								maps.put("errcode", "1");
								maps.put("errmsg", "处方号;" + cfh
										+ "处方明细已经被修改,请刷新数据");
								break;
							}
						} else {
							istrue = false;
							maps.put("errcode", "1");
							maps.put("errmsg", "处方号;" + cfh + "处方明细已经被修改,请刷新数据");
							break;
						}
					}
				}
			} else if ("科".equals(lx)) {

				// Department charges have no header table; each line is matched by prescription
				// and item code and marked on its own.
				int[] ids = mzyzksjzbDao.finds("处方号", cfh);
				if (ids == null || temprows.length != ids.length) {
					istrue = false;
					maps.put("errcode", "1");
					maps.put("errmsg", "处方号;" + cfh + "处方明细已经被修改,请刷新数据");
					break;

				}
				if (ids != null && ids.length > 0) {
					for (int j = 0; j < temprows.length; j++) {
						String bm = dbgrid2.getColumnValueAsString(
								temprows[j], "bm");
						String fybz = dbgrid2.getColumnValueAsString(
								temprows[j], "fybz");
						if (mzyzksjzbDao.local(new String[] { "处方号", "项目代码" },
								new Object[] { cfh, bm })) {
							String tempfybz = mzyzksjzbDao
									.getColumnValueAsString("是否收费");
							if (isSameValue(fybz, tempfybz)) {

								mzyzksjzbDao.setColumnValue("是否上报", "1");
								mzyzksjzbDao.setColumnValue("上报流水", djlsh0);
								mzyzksjzbDao.setColumnValue("是否收费", "1");
							} else {
								istrue = false;
								maps.put("errcode", "1");
								maps.put("errmsg", "处方号;" + cfh
										+ "处方明细已经被修改,请刷新数据");
								break;
							}
						} else {
							istrue = false;
							maps.put("errcode", "1");
							maps.put("errmsg", "处方号;" + cfh + "处方明细已经被修改,请刷新数据");
							break;
						}
					}
				}
			} else {
				// 西中成处方
				if (!mzyzxzccfbDao.local("处方号", cfh)) {
					maps.put("errcode", "1");
					maps.put("errmsg", "处方号;" + cfh + "已经被删除，请刷新数据");
					istrue = false;
					break;
				}

				mzyzxzccfbDao.setColumnValue("是否上报", "1");
				mzyzxzccfbDao.setColumnValue("上报流水", djlsh0);
				mzyzxzccfbDao.setColumnValue("是否收费", "1");

				int[] rows = mzyzxzccfmxDao.finds("处方号", cfh);
				if (rows == null || temprows.length != rows.length) {
					istrue = false;
					maps.put("errcode", "1");
					maps.put("errmsg", "处方号;" + cfh + "处方明细已经被修改,请刷新数据");
					break;
				}

				if (rows != null && rows.length > 0) {
					for (int j = 0; j < temprows.length; j++) {
						String rkey = dbgrid2.getColumnValueAsString(
								temprows[j], "rkey");
						String fybz = dbgrid2.getColumnValueAsString(
								temprows[j], "fybz");
						if (mzyzxzccfmxDao.local(new String[] { "处方号", "rkey" },
								new Object[] { cfh, rkey })) {
							String tempfybz = mzyzxzccfmxDao
									.getColumnValueAsString("是否收费");
							if (isSameValue(fybz, tempfybz)) {
								mzyzxzccfmxDao.setColumnValue("是否收费", "1");
							} else {
								istrue = false;
								maps.put("errcode", "1");
								maps.put("errmsg", "处方号;" + cfh
										+ "处方明细已经被修改,请刷新数据");
								break;
							}
						} else {
							istrue = false;
							maps.put("errcode", "1");
							maps.put("errmsg", "处方号;" + cfh + "处方明细已经被修改,请刷新数据");
							break;
						}
					}

				}

			}
			// The prescription header gets the settlement id and the upload flag.
			if (mzcfnewdao.local("处方号", cfh)) {
				mzcfnewdao.setColumnValue("上报流水", djlsh0);
				mzcfnewdao.setColumnValue("上传标志", "1");
			}
		}
		// For non-self-pay charges the insurer-side settlement has already happened, so a failed
		// check must go through docxAfterBx to reverse it; the check's error is answered unless the
		// reversal fails too. A self-pay charge only reports the error.
		if (istrue==false){
			if (!djlsh0.equals("门诊自费")){
				//曝出异常，把中心结算进行退回
				System.err.println("HIS系统门诊收费失败，准备冲销报销系统。");
				if (jsms.equals("2") && bxlx.equals("1")){//省统筹医保的区域结算
					paramap.put("hnybfyjsid", bxid);
					paramap.put("hnybdjh", nhjsdao.getColumnValueAsString("门诊流水"));
				}
				HashMap<String, Object> cxmaps=docxAfterBx(paramap);//处理中心结算
				if ("1".equals(cxmaps.get("errcode")))maps=cxmaps;
				return maps;
			}else{
				maps.put("errcode", "1");
				maps.put("errmsg", "门诊收费失败，请稍后再试。");
				return maps;
			}
		}
		//存储江苏统一结算的门诊发票数据
		final DxNormalDataManager tygjmzfpdao=DaoCreator.getNormalDao("tygjmzfpdao");
		// Schemes "1" and "2" keep an invoice record unless bxlx is "1".
		if("1".equals(jsms) || "2".equals(jsms)){
			String xm=yktlsdao.getColumnValueAsString("病人姓名");
			//如果为异地医保则不打印江苏统筹发票
			if(!bxlx.equals("1")){
			//保存发票
			tygjmzfpdao.setNormalParameters(new Object[]{paramap.get("choscode")+"",paramap.get("useraccount")+"",fphm,kls,kbm});
			tygjmzfpdao.reload();
			// Exactly one unused invoice row must exist for this hospital, user and invoice number,
			// or the charge stops before anything is committed, as a repeated charge does.
			if(tygjmzfpdao.getRowCount()!=1){
				maps.put("errcode", "1");
				maps.put("errmsg", "发票错误，请重新进行打印");
				return maps;
			} 
			tygjmzfpdao.getColumnValueAsString("RKEY");
			Calendar calendar = Calendar.getInstance();
			// A barcode image of the invoice number is created under a path built from hospital
			// code and date.
			BarcodeImageCreator bc=new BarcodeImageCreator("/"+paramap.get("choscode")+"/"+Delphi.getDateStr(calendar.getTimeInMillis())+"/mzbarimage");
			String bpath= bc.createBarcodeReportImageUrl(fphm);
			String fpmx="";
			DxNormalDataManager dbgrid3=(DxNormalDataManager)paramap.get("dbgrid3");
			if(dbgrid3.getRowCount()>0){
				for(int i=0;i<dbgrid3.getRowCount();i++){
					// The invoice detail text lists each category total, e.g. "A:12.00,B:3.50,".
					fpmx+=dbgrid3.getColumnValueAsString(i,"fylb")+":"+dbgrid3.getColumnValueAsString(i,"je")+",";
				}
			}

			tygjmzfpdao.setColumnValue("发票状态", "3");
			tygjmzfpdao.setColumnValue("开票日期", new Timestamp(System.currentTimeMillis()));
			tygjmzfpdao.setColumnValue("发票金额",dbgrid3.getSumColumnValue("je"));
			tygjmzfpdao.setColumnValue("发票明细", fpmx);	
			tygjmzfpdao.setColumnValue("卡流水",kls);	
			tygjmzfpdao.setColumnValue("卡编码",kbm);	
			tygjmzfpdao.setColumnValue("生成地址",bpath);
			tygjmzfpdao.setColumnValue("病人姓名",xm);
			tygjmzfpdao.setColumnValue("BRLX",paramap.get("brlx")+"");
			// Each selected prescription is marked printed with the invoice number.
			for (int i=0;i<dbgrid1.getRowCount();i++){
				String icfh=dbgrid1.getColumnValueAsString(i,"处方号")+"";
				if (!cfhlist.contains(icfh))continue;
				String cfh=dbgrid1.getColumnValueAsString(i, "处方号");
				mzcfnewdao.local("处方号", cfh);
				mzcfnewdao.setColumnValue("是否打印", "1");
				mzcfnewdao.setColumnValue("发票号码", fphm);
			}
		}
		}
		// The lock comes from SynLockCreator for the hospital and the name "mzsfjs"; charges that
		// obtain the same object run the commit and stock updates one at a time.
		final byte[] lock = SynLockCreator.getInstance().getLock(paramap.get("choscode")+"", "mzsfjs");
		synchronized(lock){	
			DxTransactionController trans = new DxTransactionController();
			Object result = trans.execute(new AbstractTransactionCallback() {
	            public boolean doInException(){
	            	int flag = getExceptionFlag();
	            	if (flag == 1){
	            		System.out.println("结算失败：农合结算表保存失败。");
	            		return true;
	            	}
	            	if (flag == 2){
	            		System.out.println("结算失败：一卡通结算表保存失败。");
	            		return true;
	            	}
	            	if (flag == 3){
	            		System.out.println("结算失败：门诊医嘱科室记账表保存失败。");
	            		return true;
	            	}
	            	if (flag == 4){
	            		System.out.println("结算失败：门诊医嘱西中成处方表保存失败。");
	            		return true;
	            	}
	            	if (flag == 5){
	            		System.out.println("结算失败：门诊医嘱西中成处方明细表保存失败。");
	            		return true;
	            	}
	            	if (flag == 6){
	            		System.out.println("结算失败：门诊医嘱辅助检查表保存失败。");
	            		return true;
	            	}
	            	if (flag == 7){
	            		System.out.println("结算失败：门诊医嘱辅助检查明细表保存失败。");
	            		return true;
	            	}
	            	if (flag == 8){
	            		System.out.println("结算失败：门诊处方表保存失败。");
	            		return true;
	            	}
	            	if (flag == 9){
	            		System.out.println("结算失败：门诊处方明细表保存失败。");
	            		return true;
	            	}
	            	if (flag == 10){
	            		System.out.println("结算失败：门诊特殊一般诊疗费报销记录。");
	            		return true;
	            	}
	            	if (flag == 11){
	            		System.out.println("结算失败：更新药品库存失败。");
	            		return true;
	            	}
	            	if (flag == 12){
	            		System.out.println("结算失败：库存销售记录表失败。");
	            		return true;
	            	}
	            	if (flag == 13){
	            		System.out.println("结算失败：住院费用分类结算表失败。");
	            		return true;
	            	}
					if (flag == 14) {
						System.out.println("结算失败：一卡通消费流水失败。");
						return true;
					}
					if (flag == 15) {
						System.out.println("结算失败：统印发票失败。");
						return true;
					}
	                return false;
	            }
	            public Object doInTransaction(TransactionStatus status){

	                // Registering the daos lets their commits join this transaction; any flag set
	                // below makes doInException report the failure, and execute then does not
	                // return "ok".
	                trans.registerDataManager(yktlsdao);
	                trans.registerDataManager(mzyzksjzbDao);
	                trans.registerDataManager(mzyzxzccfbDao);
	                trans.registerDataManager(mzyzxzccfmxDao);
	                trans.registerDataManager(mzyzfzjcbDao);
	                trans.registerDataManager(mzyzfzjcmxbDao);
	                trans.registerDataManager(mzcfnewdao);
	                trans.registerDataManager(cfmxnewdao);
	                trans.registerDataManager(kcxsjlbdao);
					trans.registerDataManager(yktxflsdao);
	                trans.registerDataManager(nhjsdao);
					if ("1".equals(jsms) || "2".equals(jsms)) {
	                   //医保保存发票
						if(!bxlx.equals("1")){
	                	trans.registerDataManager(tygjmzfpdao);
	                	if (tygjmzfpdao.commit()==false){
	                		 setExceptionFlag(15);
	                	}
	                   System.out.println("=================统印发票保存成功========================");
	                }
					}
	                if (nhjsdao.commit()==false){
	                	setExceptionFlag(1);
	                }
	                System.out.println("=================农合结算保存成功========================");
	                if (yktlsdao.commit()==false){
	                	setExceptionFlag(2);
	                }
	                System.out.println("=================一卡通业务保存成功========================");
	                if (mzyzksjzbDao.commit()==false){
	                	setExceptionFlag(3);
	                }
	                System.out.println("=================门诊医嘱科室记账表保存成功========================");
	                if (mzyzxzccfbDao.commit()==false){
	                	setExceptionFlag(4);
	                }
	                System.out.println("=================门诊医嘱西中成处方表保存成功========================");
	                if (mzyzxzccfmxDao.commit()==false){
	                	setExceptionFlag(5);
	                }
	                System.out.println("=================门诊医嘱西中成处方明细表保存成功========================");
	                if (mzyzfzjcbDao.commit()==false){
	                	setExceptionFlag(6);
	                }
	                System.out.println("=================门诊医嘱辅助检查表保存成功========================");
	                if (mzyzfzjcmxbDao.commit()==false){
	                	setExceptionFlag(7);
	                }
	                System.out.println("=================门诊医嘱辅助检查明细表保存成功========================");
	                if (mzcfnewdao.commit()==false){
	                	setExceptionFlag(8);
	                }
	                System.out.println("=================门诊处方表保存成功========================");
	                if (cfmxnewdao.commit()==false){
	                	setExceptionFlag(9);
	                }
	                System.out.println("=================门诊处方明细表保存成功========================");
	               
	                if (kcxsjlbdao.commit()==false){
	                	setExceptionFlag(12);
	                }
					if (yktxflsdao.commit() == false) {
						//消费流水.
						setExceptionFlag(14);
					}
					System.out.println("=================一卡通消费流水保存成功========================");
					// A charge that includes the general treatment fee item also inserts one
					// 门诊特殊一般诊疗费报销记录 row.
					if (fhasybzjf.equals("1")) {
						//插入门诊特殊一般诊疗费报销记录
						long autoid = SequenceUtil.getNextId("门诊特殊一般诊疗费报销记录");
						String bxlx0="1";
						DxSqlUpdate upd0=new DxSqlUpdate(trans.getDataSource(),"insert into 门诊特殊一般诊疗费报销记录 (AUTOID,卡编号,卡流水,报销类型,CHOSCODE,操作员) values (?,?,?,?,?,?)",null);
						upd0.declareParameter(Types.VARCHAR);
						upd0.declareParameter(Types.VARCHAR);
						upd0.declareParameter(Types.VARCHAR);
						upd0.declareParameter(Types.VARCHAR);
						upd0.declareParameter(Types.VARCHAR);
						upd0.declareParameter(Types.VARCHAR);
						int[] rt = upd0.update(new Object[]{ autoid,  kbm,kls,bxlx0,paramap.get("choscode")+"",paramap.get("useraccount")+""});
						if (rt[0]<1){
							setExceptionFlag(10);
						}
					}
					// Each ypmap value is bm&remaining&batch&stock read&hospital&reserved&frozen.
					// The update sets the remaining stock only while 库存数量 and 冻结数量 still equal
					// what kcdj read, e.g. 10 less 3 sets 7 where stock is still 10; a changed row
					// updates nothing and fails the charge.
					Iterator ite = ypmap.entrySet().iterator();
					while (ite.hasNext()) {
						Map.Entry entry = (Map.Entry) ite.next();
						String value = entry.getValue().toString();//存入的数据
						String[] v = value.split("&");
						DxSqlUpdate update = new DxSqlUpdate(trans.getDataSource(), "update 库存药品 set 库存数量=? where cHosCode=? and 药品编号=? and 库存流水=? and nvl(库存数量,'0')=? and nvl(冻结数量,'0')=?", new String[]{"库存药品"});
						update.declareParameter(new SqlParameter(Types.VARCHAR));
						update.declareParameter(new SqlParameter(Types.VARCHAR));
						update.declareParameter(new SqlParameter(Types.VARCHAR));
						update.declareParameter(new SqlParameter(Types.VARCHAR));
						update.declareParameter(new SqlParameter(Types.VARCHAR));
						update.declareParameter(new SqlParameter(Types.VARCHAR));
						int[] result = update.update(new Object[]{v[1],v[4],v[0],v[2],v[3],v[6]});
						if (result[0] != 1) {
							setExceptionFlag(11);
						}
					}  
	                return "ok";
	            }
	        });
	
	        //操作成功后，将处方表的信息更新成上传数据
	        if ("ok".equals(result)){
	        	// After the commit the listing grids are updated in memory, so a phone summary
	        	// shows the lines as paid.
	        	for (int i=0;i<dbgrid1.getRowCount();i++){
					String icfh=dbgrid1.getColumnValueAsString(i,"处方号");
					if (!cfhlist.contains(icfh))continue;
					String cfh=dbgrid1.getColumnValueAsString(i, "处方号");
					chufanghao+="'"+cfh+"',";
					dbgrid1.setColumnValue(i, "上报流水", djlsh0);
				}
	    	   //更新明细为电子交付
	    	   for (int i=0;i<dbgrid2.getRowCount();i++){
	   				dbgrid2.setColumnValue(i, "fybz", "1");
	   			}
	    	   // 已花费金额 is recomputed from scratch: outpatient details, deposits of current stays
	    	   // and details of finished stays, plus the held card deposit unless the card state
	    	   // is "2", the card code has nine characters or the card type is "4".
	    	   DxNormalDataManager dao=new DxNormalDataManager("select sum(金额) 金额  from 门诊处方明细表 where choscode=? and 处方号  in (select 处方号 from 门诊处方表 where 卡流水=?)");
	    	   dao.declareParameter(Types.VARCHAR);
	    	   dao.declareParameter(Types.VARCHAR);
	    	   dao.reload(new Object[]{paramap.get("choscode")+"",kls});
	    	   dao.first();
	    	   String je=dao.getColumnValueAsString("金额");
	    	   String klx=yktlsdao.getColumnValueAsString("卡类型");
	    	   //卡押金	   
	    	    float kyj=0;
	    	    if(!kzt.equals("2")){
	    	    dao=new DxNormalDataManager("select nvl(花费金额,0) 花费金额   from 一卡通花费流水 where 卡流水 = ? and 类型 like '%卡押金暂扣%' order by 花费金额   desc");
	    	    dao.declareParameter(Types.VARCHAR);
		    	dao.reload(new Object[]{kls});
		    	if (dao.getRowCount()>0){
		    		dao.first();
		    		kyj=dao.getColumnValueAsFloat("花费金额");
		    	}
	    	    }
		    	if (kbm.length()==9)kyj=0;
		    	if (klx.equals("4"))kyj=0;
	    	   //住院押金/花费金额
	    	   dao=new DxNormalDataManager("select sum(押金数额) yj from 押金表 a ,住院登记表 b where a.choscode=b.choscode and a.住院号=b.住院号  and 是否在院='1' and a.choscode=? and b.卡流水=?");
	    	   dao.declareParameter(Types.VARCHAR);
	    	   dao.declareParameter(Types.VARCHAR);
	    	   dao.reload(new Object[]{paramap.get("choscode")+"",kls});
	    	   dao.first();
	    	   je=MathUtil.add(je, dao.getColumnValueAsString("yj"));
	    	   //住院处方明细表
	    	   dao=new DxNormalDataManager("select nvl(sum(a.金额),0) 金额 from 住院处方明细表 a ,住院登记表 b where a.choscode=b.choscode and a.住院号=b.住院号  and 是否在院='0' and a.choscode=? and b.卡流水=?");
	    	   dao.declareParameter(Types.VARCHAR);
	    	   dao.declareParameter(Types.VARCHAR);
	    	   dao.reload(new Object[]{paramap.get("choscode")+"",kls});
	    	   dao.first();
	    	   je=MathUtil.add(je, dao.getColumnValueAsString("金额"));
	    	   DecimalFormat df = new DecimalFormat("0.00");
	    	   yktlsdao.setColumnValue("已花费金额",df.format(Double.parseDouble(je)+kyj));
	    	   // This commit runs after the transaction, on its own.
	    	   yktlsdao.commit();
	    	   maps.put("errcode", "0");
			   maps.put("errmsg", "门诊收费成功");
			   return maps;
	        }else{
	        	// Non-self-pay charges are reversed at the insurer; the default message stands
	        	// unless the reversal fails as well.
	        	if (!djlsh0.equals("门诊自费")){
					//把中心结算进行退回
					if (jsms.equals("2") && bxlx.equals("1")){//省统筹医保的区域结算
						paramap.put("hnybfyjsid", bxid);
						paramap.put("hnybdjh", nhjsdao.getColumnValueAsString("门诊流水"));
					}
					HashMap<String, Object> cxmaps=docxAfterBx(paramap);//处理中心结算
					maps.put("errcode", "1");
					maps.put("errmsg", "门诊收费失败，请稍后再试。");
					if ("1".equals(cxmaps.get("errcode")))maps=cxmaps;
					return maps;
				}else{
					maps.put("errcode", "1");
					maps.put("errmsg", "门诊收费失败，请稍后再试。");
					return maps;
				}
	        }
	   }
	}


	/**
	 * Reverses a remote settlement after the HIS side failed. jsms "1" posts the reversal and
	 * clears the uploaded rows through reSaveFybx1; jsms "2" reverses the insurance settlement
	 * with hnYbFyjsCx or the cooperative compensation with hnNhcx. Callers only replace their own
	 * error with this map when its errcode is "1".
	 */
	private static HashMap<String, Object> docxAfterBx(HashMap<String, Object> paramap) {
		HashMap<String, Object> maps = new HashMap<String, Object>();
		String ylzh = String.valueOf(paramap.get("ylzh"));
		String cxdjh = String.valueOf(paramap.get("ylz_mzdjlsh"));
		String bxlx = String.valueOf(paramap.get("bxlx"));
		String jsms = String.valueOf(paramap.get("jsms"));
		if (jsms.equals("1")) { // 江苏结算
			try {
				Calendar cal = Calendar.getInstance();
				String year = cal.get(Calendar.YEAR) + "";
				String fphm = String.valueOf(paramap.get("fphm"));
				String p_param = JavaToXmlUtil.reSaveFybxXml(String.valueOf(paramap.get("useraccount")), fphm, ylzh,
						String.valueOf(paramap.get("choscode")), year, cxdjh);
				final String licence = String.valueOf(paramap.get("license"));
				final String unique = Utils.getThirdLogNo();
				final String choscode = String.valueOf(paramap.get("choscode"));
				System.out.println(p_param);
				String res = Utils.jswebReq(choscode, licence, unique, p_param);
				System.out.println(res);
				if (res.equals("ok")) {
					final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
					final CountDownLatch countDownLatch = new CountDownLatch(1);
					// 每秒轮询一次结果，超过120次视为超时
					scheduler.scheduleWithFixedDelay(Utils.answerOnError(maps, countDownLatch, new Runnable() {
						private int num;

						@Override
						public void run() {
							String rexml = Utils.jswebResult(choscode, licence, unique);
							++num;
							if (num > 120) {
								maps.put("errcode", "1");
								maps.put("errmsg", "请求超时");
								countDownLatch.countDown();
							} else if (rexml != null && !"".equals(rexml)) {
								System.out.println(rexml);
								HashMap<String, Object> nmaps = reSaveFybx1(rexml, paramap);
								maps.put("errcode", nmaps.get("errcode"));
								maps.put("errmsg", nmaps.get("errmsg"));
								countDownLatch.countDown();
							}
						}
					}), 0, 1, TimeUnit.SECONDS);

					countDownLatch.await();
					scheduler.shutdown();
				} else {
					maps.put("errcode", "1");
					maps.put("errmsg", "发送数据失败");
					return maps;
				}
			} catch (JAXBException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else if (jsms.equals("2")) {// 海南结算
			if (!bxlx.equals("0")) { // 海南医保
				String fyjsid = String.valueOf(paramap.get("hnybfyjsid"));
				String djh = String.valueOf(paramap.get("hnybdjh"));
				// Type "0" only reverses the settlement, since the HIS rows were never written.
				return hnYbFyjsCx(fyjsid, djh, djh, "0", paramap);
			} else {
				boolean hn = hnNhcx(String.valueOf(paramap.get("region_id")), String.valueOf(paramap.get("baoxiao_id")),
						paramap);
				if (!hn) {
					maps.put("errcode", "1");
					maps.put("errmsg", "农合系统冲销失败,请去农合系统进行冲销");
					return maps;
				}
			}
		}
		return maps;
	}

	/**
	 * A successful reversal answer clears the bill's uploaded rows with jsqcsjAction; a failure
	 * asks for manual reversal at the insurer.
	 */
	private static HashMap<String, Object> reSaveFybx1(String fstr, HashMap<String, Object> paramap) {
		System.out.println("ReSaveFybx1");
		HashMap<String, Object> maps = new HashMap<String, Object>();
		ReturnUploadFyxx returnUploadFyxx = JavaToXmlUtil.returnUploadFyxxJava(fstr);
		String code = returnUploadFyxx.getCode();
		String msg = returnUploadFyxx.getMsg();
		if ("1".equals(code)) {
			String djid = String.valueOf(paramap.get("djid"));
			return jsqcsjAction(djid, "UploadFyxx2", paramap);
		} else {
			maps.put("errcode", "1");
			maps.put("errmsg", "接口错误：" + msg + "门诊收费冲销失败,请到农合中心冲销刚报销的记录。");
			return maps;
		}
	}

	/**
	 * Sends business code 2430 for settlement fyjsid with the visit ids and operator; the
	 * settlement date goes out empty.
	 */
	private static HashMap<String, Object> hnYbFyjsCx(String fyjsid, String jzlsh, String djh, String type,
			HashMap<String, Object> paramap) {
		// 海南医保门诊结算冲销
		String jsrq = ""; // 结算日期
		String jbr = String.valueOf(paramap.get("username")); // 经办人
		String sfbccf = "0";
		String kfsbs = "VENDOR_ID";
		String rc = fyjsid + "|" + jzlsh + "|" + djh + "|" + jsrq + "|" + jbr + "|" + sfbccf + "|" + kfsbs;
		String inType = "2430";
		String ffbh = "YB2430";
		String resXML = hnYbString(inType, rc, ffbh, paramap);
		HashMap<String, Object> maps = new HashMap<String, Object>();
		if (resXML != null && !"".equals(resXML)) {
			Object[] ob = HnXmlToJavaUtil.xmlToYb(resXML);
			String state = String.valueOf(ob[0]);
			// Only state "0" counts as success. On any other state the message is answered with
			// errcode "1"; on success type "1" answers errcode "0" and type "0" leaves the map empty.
			if ("0".equals(state)) {
				System.err.println("门诊医保结算冲销成功!");
				// Type "1" also undoes the HIS charge with mzsfcxSuccess and then cancels the
				// registration with hnYbMzdjCx type "0", which uses the ids mzsfcxSuccess stored.
				if (type.equals("1")) {
					HashMap<String, Object> sucmap = mzsfcxSuccess(fyjsid, paramap);
					String errcode = String.valueOf(sucmap.get("errcode"));
					if (!errcode.equals("0")) {
						maps.put("errcode", "1");
						maps.put("errmsg", "医院系统冲销失败,请进行手工冲销!");
						return maps;
					}
					hnYbMzdjCx("0", "0", paramap);
					System.err.println("医保门诊收费撤销成功!");
					maps.put("errcode", "0");
					maps.put("errmsg", "医保门诊收费撤销成功!");
				}
			} else {
				maps.put("errcode", "1");
				maps.put("errmsg", String.valueOf(ob[1]));
				if (type.equals("1")) {
					System.out.println(String.valueOf(ob[1]));
				} else {
					System.out.println(ob[1] + "\n" + "请去农合系统进行冲销");
				}
			}
			return maps;
		} else {
			maps.put("errcode", "1");
			maps.put("errmsg", "服务连接出错!");
			return maps;
		}
	}

	/**
	 * Cancels an insurer registration with business code 2240. Type "1" finds the visit's
	 * registration row and marks it 状态 '1' after success, and lb "1" only marks the row without
	 * calling the insurer; other types take hnybjzdjid and hnybjzlsh from paramap.
	 */
	private static HashMap<String, Object> hnYbMzdjCx(String type, String lb, HashMap<String, Object> paramap) {
		String jzdjid = "";
		String jzlsh = "";
		HashMap<String, Object> maps = new HashMap<String, Object>();
		DxNormalDataManager ybjsfindmzhdao = null;
		if (type.equals("1")) {
			ybjsfindmzhdao = DaoCreator.getNormalDao("ybjsfindmzhdao");
			ybjsfindmzhdao.reload(new Object[] { String.valueOf(paramap.get("choscode")),
					String.valueOf(paramap.get("kls")), String.valueOf(paramap.get("kbm")), paramap.get("mzh") + "%" });
			if (ybjsfindmzhdao.getRowCount() <= 0) {
				maps.put("errcode", "1");
				maps.put("errmsg", "当前未有可以门诊登记撤销的登记号,请检查!");
				return maps;
			}
			if ("1".equals(lb)) {
				ybjsfindmzhdao.setColumnValue("状态", "1");
				if (ybjsfindmzhdao.commit()) {
					maps.put("errcode", "1");
					maps.put("errmsg", "门诊登记撤销成功");
					return maps;
				} else {
					maps.put("errcode", "1");
					maps.put("errmsg", "门诊登记撤销失败,请稍后重试");
					return maps;
				}
			}
			jzdjid = ybjsfindmzhdao.getColumnValueAsString("挂号流水");
			jzlsh = ybjsfindmzhdao.getColumnValueAsString("门诊流水");

		} else {
			jzdjid = String.valueOf(paramap.get("hnybjzdjid"));
			jzlsh = String.valueOf(paramap.get("hnybjzlsh"));
		}
		String jbyxm = String.valueOf(paramap.get("username"));
		String yllb = "";
		String fsfjylsh = "";
		String rc = jzdjid + "|" + jzlsh + "|" + jbyxm + "|" + yllb + "|" + fsfjylsh;
		String inType = "2240";
		String ffbh = "YB2240";
		String resXML = hnYbString(inType, rc, ffbh, paramap);
		if (resXML != null && !"".equals(resXML)) {
			Object[] ob = HnXmlToJavaUtil.xmlToYb(resXML);
			String state = String.valueOf(ob[0]);
			if ("0".equals(state)) {
				if (type.equals("1")) {
					ybjsfindmzhdao.setColumnValue("状态", "1");
					if (ybjsfindmzhdao.commit()) {
						maps.put("errcode", "1");
						maps.put("errmsg", "门诊登记撤销成功");
						return maps;
					} else {
						maps.put("errcode", "1");
						maps.put("errmsg", "门诊登记撤销失败,请进行手工门诊登记冲销");
						return maps;
					}
				} else {
					return maps;
				}
			} else {
				maps.put("errcode", "1");
				maps.put("errmsg", String.valueOf(ob[1]));
				System.out.println(String.valueOf(ob[1]));
				return maps;
			}
		} else {
			maps.put("errcode", "1");
			maps.put("errmsg", "服务连接出错!");
			return maps;
		}
	}

	/**
	 * Builds the caret-separated insurer request: business code, institution, operator, business
	 * cycle, transaction serial, system id, the pipe-separated fields rc and a link flag. When
	 * hnurl is empty the message text is returned in place of an answer.
	 */
	private static String hnYbString(String ywbh, String rc,
			String ffbh, HashMap<String, Object> paramap) {
		// 组装海南医保接口请求串并调用
		// ywbh 业务编号
		// rc 入参字段组合
		String hnurl = String.valueOf(paramap.get("hnurl"));
		if (hnurl == null || hnurl.equals("")) {
			return "海南结算服务地址未设置,无法结算,请先去医院综合参数设置!";
		}
		// 获取交易流水序号，最多尝试3次
		String[] str = { "1", "1000" };
		// The serial number is fetched up to three times under a key holding today's date; the
		// loop stops on status "1", and after three misses the last answer is used.
		for (int j = 0; j < 3; j++) {
			str = Utils.getMaxHnYbJyLsh(String.valueOf(paramap.get("choscode")), "HNYBJY" + Utils.format(System.currentTimeMillis(), "yyyyMMdd"));
			if ("1".equals(str[0])) {
				break;
			}
		}
		String yljgbh = String.valueOf(paramap.get("ddyljgbh")); // 医院编号
		String czybh = String.valueOf(paramap.get("userid")); // 操作员
		String ywzqh = String.valueOf(paramap.get("BUSINESSCYCLE_CODE")); // 业务周期号
		// The transaction serial joins the current time as yyyyMMddHHmmss, the hospital code and
		// the serial number.
		String yyjylsh = Utils.format(System.currentTimeMillis(), "yyyyMMddHHmmss")
				+ paramap.get("choscode") + str[1]; // 交易流水
		String ssxtbs = String.valueOf(paramap.get("hnybssxtbs"));
		String ljbz = "1"; // 连接标志
		String reqStr = ywbh + "^" + yljgbh + "^" + czybh + "^" + ywzqh + "^" + yyjylsh + "^" + ssxtbs + "^" + rc + "^"
				+ ljbz + "^";
		return HnJsUtil.invokRemoteWSDLByAxis(reqStr, hnurl, ffbh);
	}

	/**
	 * Reverses a cooperative compensation with OP003 for the region id and compensation id sbls.
	 * Success needs state "1" and the text "true"; the invoice of the first selected prescription
	 * is then stored as cxfphm. Every failure is printed and returns false.
	 */
	private static boolean hnNhcx(String id, String sbls, HashMap<String, Object> paramap) {
		// 农合门诊冲销，成功后查出冲销发票号码放入 cxfphm
		CxMzbc cxMzbc = new CxMzbc();
		cxMzbc.setBaoxiao_id(sbls);
		cxMzbc.setRegion_id(id);
		String reqXml = HnJavaToXmlUtil.getCxMzbc(cxMzbc);
		String resXml = HnJsUtil.invokRemoteWSDLByAxis(reqXml, String.valueOf(paramap.get("hnurl")), "OP003");
		DxNormalDataManager dbgrid1 = (DxNormalDataManager) paramap.get("dbgrid1");
		if (resXml != null && !"".equals(resXml)) {
			String[] strn = HnXmlToJavaUtil.xmlToOP003(resXml);
			String state = strn[0];
			if ("1".equals(state)) {
				if (strn[1].equals("true")) {
					System.err.println("冲销成功");
					String cfh = "";
					@SuppressWarnings("unchecked")
					ArrayList<String> cfhList = (ArrayList<String>) paramap.get("cfhlist");
					for (int i = 0; i < dbgrid1.getRowCount(); ++i) {
						String icfh = dbgrid1.getColumnValueAsString(i, "处方号");
						if (cfhList.contains(icfh)) {
							cfh = dbgrid1.getColumnValueAsString(i, "处方号");
							break;
						}
					}
					DxNormalDataManager getfphmdao = DaoCreator.getNormalDao("getfphmdao");
					getfphmdao.reload(new Object[] { String.valueOf(paramap.get("choscode")), cfh });
					getfphmdao.first();
					paramap.put("cxfphm", getfphmdao.getColumnValueAsString("发票号码"));
					return true;
				} else {
					System.err.println("冲销失败");
					return false;
				}
			} else {
				System.err.println(strn[1]);
				return false;
			}

		} else {
			System.err.println("与服务链接出错!");
			return false;
		}
	}

	/**
	 * Uploads empty fee and drug lists for bill djid with mode "2", which clears what was
	 * uploaded, and polls up to thirty times. func chooses the parser: UploadFyxx2 only reports,
	 * UploadFyxx3 also reverses the HIS charge.
	 */
	private static HashMap<String, Object> jsqcsjAction(String djid, String func, HashMap<String, Object> paramap) { // func: UploadFyxx2 / UploadFyxx3
		ArrayList fylstmp = new ArrayList();
		ArrayList yplstmp = new ArrayList();
		HashMap<String, Object> maps = new HashMap<String, Object>();
		// jiangsuzje is set to "0" because nothing is uploaded.
		paramap.put("jiangsuzje", "0");
		try {
			String p_param = JavaToXmlUtil.uploadFyxxXml(fylstmp, yplstmp, djid, "1",
					String.valueOf(paramap.get("username")), "2", String.valueOf(paramap.get("ddyljgbh")));
			final String licence = String.valueOf(paramap.get("license"));
			final String unique = Utils.getThirdLogNo();
			final String choscode = String.valueOf(paramap.get("choscode"));
			System.out.println(p_param);
			String res = Utils.jswebReq(choscode, licence, unique, p_param);
			System.out.println(res);
			if (res.equals("ok")) {
				final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
				final CountDownLatch countDownLatch = new CountDownLatch(1);
				// 每秒轮询一次结果，超过30次视为超时
				scheduler.scheduleWithFixedDelay(Utils.answerOnError(maps, countDownLatch, new Runnable() {
					private int num;

					@Override
					public void run() {
						String rexml = Utils.jswebResult(choscode, licence, unique);
						++num;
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
								HashMap<String, Object> nmaps = uploadFyxx3(rexml, paramap);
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

	/**
	 * On code "1" undoes the HIS side of a charge: the settlement id comes from dbgrid1's current
	 * row, the invoice from the first selected prescription, tfAction takes the personal payment
	 * off the card and mzsfcxSuccess reverses the rows.
	 */
	private static HashMap<String, Object> uploadFyxx3(String fstr, HashMap<String, Object> paramap) {
		System.out.println("UploadFyx3");
		HashMap<String, Object> maps = new HashMap<String, Object>();
		maps.put("errcode", "0");
		maps.put("errmsg", "成功");
		ReturnUploadFyxx returnUploadFyxx = JavaToXmlUtil.returnUploadFyxxJava(fstr);
		String code = returnUploadFyxx.getCode();
		String msg = returnUploadFyxx.getMsg();
		DxNormalDataManager dbgrid1 = (DxNormalDataManager) paramap.get("dbgrid1");
		if ("1".equals(code)) {
			// 获取上报流水号
			String sbls = dbgrid1.getColumnValueAsString("上报流水");
			if (sbls.length() <= 0) {
				maps.put("errcode", "1");
				maps.put("errmsg", "结算流水号为空，请检查。");
				return maps;
			}
			System.out.println("冲销 HIS系统。-------------");
			String cfh = "";
			@SuppressWarnings("unchecked")
			ArrayList<String> cfhlist = (ArrayList<String>) paramap.get("cfhlist");
			for (int i = 0; i < dbgrid1.getRowCount(); ++i) {
				String cfh1 = dbgrid1.getColumnValueAsString(i, "处方号");
				if (cfhlist.contains(cfh1)) {
					cfh = dbgrid1.getColumnValueAsString(i, "处方号");
					break;
				}
			}
			DxNormalDataManager getfphmdao = DaoCreator.getNormalDao("getfphmdao");
			getfphmdao.reload(new Object[] { String.valueOf(paramap.get("choscode")), cfh });
			getfphmdao.first();
			String cxfphm = getfphmdao.getColumnValueAsString("发票号码");
			String tfje = tfAction(sbls, cxfphm, paramap);
			paramap.put("tfje", tfje);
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
			} else {
				return maps;
			}
		} else {
			maps.put("errcode", "1");
			maps.put("errmsg", "接口错误：" + msg);
			return maps;
		}
	}


	/**
	 * 门诊收费冲销处理
	 * @param mzdjlsh  门诊单据流水
	 * @param paramap  ： bxlx、jsms、dbgrid1、cfhlist、yktlsdao 等
	 * @return errcode、errmsg
	 */
	private static HashMap<String, Object> mzsfcxSuccess(String mzdjlsh, HashMap<String, Object> paramap) {
		// The card credits drop by the fund and account shares, each settled detail gets a
		// negative copy, drug stock is returned, the invoice is voided and a negative settlement
		// row is inserted, all committed in one transaction under a per-hospital lock.
		HashMap<String, Object> maps = new HashMap<String, Object>();

		String bxlx = paramap.get("bxlx") + "";// 1 只有此类 是医保
		String jsms = paramap.get("jsms") + "";

		DxNormalDataManager dbgrid1 = (DxNormalDataManager) paramap.get("dbgrid1");// 收费明细
		ArrayList<String> cfhlist = (ArrayList<String>) paramap.get("cfhlist");// 处方号列表
		String cfh = "";// 处方号
		String ccfh = "";// 处方号
		for (int i = 0; i < dbgrid1.getRowCount(); i++) {
			cfh = dbgrid1.getColumnValueAsString(i, "处方号");// 重复的处方号
			if (cfhlist.contains(cfh)) {
				ccfh = cfh;
				break;
			}
		}

		DxNormalDataManager yktlsdao = (DxNormalDataManager) paramap.get("yktlsdao"); // 一卡通数据
		String kzt = yktlsdao.getColumnValueAsString("卡状态"); // 卡状态
		String kls = yktlsdao.getColumnValueAsString("流水号"); // 卡流水
		String kbm = yktlsdao.getColumnValueAsString("卡编码"); // 卡编码

		yktlsdao.setColumnValue("结报属性", kzt);
		paramap.put("yktlsdao", yktlsdao);

		DecimalFormat df = new DecimalFormat("0.00");
		String jjzfe0 = "0"; // 基金支付金额
		String cxfphm = "0";// 冲销的发票号码
		String zhzf = "0"; // 账户支付
		// 获取基金支付金额，回退结算金额
		if (jsms.equals("2") && bxlx.equals("1")) {// 处方生成，没发票号

			// jsms "2" with bxlx "1" reads the fund and account shares from the insurance
			// settlement row and takes them off 医保结算金额 and 医保个人账户, e.g. 80.00 less 30 gives 50.00;
			// it also stores the registration ids hnYbMzdjCx needs.
			DxNormalDataManager ybjsfindjlsdao = DaoCreator.getNormalDao("ybjsfindjlsdao");
			ybjsfindjlsdao.reload(new Object[] {paramap.get("choscode"), kls, kbm, mzdjlsh });
			if (ybjsfindjlsdao.getRowCount() > 0) {
				ybjsfindjlsdao.first();
				paramap.put("hnybjzdjid", ybjsfindjlsdao.getColumnValueAsString("挂号流水"));
				paramap.put("hnybjzlsh", ybjsfindjlsdao.getColumnValueAsString("门诊流水"));
				jjzfe0 = ybjsfindjlsdao.getColumnValueAsString("基金支付金额");
				zhzf = ybjsfindjlsdao.getColumnValueAsString("账户支付"); // 账户支付
			}
			String jjzfe = yktlsdao.getColumnValueAsString("医保结算金额"); // 基金总 金额
			String ybgezh = yktlsdao.getColumnValueAsString("医保个人账户"); // 个人账户
			if (jjzfe.length() == 0) {
				jjzfe = "0";
			}
			if (ybgezh.length() == 0) {
				ybgezh = "0";
			}

			yktlsdao.setColumnValue("医保结算金额", df.format(Float.parseFloat(jjzfe) - Float.parseFloat(jjzfe0)));
			yktlsdao.setColumnValue("医保个人账户", df.format(Float.parseFloat(ybgezh) - Float.parseFloat(zhzf)));
		} else { // 有 处方号 和 发票号
			// 查发票号
			DxNormalDataManager getfphmdao = DaoCreator.getNormalDao("getfphmdao"); // 根据处方号查发票号
			// Other cases use the invoice of the first selected prescription and take this
			// settlement's fund share off 农合结算金额.
			getfphmdao.reload(new Object[] {paramap.get("choscode"), ccfh });
			getfphmdao.first();
			cxfphm = getfphmdao.getColumnValueAsString("发票号码");
			paramap.put("cxfphm", cxfphm);
			DxNormalDataManager getjjzfjedao = DaoCreator.getNormalDao("getjjzfjedao");
			getjjzfjedao.reload(new Object[] { paramap.get("choscode") + "", kls, mzdjlsh });
			if (getjjzfjedao.getRowCount() > 0) {
				getjjzfjedao.first();
				jjzfe0 = getjjzfjedao.getColumnValueAsString("基金支付金额");
			}

			String jjzfe = yktlsdao.getColumnValueAsString("农合结算金额"); // 基金总 金额
			if (jjzfe.length() == 0) {
				jjzfe = "0";
			}
			yktlsdao.setColumnValue("农合结算金额", df.format(Float.parseFloat(jjzfe) - Float.parseFloat(jjzfe0))); // 需要回退的金额
		}

		String choscode = (String) paramap.get("choscode");
		// =======================================更新表=========================================================
		// 按发票号码查询各医嘱表
		DxNormalDataManager mzyzksjzbByFphmDao = DaoCreator.getNormalDao("mzyzksjzbByFphmDao");
		// The order tables are loaded by invoice and settlement id, so only rows of this charge
		// are reset.
		mzyzksjzbByFphmDao.reload(new Object[] {choscode, kls, cxfphm, mzdjlsh });
		DxNormalDataManager mzyzxzccfbByFphmDao = DaoCreator.getNormalDao("mzyzxzccfbByFphmDao");
		mzyzxzccfbByFphmDao.reload(new Object[] {choscode, kls, cxfphm, mzdjlsh });
		DxNormalDataManager mzyzfzjcbByFphmDao = DaoCreator.getNormalDao("mzyzfzjcbByFphmDao");
		mzyzfzjcbByFphmDao.reload(new Object[] {choscode, kls, cxfphm, mzdjlsh });

		DxNormalDataManager mzcfnewdao = DaoCreator.getNormalDao("mzcfnewdao");// 门诊处方表
		mzcfnewdao.reload(new Object[] { kls });
		DxNormalDataManager cfmxnewdao = DaoCreator.getNormalDao("cfmxnewdao");// 门诊处方明细表
		cfmxnewdao.reload(new Object[] {choscode, kls });
		DxNormalDataManager mzyzfzjcmxbDao = DaoCreator.getNormalDao("mzyzfzjcmxbDao");// 辅助检查明细表
		mzyzfzjcmxbDao.reload(new Object[] {choscode, kls });
		DxNormalDataManager mzyzxzccfmxbDao = DaoCreator.getNormalDao("mzyzxzccfmxbDao");// 西中成明细表
		mzyzxzccfmxbDao.reload(new Object[] {choscode, kls });
		DxNormalDataManager yktxflsdao = DaoCreator.getNormalDao("yktxflsdao");// 费用流水
		yktxflsdao.reload(new Object[] {choscode, kls });
		// 要处理的药品合并到相同的后再更新
		LinkedHashMap<String, String> ypmap = new LinkedHashMap<String, String>();
		DxNormalDataManager kcxsjlbdao = DaoCreator.getNormalDao("kcxsjlbdao");// 库存销售记录表
		kcxsjlbdao.reload();

		Timestamp curTimestamp = new Timestamp(System.currentTimeMillis());// 当前时间
		// 1、医嘱科室记账
		for (int i = 0; i < mzyzksjzbByFphmDao.getRowCount(); i++) {
			mzyzksjzbByFphmDao.setColumnValue(i, "上报流水", "");
			mzyzksjzbByFphmDao.setColumnValue(i, "是否上报", "0");
			mzyzksjzbByFphmDao.setColumnValue(i, "iscxsb", "0");
			cfh = mzyzksjzbByFphmDao.getColumnValueAsString(i, "处方号");
			// local leaves mzcfnewdao's cursor on the prescription header, so the updates that
			// follow, and the amount changes further down, apply to that header.
			if (!mzcfnewdao.local("处方号", cfh)) {
				maps.put("errcode", "1");
				maps.put("errmsg", "处方号：" + cfh + "在门诊处方表中找不到。");
				return maps;
			}
			mzcfnewdao.setColumnValue("上报流水", "");
			mzcfnewdao.setColumnValue("上传标志", "0");
		}
		int rowids[];
		// 2、辅助检查
		for (int j = 0; j < mzyzfzjcbByFphmDao.getRowCount(); j++) { // 辅助检查
			mzyzfzjcbByFphmDao.setColumnValue(j, "上报流水", "");
			mzyzfzjcbByFphmDao.setColumnValue(j, "是否上报", "0");
			mzyzfzjcbByFphmDao.setColumnValue(j, "iscxsb", "0");

			cfh = mzyzfzjcbByFphmDao.getColumnValueAsString(j, "处方号");
			if (!mzcfnewdao.local("处方号", cfh)) {
				maps.put("errcode", "1");
				maps.put("errmsg", "处方号：" + cfh + "在门诊处方表中找不到。");
				return maps;
			}
			mzcfnewdao.setColumnValue("上报流水", "");
			mzcfnewdao.setColumnValue("上传标志", "0");

			rowids = mzyzfzjcmxbDao.finds("处方号", cfh);
			if (rowids != null && rowids.length > 0) {
				int rowid = 0;
				int k;
				for (int r = 0; r < rowids.length; r++) {
					rowid = rowids[r];
					String jczt = mzyzfzjcmxbDao.getColumnValueAsString(rowid, "检查状态");
					if (jczt == null || jczt.trim().length() == 0) {
						jczt = "0";
					}

					// jsms "1" marks check lines charged and done and adds a negative copy of the
					// first matching charged row; other modes, unless the check is done ("1"),
					// mark the line uncharged and negate the pre-deducted detail row.
					if(jsms.equals("1")) {
						mzyzfzjcmxbDao.setColumnValue(rowid, "是否收费", "1");
						mzyzfzjcmxbDao.setColumnValue(rowid, "检查状态", "1");
						String rkey = mzyzfzjcmxbDao.getColumnValueAsString(rowid, "rkey");// 主键
						k = cfmxnewdao.find(new String[] { "处方号", "关联ID", "ISZF" }, new Object[] { cfh, rkey, "0" });
						if (k >= 0) {
							long seq = SequenceUtil.getNextId("门诊处方明细表");
							// A new row is inserted and filled with a copy of row k; amount and
							// quantity are negated and 退费ID points at the original, e.g. 12.00 and
							// 2 become -12.00 and -2.
							cfmxnewdao.absolute(cfmxnewdao.insert(cfmxnewdao.getRowCount()));
							cfmxnewdao.setColumnValue(k, "发药状态", "1");
							cfmxnewdao.copyRow(cfmxnewdao.getRow(k)); // 明细表 退费一行数据
							String je = MathUtil.multiply(cfmxnewdao.getColumnValue("金额"), -1);// 金额
							String tysl = MathUtil.multiply(cfmxnewdao.getColumnValue("数量"), -1);// 数量
							cfmxnewdao.setColumnValue("自动编码", seq);
							cfmxnewdao.setColumnValue("操作员", paramap.get("useraccount") + "");
							cfmxnewdao.setColumnValue("数量", tysl);
							cfmxnewdao.setColumnValue("金额", je);
							cfmxnewdao.setColumnValue("退费ID", cfmxnewdao.getColumnValue(k, "自动编码"));
							cfmxnewdao.setColumnValue("发药状态", "1");
							cfmxnewdao.setColumnValue("退费申请人", paramap.get("useraccount"));
							cfmxnewdao.setColumnValue("退费申请时间", curTimestamp);
							cfmxnewdao.setColumnValue("退费执行人", paramap.get("useraccount"));
							cfmxnewdao.setColumnValue("退费执行时间", curTimestamp);
							cfmxnewdao.setColumnValue("KLS", kls);
							// 已花费金额, the card's spend row for the prescription and the header
							// totals all drop by the same amount.
							yktlsdao.setColumnValue("已花费金额", MathUtil.add(yktlsdao.getColumnValue("已花费金额"), je));
							if (yktxflsdao.local("类型", cfh)) { // 卡消费流水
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
							// 更新门诊处方表金额
							mzcfnewdao.setColumnValue("总金额", MathUtil.add(mzcfnewdao.getColumnValue("总金额"), je));
							mzcfnewdao.setColumnValue("实收金额", MathUtil.add(mzcfnewdao.getColumnValue("实收金额"), je));
							mzcfnewdao.setColumnValue("执行金额", MathUtil.add(mzcfnewdao.getColumnValue("执行金额"), je));
						}
					} else if (!jczt.equals("1")) {
						mzyzfzjcmxbDao.setColumnValue(rowid, "是否收费", "0");
						String rkey = mzyzfzjcmxbDao.getColumnValueAsString(rowid, "rkey");// 主键
						k = cfmxnewdao.find(new String[] { "处方号", "关联ID", "ISZF", "是否预扣费" },
								new Object[] { cfh, rkey, "0", "1" });
						if (k >= 0) {
							long seq = SequenceUtil.getNextId("门诊处方明细表");
							cfmxnewdao.absolute(cfmxnewdao.insert(cfmxnewdao.getRowCount()));
							cfmxnewdao.setColumnValue(k, "ISZF", "1");
							cfmxnewdao.copyRow(cfmxnewdao.getRow(k)); // 明细表 退费一行数据
							String je = MathUtil.multiply(cfmxnewdao.getColumnValue("金额"), -1);// 金额
							String tysl = MathUtil.multiply(cfmxnewdao.getColumnValue("数量"), -1);// 数量
							cfmxnewdao.setColumnValue("自动编码", seq);
							cfmxnewdao.setColumnValue("操作员", paramap.get("useraccount"));
							cfmxnewdao.setColumnValue("数量", tysl);
							cfmxnewdao.setColumnValue("金额", je);
							cfmxnewdao.setColumnValue("退费ID", cfmxnewdao.getColumnValue(k, "自动编码"));
							cfmxnewdao.setColumnValue("ISZF", "1"); // 退费标志
							cfmxnewdao.setColumnValue("退费申请人", paramap.get("useraccount"));
							cfmxnewdao.setColumnValue("退费申请时间", curTimestamp);
							cfmxnewdao.setColumnValue("退费执行人", paramap.get("useraccount") + "");
							cfmxnewdao.setColumnValue("退费执行时间", curTimestamp);
							cfmxnewdao.setColumnValue("kfsj", curTimestamp);
							yktlsdao.setColumnValue("已花费金额", MathUtil.add(yktlsdao.getColumnValue("已花费金额"), je));
							if (yktxflsdao.local("类型", cfh)) { // 卡消费流水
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
							// 更新门诊处方表金额
							mzcfnewdao.setColumnValue("总金额", MathUtil.add(mzcfnewdao.getColumnValue("总金额"), je));
							mzcfnewdao.setColumnValue("实收金额", MathUtil.add(mzcfnewdao.getColumnValue("实收金额"), je));
							mzcfnewdao.setColumnValue("执行金额", MathUtil.add(mzcfnewdao.getColumnValue("执行金额"), je));
						}
					}
				}
			}

		}
		// 3、西中成药
		for (int j = 0; j < mzyzxzccfbByFphmDao.getRowCount(); j++) { // 西中成药
			mzyzxzccfbByFphmDao.setColumnValue(j, "上报流水", "");
			mzyzxzccfbByFphmDao.setColumnValue(j, "是否上报", "0");
			mzyzxzccfbByFphmDao.setColumnValue(j, "iscxsb", "0");
			String fyzt = mzyzxzccfbByFphmDao.getColumnValueAsString(j, "发药状态");
			cfh = mzyzxzccfbByFphmDao.getColumnValueAsString(j, "处方号");
			if (fyzt == null || fyzt.length() == 0) {
				fyzt = "0";
			}
			if ("0".equals(fyzt)) { // 未发药
				if( jsms.equals("1") ) {	
					mzyzxzccfbByFphmDao.setColumnValue(j, "是否收费", "1");
				} else {
					mzyzxzccfbByFphmDao.setColumnValue(j, "是否收费", "0");
				}
			}
			if (!mzcfnewdao.local("处方号", cfh)) {
				maps.put("errcode", "1");
				maps.put("errmsg", "his系统冲销失败，请联系管理员");
				return maps;
			}
			mzcfnewdao.setColumnValue("上报流水", "");
			mzcfnewdao.setColumnValue("上传标志", "0");

			rowids = mzyzxzccfmxbDao.finds("处方号", cfh);
			if (rowids != null && rowids.length > 0) {
				int rowid = 0;
				int k;
				String mxfyzt = "0";
				for (int l = 0; l < rowids.length; l++) {
					rowid = rowids[l];
					mxfyzt = mzyzxzccfmxbDao.getColumnValueAsString(rowid, "发药状态");
					if(jsms.equals("1")) {
						mzyzxzccfmxbDao.setColumnValue(rowid, "是否收费", "1");
						mzyzxzccfmxbDao.setColumnValue(rowid, "发药状态", "1");
						String rkey = mzyzxzccfmxbDao.getColumnValueAsString(rowid, "rkey");// 主键
						int krows[] = cfmxnewdao.finds(new String[] { "处方号", "关联ID", "ISZF" },
								new Object[] { cfh, rkey, "0" });
						// Each matching detail row, one per stock batch, gets its negative copy, a
						// stock sales record and an entry in ypmap.
						if (krows.length >= 0) {
							long ids[] = SequenceUtil.getNextIds("门诊处方明细表", krows.length);
							long seq = 0;
							for (int s = 0; s < krows.length; s++) {
								k = krows[s];
								seq = ids[s];
								cfmxnewdao.setColumnValue(k, "发药状态", "1");
								cfmxnewdao.absolute(cfmxnewdao.insert(cfmxnewdao.getRowCount()));
								cfmxnewdao.copyRow(cfmxnewdao.getRow(k)); // 明细表 退费一行数据

								String je = MathUtil.multiply(cfmxnewdao.getColumnValue("金额"), -1);// 金额
								String tysl = MathUtil.multiply(cfmxnewdao.getColumnValue("数量"), -1);// 数量

								cfmxnewdao.setColumnValue("自动编码", seq);
								cfmxnewdao.setColumnValue("操作员", paramap.get("useraccount") + "");
								cfmxnewdao.setColumnValue("数量", tysl);
								cfmxnewdao.setColumnValue("金额", je);
								cfmxnewdao.setColumnValue("退费ID", cfmxnewdao.getColumnValue(k, "自动编码"));
								// 退费标志
								if( jsms.equals("1") ) {
									cfmxnewdao.setColumnValue("发药状态", "1");
								} else {
									cfmxnewdao.setColumnValue("ISZF", "1");
								}
								cfmxnewdao.setColumnValue("退费申请人", paramap.get("useraccount") + "");
								cfmxnewdao.setColumnValue("退费申请时间", curTimestamp);
								cfmxnewdao.setColumnValue("退费执行人", paramap.get("useraccount") + "");
								cfmxnewdao.setColumnValue("退费执行时间", curTimestamp);
								cfmxnewdao.setColumnValue("处方时间", curTimestamp);
								yktlsdao.setColumnValue("已花费金额", MathUtil.add(yktlsdao.getColumnValue("已花费金额"), je));
								long zdbm = SequenceUtil.getNextId("库存销售记录表");
								String bm = cfmxnewdao.getColumnValueAsString(k, "编码");
								String kcls = cfmxnewdao.getColumnValueAsString(k, "药品辅助编码");
								String sl = cfmxnewdao.getColumnValueAsString(k, "数量");
								// The sales record takes the original positive quantity,
								// offsetting the negative sale kcdj recorded.
								kcxsjlbdao.absolute(kcxsjlbdao.insert(kcxsjlbdao.getRowCount()));
								kcxsjlbdao.setColumnValue("药品编号", bm);
								kcxsjlbdao.setColumnValue("库存流水", kcls);
								kcxsjlbdao.setColumnValue("CHOSCODE", paramap.get("choscode") + "");
								kcxsjlbdao.setColumnValue("处方号", cfh);
								kcxsjlbdao.setColumnValue("销售类型", "门诊发药");
								kcxsjlbdao.setColumnValue("数量", sl);
								kcxsjlbdao.setColumnValue("自动编号", zdbm);
								kcxsjlbdao.setColumnValue("操作时间", curTimestamp);
								kcxsjlbdao.setColumnValue("操作人", paramap.get("useraccount") + "");
								kcxsjlbdao.setColumnValue("卡流水", yktlsdao.getColumnValue("流水号"));
								kcxsjlbdao.setColumnValue("病人姓名", yktlsdao.getColumnValue("病人姓名"));
								kcxsjlbdao.setColumnValue("费用ID", seq);
								// ypmap sums the quantity to return per drug and batch as
								// bm&batch&quantity&hospital, e.g. returns of 2 and 3 give 5.
								String ypkey = bm + "-" + kcls;
								if (ypmap.containsKey(ypkey)) {
									String value = ypmap.get(ypkey);
									String v[] = value.split("&");
									sl = MathUtil.add(sl, v[2]);
									ypmap.put(ypkey, v[0] + "&" + v[1] + "&" + sl + "&" + v[3]);
								} else {
									ypmap.put(ypkey, bm + "&" + kcls + "&" + sl + "&" + paramap.get("choscode"));
								}
								if (yktxflsdao.local("类型", cfh)) { // 卡消费流水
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
								// 更新门诊处方表金额
								mzcfnewdao.setColumnValue("总金额", MathUtil.add(mzcfnewdao.getColumnValue("总金额"), je));
								mzcfnewdao.setColumnValue("实收金额", MathUtil.add(mzcfnewdao.getColumnValue("实收金额"), je));
								mzcfnewdao.setColumnValue("执行金额", MathUtil.add(mzcfnewdao.getColumnValue("执行金额"), je));
							}
						}
					} else if (mxfyzt.equals("0")) {
						mzyzxzccfmxbDao.setColumnValue(rowid, "是否收费", "0");
						String rkey = mzyzxzccfmxbDao.getColumnValueAsString(rowid, "rkey");// 主键
						int krows[] = cfmxnewdao.finds(new String[] { "处方号", "关联ID", "ISZF", "是否预扣费" },
								new Object[] { cfh, rkey, "0", "1" });
						if (krows.length >= 0) {
							long ids[] = SequenceUtil.getNextIds("门诊处方明细表", krows.length);
							long seq = 0;
							for (int s = 0; s < krows.length; s++) {
								k = krows[s];
								seq = ids[s];
								cfmxnewdao.setColumnValue(k, "ISZF", "1");
								cfmxnewdao.absolute(cfmxnewdao.insert(cfmxnewdao.getRowCount()));
								cfmxnewdao.copyRow(cfmxnewdao.getRow(k)); // 明细表 退费一行数据
								String je = MathUtil.multiply(cfmxnewdao.getColumnValue("金额"), -1);// 金额
								String tysl = MathUtil.multiply(cfmxnewdao.getColumnValue("数量"), -1);// 数量
								cfmxnewdao.setColumnValue("自动编码", seq);
								cfmxnewdao.setColumnValue("操作员", paramap.get("useraccount"));
								cfmxnewdao.setColumnValue("数量", tysl);
								cfmxnewdao.setColumnValue("金额", je);
								cfmxnewdao.setColumnValue("退费ID", cfmxnewdao.getColumnValue(k, "自动编码"));
								// 退费标志
								if( jsms.equals("1") ) {
									cfmxnewdao.setColumnValue("发药状态", "1");
								} else {
									cfmxnewdao.setColumnValue("ISZF", "1");
								}
								cfmxnewdao.setColumnValue("退费申请人", paramap.get("useraccount") + "");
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
								kcxsjlbdao.setColumnValue("操作人", paramap.get("useraccount") + "");
								kcxsjlbdao.setColumnValue("卡流水", yktlsdao.getColumnValue("流水号"));
								kcxsjlbdao.setColumnValue("病人姓名", yktlsdao.getColumnValue("病人姓名"));
								kcxsjlbdao.setColumnValue("费用ID", seq);
								String ypkey = bm + "-" + kcls;
								if (ypmap.containsKey(ypkey)) {
									String value = ypmap.get(ypkey);
									String v[] = value.split("&");
									sl = MathUtil.add(sl, v[2]);
									ypmap.put(ypkey, v[0] + "&" + v[1] + "&" + sl + "&" + v[3]);
								} else {
									ypmap.put(ypkey, bm + "&" + kcls + "&" + sl + "&" + paramap.get("choscode"));
								}
								if (yktxflsdao.local("类型", cfh)) { // 卡消费流水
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
								// 更新门诊处方表金额
								mzcfnewdao.setColumnValue("总金额", MathUtil.add(mzcfnewdao.getColumnValue("总金额"), je));
								mzcfnewdao.setColumnValue("实收金额", MathUtil.add(mzcfnewdao.getColumnValue("实收金额"), je));
								mzcfnewdao.setColumnValue("执行金额", MathUtil.add(mzcfnewdao.getColumnValue("执行金额"), je));
							}
						}
					}

				}
			}

		}

		DxNormalDataManager fpzfdao = DaoCreator.getNormalDao("fpzfdao");
		// The invoice is voided with 发票状态 "4", except for jsms "2" with bxlx "1", where no invoice
		// was written.
		if (!jsms.equals("2") || !bxlx.equals("1")) { // 非 只有医保结算 情况
			fpzfdao.reload(new Object[] {choscode + "", kls, cxfphm });
			if (fpzfdao.getRowCount() > 0) {
				fpzfdao.first();
				fpzfdao.setColumnValue("发票状态", "4");
				fpzfdao.setColumnValue("作废人", paramap.get("useraccount") + "");
				fpzfdao.setColumnValue("作废日期", new Timestamp(System.currentTimeMillis()));
			}
		}

		String ffphm = cxfphm; // 释放 的 发票号
		// 按医院加锁，串行执行冲销
		synchronized (SynLockCreator.getInstance().getLock(paramap.get("choscode") + "", "cx")) {
			// Reversals run under the lock SynLockCreator gives for the hospital and "cx", one at
			// a time for callers that obtain the same object.
			System.out.println("----------1------卡流水" + kls + "|" + mzdjlsh + "农合医保系统冲销成功。");
			DxTransactionController trans = new DxTransactionController();

			Object result = trans.execute(new AbstractTransactionCallback() {

				@Override
				public boolean doInException() {
					int flag = getExceptionFlag();
					if (flag == 1) {
						System.out.println("一卡通业务保存失败");
						return true;
					}
					if (flag == 2) {
						System.out.println("门诊医嘱科室记账表保存失败");
						return true;
					}
					if (flag == 3) {
						System.out.println("门诊医嘱西中成处方表保存失败");
						return true;
					}
					if (flag == 4) {
						System.out.println("门诊医嘱辅助检查表保存失败");
						return true;
					}
					if (flag == 5) {
						System.out.println("门诊处方表保存失败");
						return true;
					}
					if (flag == 6) {
						System.out.println("农合结算表保存失败");
						return true;
					}
					if (flag == 7) {
						System.out.println("农合结算表保存失败");
						return true;
					}
					if (flag == 8) {
						System.out.println("医保结算表保存失败");
						return true;
					}
					if (flag == 9) {
						System.out.println("医保结算表保存失败");
						return true;
					}
					if (flag == 10) {
						System.out.println("门诊处方明细表保存失败");
						return true;
					}
					if (flag == 11) {
						System.out.println("门诊医嘱辅助检查明细表保存失败");
						return true;
					}
					if (flag == 12) {
						System.out.println("门诊医嘱西中成处方明细表保存失败");
						return true;
					}
					if (flag == 13) {
						System.out.println("一卡通花费流水保存失败");
						return true;
					}
					if (flag == 14) {
						System.out.println("库存销售记录表保存失败");
						return true;
					}
					if (flag == 15) {
						System.out.println("库存药品表保存失败");
						return true;
					}
					if (flag == 16) {
						System.out.println("统印发票保存失败");
						return true;
					}
					if (flag == 17) {
						System.out.println("门诊处方作废发票保存失败");
						return true;
					}

					return false;
				}

				@Override
				public Object doInTransaction(TransactionStatus arg0) {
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

					if (!jsms.equals("2") || !bxlx.equals("1")) { // 非 只有医保结算 情况
						trans.registerDataManager(fpzfdao);
						if (!fpzfdao.commit()) {
							setExceptionFlag(16);
						}

						// 清除门诊处方表的打印标志和发票号码
						if (!jsms.equals("1")) {
							DxSqlUpdate upd = new DxSqlUpdate(trans.getDataSource(),
									"update 门诊处方表 set 是否打印=?,发票号码=? where 是否打印='1' and choscode=? and  发票号码=? and 卡流水=? ",
									null);
							upd.declareParameter(Types.VARCHAR);
							upd.declareParameter(Types.VARCHAR);
							upd.declareParameter(Types.VARCHAR);
							upd.declareParameter(Types.VARCHAR);
							upd.declareParameter(Types.VARCHAR);
							int[] rt = upd.update(
									new Object[] { "0", "", choscode, ffphm, dbgrid1.getColumnValue("卡流水") });
							if (rt[0] <= 0) {
								setExceptionFlag(17);
							}
						}
					}

					if (!yktlsdao.commit()) {
						setExceptionFlag(1);
					}

					DxSqlUpdate upd = null;
					int rt[] = null;
					// The reversal copies the settlement row with every amount multiplied by -1
					// and the card state recomputed, then marks the original rows 状态 '1'; on the
					// cooperative table the voided invoice number must match as well.
					if (jsms.equals("2") && bxlx.equals("1")) {// 处方生成，没发票号
						// 插入医保结算表冲销记录
						upd = new DxSqlUpdate(trans.getDataSource(),
								"insert into 医保结算表  (卡流水,卡编码,挂号流水,门诊单据流水,门诊流水,农合证号,姓名,性别,年龄,补偿类型,账户支付,个人现金支付,基金支付金额,总费用,收费时间,收费人,choscode,处方或住院号,住院流水,民政救助总额,"
										+ "计生救助总额,残联救助总额,操作员,操作时间,状态,结报属性)  select 卡流水,卡编码,挂号流水,门诊单据流水,门诊流水,农合证号,姓名,性别,年龄,补偿类型,账户支付*-1 账户支付,个人现金支付*-1 个人现金支付,基金支付金额*-1 基金支付金额,总费用*-1 总费用,收费时间,收费人,choscode,处方或住院号,住院流水,民政救助总额,"
										+ "计生救助总额,残联救助总额,? 操作员,sysdate 操作时间,状态,(select (case b.卡状态 when '1' then '1' else '2' end) from 一卡通业务 b where b.流水号=a.卡流水 and b.卡编码=a.卡编码) as 卡状态"
										+ "  from 医保结算表  a  where choscode = ? and 卡流水=? and 门诊单据流水 = ?",
								new String[] { "医保结算表" });
						upd.declareParameter(Types.VARCHAR);
						upd.declareParameter(Types.VARCHAR);
						upd.declareParameter(Types.VARCHAR);
						upd.declareParameter(Types.VARCHAR);
						rt = upd.update(new Object[] { paramap.get("useraccount") + "", paramap.get("choscode") + "", kls, mzdjlsh });
						if (rt == null || rt[0] <= 0) {
							setExceptionFlag(6);
						}
						System.out.println("----------0------" + rt[0]);
						// 更新
						upd = new DxSqlUpdate(trans.getDataSource(),
								"update 医保结算表  set 状态='1' where  choscode = ? and 卡流水=? and 门诊单据流水 = ?", null);
						upd.declareParameter(Types.VARCHAR);
						upd.declareParameter(Types.VARCHAR);
						upd.declareParameter(Types.VARCHAR);
						rt = upd.update(new Object[] { paramap.get("choscode") + "", kls, mzdjlsh });
						if (rt == null || rt[0] <= 0) {
							setExceptionFlag(7);
						}

					} else { // 有 处方号/发票号
						upd = new DxSqlUpdate(trans.getDataSource(),
								"insert into 农合结算表  (卡流水,卡编码,挂号流水,门诊单据流水,门诊流水,农合证号,姓名,性别,年龄,补偿类型,账户支付,个人现金支付,基金支付金额,总费用,收费时间,收费人,choscode,处方或住院号,住院流水,民政救助总额,"
										+ "计生救助总额,残联救助总额,操作员,操作时间,状态,结报属性,发票号码)  select 卡流水,卡编码,挂号流水,门诊单据流水,门诊流水,农合证号,姓名,性别,年龄,补偿类型,账户支付*-1 账户支付,"
										+ "个人现金支付*-1 个人现金支付,基金支付金额*-1 基金支付金额,总费用*-1 总费用,收费时间,收费人,choscode,处方或住院号,住院流水,民政救助总额,"
										+ "计生救助总额,残联救助总额,? 操作员,sysdate 操作时间,状态,(select (case b.卡状态 when '1' then '1' else '2' end) from 一卡通业务 b where b.流水号=a.卡流水 and b.卡编码=a.卡编码) as 卡状态,发票号码"
										+ "  from 农合结算表  a  where choscode = ? and 卡流水=? and 门诊单据流水 = ?",
								new String[] { "农合结算表" });
						upd.declareParameter(Types.VARCHAR);
						upd.declareParameter(Types.VARCHAR);
						upd.declareParameter(Types.VARCHAR);
						upd.declareParameter(Types.VARCHAR);
						rt = upd.update(new Object[] { paramap.get("useraccount") + "", paramap.get("choscode") + "", kls, mzdjlsh });
						if (rt == null || rt[0] <= 0) {
							setExceptionFlag(6);
						}

						System.out.println("----------0------" + rt[0]);
						// 更新
						upd = new DxSqlUpdate(trans.getDataSource(),
								"update 农合结算表  set 状态='1' where  choscode = ? and 卡流水=? and 门诊单据流水 = ? and 发票号码 = ?", null);
						upd.declareParameter(Types.VARCHAR);
						upd.declareParameter(Types.VARCHAR);
						upd.declareParameter(Types.VARCHAR);
						upd.declareParameter(Types.VARCHAR);
						rt = upd.update(new Object[] {paramap.get("choscode") + "", kls, mzdjlsh,
								paramap.get("cxfphm") + "" });

						if (rt == null || rt[0] <= 0) {
							setExceptionFlag(7);
						}
					}

					if (!mzyzksjzbByFphmDao.commit()) {
						setExceptionFlag(2);
					}
					if (!mzyzxzccfbByFphmDao.commit()) {
						setExceptionFlag(3);
					}
					if (!mzyzfzjcbByFphmDao.commit()) {
						setExceptionFlag(4);
					}
					if (!mzcfnewdao.commit()) {
						setExceptionFlag(5);
					}
					if (!cfmxnewdao.commit()) {
						setExceptionFlag(10);
					}
					if (!mzyzfzjcmxbDao.commit()) {
						setExceptionFlag(11);
					}
					if (!mzyzxzccfmxbDao.commit()) {
						setExceptionFlag(12);
					}
					if (!yktxflsdao.commit()) {
						setExceptionFlag(13);
					}

					if (!kcxsjlbdao.commit()) {
						setExceptionFlag(14);
					}

					// Each ypmap entry adds its quantity back to the batch stock; an update that
					// does not touch exactly one row fails the reversal.
					Iterator ite = ypmap.entrySet().iterator();
					while (ite.hasNext()) {
						Map.Entry entry = (Map.Entry) ite.next();
						String value = entry.getValue().toString();
						String v[] = value.split("&");
						// 回补库存数量
						DxSqlUpdate update_YP = new DxSqlUpdate(trans.getDataSource(),
								"update 库存药品 set 库存数量=库存数量+?  where cHosCode=? and 药品编号=? and 库存流水=?",
								new String[] { "库存药品" });
						update_YP.declareParameter(new SqlParameter(Types.VARCHAR));
						update_YP.declareParameter(new SqlParameter(Types.VARCHAR));
						update_YP.declareParameter(new SqlParameter(Types.VARCHAR));
						update_YP.declareParameter(new SqlParameter(Types.VARCHAR));
						int result[] = update_YP.update(new Object[] { v[2], v[3], v[0], v[1] });
						if (result[0] != 1) {
							setExceptionFlag(15);
						}
					}
					return "ok";
				}
			});

			if ("ok".equals(result)) { // 成功
				if (jsms.equals("2") && bxlx.equals("1")) {// 处方生成，没发票号
					maps.put("errmsg", "his系统冲销成功。");
				} else {
					if (jsms.equals("1")) {
						maps.put("errcode", "0");
						maps.put("errmsg", "冲销成功。\n退费金额为" + paramap.get("tfje") + "元\n" + "发票作废成功，是否打印作废标识");
					} else {
						maps.put("errmsg", "冲销成功。\n发票作废成功");
					}
				}
				System.out.println("his系统冲销成功，刷新执行成功。");
				DxNormalDataManager cfmxbdao = DaoCreator.getNormalDao("cfmxbdao");
				cfmxbdao.reload(new Object[] {choscode, paramap.get("kls") + "" });
				maps.put("errcode", "0");
				maps.put("errmsg", "his系统冲销成功，刷新执行成功。");
				return maps;
			} else { // his系统冲销失败,进行手工冲销
				maps.put("errcode", "1");
				maps.put("errmsg", "his系统冲销失败,进行手工冲销。");
				return maps;
			}
		}
	}

	// Subtracts the personal cash payment from the card balance and records it as a negative recharge entry.
	private static String tfAction(String sbls,String fphm,HashMap<String,Object> paramap){
		String kls = paramap.get("kls")+"";
		// The personal cash payment of settlement sbls and invoice fphm comes from getgrxjzfdao.
		// Example: 充值总金额 100 and payment 25 give 75 and a recharge row of "-25" with 操作类型 "1". The
		// payment is returned on success, "-1" when the transaction fails.
		DxNormalDataManager getgrxjzfdao = DaoCreator.getNormalDao("getgrxjzfdao");
		getgrxjzfdao.reload(new Object[]{paramap.get("choscode"),kls,sbls,fphm});

		DxNormalDataManager setczjedao = DaoCreator.getNormalDao("setczjedao");
		setczjedao.reload(new Object[]{kls,paramap.get("choscode")+""});
		String kbm = setczjedao.getColumnValueAsString("卡编码");
		String name = setczjedao.getColumnValueAsString("病人姓名");
		String czje = setczjedao.getColumnValueAsString("充值总金额");
		setczjedao.setColumnValue("充值总金额", MathUtil.subtract(czje,getgrxjzfdao.getColumnValueAsString("个人现金支付")));

		DxNormalDataManager setczlsdao = DaoCreator.getNormalDao("setczlsdao");
		setczlsdao.reload();
		setczlsdao.absolute(setczlsdao.insert(setczlsdao.getRowCount()));
		setczlsdao.setColumnValue("RKEY",SequenceUtil.getNextId("一卡通充值流水"));
		setczlsdao.setColumnValue("卡流水", kls);
		setczlsdao.setColumnValue("卡编号", kbm);
		setczlsdao.setColumnValue("充值金额", "-"+getgrxjzfdao.getColumnValueAsString("个人现金支付"));
		setczlsdao.setColumnValue("充值人", paramap.get("username")+"");
		setczlsdao.setColumnValue("充值日期", System.currentTimeMillis());
		setczlsdao.setColumnValue("病人姓名", name);
		setczlsdao.setColumnValue("CHOSCODE", paramap.get("choscode")+"");
		setczlsdao.setColumnValue("充值类型", "0");
		setczlsdao.setColumnValue("操作类型", "1");

		final DxTransactionController trans = new DxTransactionController();
		Object result= trans.execute(new AbstractTransactionCallback() {
			@Override
			public boolean doInException() {
				int flag =getExceptionFlag();
				if (flag == 1)
				{
					return true;
				}
				else if (flag == 2)
				{
					return true;
				}
				return false;
			}
			@Override
			public Object doInTransaction(TransactionStatus arg0) {
				trans.registerDataManager(setczjedao);
				trans.registerDataManager(setczlsdao);
				if(!setczjedao.commit())
					setExceptionFlag(1);
				if(!setczlsdao.commit())
					setExceptionFlag(2);
				return "ok";
			}
		});
		if("ok".equals(result)){
			return getgrxjzfdao.getColumnValueAsString("个人现金支付");
		}else{
			return "-1";
		}

	}

	/**
	 * Reads the clearing answer: code "1" is success, anything else asks for manual clearing at
	 * the insurer.
	 */
	private static HashMap<String,Object> uploadFyxx2(String fstr){
		System.out.println("UploadFyxx2");
		
		HashMap<String,Object> maps = new HashMap<String,Object>();
		ReturnUploadFyxx returnUploadFyxx = JavaToXmlUtil.returnUploadFyxxJava(fstr);
		String code = returnUploadFyxx.getCode();
		String msg = returnUploadFyxx.getMsg();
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

	// Returns the pharmacy ids configured for the given user account, or null if there are none.
	private static String[] getdyckbh(String useraccount,HashMap<String,Object> paramap){
		DxNormalDataManager yishengyfszdao = DaoCreator.getNormalDao("yishengyfszdao");
		// The dao is loaded once with the hospital and fixed filter values and then reused.
		if(!yishengyfszdao.isAlreadyLoad()){
			yishengyfszdao.setNormalParameters(new Object[]{paramap.get("choscode")+"","0","1","3","5"});
			yishengyfszdao.reload();
		}
		int[] rows = yishengyfszdao.finds("useraccount", useraccount);
		if(rows == null|| rows.length== 0){
			return null;
		}
		String[] rt = new String[rows.length];
		for(int i=0;i<rows.length;i++){
			rt[i] = yishengyfszdao.getColumnValueAsString(rows[i], "yfid");
		}
		return rt;
	}


	  /**
	   * Turns each unpaid dbgrid2 line into charged detail rows, stock sales records, header
	   * totals and card spend rows, filling ypmap for the stock update. Drugs draw from batches in
	   * 库存流水 order. Returns {"0",""} on success, "1" when a batch costs more than the line price
	   * and "-1" when stock runs short, stopping at the first problem.
	   */
	  private static String[] kcdj(DxNormalDataManager mzcfnewdao,DxNormalDataManager cfmxnewdao,DxNormalDataManager yktxflsdao,DxNormalDataManager kcxsjlbdao,LinkedHashMap ypmap,HashMap<String,Object> paramap){

			String kls = paramap.get("kls")+""; 
			String sbls = paramap.get("ylz_mzdjlsh")+""; 
			DxNormalDataManager dbgrid2 = (DxNormalDataManager) paramap.get("dbgrid2");
			Timestamp curTime = new Timestamp(System.currentTimeMillis());
			DxNormalDataManager yishengyfszdao = DaoCreator.getNormalDao("yishengyfszdao");
			yishengyfszdao.reload(new Object[]{paramap.get("choscode"),"0","1","3","5"}); 
			DxNormalDataManager yktlsdao = (DxNormalDataManager) paramap.get("yktlsdao");
			String[] rt=new String[]{"0",""};
			for (int i = 0; i < dbgrid2.getRowCount(); i++) {
				String lx = dbgrid2.getColumnValueAsString(i, "lx").trim();
				String fybz = dbgrid2.getColumnValueAsString(i,"fybz");
				String lb =dbgrid2.getColumnValueAsString(i,"lb");
				if("0".equals(fybz)){
					String cfh =dbgrid2.getColumnValueAsString(i,"cfh");
					String bm = dbgrid2.getColumnValueAsString(i,"bm"); 
					String rkey =dbgrid2.getColumnValueAsString(i,"rkey");
					String je = dbgrid2.getColumnValueAsString(i, "je");
					// An RKEY of "-1" is stored as an empty 关联ID.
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
						// A doctor with assigned pharmacies draws only from those; other doctors
						// draw from every store that is not a warehouse. Without assigned ids the
						// in list is '' and no batch matches.
						if(!yishengyfszdao.local("USERACCOUNT",ys)){
							kcsqlString="select a.库存数量,a.库存流水,a.库存成本,a.零售单价,nvl(a.冻结数量,0) 冻结数量 from 库存药品  a  left join 药房表 d on a.仓库编号=d.ID and a.choscode=d.choscode where (d.是否药库 !='1' or d.是否药库 is null) and a.choscode=? and a.药品编号=? and (nvl(库存数量,0)-nvl(冻结数量,0)) > 0 order by to_number(库存流水) asc";
						}else{
							String[] yfbhs = getdyckbh(ys,paramap);
							String inStr="''";
							if(yfbhs!=null&&yfbhs.length!=0){
								inStr = "";
								for (String yfbh : yfbhs) {
									inStr+="?"+",";
									kcparams.add(yfbh);
								}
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
								// getNewje set dj to the highest price among the batches it
								// expected to use, so a dearer batch here means the stock changed
								// since the listing.
								if (kcdj>dj) { 
									return new String[]{"1","药品编号:"+bm+";药品名称："+dbgrid2.getColumnValueAsString(i, "mc")+"该批次库存不够，冲销并重新结算。"}; 
								}
								String key=kcls+"-"+bm;
								String[] v = new String[7];
								double sykcs=kcsl;
								double ydjsl=0;
								// Stock left per batch is tracked across lines in ypmap, so two
								// lines of the same drug do not both count on the same units.
								if(ypmap.containsKey(key)){
									  String value = ypmap.get(key).toString();
									  v=value.split("&");
									  sykcs=Double.parseDouble(v[1]);
									  ydjsl=Double.parseDouble(v[5]);//已冻结数量
								}
								double tempsl=kjsl;
								if(sykcs>0){
									// A batch that covers the rest ends the search; otherwise its
									// remainder is taken and the search moves on. Example: 5 units
									// against batches of 3 and 10 give rows of 3 and 2.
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
									// Each row costs its quantity times the line price, rounded to
									// two decimals.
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
										// A new entry records drug, remaining stock, batch, the
										// stock read, hospital, reserved so far and the frozen
										// quantity read; the stock and frozen values read guard
										// the update in mzsfSucess.
										ypmap.put(key, bm+"&"+sykcs+"&"+kcls+"&"+kcsl+"&"+paramap.get("choscode")+"&"+ydjsl+"&"+djsl);
									}
									long zdbm = SequenceUtil.getNextId("库存销售记录表"); 
									kcxsjlbdao.absolute(kcxsjlbdao.insert(kcxsjlbdao.getRowCount()));
									kcxsjlbdao.setColumnValue("药品编号",bm);
									kcxsjlbdao.setColumnValue("库存流水", kcls);
									kcxsjlbdao.setColumnValue("CHOSCODE", paramap.get("choscode")+"");
									kcxsjlbdao.setColumnValue("处方号", cfh);
									kcxsjlbdao.setColumnValue("销售类型","门诊发药");
									kcxsjlbdao.setColumnValue("数量", MathUtil.multiply(tempsl,-1));
									kcxsjlbdao.setColumnValue("自动编号", zdbm);
									kcxsjlbdao.setColumnValue("操作时间", curTime);
									kcxsjlbdao.setColumnValue("操作人", paramap.get("useraccount")+"");
									kcxsjlbdao.setColumnValue("卡流水", yktlsdao.getColumnValue("流水号"));
									kcxsjlbdao.setColumnValue("病人姓名", yktlsdao.getColumnValue("病人姓名"));
									kcxsjlbdao.setColumnValue("费用ID", seq);  
								}
								// Once the line is covered the last row absorbs the line amount
								// minus the rounded rows, so a line of 10.00 whose rows come to
								// 9.99 gets 0.01 added to its last row.
								if(isok==1){
									String tempje = cfmxnewdao.getColumnValueAsString("金额");
									cfmxnewdao.setColumnValue("金额", MathUtil.add(tempje, MathUtil.subtract(je, zje)));
									break;
								} 
							} 
							if(isok==0){ 
								return new String[]{"-1","药品编号："+bm+"；药品名称："+dbgrid2.getColumnValueAsString(i, "MC")+"库存数量不足！"};
							}
						}
						else{ 
							return new String[]{"-1","药品编号："+bm+"；药品名称："+dbgrid2.getColumnValueAsString(i, "MC")+"库存数量不足！"};
						} 
					}else{//诊疗
						// Non-drug lines become one detail row at the listed quantity and price;
						// department charges are flagged 科室记账 "1".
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
						if(lx.equals("科"))
							cfmxnewdao.setColumnValue("科室记账", "1");
						else
							cfmxnewdao.setColumnValue("科室记账", "0");
					}
					// An existing header adds the amount and takes the settlement id; a missing
					// one is created from the card row and the line.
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


	
	/**
	 * Same routing as the single-region branch of hnNhGetdq, but for a given region_id.
	 */
	private static HashMap<String, Object> getdq(HashMap<String, Object> paramap,String region_id){
		HashMap<String, Object> maps;
		
		paramap.put("region_id", region_id);
		String ylzh = paramap.get("ylzh") + "";
		
		// A non-empty answer from IDCard.IDCardValidate sends the number to the family lookup
		// hnCxjtxx, an empty one to the identity lookup hnHzcx.
		if (!"".equals(IDCard.IDCardValidate(ylzh))) {
			maps = hnCxjtxx(paramap);
		} else {
			maps = hnHzcx(paramap);
		}
		
		return maps;
		
	}

	private static HashMap<String, Object> getbxlx(HashMap<String, Object> paramap,String baoxiao_type){
		// The insurance type the client picked is stored and the upload runs through mzghSuccess
		// with bxlx "0" and an empty card number, which leads to hnNhCfmxSc for jsms "2".
		paramap.put("baoxiao_type", baoxiao_type);

		return mzghSuccess("0","","","","",paramap);
		
		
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
			String hhje = yktlsdao.getColumnValueAsString("已花费金额")+"";
			String czje = yktlsdao.getColumnValueAsString("充值总金额")+"";
			String ybzh = yktlsdao.getColumnValueAsString("医保结算金额")+"";
			String ybgr = yktlsdao.getColumnValueAsString("医保个人账户")+"";
			String nhje = yktlsdao.getColumnValueAsString("农合结算金额")+"";
			if (kfms.equals("1")) {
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
		// BI001 lists the regions the hospital may settle for. None is an error, one is used at
		// once, and several come back with type "1", the list in diqu and paramap; the client's
		// choice returns as region_id.
		String reqXml = HnJavaToXmlUtil.getYySqdq();
		
		String resXml = HnJsUtil.invokRemoteWSDLByAxis(reqXml, hnurl, "BI001");
		if (resXml == null || "".equals(resXml)){
			maps.put("errcode", "1");
			maps.put("errmsg", "与服务链接出错!");
			return maps;
		}else{
			Object[] object = HnXmlToJavaUtil.xmlToBI001(resXml);
			String state = object[0]+"";
			if ("1".equals(state)){
				ArrayList<String[]> strns = (ArrayList<String[]>) object[1]; 
				if (strns.size() < 1){
					maps.put("errcode", "1");
					maps.put("errmsg", "当前医院授权地区数为0,请核实");
					return maps;
				}else if (strns.size() == 1){
					String id = strns.get(0)[0];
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
		// BI014 looks the patient up by region and upper-cased number; the sixth field of the
		// first row becomes person_id before the insurance types are fetched.
		String reqXml = HnJavaToXmlUtil.getSfzXx(region_id, ylzh.toUpperCase());

		String url = paramap.get("hnurl") + "";
		String resXml = HnJsUtil.invokRemoteWSDLByAxis(reqXml, url, "BI014");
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
		// BI010 lists the insurance types of the region; one is stored as baoxiao_type and the
		// upload follows, several are offered to the client.
		String reqXml = HnJavaToXmlUtil.getHqnhBxlx("2", region_id);
		HashMap<String, Object> maps = new HashMap<String, Object>();

		String url = paramap.get("hnurl") + "";
		String resXml = HnJsUtil.invokRemoteWSDLByAxis(reqXml, url, "BI010");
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
					paramap.put("baoxiao_type", id);
					maps = mzghSuccess("0", "", "", "", "", paramap);
				} else {
					// Several insurance types come back as type "2" with errcode "0" and, as with
					// type "1", paramap, which holds person_id for the call that brings the choice.
					maps.put("errcode", "0");
					maps.put("errmsg", "成功");
					maps.put("type", "2");
					maps.put("diqu", strns);
					maps.put("paramap",paramap);
				}
			} else {
				maps.put("errcode", "1");
				// This error also shows the answer's third field.
				maps.put("errmsg", "所选择病种不在报销范围内，请选择其他病种进行报销!"+object[2]);
			}
		}
		return maps;
	}

	private static HashMap<String, Object> hnCxjtxx(HashMap<String, Object> paramap) {
		String ylzh = paramap.get("ylzh") + "";
		HashMap<String, Object> maps = new HashMap<String, Object>();
		String region_id = paramap.get("region_id") + "";
		// BI011 finds the family of the number; the second field of the first row is the family id
		// for the member lookup.
		String reqXml = HnJavaToXmlUtil.getHnzhJtxx(region_id, ylzh);

		String url = paramap.get("hnurl") + "";
		String resXml = HnJsUtil.invokRemoteWSDLByAxis(reqXml, url, "BI011");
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
					String id = strns.get(0)[1];
					return hnCxjtcyxx(id, paramap);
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
		String resXml = HnJsUtil.invokRemoteWSDLByAxis(reqXml, url, "BI012");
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
					// Members are matched by exact name; each match overwrites person_id, so the
					// last one is used.
					for (int i = 0; i < strns.size(); i++) {
						if (xm.equals(strns.get(i)[1])) {
							paramap.put("person_id", strns.get(i)[0]);
							bool = true;
						}
					}
					if (bool) {
						return hnHqbxlx(paramap);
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
		// hnybssxtbs is emptied first so the 1400 query goes out without a system id; its answer
		// then supplies the personal number [0] and the system id [29] that later insurer requests
		// send.
		paramap.put("hnybssxtbs", "");
		String grbh = "";
		String zjh = paramap.get("sfzh") + "";
		String jtbh = "";
		String xzlx = "";
		String rc = grbh + "|" + zjh + "|" + jtbh + "|" + xzlx;

		HashMap<String, Object> maps = new HashMap<String, Object>();
		String resXML = hnYbString("1400", rc, "YB1400", paramap);
		if (resXML == null || "".equals(resXML)) {
			maps.put("errcode", "1");
			maps.put("errmsg", "服务连接出错!" );
			return maps;
		} else {
			Object[] ob = HnXmlToJavaUtil.xmlToYb(resXML);
			String state = ob[0] + "";
			if ("0".equals(state)) {
				String[] strarr = (String[]) ob[1];
				String strgrbh = strarr[0];
				String strid = strarr[2];
				String strname = strarr[3];
				String xtbs = strarr[29];
				// The name returned in field [3] must equal xm exactly.
				if (!(strname.equals(paramap.get("xm")+""))) {
					maps.put("errcode", "1");
					maps.put("errmsg", "医保返回姓名与系统不一致,请确认!" );
					return maps;
				}
				DxNormalDataManager yktlsdao = (DxNormalDataManager) paramap.get("yktlsdao");
				// The card row gets the personal number; it is saved with the card when mzsfSucess
				// commits.
				yktlsdao.setColumnValue("医保号", strgrbh);
				paramap.put("yktlsdao", yktlsdao);
				paramap.put("hnybgrbh", strgrbh);
				paramap.put("hnybssxtbs", xtbs);
				// ywbm picks what follows: 2210 registration, 2240 registration cancel, 2320
				// detail revoke, 2430 settlement reversal; any other value returns an empty map.
				if (ywbm.equals("2210")) {
					maps = hnYbMzdj(paramap);
				} else if (ywbm.equals("2240")) {
					maps = hnYbMzdjCx("1", "0", paramap);
				} else if (ywbm.equals("2320")) {
					maps = hnYbCfmxCx(paramap);
				} else if (ywbm.equals("2430")) {
					maps = hnYbFyjsCxqz(paramap);
				}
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
		
		// The settlement id is the 上报流水 of the last selected prescription; its settlement row
		// gives the 门诊流水 sent as both visit serial and bill number.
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
		String djh = ybjsfindjlsdao.getColumnValueAsString("门诊流水");
		return hnYbFyjsCx(fyjsid,jzlsh,djh,"1", paramap);
		

	}

    private static HashMap<String,Object> hnYbMzdj(HashMap<String, Object> paramap) {
        String[] str=new String[] {"1","1000"};
        HashMap<String,Object> maps=new HashMap<String,Object>();
        // A transaction serial is fetched up to three times under a key built from the visit
        // number.
        for (int j = 0; j < 3; j++) {
           str=Utils.getMaxHnYbJyLsh(paramap.get("choscode")+"","HN"+paramap.get("mzh"));
           if("1".equals(str[0])){
               break;
           }
        }
        DxNormalDataManager ybjsfindmzhdao=DaoCreator.getNormalDao("ybjsfindmzhdao");
        ybjsfindmzhdao.reload(new Object[]{paramap.get("choscode")+"",paramap.get("kls"),paramap.get("kbm"),paramap.get("mzh")+"%"});
        // For an existing registration, the prescription details are revoked through 2320 and
        // uploaded and pre-settled again, without calling 2210 again.
        if(ybjsfindmzhdao.getRowCount()>0){//已登记则撤销处方明细后写入挂号成功
        	//获取过挂号流水号
        	String jzdjid=ybjsfindmzhdao.getColumnValueAsString("挂号流水");
        	String jzlsh=ybjsfindmzhdao.getColumnValueAsString("门诊流水");
        	String jylsh = "";
        	String cfmxid = "";
        	String jbr = paramap.get("username")+"";
        	//组装请求
        	String rc="";
        	DxNormalDataManager dbgrid1=(DxNormalDataManager)paramap.get("dbgrid1");
        		for (int i = 0; i < dbgrid1.getRowCount(); i++) {
        			// This revoke lists every prescription in dbgrid1, selected or not, as
        			// jzdjid|jzlsh|||operator|prescription$.
        			rc=rc+jzdjid+"|"+jzlsh+"|"+jylsh+"|"+cfmxid+"|"+jbr+"|"+dbgrid1.getColumnValueAsString(i, "处方号")+"$";
        		}
        	//服务调用
        		String resXML=hnYbString("2320", rc, "YB2320",paramap);
        		if(resXML==null||"".equals(resXML)){
        			maps.put("errcode", "1");	
                    maps.put("errmsg", "服务链接出错");
                    return maps;
                }
        		Object[] ob=HnXmlToJavaUtil.xmlToYb(resXML);
        		String state=ob[0]+"";
        		if("0".equals(state)){
        			maps=mzghSuccess("1", ybjsfindmzhdao.getColumnValueAsString("挂号流水"),"", "","",paramap);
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
        	String djsj=Utils.format(getmzhdao.getColumnValueAsLong("就诊时间"), "yyyyMMddHHmmss");
        	//疾病
        	String jbbm="";
        	String jbmc="";
        	DxNormalDataManager dbgrid1=(DxNormalDataManager)paramap.get("dbgrid1");
			ArrayList<String> cfhlist=(ArrayList<String>)paramap.get("cfhlist");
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
    		Object[] ob=HnXmlToJavaUtil.xmlToYb(resXML);
    		String state=ob[0]+"";
    		if("0".equals(state)){
    			String[] strarr=(String[])ob[1];
    			//登记返回的jzdjid、fyjsid、yldylb
    			String jzdjid=strarr[0];
    			String fyjsid=strarr[1];
    			String yldylb=strarr[2];
    			paramap.put("hnybjzdjid", jzdjid);
    			paramap.put("hnybfyjsid", fyjsid);
    			paramap.put("hnybyldylb", yldylb);
    			
    			// The registration is stored locally before the upload; when saving fails the
    			// insurer registration stands without a local row, and the message asks for a
    			// cancel.
    			ybjsfindmzhdao.absolute(ybjsfindmzhdao.insert(ybjsfindmzhdao.getRowCount()));
    			ybjsfindmzhdao.setColumnValue("卡流水", paramap.get("kls")+"");
    			ybjsfindmzhdao.setColumnValue("卡编码", paramap.get("kbm")+"");
    			ybjsfindmzhdao.setColumnValue("挂号流水", jzdjid);
    			ybjsfindmzhdao.setColumnValue("门诊流水", jzlsh);
    			ybjsfindmzhdao.setColumnValue("CHOSCODE", paramap.get("choscode")+"");
    			ybjsfindmzhdao.setColumnValue("操作员", paramap.get("username")+"");
    			ybjsfindmzhdao.setColumnValue("操作时间", System.currentTimeMillis());
    			ybjsfindmzhdao.setColumnValue("姓名", paramap.get("xm")+"");
    			ybjsfindmzhdao.setColumnValue("结报属性", paramap.get("jbsx")+"");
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
        DxNormalDataManager ybjsfindmzhdao=DaoCreator.getNormalDao("ybjsfindmzhdao");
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
        //组装请求
        String rc="";
        // Unlike the revoke in hnYbMzdj, only the selected prescriptions are listed.
        ArrayList<String> cfhlist=(ArrayList<String>)paramap.get("cfhlist");
            //遍历选中的处方号
        	DxNormalDataManager dbgrid1=(DxNormalDataManager)paramap.get("dbgrid1");
            for (int i = 0; i < dbgrid1.getRowCount(); i++) {
            	String icfh=dbgrid1.getColumnValueAsString(i, "处方号");
        		if(cfhlist.contains(icfh)){
        			rc=rc+jzdjid+"|"+jzlsh+"|"+jylsh+"|"+cfmxid+"|"+jbr+"|"+icfh+"$";
        		}
            }
        	
        //服务调用
        	String resXML=hnYbString("2320", rc, "YB2320",paramap);
    		if(resXML==null||"".equals(resXML)){
    			maps.put("errcode", "1");	
                maps.put("errmsg", "服务链接出错");
                return maps;
            }
    		Object[] ob=HnXmlToJavaUtil.xmlToYb(resXML);
    		String state=ob[0]+"";
    		if("0".equals(state)){
    			String[] strarr=(String[])ob[1];
    			String cxjls=strarr[0];
    			maps.put("errcode", "0");
                maps.put("errmsg", "门诊处方明细撤销成功,撤销明细数为:"+cxjls);
    			return maps;
    		}else{
    			System.out.println(ob[1]+"");
    			maps.put("errcode", "1");
                maps.put("errmsg", ob[1]+"");
                return maps;
    		}
	}
    /**
     * 自己收费点击
     */
	private static HashMap<String, Object> buttonzfAction(HashMap<String, Object> paramap) {
		// Pre-checks a self-pay charge: no selected prescription may be in cwcfmaps or reported,
		// the total must be positive, every unpaid drug needs stock, none may be printed and the
		// operator needs an invoice. The answer's paramap is what the client sends back for the
		// zfAction charge.
		String cfh="";
		String jsms=paramap.get("jsms")+"";//结算模式
		HashMap<String,Object> nmaps=new HashMap<String,Object>();
		DxNormalDataManager dbgrid1 = (DxNormalDataManager)paramap.get("dbgrid1");
		DxNormalDataManager dbgrid2 = (DxNormalDataManager)paramap.get("dbgrid2"); 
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
				nmaps.put("jb", dbgrid1.getColumnValueAsString(i, "jb"));
				nmaps.put("jbmc", dbgrid1.getColumnValueAsString(i, "jbmc"));
				nmaps.put("kdsj", dbgrid1.getColumnValueAsString(i, "开单时间"));
				paramap.put("jblx", dbgrid1.getColumnValueAsString(i, "jblx"));
				cfh=cfh+"'"+dbgrid1.getColumnValueAsString(i, "处方号")+"',";
				String sbls = dbgrid1.getColumnValueAsString(i, "上报流水");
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
		String je = dbgrid2.getSumColumnValue("je");
		if (je.length()==0) {
			je = "0";
		}
		try {
			// A total that is zero, negative or does not parse stops the charge.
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
        if(dao.getRowCount()<=0){
	        nmaps.put("errcode", "1");	
	        nmaps.put("errmsg", "当前操作员无购进发票,请先去申领发票!");	
	        return nmaps;
        }
		// returnFybxYjs null and djlsh "自费" mark a charge without pre-settlement.
		paramap.put("returnFybxYjs", null);
		paramap.put("djlsh", "自费");
        dao.first();
        String fphm = dao.getColumnValueAsString("发票号码");
        String fpls = dao.getColumnValueAsString("RKEY");
        String ysje="0";
        
        // ysje sums the unpaid lines; it is also returned as SUM32, so isSsje later compares the
        // cash with it.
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
		// mzghSuccess receives the card number "门诊自费", so the upload methods return without
		// sending; the answer map is filled in below.
		nmaps = mzghSuccess("0", "门诊自费","","","",paramap);
		HashMap<String,Object> yjsrespmap=new HashMap<String,Object>();
		yjsrespmap.put("fphm", fphm);
		yjsrespmap.put("rkry", fpls);
		yjsrespmap.put("ysje",ysje);
		yjsrespmap.put("SUM32",ysje);
		yjsrespmap.put("zje",paramap.get("jiangsuzje"));
        yjsrespmap.put("kls",paramap.get("kls"));
        yjsrespmap.put("iszhcx",paramap.get("iszhcx"));
        yjsrespmap.put("returnFybxYjs",null);
        yjsrespmap.put("djlsh","自费");
        yjsrespmap.put("jiangsuzje",zje);
        yjsrespmap.put("hasybzlf", paramap.get("hasybzlf"));
        yjsrespmap.put("jblx", paramap.get("jblx"));
        nmaps.put("paramap", yjsrespmap);
        nmaps.put("errcode", "0");
        nmaps.put("errmsg", "成功");
		return nmaps;
	}
	
	/**
	 * 自费收费点击
	 */
	private static HashMap<String, Object> zfAction(HashMap<String, Object> paramap) {
		// The self-pay charge writes the HIS side only, so a failure has no remote settlement to
		// reverse.
		return mzsfSucess("门诊自费",paramap);
	}

	//根据医生是否存在对应药房取最新价格
	private static String[] getNewje(HashMap<String, Object> paramap){
		// Reprices unpaid drug lines to the dearest stock batch they would draw from and, for jsms
		// "1", rebuilds dbgrid3 from the new amounts. Returns {"0",""}, or "-1" with a message
		// when a drug has no stock or too little.
		DxNormalDataManager yishengyfszdao = DaoCreator.getNormalDao("yishengyfszdao");
		yishengyfszdao.reload(new Object[]{paramap.get("choscode"),"0","1","3","5"});
		DxNormalDataManager dbgrid2 = (DxNormalDataManager)paramap.get("dbgrid2");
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
					String inStr =  "''";
					List<Object> yfparams = new ArrayList<Object>();
					if(null!=yfbhs && yfbhs.length!=0){
						inStr =  "";
						for (String yfbh : yfbhs) {
							inStr = new StringBuilder().append(inStr).append("?").append(",").toString();
							yfparams.add(yfbh);
						}
						inStr = inStr.substring(0,inStr.length()-1);
					}
					kcparams.add(paramap.get("choscode"));
					kcparams.add(ypbh);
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
						double kcdj = dqkcdao.getColumnValueAsDouble(k,"零售单价");
						String key = new StringBuilder().append(kcls).append("-").append(ypbh).toString();
						double sykcs = kcsl;
						// Stock left per batch is carried in ypmap across lines, so two lines of
						// the same drug share the batches.
						if(ypmap.containsKey(key)){
							sykcs = Double.parseDouble(ypmap.get(key).toString());
						}
						if(sykcs > 0){
							if(kjsl <= sykcs){
								sykcs = Double.parseDouble(MathUtil.subtract(sykcs,kjsl));
								// The price kept is the highest retail price of the batches used.
								// Example: 5 units against 3 at 2.00 and 10 at 2.50 give dj 2.50
								// and je 12.50.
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
					// Only drugs whose price was found change; je is quantity times the new price,
					// rounded to two decimals.
					dbgrid2.setColumnValue(i, "dj",dj);
					dbgrid2.setColumnValue(i, "je",Delphi.format("0.00",MathUtil.multiply(sl, dj)));
				}
			}
		}
		DxNormalDataManager dbgrid3 = (DxNormalDataManager)paramap.get("dbgrid3");
		if(jsms.equals("1")){
			// jsms "1" regroups all lines by their own fee code fybm, replacing the totals built
			// at listing.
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

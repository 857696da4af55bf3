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

/**
 * Static helpers that route a card-based settlement request by the jsczbz mode and build the card
 * balance summary that phone clients receive.
 */
public class JsHnJsUtil {
	//获取入参
	public static Object entrance(HashMap<String, Object> entermap){
		
		// Returned unchanged only when the card serial is empty. Every other path returns its own
		// map or JSONObject, so callers must accept either type.
		HashMap<String, Object> nmaps = new HashMap<String, Object>();
		
		String kls = "";//卡流水号
		String mzh = "";//就诊号
		String yllb = "";//医疗类别
		
		long btime = 0;//开始时间
		long etime = 0;//结束时间
	    String jsczbz = "0";//结算操作标志
	   
	    String isphone = "0";//0:pc 1：手机
	    ArrayList<String> cfhlist = new ArrayList<String>();//处方号的组合 菜单参数
		// A missing or null kls becomes the text "null", which passes the check below. Only an
		// explicitly empty value reaches the error branch.
		kls = entermap.get("kls")+"";
		
		if (kls != null && !"".equals(kls)) {
			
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
			 // The value must be a Long. An Integer causes a ClassCastException, and a null value
			 // fails when it is unboxed.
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
			int k = 0;
			if(entermap.containsKey("k"))
			{
				String index = (String)(entermap.get("k"));			
				// k must arrive as a String of decimal digits, otherwise parseInt throws
				// NumberFormatException.
				k = Integer.parseInt(index);
			}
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
			
			String iszf = "0";
			if(entermap.containsKey("iszf")){
				 // Only the presence of the key matters, so even a value of "0" or false sets iszf
				 // to "1".
				 iszf = "1";
			}
			String ssje = "0.00";
			if(entermap.containsKey("ssje")){
				ssje = (String)entermap.get("ssje");
			}
			String para = "";
			if(entermap.containsKey("parastr")){
				para = (String)entermap.get("parastr");
			}
			HashMap<String, Object> paramap = new HashMap<String, Object>();
			// type is stored before the JSON merge, so a "type" key inside parastr overrides it.
			// Keys stored after the merge override the JSON.
			paramap.put("type",iszf);
			try {
				JSONObject parajs = null;
				JSONObject js = null;
				// When parastr is absent, para is "" and this throws JSONException. The catch then
				// leaves paramap holding only type, and the same happens when "paramap" is missing
				// from the JSON.
				parajs = new JSONObject(para);
				js = (JSONObject)parajs.get("paramap");
				HashMap<String,Object> paramaptmp = new HashMap<String, Object>();
				Iterator ite = js.keys();
				while(ite.hasNext()) {
					String key = ite.next().toString();
					Object value = null;
					value = js.get(key);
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
	         yktlsdao.reload(new Object[]{kls});
	         String choscode = yktlsdao.getColumnValueAsString("CHOSCODE");
	         String brlx = yktlsdao.getColumnValueAsString("病人类型");
	         // For phone requests, the operator account and name come from the choscode lookup and
	         // replace any values passed in entermap.
	         if("1".equals(isphone)){
	        	 DxNormalDataManager findappjssfy=DaoCreator.getNormalDao("findappjssfy");
		           findappjssfy.reload(new Object[]{choscode});
		           useraccount=findappjssfy.getColumnValueAsString("USERACCOUNT");
		           username=findappjssfy.getColumnValueAsString("NAME");
	         }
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
	         // These are written after the JSON merge so request values win over parastr values
	         // with the same keys.
	         paramap.put("jsczbz", jsczbz);
	         paramap.put("ssje", ssje);
	         paramap.put("kls", kls);
	         paramap.put("sfmzyljz", sfmzyljz);
	         paramap.put("jsczbz", jsczbz);
	       
	         Utils.jsbefore(paramap,choscode,yktlsdao,useraccount,username,mzh,yllb,lb);
	       
	         // paramap must hold ismzjsmzh as a String by now, otherwise the equals call throws
	         // NullPointerException.
	         String ismzjsmzh = (String)paramap.get("ismzjsmzh");
	        //门诊以就诊号结算时按就诊号查询，否则按处方号查询
	         if(ismzjsmzh.equals("1")){
	        	 queryMzhAction(paramap,mzh,k,cfhlist);
	         }else{
	        	 queryAction(paramap,k,btime,etime,cfhlist);
	         }
	         // jsczbz selects the step. "0" initialises, "1" validates before settlement, "2"
	         // settles immediately, "3" loads by reimbursement type, and any other value goes to
	         // hnNhQrjs.
	         if("0".equals(jsczbz)){//初始化信息
	        	 paramap.put("isBxSuccess", "0");
	 			paramap.put("isAgainBx", "0");
	 			paramap.put("count", 0);
	 			paramap.put("zt", "0");
	 			paramap.put("czzt", "0");
	 			paramap.put("iszhcx","0");
	 			getNewje(paramap);
	 			if("1".equals(isphone)){
	 				JSONObject json = jsHqForPhone(paramap);
	 				return json;
	 			}else{
	 				return paramap;
	 			}
	         }else if("1".equals(jsczbz)){
	        	//一览结算 对数据进行校验 以备 结算操作
	        	 nmaps = yjscheckMx(paramap);
	        	 String errcode = (String)nmaps.get("errcode");
	        	 String errmsg = (String)nmaps.get("errmsg");
	        	 if (!"0".equals(errcode)) {
	        		nmaps.put("errcode", errcode);
	        		nmaps.put("errmsg", errmsg);
	        		return nmaps;
	        	 }
	        	 
	        	 if("0".equals(brlx)){//病人类型==0 散户
	        		nmaps = buttonzfAction(paramap);
	        		if("1".equals(isphone)){
	        			JSONObject json = doyjs(paramap);
	        			return json;
	        		}else{
	        			return nmaps;
	        		}
	        		
	        	 }else{
	        		nmaps = domzghsk(
	        				paramap, yktlsdao, cfhlist, choscode, k, ismzjsmzh,
							btime, etime, useraccount, username, yllb,
							ssje);
	        		// Concatenating with "" turns a missing jsms into "null", which matches
	        		// neither mode and falls through to nmaps.
	        		String jsms = (String)(""+paramap.get("jsms"));
	        		if("1".equals(jsms) && "1".equals(isphone)){
	        			JSONObject json = doyjs(paramap);
	        			return json;
	        		}else{
	        			// Phone clients get the JSON summary only for jsms "1", or for jsms "2"
	        			// when brlx is "3".
	        			if("2".equals(jsms) && "1".equals(isphone) && "3".equals(brlx)){
	        				JSONObject json = doyjs(paramap);
		        			return json;
	        			}else{
	        				return nmaps;
	        			}
	        		}
	        	}
	         }else if("2".equals(jsczbz)){//实时结算按钮
	        	 HashMap<String,Object> maps = new HashMap<String,Object>();
	        	 String jsms = (String)("" + paramap.get("jsms"));
	    		 if("1".equals(jsms)){//结算模式是普通结算执行以下逻辑
	    			 // retarr[0] equal to "0" means the amount check passed. Otherwise retarr[1]
	    			 // carries the message shown to the user.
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
	    				 String[] retarr = isSsje(paramap,ssje);
	    				 if(!retarr[0].equals("0")){
		    				 maps = new HashMap<String,Object>();
		    				 maps.put("errcode","1");
		    				 maps.put("errmsg",retarr[1]);
		    				 return maps;
		    			 }
		    			 maps = zfAction(paramap);
		    			 return maps;
	    			 }else if("1".equals(brlx)){//病人类型==1
	    				 maps = getdq(paramap,region_id);
	    				 return maps;
	    			 }else{//其他病人类型
	    				 maps = hnybqrjs(paramap);
	    				 return maps;
	    			 }
	    		 }else{
	    			 HashMap<String,Object> returnmap = new HashMap<String,Object>();
	    			 returnmap.put("errcode", "1");
	    			 returnmap.put("errmsg", "系统错误");
	    			 return returnmap;
	    		 }
	         }else if("3".equals(jsczbz)){//农合结算  根据报销类型获取信息
	        	 HashMap<String,Object> maps = new HashMap<String,Object>();
	        	 // getbxlx runs before validation. doyjs is computed for every client, but its
	        	 // JSON is returned only to phone clients.
	        	 maps = getbxlx(paramap,baoxiao_type);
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
	        	 HashMap<String,Object> maps = new HashMap<String,Object>();
	        	 maps = hnNhQrjs(paramap);
	        	 return maps;
	         }
			
		} else{
			nmaps.put("errcode", "1");
			nmaps.put("errmsg", "卡流水不能为空");
		}
		
		return nmaps;
	}
	
	 /**
	  * Returns errcode "0" and errmsg "成功" on success, or the first failing check with errcode
	  * "1". paramap must contain dbgrid2 and a String jsms.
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
         
         String p_chkupd="0";
         
         String p_type="1";                
      
    	 String ylzh="";
    	 String jsms = (String)paramap.get("jsms");
    	 // jsms "2" requires the ID number (sfzh), and any other mode requires the medical card
    	 // number (nhh). A missing key becomes "null" and counts as filled.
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
         };
         
        
         
         
         String bxlx = paramap.get("bxlx")+"";
         
         String brlx=paramap.get("brlx")+"";
         ArrayList<String> cfhlist = new ArrayList<String>();
         String cfh="";
         // Prescription rows are checked only for patient types "1" and "3".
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
        				// Builds a quoted, comma-terminated list. For example, rows 101 and 102
        				// give "'101','102',".
        				cfh = cfh + "'" + dbgrid1.getColumnValueAsString(i, "处方号") + "',";
						//判断是否已经上报过，如果已经上报过不能再次报销
    					String sbls = dbgrid1.getColumnValueAsString( i, "上报流水");
    					// A non-empty 上报流水 means the row was already reported, so the whole
    					// request is rejected.
    					if(sbls.length()>0){
    						nmaps.put("errcode","1");
    						nmaps.put("errmsg","已经结报的数据不允许再次结报！请检查。");
    						return nmaps;
    					}
    				}
    			}
        		paramap.put("jscfh", cfh);
        		 
          }
         // A null result from getNewje counts as success. Otherwise element 0 must be "0", and
         // element 1 is the error text.
         String[] rt = getNewje(paramap);
         if( rt!=null && !rt[0].equals("0")){
        	 nmaps.put("errcode", "1");
        	 nmaps.put("errmsg", rt[1]);
        	 return nmaps; 
           }
         
         return nmaps;
         
       }
	
	 /**
	  * Builds the phone summary: total, reimbursable amount, card balance, settlement amount and
	  * paid/unpaid totals. The code is "1" when the balance falls short.
	  */
	 private static JSONObject doyjs(HashMap<String, Object> paramap) {
		 JSONObject json = new JSONObject();
			DxNormalDataManager yktlsdao=DaoCreator.getNormalDao("yktlsdao");
		 
		 String kls = paramap.get("kls")+"";
	         yktlsdao.reload(new Object[]{kls});
	         String kbxje = "0.00";
			 String jsms = paramap.get("jsms")+"";
			 String bxlx = paramap.get("bxlx") + "";
			 if("1".equals(jsms)){
				 kbxje = (String)paramap.get("SUM01");
			 }else if("2".equals(jsms)){
				//获取可报销金额
				 if(bxlx.equals("1")){
					 String[] strn = (String[])paramap.get("resstrn");
					 // Reimbursable amount equals strn[1] minus strn[9] minus strn[2]. For
					 // example, 100 - 20 - 30 gives 50.
					 kbxje = MathUtil.subtract(MathUtil.subtract(strn[1], strn[9]), strn[2]);
				 }else{
					String[] strn = (String[])paramap.get("hnresop001");
					 kbxje = strn[6];
				 }
			 }

			 String type= paramap.get("type") + "";
			 // When iszf was present (type "1"), nothing is reimbursed. The amount also stays 0.00
			 // when jsms is neither "1" nor "2".
			 if("1".equals(type) ||  kbxje.length()==0){
				 kbxje  = "0.00";
			 }

	          //开始获取数据
	          DxNormalDataManager dbgrid2 = (DxNormalDataManager)paramap.get("dbgrid2");
	          DxNormalDataManager dbgrid3 = (DxNormalDataManager)paramap.get("dbgrid3");
	          
	          ArrayList<String> cfhlist = (ArrayList<String>)paramap.get("cfhlist");
	          String choscode  = paramap.get("choscode")+"";
	          String flag = (String)paramap.get("errflag");
	          String msg = (String)paramap.get("errtext");
	          if( yktlsdao.getRowCount() <= 0 ) {
	        	  flag = "1";
	        	  msg =  "卡信息错误.";
	          }
	         String[] returninfo = new String[8];
	         
	         String zje = "0.00", ypje="";
	    	 	for(int i=0;i<dbgrid2.getRowCount();i++) {
	    		ypje = dbgrid2.getColumnValueAsString(i, "je");
	    		if(ypje.length()>0) zje = MathUtil.add(zje, ypje);
	    	}
	    	if(zje.length()==0) zje = "0.00";
	    	
	    	 //已支付金额
        	String haszfje = "0.00";
            //未支付金额
        	String wzfje = "0.00";
        	// Rows with fybz "0" count as unpaid and "1" as paid. Other flags and empty amounts
        	// are ignored.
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
                      String yfje = MathUtil.subtract(kye, wzfje);
	    	//余额 （余额 - 未支付费用）- 可报销金额，余额为负返回需补缴金额
                      if(yfje.length()==0) yfje="0.00";
                      // A negative balance after unpaid fees is reduced by the reimbursable
                      // amount. For example, balance 50 and unpaid 80 give -30, and adding 20
                      // reimbursable gives -10.
                      if(Double.parseDouble(yfje)<0){
                    	  yfje = MathUtil.add( yfje, kbxje );
    	    	}else{
    	    		yfje = MathUtil.subtract(yfje,kbxje);
        	      	if(yfje.length()==0) yfje="0.00";
        	      	// For example, balance 100 and unpaid 60 leave 40. Subtracting 50 reimbursable
        	      	// gives -10, which is clamped to 0.00 because reimbursement covers the rest.
        	      	if (Double.parseDouble(kbxje) > 0 && Double.parseDouble(yfje) < 0) {//门诊缴费 可报销大于0时 应缴费金额不能小于0
        	      		yfje = "0.00";
        	      	}
    	    	}
                      if(yfje.length()==0) yfje="0.00";
	    	//核销总费用
      	  	String hxzf = "0.00";
      	  	if(Double.parseDouble(kye)<0){
      	  		// A negative card balance adds its absolute value to the unpaid fees. For example,
      	  		// kye -5 with unpaid 80 gives 85.
      	  		hxzf = MathUtil.add( wzfje, MathUtil.multiply( kye, "-1" ));
    		}else if(Double.parseDouble(yfje)<0){
    			hxzf = MathUtil.multiply( yfje, -1);
    		} 
      	  
	    	//判断余额缴费是否小于0 小于0 直接提示需要补交金额
    		if(Double.parseDouble(yfje)<0){
    			// The shortfall is turned positive for the message. For example, -10 becomes 10
    			// and flag becomes "1".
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
			// A failed put is only printed, so the caller may receive a partly filled object.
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
	 
	 private static String getkye(String choscode,String kls ){
			//查询卡业务信息
			String sql = "SELECT 流水号,卡编码,充值总金额,农合结算金额,医保结算金额,医保个人账户,卡类型 FROM 一卡通业务 WHERE 流水号=? and choscode=?";
			DxNormalDataManager dao=new DxNormalDataManager(sql);
			dao.declareParameter(Types.VARCHAR);
			dao.declareParameter(Types.VARCHAR);
			// Argument order must match the placeholders: serial first, then hospital code.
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
			String cardBalenceString = MathUtil.add(MathUtil.add(czje, nhjsje),MathUtil.subtract(ybjsje, hfje));
			return cardBalenceString;
		}

	
	
}

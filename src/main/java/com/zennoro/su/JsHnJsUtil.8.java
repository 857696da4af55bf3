package com.zennoro.su;
import com.zennoro.su.jsjavatoxml.JavaToXmlUtil;
import com.wat.core.config.DaoCreator;
import com.wat.core.dal.DxNormalDataManager;
import com.wat.core.dal.DxTransactionController;
import com.wat.core.dal.transaction.TransactionStatus;
import com.wat.core.dal.transaction.support.AbstractTransactionCallback;
import com.wat.core.util.MathUtil;
import com.wat.delphi.util.SequenceUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBException;

public class JsHnJsUtil {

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
    	// This map is final because the polling Runnable writes the results into it from the
    	// scheduler thread.
    	final HashMap<String,Object> maps=new HashMap<String, Object>();
    	try{
		// A missing key gives the text "null" here, not null, because of the string concatenation.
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
		String address=paramap.get("address")+"";
		String res=Utils.jswebReq(choscode, licence, unique, p_param);
		System.out.println(res);
		if(res.equals("ok")){
			ScheduledExecutorService scheduler=Executors.newSingleThreadScheduledExecutor();
			final CountDownLatch countDownLatch=new CountDownLatch(1);
			// This polls for the reply once a second, starting at once. After 30 empty polls, the
			// 31st run reports a timeout. An empty or null reply means the result is not ready
			// yet.
			scheduler.scheduleWithFixedDelay(new Runnable() {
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
			}, 0, 1, TimeUnit.SECONDS);
			// This blocks until the poller counts the latch down. That happens either when a
			// result arrives or after the 31st poll. The latch also makes the poller's writes to
			// maps visible here.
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
		HashMap<String,Object> returnmap=new HashMap<String,Object>();
		System.out.println("FybxYjs");
		String errmsg="";
		returnmap.put("errmsg", errmsg);
		returnmap.put("errcode", "0");  
		DxNormalDataManager dbgrid1=(DxNormalDataManager) paramap.get("dbgrid1");
		String kls=(String) paramap.get("kls");
		try{
			Object[] object=  JavaToXmlUtil.xmlToBeanYjs(fstr);
			// A first element of "1" marks a successful reply. Element 4 holds the SUM fields, and
			// element 1 is shown in the error text otherwise.
			if("1".equals(object[0])){
				@SuppressWarnings("unchecked")
				Map<String,String> yjsMap=(Map<String,String>)object[4];
				String str=yjsMap.get("SUM01");
				paramap.put("returnFybxYjs", yjsMap);
				DxNormalDataManager dao=null;
				@SuppressWarnings("unchecked")
				ArrayList<String> cfhlist=(ArrayList<String>) paramap.get("cfhlist");
				// Pre-settlement is refused if any selected prescription (one in cfhlist) is
				// already marked printed for this card flow. The first match ends the loop.
				for(int j=0;j<dbgrid1.getRowCount();j++){
					String cfh=dbgrid1.getColumnValueAsString(j, "处方号");
					if(cfhlist.contains(cfh)){
						dao=new DxNormalDataManager("select 1 from  门诊处方表 where 是否打印='1' and choscode=? and 卡流水=? and 处方号 = ? ");
						dao.declareParameter(12);
						dao.declareParameter(12);
						dao.declareParameter(12);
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
				String fphm="";
				String fpls="";
				// The first row of kkfplistdao supplies the invoice number and its RKEY. The RKEY
				// goes out under the key "rkry", which button2Action later reads back.
				if(dao.getRowCount()>0){
					dao.first();
					fphm=dao.getColumnValueAsString("发票号码");
					fpls=dao.getColumnValueAsString("RKEY");
					returnmap.put("fphm",fphm);
					returnmap.put("rkry", fpls);
					returnmap.put("yjsMap", yjsMap);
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
	    			paramap.put("SUM08", bz);
	    			paramap.put("bz", ljbccs);
	    			// This is a copy of the patient and settlement fields that callers receive
	    			// under "paramap" in the result.
	    			HashMap<String,Object> yjsreturnmap=new HashMap<String,Object>();
	    			yjsreturnmap.put("jb", paramap.get("jb"));
	    			yjsreturnmap.put("jbmc", paramap.get("jbmc"));
	    			yjsreturnmap.put("kdsj", paramap.get("开单时间"));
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
	    			yjsreturnmap.put("SUM08", bz);
	    			yjsreturnmap.put("bz", ljbccs);
	    			returnmap.put("paramap", yjsreturnmap);
	    			return returnmap;	
				}else{
					// When the operator has no invoice left, jsqcsjAction is called instead. Its
					// errcode "1" is replaced with a message asking the operator to apply for
					// invoices.
					String djid=paramap.get("djid")+"";
					returnmap=jsqcsjAction(djid, "UploadFyxx2", paramap);
					String errcode=returnmap.get("errcode")+"";
					if("1".equals(errcode)){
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
     * This returns {"0", msg} when the received amount covers SUM32, the personal payment, and
     * {"1", msg} otherwise. For example, with SUM32 "12.5", an ssje of "20" or "12.5" passes,
     * while an empty ssje is taken as 0 and fails.
     */
    private static String[] isSsje(HashMap<String, Object> paramap, String ssje) {
    	String[] retarr = new String[2];
    	retarr[0] = "0";
    	retarr[1] = "操作成功";
		String ysje = null;
		ysje = (String) paramap.get("SUM32");
		// This parse sits outside the try. A missing SUM32 becomes the text "null" and throws
		// NumberFormatException to the caller.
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
     * When kls is "0", there is no card account and settlement goes straight on. Otherwise the
     * card's recharge total is raised by SUM32 and a matching recharge flow row is added before
     * settling.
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
    		// For example, a recharge total of "100" and a SUM32 of "12.5" give "112.5", assuming
    		// MathUtil.add sums decimal strings.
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
    		final DxNormalDataManager fsetczjedao=setczjedao;
    		final DxNormalDataManager fsetczlsdao=setczlsdao;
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
					// Both data managers are registered with the controller before either one
					// commits.
					trans.registerDataManager(fsetczjedao);
					trans.registerDataManager(fsetczlsdao);
					if (!fsetczjedao.commit()) {
						this.setExceptionFlag(1);
					}
					if (!fsetczlsdao.commit()) {
						this.setExceptionFlag(2);
					}
					return "ok";
				}
			});
			String[] strn=new String[3];
			// Settlement only goes on if the transaction callback's "ok" comes back. Any other
			// result returns errcode "1".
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

    @SuppressWarnings({ "unchecked", "unused" })
	private static HashMap<String,Object> handle(String[] strn, HashMap<String, Object> paramap) {
    	HashMap<String,Object> maps=new HashMap<String, Object>();
    	if ("0".equals(strn[0])) {
    		String djid=paramap.get("djid")+"";
    		maps=jsqcsjAction(djid,"UploadFyxx2",paramap);
		} else {
			String fphm = strn[1];
			String fpls = strn[2];
			// The invoice number and RKEY are put into paramap under "fphm" and "fpls" before
			// settlement runs.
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
		final HashMap<String,Object> maps=new HashMap<String, Object>();
	    try {
	    	String djid=paramap.get("djid")+"";//单据号
	    	Calendar cal = Calendar.getInstance();
			String year=cal.get(Calendar.YEAR)+"";
			Date date = new Date();
			// The settlement date is sent as the current local date in yyyy-MM-dd form.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd"); 
			String time = format.format(date);

		    String p_param=JavaToXmlUtil.fybxJsXml(paramap.get("username")+"","1",djid,year,time,fphm,"",paramap.get("ddyljgbh")+"","0");
	    	final String licence=paramap.get("license")+"";
			final String unique=Utils.getThirdLogNo();
			final String choscode=paramap.get("choscode")+"";
			System.out.println(p_param);
			String address=paramap.get("address")+"";
			String res=Utils.jswebReq(choscode, licence, unique, p_param);
			System.out.println(res);
			// 每秒查询一次结算结果，超过120次视为超时
			if(res.equals("ok")){
				ScheduledExecutorService scheduler=Executors.newSingleThreadScheduledExecutor();
				final CountDownLatch countDownLatch= new CountDownLatch(1);
				scheduler.scheduleWithFixedDelay(new Runnable() {
					private int num;
					@Override
					public void run() {
						String rexml=Utils.jswebResult(choscode, licence, unique);
						num++;
						// Settlement allows 120 polls, while pre-settlement allows only 30.
						if(num>120){
							maps.put("errcode", "1");
							maps.put("errmsg", "请求超时!");
							countDownLatch.countDown();
						}else{
							if(rexml!=null&&!"".equals(rexml)){
					          System.out.println(rexml);
					          // Only errcode and errmsg from the parsed reply are passed back to
					          // the caller.
					          final HashMap<String,Object> nmaps=fybxJs(rexml,paramap);
					          maps.put("errcode", nmaps.get("errcode"));
					          maps.put("errmsg", nmaps.get("errmsg"));
					          countDownLatch.countDown();
						    }
						}		
					}
				}, 0, 1, TimeUnit.SECONDS);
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
	    
	@SuppressWarnings("unused")
	private static HashMap<String,Object> fybxJs(String fstr, HashMap<String, Object> paramap) {
		System.out.println("FybxJs");
		HashMap<String,Object> maps=new HashMap<String, Object>();
		maps.put("errcode", "0");  //默认还是成功的
		maps.put("errmsg","成功");
		try{
			String[] strn=JavaToXmlUtil.xmlToBeanJs(fstr);
			// The parsed array is ordered code, bxid, msg, so index 2 is the message and index 1
			// is the id.
			String code = strn[0];
            String msg = strn[2];
            String bxid = strn[1];
            if ("1".equals(code)) {
            	// The settlement id is stored as djlsh in paramap before mzsfSucess gets that same
            	// map.
            	paramap.put("djlsh", bxid);
            	maps=mzsfSucess(bxid, paramap);
				return maps;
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
	 * Values that Utils.isNullString flags count as "0", so a null value and "0" compare equal.
	 * The comparison is by text, so "0" and "0.00" are not equal.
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
}

package com.zennoro.su;

import com.zennoro.su.jsjavatoxml.JavaToXmlUtil;
import com.zennoro.su.jsjavatoxml.ReturnUploadFyxx;
import com.wat.core.config.DaoCreator;
import com.wat.core.dal.DxNormalDataManager;
import com.wat.core.dal.DxTransactionController;
import com.wat.core.dal.transaction.TransactionStatus;
import com.wat.core.dal.transaction.support.AbstractTransactionCallback;
import com.wat.core.util.MathUtil;
import com.wat.delphi.util.SequenceUtil;
import java.sql.Types;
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

/**
 * Chains the steps of one 农合 outpatient settlement: upload reply, pre-settlement, invoice lookup,
 * optional card top-up, settlement. Every result map uses errcode "0" for success and "1" for
 * failure, with text in errmsg.
 */
public class JsCunJsUtil {
	/**
	 * Only code "1" from the upload reply leads on to pre-settlement. Any other code returns
	 * errcode "1" with the interface message.
	 */
	private static HashMap<String, Object> uploadFyxx1(String fstr,
			HashMap<String, Object> paramap) {
		System.out.println("UploadFyxx1");
		HashMap<String, Object> maps = new HashMap<String, Object>();
		ReturnUploadFyxx returnUploadFyxx = JavaToXmlUtil.returnUploadFyxxJava(fstr);
		String code = returnUploadFyxx.getCode();
		String msg = returnUploadFyxx.getMsg();
		if("1".equals(code)){
			maps = jiangsufybxYjs(paramap);
			return maps;
		}
		maps.put("errcode", "1");
		maps.put("errmsg", "接口错误："+msg+"农合费用登记请求失败");
		return maps;
	}
	/**
	 * Sends the pre-settlement request and waits for its reply. On JAXBException or interruption
	 * the map is returned as it is and may hold no errcode.
	 */
	private static HashMap<String, Object> jiangsufybxYjs(
			final HashMap<String, Object> paramap) {
		final HashMap<String, Object> maps = new HashMap<String, Object>();
		DxNormalDataManager dbgrid2;
		try {
			dbgrid2 = (DxNormalDataManager) paramap.get("dbgrid2");
			String djid = paramap.get("djid")+"";
			String cardno = (paramap.get("ylzh")+"").trim();
			String grbh = (paramap.get("grbh")+"");
			String zje = dbgrid2.getSumColumnValue("金额");
			Calendar cal = Calendar.getInstance();
		    String year = cal.get(Calendar.YEAR)+"";
			String p_param = JavaToXmlUtil.fybxYjsXml(paramap.get("username")+"", djid, cardno, grbh, paramap.get("zyjgbm")+"", zje,
					year,"1","","","","","","","","","","","","","","","","","","","","","","","","","");
			final String licence = paramap.get("license")+"";
			// The reply is fetched later with the same choscode, licence and unique, so all three
			// must stay unchanged while polling.
			final String unique = Utils.getThirdLogNo();
			final String choscode = paramap.get("choscode")+"";
			System.out.println(p_param);
			String res = Utils.jswebReq(choscode, licence, unique, p_param);
			System.out.println(res);
			if (res.equals("ok")) {//通讯成功开始监听xml
				ScheduledExecutorService scheduler = Executors
						.newSingleThreadScheduledExecutor();
				final CountDownLatch countDownLatch = new CountDownLatch(1);
				// The delay is measured from the end of each poll, so a slow jswebResult call
				// never overlaps the next one.
				scheduler.scheduleWithFixedDelay(new Runnable() {
					private int num;
					public void run() {
						String rexml = Utils.jswebResult(choscode, licence,unique);
						num++;
						// The count is checked after the request is made, so the 121st reply is
						// fetched but ignored.
						if (num>120) {//超时
							maps.put("errcode", "1");
							maps.put("errmsg", "请求超时!");
							countDownLatch.countDown();
							return;
						}
						if (rexml!=null&&!"".equals(rexml)) {
							//处理XML
							System.out.println(rexml);
							HashMap<String, Object> nmaps = fybxYjs(rexml,paramap);
							String errcode = nmaps.get("errcode")+"";
							String errmsg = nmaps.get("errmsg")+"";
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
				}, 0, 1, TimeUnit.SECONDS);
				// Blocks the caller until the poller counts down, either on the first non-empty
				// reply or on the 121st run. With a 1-second delay that is about two minutes plus
				// the time each jswebResult call takes.
				countDownLatch.await();
				// Shutting down cancels the periodic poller. Without it, every call would leave a
				// thread polling for ever.
				scheduler.shutdown();
			}else {//发送失败
				maps.put("errcode", "1");
				maps.put("errmsg", "发送数据失败!");
			}
		} catch (JAXBException e) {
			e.printStackTrace();
		}catch (InterruptedException e) {
			e.printStackTrace();
		}
		return maps;
	}
	/**
	 * object[0] is the reply code, object[1] its message and object[4] the map of SUM fields. The
	 * first listed prescription already marked printed ends the call with an error. Otherwise the
	 * first invoice of the operator's list is used. If the operator has no invoice, it falls
	 * through to jsqcsjAction.
	 */
	private static HashMap<String, Object> fybxYjs(String fstr,
			HashMap<String, Object> paramap) {
		System.out.println("FybxYjs");
		HashMap<String, Object> maps = new HashMap<String, Object>();
		try {
			Object[] object = JavaToXmlUtil.xmlToBeanYjs(fstr);
			if("1".equals(object[0])){
				DxNormalDataManager dbgrid1 = (DxNormalDataManager) paramap.get("dbgrid1");
				//步骤1：检查处方列表中的处方号是否存在"是否打印"=1的情况
			    ArrayList<String> cfhlist = (ArrayList<String>) paramap.get("cfhlist");
			    Map<String, String> yjsMap = (Map<String, String>)object[4];
			    // Stored before the print check, so paramap keeps the reply even when the check
			    // fails.
			    paramap.put("returnFybxYjs", yjsMap);
			    DxNormalDataManager dao = null;
			    for (int j = 0; j < dbgrid1.getRowCount(); j++) {
				    String icfh = dbgrid1.getColumnValueAsString(j,"处方号");
				    // Rows whose 处方号 is not in cfhlist are skipped. A null cfhlist throws, and the
				    // catch below turns that into errcode "1".
				    if(!cfhlist.contains(icfh))
				    	continue;
			    	dao = new DxNormalDataManager("select 1 from  门诊处方表 where 是否打印='1' and choscode=? and 门诊号=? and 处方号 = ? ");
				    dao.declareParameter(Types.VARCHAR);
				    dao.declareParameter(Types.VARCHAR);
				    dao.declareParameter(Types.VARCHAR);
				    dao.reload(new Object[] {paramap.get("choscode")+"",paramap.get("mzh"),dbgrid1.getColumnValueAsString(j,"处方号")});
				    if (dao.getRowCount() > 0) {
				    	maps.put("errcode","1");
				    	maps.put("errmsg", "当前处方已经打印过发票，必须先作废。");
						return maps;
				    }
			    }
				dao = DaoCreator.getNormalDao("kkfplistdao");
				dao.reload(new Object[] { paramap.get("choscode")+"",paramap.get("useraccount")+"" });
	    	    System.out.println("发票号码数量"+dao.getRowCount());
	    	    String fphm = "";
	    	    String fpls = "";
				if (dao.getRowCount() > 0) {
					// Only the first row of the invoice list is used.
					dao.first();
					fphm = dao.getColumnValueAsString("发票号码");
					fpls = dao.getColumnValueAsString("RKEY");
					maps.put("fphm", fphm);
			    	maps.put("rkry", fpls);
			    	maps.put("yjsMap", yjsMap);
			    	String grzfe0 = yjsMap.get("SUM32");
					String jjzfe00 = yjsMap.get("SUM01");
					String bcbxf0 = yjsMap.get("SUM31");
					String bcfhbc = yjsMap.get("SUM04");
					String bcyljz = yjsMap.get("SUM11");
					String ljbcje = yjsMap.get("SUM06");
					String ljbccs = yjsMap.get("SUM08");
					String bz = yjsMap.get("bz");
			    	maps.put("zje", paramap.get("jiangsuzje"));
			    	maps.put("ysje", paramap.get("ysje"));
			    	maps.put("scsj", paramap.get("scsj"));
			    	maps.put("kls", paramap.get("kls"));
					maps.put("errcode","0");
			    	maps.put("errmsg", "成功");
			    	paramap.put("SUM32", grzfe0);
					paramap.put("SUM01", jjzfe00);
					paramap.put("SUM31", bcbxf0);
					paramap.put("SUM04", bcfhbc);
					paramap.put("SUM11", bcyljz);
					paramap.put("SUM06", ljbcje);
					paramap.put("SUM08", bz);
					paramap.put("bz", ljbccs);
					// The selected keys are returned under "paramap" so the caller can pass them
					// into the next step.
					HashMap<String,Object> yjsreturnmap = new HashMap<String,Object>();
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
					maps.put("paramap", yjsreturnmap);
					return maps;
				}
				//获取登记ID，发票数量,不足,请求购进
				String djid = paramap.get("djid")+"";
				maps = jsqcsjAction(djid,"UploadFyxx2",paramap);
				String errcode = maps.get("errcode")+"";
				// jsqcsjAction's own message is replaced only when it reports failure.
				if ("1".equals(errcode)) {
					maps.put("errcode", "1");
					maps.put("errmsg","当前操作员无购进发票,请先去申领发票!");
				}
			}else {
				maps.put("errcode", "1");
				maps.put("errmsg", "接口错误："+object[1]+"农合补偿预结算请求失败");
			}
		} catch (Exception e) {
			e.printStackTrace();
			maps.put("errcode", "1");
			maps.put("errmsg", e.getMessage());
		}
		return maps;
	}
	
	/**
	 * Returns {code, message} with code "0" when the paid amount is at least SUM32. A null or
	 * empty ssje counts as 0. For example, SUM32 "35.5" with ssje "30" gives "1", and ssje "abc"
	 * asks for a valid amount. The comparison is done in float.
	 */
	private static String[] isSsje(HashMap<String, Object> paramap,String ssje) {
		String retarr[] = new String[2];
		retarr[0]="0";//默认为成功
		retarr[1]="操作成功";
		String ysje = null;
		ysje=(String) paramap.get("SUM32");
		float ysjei = Float.parseFloat(ysje+"");//应收金额
		if(ssje==null||"".equals(ssje))ssje="0";
		float ssjei = 0;//实收金额
		try {
		    ssjei = Float.parseFloat(ssje+"");	
		} catch (Exception e) {
			retarr[0]="1";//失败
			retarr[1]="请输入正确实收金额";
			return retarr;
		}
		
		if (ysjei > ssjei) {
			retarr[0]="1";//失败
			retarr[1]="实收金额不能小于应收金额,请重新输入";
			return retarr;
		}
		return retarr;
	}
	
	
	/**
	 * kls "0" settles directly. Any other value first adds SUM32 to that card's 充值总金额 and appends
	 * a 充值流水 row, both in one transaction, before settling.
	 */
	private static HashMap<String, Object> button2Action(HashMap<String, Object> paramap) {
		HashMap<String, Object> maps = new HashMap<String, Object>();
		String kls = paramap.get("kls")+"";
		//卡流水为0时直接结算，否则先充值
		if(kls.equals("0")){
			String [] strn = new String[3];
			strn[0]="1";
			strn[1]=paramap.get("fphm")+"";
			strn[2]=paramap.get("rkry")+"";
		    maps = handle(strn,paramap);
		}else{
		DxNormalDataManager setczjedao = (DxNormalDataManager) DaoCreator.getNormalDao("setczjedao");
        setczjedao.reload(new Object[]{kls,paramap.get("choscode")+""});
        final String kbm = setczjedao.getColumnValueAsString("卡编码");
        final String name = setczjedao.getColumnValueAsString("病人姓名");
        String czje = setczjedao.getColumnValueAsString("充值总金额");
        setczjedao.setColumnValue("充值总金额",MathUtil.add(czje, paramap.get("SUM32")+""));
        final DxNormalDataManager setczlsdao = (DxNormalDataManager) DaoCreator.getNormalDao("setczlsdao");
         setczlsdao.reload();
          // Inserting at getRowCount appends the new row. absolute moves the cursor to it so the
          // setColumnValue calls below fill that row.
          setczlsdao.absolute(setczlsdao.insert(setczlsdao
                .getRowCount()));
          setczlsdao.setColumnValue("RKEY", SequenceUtil.getNextId("一卡通充值流水"));
          setczlsdao.setColumnValue("卡流水", kls);
          setczlsdao.setColumnValue("卡编号", kbm);
          setczlsdao.setColumnValue("充值金额", paramap.get("SUM32"));
          setczlsdao.setColumnValue("充值人", paramap.get("username")+"");
          setczlsdao.setColumnValue("充值日期", System.currentTimeMillis());
          setczlsdao.setColumnValue("病人姓名", name);
          setczlsdao.setColumnValue("CHOSCODE",paramap.get("choscode")+"");
          setczlsdao.setColumnValue("充值类型", "0");
          setczlsdao.setColumnValue("操作类型", "0");
        final DxNormalDataManager fsetczjedao = setczjedao;
        final DxNormalDataManager fsetczlsdao = setczlsdao;
        DxTransactionController trans=new DxTransactionController();
        // Settlement runs only when execute yields "ok", the value doInTransaction returns.
        Object result=trans.execute(new AbstractTransactionCallback(){
			
			public boolean doInException() {
				int flag = getExceptionFlag();
				if(flag == 1){//充值金额未提交
					return true;
				}
				if(flag == 2){//充值流水未提交
					return true;
				}
				return false;
			}
			
			public Object doInTransaction(TransactionStatus arg0) {
				//操作表
					trans.registerDataManager(fsetczjedao);
					trans.registerDataManager(fsetczlsdao);
					if(!fsetczjedao.commit()){
						setExceptionFlag(1);
					}
					// If both commits fail, flag 2 overwrites flag 1.
					if(!fsetczlsdao.commit()){
						setExceptionFlag(2);
					}
					return "ok";
			}
		});
         String [] strn = new String[3];
         if("ok".equals(result)){
        	 strn[0]="1";//充值成功
        	 strn[1]=paramap.get("fphm")+"";
        	 strn[2]=paramap.get("rkry")+"";
        	 maps = handle(strn,paramap);
         }else {
			maps.put("errcode", "1");
			maps.put("errmsg", "操作失败");
		}
		}
		return maps;
	}
	
	/**
	 * strn[0] "0" restarts invoice purchase. Any other value treats strn[1] as the invoice number
	 * and strn[2] as its key, stored as fphm and fpls. button2Action always passes "1".
	 */
	private static HashMap<String, Object> handle(String[] strn, HashMap<String, Object> paramap) {
		HashMap<String, Object> maps = new HashMap<String, Object>();
		if ("0".equals(strn[0])) {
			//操作失败，重新走购进流程
			String djid = paramap.get("djid")+"";
			maps = jsqcsjAction(djid,"UploadFyxx2",paramap);
		} else {
			String fphm = strn[1];
			String fpls = strn[2];
			paramap.put("fphm", fphm);
			paramap.put("fpls", fpls);
			//补偿结算
			maps = jiangsufybxJs(fphm,paramap);
		}
		return maps;
	}

	/**
	 * Same request-and-poll pattern as jiangsufybxYjs, using today's date formatted yyyy-MM-dd and
	 * the given invoice number.
	 */
	private static HashMap<String, Object> jiangsufybxJs(String fphm,
			HashMap<String, Object> paramap) {
		HashMap<String, Object> maps = new HashMap<String, Object>();
		try {
			String djid = paramap.get("djid")+"";
			Calendar cal = Calendar.getInstance();
		    String year = cal.get(Calendar.YEAR)+"";
		    Date date = new Date();
		    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		    String time = format.format(date);
			String p_param = JavaToXmlUtil.fybxJsXml(paramap.get("username")+"", "1", djid, year, time, fphm, 
					"", paramap.get("ddyljgbh")+"", "0");
			final String licence = paramap.get("license")+"";
			final String unique = Utils.getThirdLogNo();
			final String choscode = paramap.get("choscode")+"";
			System.out.println(p_param);
			String address = paramap.get("address")+"";
			String res = Utils.jswebReq(choscode, licence, unique, p_param);
			System.out.println(res);
			if (res.equals("ok")) {//通讯成功开始监听xml
				ScheduledExecutorService scheduler = Executors
						.newSingleThreadScheduledExecutor();
				final CountDownLatch countDownLatch = new CountDownLatch(1);
				scheduler.scheduleWithFixedDelay(new Runnable() {
					private int num;
					public void run() {
						String rexml = Utils.jswebResult(choscode, licence,unique);
						num++;
						if (num>120) {//超时
							maps.put("errcode", "1");
							maps.put("errmsg", "请求超时!");
							countDownLatch.countDown();
							return;
						}
						if (rexml!=null&&!"".equals(rexml)) {
							//处理XML
							System.out.println(rexml);
							HashMap<String, Object> nmaps = fybxJs(rexml,paramap);
							// Only errcode and errmsg are passed back from the settlement reply.
							maps.put("errcode", nmaps.get("errcode"));
							maps.put("errmsg", nmaps.get("errmsg"));
							countDownLatch.countDown();
						}
					}
				}, 0, 1, TimeUnit.SECONDS);
				countDownLatch.await();
				scheduler.shutdown();
			}else {//发送失败
				maps.put("errcode", "1");
				maps.put("errmsg", "发送数据失败!");
			}
		} catch (JAXBException e) {
			e.printStackTrace();
		}catch (InterruptedException e) {
			e.printStackTrace();
		}
		return maps;
	}
	/**
	 * strn[0] is the code, strn[1] the 补偿 ID and strn[2] the message. On code "1" the result is
	 * whatever mzsfSucess returns, replacing the default success entries.
	 */
	private static HashMap<String, Object> fybxJs(String fstr,
			HashMap<String, Object> paramap) {
		System.out.println("FybxJs");
		HashMap<String, Object> maps = new HashMap<String, Object>();
		maps.put("errcode", "0");  //0为成功
    	maps.put("errmsg", "成功");
		try {
			// Any parse failure is reported as errcode "1" with "操作失败".
			String[] strn = JavaToXmlUtil.xmlToBeanJs(fstr);
			String code = strn[0];
			String msg = strn[2];
			String bxid = strn[1];
			
			if("1".equals(code)){
				//农合结算成功,取得补偿ID
				paramap.put("djlsh", bxid);
				//门诊收费
				maps = mzsfSucess(bxid,paramap);
				return maps;
			}else{
				//补偿失败
				maps.put("errcode", "1");
				maps.put("errmsg", "操作失败");
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
			maps.put("errcode", "1");
			maps.put("errmsg", "操作失败");
		}
		return maps;
	}

}

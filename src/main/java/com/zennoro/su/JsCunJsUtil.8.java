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
import java.util.HashMap;

public class JsCunJsUtil {
	
	/**
	 * 总额减一卡通使用金额(个人现金支付)
	 * @param sbls(社保流水)
	 * @param fphm(发票号码)
	 */
	private static String tfAction(String sbls,String fphm,HashMap<String, Object> paramap) {
		//个人现金支付
		String kls = paramap.get("kls")+"";
		DxNormalDataManager getgrxjzfdao = DaoCreator.getNormalDao("getgrxjzfdao");
		getgrxjzfdao.reload(new Object[]{paramap.get("choscode") ,  kls , sbls , fphm });
		
		//设置储金表
		DxNormalDataManager setczjedao = DaoCreator.getNormalDao("setczjedao");
		setczjedao.reload(new Object[]{kls,(paramap.get("choscode") +"")});
		String kbm       = setczjedao.getColumnValueAsString("卡编码");
		String name      = setczjedao.getColumnValueAsString("病人姓名");
		String czje      = setczjedao.getColumnValueAsString("充值总金额");
		setczjedao.setColumnValue("充值总金额", 
				MathUtil.subtract(czje,getgrxjzfdao.getColumnValueAsString("个人现金支付")));

		//设置储金流水表
		DxNormalDataManager setczlsdao = DaoCreator.getNormalDao("setczlsdao");
		setczlsdao.reload();
		// Inserting at the row count appends a row after the last one, and absolute moves the
		// cursor onto it so the setColumnValue calls below fill that new row.
		setczlsdao.absolute(setczlsdao.insert(setczlsdao.getRowCount()));
		setczlsdao.setColumnValue("RKEY" , Long.valueOf(SequenceUtil.getNextId("一卡通充值流水")));
		setczlsdao.setColumnValue("卡流水" , kls);
		setczlsdao.setColumnValue("卡编号" , kbm);
		// The deduction is logged as a negative recharge, so a minus sign is put in front of the
		// payment text.
		setczlsdao.setColumnValue("充值金额" , "-"+getgrxjzfdao.getColumnValueAsString("个人现金支付"));
		setczlsdao.setColumnValue("充值人" , paramap.get("username")+"");
		setczlsdao.setColumnValue("充值日期" , Long.valueOf(System.currentTimeMillis()));
		setczlsdao.setColumnValue("病人姓名" , name);
		setczlsdao.setColumnValue("CHOSCODE" , paramap.get("choscode")+"");
		setczlsdao.setColumnValue("充值类型" , "0");
		setczlsdao.setColumnValue("操作类型" , "1");
		//提交事务
		final DxNormalDataManager fsetczjedao = setczjedao ;
		final DxNormalDataManager fsetczlsdao = setczlsdao ;
		DxTransactionController trans = new DxTransactionController();
		Object result = trans.execute(new AbstractTransactionCallback(){
			@Override
			public boolean doInException() {
					int flag = this.getExceptionFlag();
					if (flag == 1)
						return true;
					if (flag == 2)
						return true;
					return false;
				}
			@Override
			public Object doInTransaction(TransactionStatus arg0) {
				trans.registerDataManager(fsetczjedao);
				trans.registerDataManager(fsetczlsdao);
				if (!(fsetczjedao.commit())) {
					// Flag 1 marks a failed balance commit and flag 2 a failed ledger commit; if
					// both fail, 2 is kept.
					this.setExceptionFlag(1);
				}
				if (!(fsetczlsdao.commit())) {
					this.setExceptionFlag(2);
				}
				return "ok";
			}
		});
		// Only the "ok" result counts as success and returns the deducted amount; any other result
		// gives "-1".
		if("ok".equals(result)){
			return getgrxjzfdao.getColumnValueAsString("个人现金支付");
		}
		return "-1";
	}
	
	
	
	
	/**
	 * 解析费用信息上传的返回结果
	 */
	private static HashMap<String, Object> uploadFyxx2(String fstr){
		System.out.println("UploadFyxx2");
		String errmsg = "";
		HashMap<String,Object> maps = new HashMap<String,Object>();
		ReturnUploadFyxx returnUploadFyxx = JavaToXmlUtil.returnUploadFyxxJava(fstr);
		String code = returnUploadFyxx.getCode();
		String msg  = returnUploadFyxx.getMsg();
		// Code "1" maps to errcode "0"; any other code, null included, maps to errcode "1" with
		// the interface message.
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
	
	//刷新数据集dbgrid3
	private static void dbgrid3ReloadAction(HashMap<String, Object> paramap){
		DxNormalDataManager dbgrid3 = DaoCreator.getNormalDao("dbgrid3dao");
		dbgrid3.reload();
		DxNormalDataManager dbgrid2 = (DxNormalDataManager)paramap.get("dbgrid2");//实际农合明细数据集
		dbgrid3.reload();//西合明细
		//农合费用类别的编码和描述的数据集
		DaoCreator.getNormalDao("nhfylbdao");
		// dbgrid2 must be present in paramap, or this loop fails on null.
		for(int i=0;i<dbgrid2.getRowCount();i++){
			String nhfybm = dbgrid2.getColumnValueAsString(i,"费用类别");
			// A category not yet in dbgrid3 gets a new row starting at 0, so each category keeps
			// one row holding the sum of its amounts, e.g. 10 and 5 give 15.
			if(!dbgrid3.local("fybm",nhfybm)){//西合表中不存在这个费用的编码则添加
				dbgrid3.absolute(dbgrid3.insert(dbgrid3.getRowCount()));
				//设置费用编码
				dbgrid3.setColumnValue("fybm",nhfybm);
				//设置费用类别
				dbgrid3.setColumnValue("fylb",nhfybm);
				//设置金额
				dbgrid3.setColumnValue("je",  "0");
			}
			//累加金额
			String je = MathUtil.add(dbgrid3.getColumnValueAsString("je"),dbgrid2.getColumnValueAsString(i,"金额"));
			dbgrid3.setColumnValue("je",  je);
		}
		//返回数据集
		paramap.put("dbgrid3",dbgrid3);
	} 
	

}

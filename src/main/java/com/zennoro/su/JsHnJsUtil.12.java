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

public class JsHnJsUtil {
	// Subtracts the personal cash payment from the card balance and records it as a negative recharge entry.
	private static String tfAction(String sbls,String fphm,HashMap<String,Object> paramap){
		// Concatenating with "" turns a missing key into the text "null".
		String kls = paramap.get("kls")+"";
		DxNormalDataManager getgrxjzfdao = DaoCreator.getNormalDao("getgrxjzfdao");
		getgrxjzfdao.reload(new Object[]{paramap.get("choscode"),kls,sbls,fphm});

		DxNormalDataManager setczjedao = DaoCreator.getNormalDao("setczjedao");
		setczjedao.reload(new Object[]{kls,paramap.get("choscode")+""});
		String kbm = setczjedao.getColumnValueAsString("卡编码");
		String name = setczjedao.getColumnValueAsString("病人姓名");
		String czje = setczjedao.getColumnValueAsString("充值总金额");
		// Lowers the balance by the cash paid, for example 500 minus 120 leaves 380.
		setczjedao.setColumnValue("充值总金额", MathUtil.subtract(czje,getgrxjzfdao.getColumnValueAsString("个人现金支付")));

		DxNormalDataManager setczlsdao = DaoCreator.getNormalDao("setczlsdao");
		setczlsdao.reload();
		// insert at the current row count appends a new last row, and absolute moves the cursor
		// onto it so the following setColumnValue calls fill that row.
		setczlsdao.absolute(setczlsdao.insert(setczlsdao.getRowCount()));
		setczlsdao.setColumnValue("RKEY",SequenceUtil.getNextId("一卡通充值流水"));
		setczlsdao.setColumnValue("卡流水", kls);
		setczlsdao.setColumnValue("卡编号", kbm);
		// The cash amount is stored negated by prefixing a minus sign, for example "120.00"
		// becomes "-120.00".
		setczlsdao.setColumnValue("充值金额", "-"+getgrxjzfdao.getColumnValueAsString("个人现金支付"));
		setczlsdao.setColumnValue("充值人", paramap.get("username")+"");
		setczlsdao.setColumnValue("充值日期", System.currentTimeMillis());
		setczlsdao.setColumnValue("病人姓名", name);
		setczlsdao.setColumnValue("CHOSCODE", paramap.get("choscode")+"");
		setczlsdao.setColumnValue("充值类型", "0");
		setczlsdao.setColumnValue("操作类型", "1");

		final DxNormalDataManager fsetczjedao = setczjedao;
		final DxNormalDataManager fsetczlsdao = setczlsdao;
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
				// Both managers are committed inside one transaction so the balance change and the
				// ledger entry are applied together.
				trans.registerDataManager(fsetczjedao);
				trans.registerDataManager(fsetczlsdao);
				if(!fsetczjedao.commit())
					setExceptionFlag(1);
				if(!fsetczlsdao.commit())
					setExceptionFlag(2);
				return "ok";
			}
		});
		// Callers get the subtracted cash amount on success and "-1" otherwise.
		if("ok".equals(result)){
			return getgrxjzfdao.getColumnValueAsString("个人现金支付");
		}else{
			return "-1";
		}

	}

	private static HashMap<String,Object> uploadFyxx2(String fstr){
		System.out.println("UploadFyxx2");
		
		String errmsg="";
		HashMap<String,Object> maps = new HashMap<String,Object>();
		ReturnUploadFyxx returnUploadFyxx = JavaToXmlUtil.returnUploadFyxxJava(fstr);
		String code = returnUploadFyxx.getCode();
		String msg = returnUploadFyxx.getMsg();
		// A response code of "1" maps to errcode "0"; any other code maps to errcode "1" with the
		// interface message.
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
		// Parameters are set only on the first load; later calls search the rows already loaded.
		if(!yishengyfszdao.isAlreadyLoad()){
			yishengyfszdao.setNormalParameters(new Object[]{paramap.get("choscode")+"","0","1","3","5"});
			yishengyfszdao.reload();
		}
		int[] rows = yishengyfszdao.finds("useraccount", useraccount);
		String[] rt = null;
		if(rows == null|| rows.length== 0){
			return rt;
		}
		rt = new String[rows.length];
		for(int i=0;i<rows.length;i++){
			rt[i] = yishengyfszdao.getColumnValueAsString(rows[i], "yfid");
		}
		return rt;
	}

}

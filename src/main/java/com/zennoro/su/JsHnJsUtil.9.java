package com.zennoro.su;
import com.wat.core.config.DaoCreator;
import com.wat.core.dal.DxNormalDataManager;
import com.wat.core.dal.DxTransactionController;
import com.wat.core.dal.jdbc.core.SqlParameter;
import com.wat.core.dal.operate.DxSqlUpdate;
import com.wat.core.dal.transaction.TransactionStatus;
import com.wat.core.dal.transaction.support.AbstractTransactionCallback;
import com.wat.core.util.MathUtil;
import com.wat.core.util.SynLockCreator;
import com.wat.delphi.util.BarcodeImageCreator;
import com.wat.delphi.util.Delphi;
import com.wat.delphi.util.SequenceUtil;

import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsHnJsUtil{
	
	//门诊收费：写结算记录、更新一卡通与处方状态，并在一个事务中统一提交
	private static HashMap<String,Object> mzsfSucess(
			String bxid,HashMap<String,Object> paramap){


		DxNormalDataManager yktlsdao=(DxNormalDataManager) paramap.get("yktlsdao");
		String kls=paramap.get("kls")+"";
		String kbm=paramap.get("kbm")+"";
		String djlsh0=bxid;
		String fphm=null;
		fphm=paramap.get("fphm")+"";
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
		String jb=paramap.get("jb")+"";
		String ylzh=paramap.get("nhzh")+"";

		//医疗救助
		String bcfhbc="0";
		String bcyljz="0";
		//新农合补偿款明细
		String ljbcje="0";
		String ljbccs="0";
		String ybzlfbx="0";
		String bchzylbc="0";
		String bz="";

		// jsms "1" reads totals from the SUM keys and the remark text, and jsms "2" reads them
		// from the hnresop001 array. Any other jsms leaves every amount at "0".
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
					String regex="一般诊疗费补偿(.*)元"; 
					String regex2="本次合作医疗补偿(.*)元;";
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
						// group(1) must start with one bracket character and hold a ")". The text
						// between them is kept, so "本次合作医疗补偿(12.50)元;" gives "12.50". If there is
						// no ")", indexOf returns -1 and substring throws. The while loops keep
						// only the last match, and the greedy (.*) runs to the last 元 or 元; in the
						// text.
						bchzylbc = je.substring(1, je.indexOf(")"));
					}
				}

				ghls=paramap.get("djid")+"";
			}else if (jsms.equals("2")){
				String []strn=(String [])paramap.get("hnresop001");
				if (bxlx.equals("1")){
					grzfe0=strn[9];//个人支付
					// The fund share is the total minus the personal payment minus the account
					// payment. With strn[1]=100, strn[9]=30 and strn[2]=20 the fund pays 50.
					jjzfe00=MathUtil.subtract(MathUtil.subtract(strn[1],strn[9]),strn[2]);//基金
					bcbxf0=strn[1];//总费用
					zhzf=strn[2];//账户支付
				}else{
					grzfe0=strn[7];//个人支付
					jjzfe00=strn[6];//基金
					// On this path the total is not read from the result array. It is rebuilt as
					// personal plus fund, so 30 + 70 gives 100.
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
		String chufanghao=dbgrid1.getColumnValueAsString("处方号");
		System.out.println("==========门诊收费返回："+chufanghao);
		//农合结算
		String jsdaomc="nhjsdao";
		//医保结算
		if (bxlx.equals("1"))jsdaomc="ybjsfindmzhdao";
		//门诊自费结算
		if (djlsh0.equals("门诊自费"))jsdaomc="fpnhjsdao";
		DxNormalDataManager nhjsdao=DaoCreator.getNormalDao(jsdaomc);
		String kzt=yktlsdao.getColumnValueAsString("卡状态");
		String hasybzjf="";
		hasybzjf=paramap.get("hasybzlf")+"";//是否有一般诊疗费的就诊
		if (!djlsh0.equals("门诊自费")){
			if (bxlx.equals("1")){


				// The fourth argument is the outpatient number with "%" appended, so it matches as
				// a prefix. Exactly one existing row must be found, because the insurance path
				// updates that row instead of inserting one.
				nhjsdao.reload(new Object[]{paramap.get("choscode")+"",paramap.get("kls"),paramap.get("kbm"),paramap.get("mzh")+"%"});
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

				nhjsdao.setNormalParameters(new Object[]{paramap.get("choscode")+"",kls,kbm,ghls});
				nhjsdao.reload();
				// Appends a new row after the reloaded ones and positions on it, so the
				// setColumnValue calls below fill the new row.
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

			// A self-pay visit never records a general-consultation-fee reimbursement.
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
		// A final copy is needed so the anonymous transaction callback can read the value.
		final String fhasybzjf=hasybzjf;
		String nhh= paramap.get("nhh")+"";;
		//更新一卡通余额
		String zqnhjsje =yktlsdao.getColumnValueAsString("医保个人账户");//报销前余额
		System.out.println("报销前一卡通个人账户："+zqnhjsje);
		// zhzf stays "0" except when jsms is "2" and bxlx is "1", so only that path changes the
		// stored account balance. For example, a balance of 200 with zhzf 20 is stored as 220.
		String zhzfe=MathUtil.add(zqnhjsje, zhzf);//报销后余额
		System.out.println("报销后一卡通个人账户："+zhzfe);
		yktlsdao.setColumnValue("医保个人账户", zhzfe);
		if (bxlx.equals("0")){
			String jjzfe =yktlsdao.getColumnValueAsString("农合结算金额");
			jjzfe=MathUtil.add(jjzfe, jjzfe00);
			yktlsdao.setColumnValue("农合结算金额", jjzfe);

			//*********************************更新一卡通所属的个人健康档案标注为参与新农合***************************
			try {

				String personid=yktlsdao.getColumnValueAsString("健康档案标识符")+"";
				// Only cards linked to a health record are checked. A null identifier would become
				// "null" and still pass this length test.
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
		chufanghao.substring(0, chufanghao.length()-1);
		System.out.println("===============cfh:"+chufanghao);
		LinkedHashMap ypmap=new LinkedHashMap();
		paramap.put("isBxSuccess", "1");
		paramap.put("isAgainBx", "0");
		// kcdj runs before the prescription checks and fills ypmap with the stock updates applied
		// inside the transaction. A "-1" result means these prescriptions were already charged, so
		// the central settlement is handed to docxAfterBx with isAgainBx set to "1".
		String[] rt=kcdj(mzcfnewdao,cfmxnewdao,yktxflsdao,kcxsjlbdao,ypmap,paramap);
		if (!rt[0].equals("0")){
			//等于-1的时候为当前的处方已经收费过了，程序不需要继续执行正常收费
			if (rt[0].equals("-1")){
				//医保结算的时候但是返回-1的时候接着操作进行中心结算
				paramap.put("isAgainBx", "1");
				maps.put("errcode", "1");
				maps.put("errmsg", "操作失败");
				if (!djlsh0.equals("门诊自费")){
					maps=docxAfterBx(paramap);//处理中心结算
				}
				return maps;
			}else{
				maps.put("errcode", "1");
				maps.put("errmsg", rt[1]);
				return maps;
			}
		}
		chufanghao="";
		boolean istrue=true;
		ArrayList<String> cfhlist=(ArrayList<String>) paramap.get("cfhlist");
		// Only prescriptions in cfhlist that have detail rows in dbgrid2 are checked. The number
		// of detail rows, and each detail's 是否收费 flag, must match the stored data. Otherwise
		// istrue becomes false.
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
								// This break leaves only the detail loop, and the outer loop goes
								// on to the next prescription. istrue stays false, so the charge
								// is still rejected below.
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
			if (mzcfnewdao.local("处方号", cfh)) {
				mzcfnewdao.setColumnValue("上报流水", djlsh0);
				mzcfnewdao.setColumnValue("上传标志", "1");
			}
		}
		// For non-self-pay charges the insurer-side settlement has already happened, so a failed
		// check must go through docxAfterBx to reverse it. A self-pay charge only reports the
		// error.
		if (istrue==false){
			if (!djlsh0.equals("门诊自费")){
				//曝出异常，把中心结算进行退回
				System.err.println("HIS系统门诊收费失败，准备冲销报销系统。");
				// Only the provincial pooled insurance path needs the settlement id and the
				// settlement row's 门诊流水 passed on for the reversal.
				if (jsms.equals("2") && bxlx.equals("1")){//省统筹医保的区域结算
					paramap.put("hnybfyjsid", bxid);
					paramap.put("hnybdjh", nhjsdao.getColumnValueAsString("门诊流水"));
				}
				maps=docxAfterBx(paramap);//处理中心结算
				return maps;
			}else{
				maps.put("errcode", "1");
				maps.put("errmsg", "门诊收费失败，请稍后再试。");
				return maps;
			}
		}
		//存储江苏统一结算的门诊发票数据
		final DxNormalDataManager tygjmzfpdao=DaoCreator.getNormalDao("tygjmzfpdao");
		if("1".equals(jsms) || "2".equals(jsms)){
			String xm=yktlsdao.getColumnValueAsString("病人姓名");
			//如果为异地医保则不打印江苏统筹发票
			if(!bxlx.equals("1")){
			//保存发票
			tygjmzfpdao.setNormalParameters(new Object[]{paramap.get("choscode")+"",paramap.get("useraccount")+"",fphm,kls,kbm});
			tygjmzfpdao.reload();
			// Exactly one invoice row must exist for this hospital, user, invoice number and card,
			// or the charge stops before anything is committed.
			if(tygjmzfpdao.getRowCount()!=1){
				maps.put("errcode", "1");
				maps.put("errmsg", "发票错误，请重新进行打印");
				return maps;
			} 
			tygjmzfpdao.getColumnValueAsString("RKEY");
			Calendar calendar = Calendar.getInstance();
			BarcodeImageCreator bc=new BarcodeImageCreator("/"+paramap.get("choscode")+"/"+Delphi.getDateStr(calendar.getTimeInMillis())+"/mzbarimage");
			String bpath= bc.createBarcodeReportImageUrl(fphm);
			String fpmx="";
			DxNormalDataManager dbgrid3=(DxNormalDataManager)paramap.get("dbgrid3");
			if(dbgrid3.getRowCount()>0){
				for(int i=0;i<dbgrid3.getRowCount();i++){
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
		// The lock is keyed by hospital code, so settlement commits for one hospital run one at a
		// time within this process.
		final byte[] lock = SynLockCreator.getInstance().getLock(paramap.get("choscode")+"", "mzsfjs");
		synchronized(lock){	
			DxTransactionController trans = new DxTransactionController();
			Object result = trans.execute(new AbstractTransactionCallback() {
	            // Each flag names the table whose commit failed. Flags 1 to 15 print their message
	            // and return true; any other flag returns false.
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
					// The invoice row is registered and committed first, and only for jsms "1" or
					// "2" with bxlx other than "1". This matches the condition under which it was
					// filled above.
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
					// fhasybzjf is forced to "0" for self-pay, so the general-consultation-fee
					// record is written only for insured visits flagged by hasybzlf.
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
					Iterator ite = ypmap.entrySet().iterator();
					while (ite.hasNext()) {
						Map.Entry entry = (Map.Entry) ite.next();
						String value = entry.getValue().toString();//存入的数据
						String[] v = value.split("&");
						// Each ypmap value is an "&"-separated record read by position: v[1] is
						// the new stock quantity, v[4] the hospital code, v[0] the drug number,
						// v[2] the stock serial, v[3] the quantity expected now and v[6] the
						// frozen quantity expected now. The row is updated only if both expected
						// values still match, so any stock change since kcdj leaves zero rows
						// updated and sets flag 11.
						DxSqlUpdate update = new DxSqlUpdate(trans.getDataSource(), "update 库存药品 set 库存数量=? where cHosCode=? and 药品编号=? and 库存流水=? and nvl(库存数量,'0')=? and nvl(冻结数量,'0')=?", new String[]{"库存药品"});
						update.declareParameter(new SqlParameter(java.sql.Types.VARCHAR));
						update.declareParameter(new SqlParameter(java.sql.Types.VARCHAR));
						update.declareParameter(new SqlParameter(java.sql.Types.VARCHAR));
						update.declareParameter(new SqlParameter(java.sql.Types.VARCHAR));
						update.declareParameter(new SqlParameter(java.sql.Types.VARCHAR));
						update.declareParameter(new SqlParameter(java.sql.Types.VARCHAR));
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
	    	   // The spent amount is the outpatient detail sum plus deposits of current inpatient
	    	   // stays plus detail amounts of finished stays plus the card deposit. For example,
	    	   // 120.5 + 500 + 0 + 10 is stored as "630.50".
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
	    	   // This commit runs after the transaction has finished, so it is not part of it.
	    	   yktlsdao.commit();
	    	   maps.put("errcode", "0");
			   maps.put("errmsg", "门诊收费成功");
			   return maps;
	        }else{
	        	// A failed transaction reverses the insurer-side settlement the same way as a
	        	// failed check, except for self-pay charges.
	        	if (!djlsh0.equals("门诊自费")){
					//把中心结算进行退回
					if (jsms.equals("2") && bxlx.equals("1")){//省统筹医保的区域结算
						paramap.put("hnybfyjsid", bxid);
						paramap.put("hnybdjh", nhjsdao.getColumnValueAsString("门诊流水"));
					}
					maps=docxAfterBx(paramap);//处理中心结算
					return maps;
				}else{
					maps.put("errcode", "1");
					maps.put("errmsg", "门诊收费失败，请稍后再试。");
					return maps;
				}
	        }
	   }
	}

}

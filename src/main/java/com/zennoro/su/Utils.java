/*
 * Static helpers for outpatient settlement and printing. jswebReq and jswebResult wrap an XML body
 * in an "@utf-8#licence#" envelope and POST it through sendPost to the address from getJSServ; any
 * failure becomes an empty string. findMoban resolves print-template settings, preferring an
 * institution row over a default row, and maps the paper type through a dictionary. jsbefore fills
 * a caller's parameter map from configuration, the patient card row and visit records, then lets
 * the "jsms" template override the settlement mode. getMaxHnYbJyLsh commits a per-prefix counter,
 * while contractExecution only stages inserted rows on the data managers it receives.
 */
package com.zennoro.su;

import com.wat.core.component.AppInstance;
import com.wat.core.config.DaoCreator;
import com.wat.core.dal.DxNormalDataManager;
import com.wat.core.util.MathUtil;
import com.wat.delphi.util.Delphi;
import com.wat.delphi.util.SequenceUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

public class Utils {

	/**
	 * 结果查询，组装请求报文发送，返回结果报文；结果未出或出错时返回空串
	 */
	public static String jswebResult(String choscode, String licence, String unique) {
		StringBuffer postData = new StringBuffer();
		String nhInterfaceAddress = getJSServ();
		String nLicenceKey = licence;
		// The values are concatenated into the XML as given, e.g. choscode "A1" and unique "U1"
		// give "@utf-8#KEY#<getResult><choscode>A1</choscode><unique>U1</unique></getResult>".
		String msg = "@utf-8#" + nLicenceKey + "#" + "<getResult><choscode>" + choscode + "</choscode><unique>" + unique + "</unique></getResult>";
		postData.append(msg);
		String result = "";
		try {
			result = sendPost(nhInterfaceAddress, postData.toString());
		} catch (Exception e) {
			result = "";
		}
		return result;
	}

	/**
	 * 以 UTF-8 POST 报文，返回应答内容（各行相连）
	 */
	public static String sendPost(String url, String param) throws Exception {
		PrintWriter out = null;
		BufferedReader in = null;
		String result = "";
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			// The body is encoded as UTF-8 to match the charset declared in the Content-Type
			// header above.
			out = new PrintWriter(new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8));
			out.print(param);
			// Flushing pushes the buffered body onto the connection before the response stream is
			// requested.
			out.flush();
			in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
			String line;
			// readLine drops line terminators, so a multi-line reply comes back joined with no
			// separators.
			while ((line = in.readLine()) != null) {
				result += line;
			}
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 服务地址，未配置 webjsserver 时使用本机默认地址
	 * 
	 * @return
	 */
	public static String getJSServ() {
		// The attribute is read on every call, so a changed "webjsserver" setting applies to the
		// next request; any stored object is used through its toString.
		Object address = AppInstance.getInstance().getAttribute("webjsserver");
		if (address == null) {
			return "http://localhost:8080/hisimpserv/JSInter";
		}
		return address.toString();
	}

	/**
	 * 统一取模板的方法
	 * 
	 * @param mblx
	 * @param choscode
	 * @return 模板信息：ID、模板路径、纸张类型、打印方向、图片路径、启用标志
	 */
	public static String[] findMoban(String mblx, String choscode) {
		String paper_type = "";
		String print_direction = "";
		String enable = "";

		// 获取院内处方打印设置表的模板类型
		DxNormalDataManager findprtmbdao = DaoCreator.getNormalDao("findprtmbdao");
		// The first lookup uses both the template type and the institution code.
		findprtmbdao.reload(new Object[] { mblx, choscode });
		System.err.println(findprtmbdao.getColumnValueAsString("ID"));
		// With no institution row, the default query keyed by template type alone is used, and all
		// later column reads come from that manager.
		if (findprtmbdao.getRowCount() == 0) {
			findprtmbdao = DaoCreator.getNormalDao("findmrprtmbdao");
			findprtmbdao.reload(new Object[] { mblx });
			findprtmbdao.reload();
			paper_type = findprtmbdao.getColumnValueAsString("PAPER_TYPE");
			print_direction = findprtmbdao.getColumnValueAsString("PRINT_DIRECTION");
			enable = findprtmbdao.getColumnValueAsString("IS_ENABLE");
		} else {
			// An institution row's PT and PD values take precedence; when either is empty, the
			// same row's PAPER_TYPE or PRINT_DIRECTION column is used instead.
			paper_type = findprtmbdao.getColumnValueAsString("PT");
			System.err.println(paper_type);
			print_direction = findprtmbdao.getColumnValueAsString("PD");
			if ("".equals(paper_type)) {
				paper_type = findprtmbdao.getColumnValueAsString("PAPER_TYPE");
			}
			if ("".equals(print_direction)) {
				print_direction = findprtmbdao.getColumnValueAsString("PRINT_DIRECTION");
			}
			enable = findprtmbdao.getColumnValueAsString("IS_ENABLE");
		}
		// ID, MODEL_PATH and PIC_PATH are read from whichever manager is active after the branch
		// above.
		String c_rkey = findprtmbdao.getColumnValueAsString("ID");
		String model_path = findprtmbdao.getColumnValueAsString("MODEL_PATH");
		String pic_path = findprtmbdao.getColumnValueAsString("PIC_PATH");
		// 获取纸张类型的枚举值
		DxNormalDataManager pagetypedao = new DxNormalDataManager("SELECT DICDESC FROM 字典表 WHERE DICGRPID=? AND DICID=?");
		pagetypedao.declareParameter(new int[] { Types.VARCHAR, Types.VARCHAR });
		pagetypedao.reload(new Object[] { "8686", paper_type });
		paper_type = pagetypedao.getColumnValueAsString("DICDESC");
		System.err.println(paper_type);
		// The index order is fixed; jsbefore reads index 0 as the template ID and index 5 as the
		// enable flag.
		String[] paper = new String[6];
		paper[0] = c_rkey;
		paper[1] = model_path;
		paper[2] = paper_type;
		paper[3] = print_direction;
		paper[4] = pic_path;
		paper[5] = enable;

		return paper;
	}

	// 筛选条件，挂号
	public static void jsbefore(HashMap<String, Object> paramap, String choscode, DxNormalDataManager yktlsdao, String useraccount, String username,
			String mzh, String yllb, String lb) {
		// The institution's configuration row supplies deduction mode, reimbursement settings,
		// validity days and read/write addresses; first() positions the cursor before the columns
		// are read.
		DxNormalDataManager yycszhszdao = DaoCreator.getNormalDao("yycszhszdao");
		yycszhszdao.setNormalParameters(new Object[] { choscode });
		yycszhszdao.reload();
		yycszhszdao.first();
		String kflx = yycszhszdao.getColumnValueAsString("医生扣费模式");
		String mzjbms = yycszhszdao.getColumnValueAsString("门诊结报设置");
		String nhbxfs = yycszhszdao.getColumnValueAsString("nhbxfs");
		String ybbxlx = yycszhszdao.getColumnValueAsString("医保报销类型");
		String ismzjsmzh = yycszhszdao.getColumnValueAsString("ISMZJSMZH");
		
		
		DxNormalDataManager dbgrid2 = DaoCreator.getNormalDao("dbgrid2dao");
		dbgrid2.reload();
		DxNormalDataManager dbgrid3 = DaoCreator.getNormalDao("dbgrid3dao");
		dbgrid3.reload();
		paramap.put("dbgrid2", dbgrid2);
		paramap.put("dbgrid3", dbgrid3);
		
		paramap.put("mzh", mzh);
		
		DxNormalDataManager getYljginfodao = DaoCreator.getNormalDao("getYljginfodao");
		getYljginfodao.setNormalParameters(new Object[] { choscode });
		getYljginfodao.reload();
		paramap.put("ddyljgbh", getYljginfodao.getColumnValueAsString("智业机构编码"));
		paramap.put("license", getYljginfodao.getColumnValueAsString("licence"));
		// A fresh value from getThirdLogNo is stored on every call.
		paramap.put("unique", getThirdLogNo());
		paramap.put("chosname", getYljginfodao.getColumnValueAsString("CHOSNAME"));
		paramap.put("ybbxlx", ybbxlx);
		paramap.put("kfms", kflx);
		paramap.put("yllb", yllb);
		paramap.put("choscode", choscode);
		paramap.put("djybm", yycszhszdao.getColumnValueAsString("代煎药编码"));
		paramap.put("mzfypj", yycszhszdao.getColumnValueAsString("门诊费用票据格式"));
		paramap.put("ybsfjg", yycszhszdao.getColumnValueAsString("ybsfjg"));
		paramap.put("nhbxfs", nhbxfs);
		paramap.put("username", username);
		paramap.put("yktlsdao", yktlsdao);
		
		//优先获取卡接口获取卡信息的门诊号
		
		DxNormalDataManager getmzhdao = DaoCreator.getNormalDao("getmzhdao");
		// The lookup is keyed by the card row's 流水号, so yktlsdao must already be positioned on the
		// patient's row; every card value below is read from that current row.
		getmzhdao.setNormalParameters(new Object[] { yktlsdao.getColumnValueAsString("流水号"),choscode });
		getmzhdao.reload();
		paramap.put("getmzhdao", getmzhdao);

		paramap.put("kbm", yktlsdao.getColumnValueAsString("卡编码"));
		// 取出当前病人类型
		String brlx = yktlsdao.getColumnValueAsString("病人类型");
		paramap.put("brlx", brlx);
		paramap.put("jbsx", yktlsdao.getColumnValueAsString("卡状态"));
		paramap.put("brnl", yktlsdao.getColumnValueAsString("病人年龄"));
		// The two validity-day settings are stored as ints, unlike most other values, which are
		// strings.
		paramap.put("mzypyxts", yycszhszdao.getColumnValueAsInt("门诊综合发药有效天数"));
		paramap.put("mzfzyxts", yycszhszdao.getColumnValueAsInt("门诊辅助检查有效天数"));
		paramap.put("ismzjsmzh", ismzjsmzh);
		paramap.put("jswriteaddress", yycszhszdao.getColumnValueAsString("JSWRITEADDRESS"));
		paramap.put("jsreadaddress", yycszhszdao.getColumnValueAsString("JSREADADDRESS"));
		paramap.put("mzfypj", yycszhszdao.getColumnValueAsString("门诊费用票据格式"));
		// "hnurl" receives the same JSWRITEADDRESS value as "jswriteaddress".
		paramap.put("hnurl", yycszhszdao.getColumnValueAsString("JSWRITEADDRESS"));
		paramap.put("BUSINESSCYCLE_CODE", yycszhszdao.getColumnValueAsString("BUSINESSCYCLE_CODE"));
		// 取用户地址
		DxNormalDataManager getyhbaddressdao = DaoCreator.getNormalDao("getyhbaddressdao");
		getyhbaddressdao.setNormalParameters(new Object[] { useraccount, choscode });
		getyhbaddressdao.reload();
		// The address is stored only when a row exists; otherwise any "address" entry already in
		// the map is left unchanged.
		if (getyhbaddressdao.getRowCount() > 0) {
			paramap.put("address", getyhbaddressdao.getColumnValueAsString("ADDRESS"));
		}
		DxNormalDataManager dao = DaoCreator.getNormalDao("userado");
		dao.reload(new Object[] { useraccount });
		DxNormalDataManager keshitree = DaoCreator.getNormalDao("keshitree");
		keshitree.setNormalParameters(new Object[] { choscode });
		// keshitree and the dictionaries below are loaded as lookups keyed per reloadByDictionary
		// and are handed to the caller through the map.
		keshitree.reloadByDictionary("名称", "ID");
		paramap.put("keshitree", keshitree);
		paramap.put("userks", dao.getColumnValueAsString("科室名称"));
		paramap.put("userssks", dao.getColumnValueAsString("所属科室"));
		paramap.put("ylzUser", dao.getColumnValueAsString("易联众用户名"));
		paramap.put("ylzPass", dao.getColumnValueAsString("易联众密码"));
		paramap.put("userid", dao.getColumnValueAsString("USERID"));
		DxNormalDataManager allsysuser = DaoCreator.getNormalDao("allsysuser");
		allsysuser.setNormalParameters(new Object[] { choscode });
		allsysuser.reloadByDictionary("Name", "Useraccount");
		paramap.put("allsysuser", allsysuser);
		
		// 接诊医生和就诊时间从挂号登记信息中获取
		DxNormalDataManager hqmzinfodao = DaoCreator.getNormalDao("hqxzmzinfodao");
		// lb "1" selects hqcmzinfodao; every other value, including null, keeps hqxzmzinfodao.
		if ("1".equals(lb)) {
			hqmzinfodao = DaoCreator.getNormalDao("hqcmzinfodao");
		}
		
		// kls comes from the map the caller passes in; a missing key becomes the literal string
		// "null", which isNullString treats as empty.
		String kls = paramap.get("kls")+"";
		hqmzinfodao.reload(new Object[] { kls, mzh, choscode });
		hqmzinfodao.first();
		// The visit's 接诊医生 value is translated through the allsysuser dictionary, so allsysuser
		// must be loaded before this line.
		String jzys = allsysuser.getDicValue(hqmzinfodao.getColumnValueAsString("接诊医生"));
		String jzsj = hqmzinfodao.getColumnValueAsString("就诊时间");
		
		
		paramap.put("useraccount", useraccount);
		paramap.put("jzys", jzys);
		paramap.put("jzsj", jzsj);

		DxNormalDataManager getuseridcard = DaoCreator.getNormalDao("getuseridcard");
		getuseridcard.setNormalParameters(new Object[] { choscode });
		getuseridcard.reloadByDictionary(new String[] { "IDENTITY_ID", "IS_MEDIASTINUS", "SUPERVISOR" }, "USERACCOUNT");
		paramap.put("getuseridcard", getuseridcard);

		DxNormalDataManager yypcdao = DaoCreator.getNormalDao("yypcdao");
		yypcdao.reloadByDictionary(new String[] { "频次名称", "YBCODE" }, "RKEY");
		paramap.put("yypcdao", yypcdao);

		DxNormalDataManager nhfylbdao = DaoCreator.getNormalDao("nhfylbdao");
		nhfylbdao.reloadByDictionary("农合编码", "农合名称");
		paramap.put("nhfylbdao", nhfylbdao);
		DxNormalDataManager dicfylb = DaoCreator.getNormalDao("feiyonglbdao");
		dicfylb.setNormalParameters(new Object[] { choscode });
		dicfylb.reloadByDictionary("类别名称", "ID");
		paramap.put("dicfylb", dicfylb);

		String brxm = yktlsdao.getColumnValueAsString("病人姓名");
		String nhh = yktlsdao.getColumnValueAsString("农合号");
		String sfzh = yktlsdao.getColumnValueAsString("有效证件号码");
		// These are the default settlement mode and reimbursement type; the template check at the
		// end may replace them.
		paramap.put("jsms", "0");
		paramap.put("bxlx", "1");
		paramap.put("kls", kls);
		paramap.put("brxm", brxm);
		paramap.put("xm", brxm);
		paramap.put("ylzh", nhh);
		paramap.put("nhh", nhh);
		paramap.put("sfzh", sfzh);
		DxNormalDataManager yzjbdao = DaoCreator.getNormalDao("yzjbdao");
		yzjbdao.reload(new Object[] { choscode, kls });
		paramap.put("yzjbdao", yzjbdao);
		// 病人疾病列表
		ArrayList<String> jblist = new ArrayList<String>();
		DxNormalDataManager jbxxdao = DaoCreator.getNormalDao("cfjbdao");
		jbxxdao.reload(new Object[] { choscode, kls, mzh });
		// One disease name is added per row, in the order the query returns them.
		for (int i = 0; i < jbxxdao.getRowCount(); i++) {
			jblist.add(jbxxdao.getColumnValueAsString(i, "疾病名称"));
		}
		paramap.put("jblist", jblist);
		DxNormalDataManager xmdwdao = DaoCreator.getNormalDao("xmdwdao");
		xmdwdao.setNormalParameters(new Object[] { choscode });
		xmdwdao.reloadByDictionary("名称", "编号");
		paramap.put("xmdwdao", xmdwdao);
		DxNormalDataManager hldwzddao = DaoCreator.getNormalDao("hldwzddao");		
		hldwzddao.reloadByDictionary("DICDESC", "DICID");		
		paramap.put("hldwzddao", hldwzddao);
		
		paramap.put("brlx", brlx);
		paramap.put("jbsx", yktlsdao.getColumnValueAsString("卡状态"));
		paramap.put("brnl", yktlsdao.getColumnValueAsString("病人年龄"));
		paramap.put("ddyljgbh", getYljginfodao.getColumnValueAsString("智业机构编码"));
		String kbm = yktlsdao.getColumnValueAsString("卡编码");
		paramap.put("kbm", kbm);
		// A card code exactly 9 characters long replaces the earlier "ylzh" value, which was the
		// 农合号; other lengths keep it.
		if (kbm.length() == 9) {
			paramap.put("ylzh", kbm);
		}
		// 按结算模板设置结算模式
		String[] mobanInfo = findMoban("jsms", choscode);
		// Only an enable flag of "0" with template ID "js0" switches to mode "1" with
		// reimbursement type "0"; any other ID or flag keeps the defaults set above.
		if ("0".equals(mobanInfo[5]) && "js0".equals(mobanInfo[0])) {//选择0.金仕通加自费单据
			paramap.put("bxlx", "0");
			paramap.put("ismzjsmzh", "1");
			paramap.put("jsms", "1");
			ismzjsmzh="1";
		} else if ("0".equals(mobanInfo[5]) && "js2".equals(mobanInfo[0])) {//2.金仕通加自费3-2单据
			paramap.put("ismzjsmzh", "1");
			if ("3".equals(brlx)) {// 3代表自费
				paramap.put("bxlx", "1");
			} else {
				paramap.put("bxlx", "0");
			}
			ismzjsmzh="1";
			paramap.put("jsms", "2");
			paramap.put("lxdh", yktlsdao.getColumnValueAsString("联系电话"));
		}
	}

	/**
	 * Returns true for null, "", or the literal "null" produced by concatenating a null;
	 * whitespace-only strings count as non-empty.
	 */
	public static boolean isNullString(String str) {
		if (str == null || "".equals(str) || "null".equals(str)) {
			return true;
		}
		return false;
	}

	/**
	 * The result is 17 digits of local time to the millisecond followed by 6 random digits, 23
	 * characters in all.
	 */
	public static String getThirdLogNo() {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String time = df.format(new Date());
		Random random = new Random();
		// nextInt(999999) yields 0 to 999998, which %06d pads; 42 becomes "000042".
		int ird = random.nextInt(999999);
		String srd = String.format("%06d", ird);
		return time + srd;
	}
	
	/**
	 * 结算服务请求
	 * 
	 * @param choscode
	 * @param licence
	 * @param unique
	 * @param jsdata
	 * @return 接口返回内容，出错时返回空串
	 */
	public static String jswebReq(String choscode, String licence, String unique,String jsdata) {
		StringBuffer postData = new StringBuffer();
		String nhInterfaceAddress = getJSServ();
		String nLicenceKey = licence;
		// jsdata is placed inside a CDATA section, so its own markup passes through as text within
		// the envelope.
		String msg = "@utf-8#" + nLicenceKey + "#" + "<webJs><choscode>" + choscode + "</choscode><unique>" + unique + "</unique><jsdata><![CDATA[" + jsdata
				+ "]]></jsdata></webJs>";
		postData.append(msg);
		try {
			return sendPost(nhInterfaceAddress, postData.toString());
		} catch (Exception e) {
			return "";
		}

	}
	
	/**
	 * 结果轮询任务：抛出异常时先以 errcode "1" 答复并放行等待的调用方，再照旧结束轮询
	 */
	static Runnable answerOnError(final HashMap<String, Object> maps, final CountDownLatch countDownLatch, final Runnable poll) {
		// The wrapper adds handling only for the failure path; on a normal return, nothing here
		// touches maps or the latch.
		return new Runnable() {
			public void run() {
				try {
					poll.run();
				} catch (RuntimeException e) {
					// The error is recorded in the shared map before counting down, so a thread
					// released from await() already sees errcode "1".
					maps.put("errcode", "1");
					maps.put("errmsg", "处理接口返回出错：" + e);
					countDownLatch.countDown();
					// Rethrowing keeps the task failing as it would without the wrapper;
					// throwables that are not RuntimeExceptions skip this block, so no error is
					// recorded and no count-down happens.
					throw e;
				}
			}
		};
	}

	/**
	 * 时间戳转时间格式
	 * 
	 * @param time
	 *            毫秒时间戳
	 * @param format
	 *            日期格式
	 * @return 格式化结果，出错时返回空串
	 */
	public static String format(long time, String format) {
		String result = "";
		try {
			// A new SimpleDateFormat is built per call, so no instance is shared between threads;
			// an invalid pattern throws here and yields "".
			DateFormat df = new SimpleDateFormat(format);
			result = df.format(new Date(time));
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * 获取最大的医保交易流水号，并将记录加一后保存
	 * @param choscode
	 * @param prStr 前缀
	 * @return {状态, 流水号}，保存失败时状态为 -1
	 */
	public static String[] getMaxHnYbJyLsh(String choscode,String prStr){

		// The counter column holds "prefix|number" for each institution and prefix pair.
		String[] rt = new String[] { "1", "" };
		DxNormalDataManager dao = DaoCreator.getNormalDao("tmjlbdao");
		dao.reload(new Object[] { choscode,prStr });
		String maxdh;
		if (dao.getRowCount() == 0) {
			// With no record yet, a new row is added and made current, and the counter starts at
			// "1000", which is also the value returned.
			dao.absolute(dao.insert(dao.getRowCount()));
			maxdh = "1000";
			dao.setColumnValue("条码号", prStr+"|"+maxdh);
			dao.setColumnValue("CHOSCODE", choscode);
			dao.setColumnValue("前缀", prStr);
		} else {
			dao.first();
			maxdh = dao.getColumnValueAsString("条码号");
			// split takes a regex, so the pipe is escaped; "AB|1000" gives "1000", which becomes
			// "1001" and is stored as "AB|1001".
			String[] strarr = maxdh.split("\\|");
			maxdh = MathUtil.add(strarr[1], 1);
			dao.setColumnValue("条码号", prStr+"|"+maxdh);
		}
		// When the commit fails, the status is "-1" but the computed number is still returned, so
		// callers must check index 0.
		if (dao.commit()) {
			rt = new String[] { "1", maxdh };
		} else {
			rt = new String[] { "-1", maxdh };
		}
		return rt;
	
	}
	
	/**
	 * 签约项目优惠计算：有可用签约项目时生成执行明细，并返回优惠后的金额
	 * @param qyxmmxdao 签约项目明细
	 * @param hnbm 项目编码
	 * @param qyxmzxmxtfdao 签约项目执行明细
	 * @param sl 数量
	 * @param dj 单价
	 * @param je 金额
	 * @param AUTOCODE 写入执行明细的 AUTOCODE
	 * @param kls 卡流水号
	 * @param choscode 机构编码
	 * @param yktlsdao 病人卡信息
	 * @return 返回 je 字符串 如果有可优惠的类别 则通过计算进行返回
	 */
	public static String contractExecution(DxNormalDataManager qyxmmxdao,String hnbm,DxNormalDataManager qyxmzxmxtfdao,String sl,String dj,String je,String AUTOCODE,String kls,String choscode,DxNormalDataManager yktlsdao){
		//机构编码、病人的健康档案标识符、当前时间和项目编码作为查询签约项目明细的参数
		DxNormalDataManager qyxmmxbynhbmdao = DaoCreator.getNormalDao("qyxmmxbynhbmdao");
		// Eligibility is checked against the current time and the patient's 健康档案标识符; only the row
		// count is used, not the rows.
		qyxmmxbynhbmdao.reload(new Object[]{choscode,yktlsdao.getColumnValue("健康档案标识符"),new Timestamp(System.currentTimeMillis()),hnbm});		
		qyxmmxbynhbmdao.first();
		int cnt = qyxmmxbynhbmdao.getRowCount();
		// When the first query finds nothing, a second query with the same parameters decides
		// eligibility.
		if (cnt == 0){
			DxNormalDataManager qyxmmxbyybbmdao = DaoCreator.getNormalDao("qyxmmxbyybbmdao");
			qyxmmxbyybbmdao.reload(new Object[]{choscode,yktlsdao.getColumnValue("健康档案标识符"),new Timestamp(System.currentTimeMillis()),hnbm});		
			qyxmmxbyybbmdao.first();
			cnt = qyxmmxbyybbmdao.getRowCount();
		}
		if (cnt > 0){
			// 优惠类别 is summed over all rows of qyxmmxdao; any non-"0" total selects the ratio path.
			String yhlb = qyxmmxdao.getSumColumnValue("优惠类别");
			if (!"0".equals(yhlb)){
				// The ratio is a percentage read from the current row; bl "20" and je "50" give 50
				// − 0.2 × 50 = 40.
				String bl = qyxmmxdao.getColumnValueAsString("优惠比例");
				bl = MathUtil.divide(bl, 100);
				String hsje = MathUtil.subtract(je, MathUtil.multiply(bl, je));
				// The ratio path stages one execution row per call, recording the full quantity as
				// DISCOUNTS_NUMBER; nothing is committed here.
				qyxmzxmxtfdao.absolute(qyxmzxmxtfdao.insert(qyxmzxmxtfdao.getRowCount()));
				qyxmzxmxtfdao.setColumnValue("PKEY", SequenceUtil.getNextId("HIS_CONTRACT_PROJECT"));
				qyxmzxmxtfdao.setColumnValue("FKEY", qyxmmxdao.getColumnValue("PKEY"));
				qyxmzxmxtfdao.setColumnValue("NAME", qyxmmxdao.getColumnValue("签约项目"));
				qyxmzxmxtfdao.setColumnValue("DISCOUNTS_RATIO", qyxmmxdao.getColumnValue("优惠比例"));
				qyxmzxmxtfdao.setColumnValue("DISCOUNTS_TYPE", qyxmmxdao.getColumnValue("优惠类别"));
				qyxmzxmxtfdao.setColumnValue("STATE", "0");
				qyxmzxmxtfdao.setColumnValue("CONTRACT_PROJECT_ID", qyxmmxdao.getColumnValue("CONTRACT_PROJECT_ID"));
				qyxmzxmxtfdao.setColumnValue("CHOSCODE", choscode);
				qyxmzxmxtfdao.setColumnValue("KLS", kls);
				qyxmzxmxtfdao.setColumnValue("AUTOCODE", AUTOCODE);
				qyxmzxmxtfdao.setColumnValue("DISCOUNTS_NUMBER", sl);
				qyxmzxmxtfdao.setColumnValue("OPERATION_TIME", new Timestamp(System.currentTimeMillis()));
				qyxmzxmxtfdao.setColumnValue("CHARGE_TYPE", qyxmmxdao.getColumnValue("CHARGE_TYPE"));
				return hsje;
			}else{
				//按免费次数计算
				String mfcs = qyxmmxdao.getSumColumnValue("免费次数");
				// The free-count total from all rows decides the path; a total of zero or less
				// returns je unchanged.
				int num = Integer.valueOf(mfcs);
				if (num > 0){
					int isl = Integer.valueOf(sl);
					String hsje = "0";
					// Charging starts only once the quantity reaches the free count; with 3 free,
					// quantity 5 and price 10, the charge is 10 × (5 − 3) = 20, and equal counts
					// give 0 × price.
					if (num > isl){
						hsje = "0";
					}else{
						hsje = Delphi.trimNumberZero(MathUtil.multiply(dj, MathUtil.subtract(sl, mfcs)));
					}
					int inum;
					// Free counts are used up row by row; with rows holding 2 and 3 and quantity
					// 4, row 0 drops to 0 (used 2), then row 1 is left with 1 (used 2), and the
					// loop stops.
					for (int j = 0 ; j < qyxmmxdao.getRowCount();j++){
						inum = qyxmmxdao.getColumnValueAsInt(j, "免费次数");
						isl = isl - inum;
						// A row is staged for every row visited, including the one where the loop
						// breaks.
						qyxmzxmxtfdao.absolute(qyxmzxmxtfdao.insert(qyxmzxmxtfdao.getRowCount()));
						qyxmzxmxtfdao.setColumnValue("PKEY", SequenceUtil.getNextId("HIS_CONTRACT_PROJECT"));
						qyxmzxmxtfdao.setColumnValue("FKEY", qyxmmxdao.getColumnValue(j,"PKEY"));
						qyxmzxmxtfdao.setColumnValue("NAME", qyxmmxdao.getColumnValue(j,"签约项目"));
						qyxmzxmxtfdao.setColumnValue("DISCOUNTS_RATIO", qyxmmxdao.getColumnValue(j,"优惠比例"));
						qyxmzxmxtfdao.setColumnValue("DISCOUNTS_TYPE", qyxmmxdao.getColumnValue(j,"优惠类别"));
						qyxmzxmxtfdao.setColumnValue("STATE", "0");
						qyxmzxmxtfdao.setColumnValue("CONTRACT_PROJECT_ID", qyxmmxdao.getColumnValue(j,"CONTRACT_PROJECT_ID"));
						qyxmzxmxtfdao.setColumnValue("CHOSCODE", choscode);
						qyxmzxmxtfdao.setColumnValue("KLS", kls);
						qyxmzxmxtfdao.setColumnValue("AUTOCODE", AUTOCODE);
						qyxmzxmxtfdao.setColumnValue("OPERATION_TIME", new Timestamp(System.currentTimeMillis()));
						qyxmzxmxtfdao.setColumnValue("CHARGE_TYPE", qyxmmxdao.getColumnValue(j,"CHARGE_TYPE"));
						if (isl > 0){
							qyxmmxdao.setColumnValue(j, "免费次数", "0");
							qyxmmxdao.setColumnValue(j, "flag", "1");
							qyxmzxmxtfdao.setColumnValue("DISCOUNTS_NUMBER", inum);
						}else if (isl == 0){
							qyxmmxdao.setColumnValue(j, "免费次数", "0");
							qyxmmxdao.setColumnValue(j, "flag", "1");
							qyxmzxmxtfdao.setColumnValue("DISCOUNTS_NUMBER", inum);
							break;
						}else if (isl < 0){
							// A negative remainder means this row was only partly used; its
							// leftover free count is −isl and the amount used is inum + isl.
							qyxmmxdao.setColumnValue(j, "免费次数", MathUtil.multiply(isl, "-1"));
							qyxmzxmxtfdao.setColumnValue("DISCOUNTS_NUMBER", MathUtil.add(inum, isl));
							break;
						}
					}
					return hsje;
				}else{
					return je;
				}
			}
		}else{
			return je;
		}
	}
	
}

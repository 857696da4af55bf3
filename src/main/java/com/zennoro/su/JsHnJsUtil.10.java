package com.zennoro.su;
import com.zennoro.su.hnjavatoxml.CxMzbc;
import com.zennoro.su.hnjavatoxml.HnJavaToXmlUtil;
import com.zennoro.su.hnjavatoxml.HnJsUtil;
import com.zennoro.su.hnjavatoxml.HnXmlToJavaUtil;
import com.zennoro.su.jsjavatoxml.JavaToXmlUtil;
import com.zennoro.su.jsjavatoxml.ReturnUploadFyxx;
import com.wat.core.config.DaoCreator;
import com.wat.core.dal.DxNormalDataManager;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBException;

public class JsHnJsUtil {

	/**
	 * Reverses an outpatient settlement according to jsms. "1" sends a Jiangsu request and polls
	 * for the reply. "2" goes to the Hainan service: 农合 when bxlx is "0", 医保 otherwise. Other
	 * values return an empty map.
	 */
	private static HashMap<String, Object> docxAfterBx(HashMap<String, Object> paramap) {
		String p_chkupd = "0"; // 结算修改标志
		String p_type = "1"; // 是否耗材结算
		HashMap<String, Object> maps = new HashMap<String, Object>();
		// String.valueOf turns a missing key into the text "null", so the equals calls below never
		// meet a null.
		String ylzh = String.valueOf(paramap.get("ylzh"));
		String name = String.valueOf(paramap.get("xm"));
		String cxdjh = String.valueOf(paramap.get("ylz_mzdjlsh"));
		String nhbxfs = String.valueOf(paramap.get("nhbxfs"));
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
				String address = String.valueOf(paramap.get("address"));
				String res = Utils.jswebReq(choscode, licence, unique, p_param);
				System.out.println(res);
				// Only the literal "ok" means the request was accepted. Anything else returns at
				// once without polling.
				if (res.equals("ok")) {
					final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
					final CountDownLatch countDownLatch = new CountDownLatch(1);
					// 每秒轮询一次结果，超过120次视为超时
					scheduler.scheduleWithFixedDelay(new Runnable() {
						// Only the single scheduler thread reads or writes num, so it needs no
						// locking.
						private int num;

						@Override
						public void run() {
							String rexml = Utils.jswebResult(choscode, licence, unique);
							++num;
							// The counter is checked before the reply, so a reply can be taken on
							// runs 1 to 120 only. From run 121 on, the call ends with "请求超时". With
							// no initial delay and one second between runs, that is about two
							// minutes of waiting.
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
					}, 0, 1, TimeUnit.SECONDS);

					// Blocks the caller until the task counts down once. The latch also makes the
					// task's writes to maps visible after this returns.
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
				// djh is passed as both jzlsh and djh. type "0" skips the hospital-side follow-up.
				HashMap<String, Object> newmaps = hnYbFyjsCx(fyjsid, djh, djh, "0", paramap);
				return newmaps;
			} else {
				boolean hn = hnNhcx(String.valueOf(paramap.get("region_id")), String.valueOf(paramap.get("baoxiao_id")),
						paramap);
				if (!hn) {
					maps.put("errcode", "1");
					maps.put("errmsg", "农合系统冲销失败,请去农合系统进行冲销");
					return maps;
				}
			}
		} else {
			String p_param = "[mzsfcx]|request=TRUE|cardno=" + ylzh + "|cxdjh0=" + cxdjh + "|yy_xming0=" + name;
		}
		return maps;
	}

	/**
	 * Reads the Jiangsu reply. Code "1" continues with an UploadFyxx2 upload. Any other code
	 * returns errcode "1" with the reply message.
	 */
	private static HashMap<String, Object> reSaveFybx1(String fstr, HashMap<String, Object> paramap) {
		System.out.println("ReSaveFybx1");
		HashMap<String, Object> maps = new HashMap<String, Object>();
		ReturnUploadFyxx returnUploadFyxx = JavaToXmlUtil.returnUploadFyxxJava(fstr);
		String code = returnUploadFyxx.getCode();
		String msg = returnUploadFyxx.getMsg();
		if ("1".equals(code)) {
			String djid = "";
			djid = String.valueOf(paramap.get("djid"));
			maps = jsqcsjAction(djid, "UploadFyxx2", paramap);
			return maps;
		} else {
			maps.put("errcode", "1");
			maps.put("errmsg", "接口错误：" + msg + "门诊收费冲销失败,请到农合中心冲销刚报销的记录。");
			return maps;
		}
	}

	private static HashMap<String, Object> hnYbFyjsCx(String fyjsid, String jzlsh, String djh, String type,
			HashMap<String, Object> paramap) {
		// 海南医保门诊结算冲销
		String jsrq = ""; // 结算日期
		String jbr = String.valueOf(paramap.get("username")); // 经办人
		String sfbccf = "0";
		String kfsbs = "VENDOR_ID";
		// Fields keep a fixed order, and the empty jsrq still takes its slot, e.g.
		// "F1|D9|D9||u|0|VENDOR_ID".
		String rc = fyjsid + "|" + jzlsh + "|" + djh + "|" + jsrq + "|" + jbr + "|" + sfbccf + "|" + kfsbs;
		String inType = "2430";
		String ffbh = "YB2430";
		String resXML = hnYbString(inType, rc, ffbh, paramap);
		HashMap<String, Object> maps = new HashMap<String, Object>();
		if (resXML != null && !"".equals(resXML)) {
			Object[] ob = HnXmlToJavaUtil.xmlTo1400(resXML);
			String state = String.valueOf(ob[0]);
			// Only state "0" counts as success. On any other state the message goes to the console
			// only, and the returned map stays empty.
			if ("0".equals(state)) {
				System.err.println("门诊医保结算冲销成功!");
				// type "1" also records the reversal on the hospital side, then cancels the
				// registration using the ids in paramap (type "0").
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
				}
			} else {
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
	 * type "1" finds the registration row in the database, while any other type takes jzdjid and
	 * jzlsh from paramap.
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
			// lb "1" only sets the found row's status to "1" and commits. It does not call the
			// insurance service.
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
			// Both ids come from the current row after reload.
			jzdjid = ybjsfindmzhdao.getColumnValueAsString("挂号流水");
			jzlsh = ybjsfindmzhdao.getColumnValueAsString("门诊流水");

		} else {
			jzdjid = String.valueOf(paramap.get("hnybjzdjid"));
			jzlsh = String.valueOf(paramap.get("hnybjzlsh"));
		}
		String jbyxm = String.valueOf(paramap.get("username"));
		String yllb = "";
		String fsfjylsh = "";
		// Same layout, with the two empty fields at the end, e.g. "J1|L1|u||".
		String rc = jzdjid + "|" + jzlsh + "|" + jbyxm + "|" + yllb + "|" + fsfjylsh;
		String inType = "2240";
		String ffbh = "YB2240";
		String resXML = hnYbString(inType, rc, ffbh, paramap);
		if (resXML != null && !"".equals(resXML)) {
			Object[] ob = HnXmlToJavaUtil.xmlTo1400(resXML);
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
	 * Builds the Hainan request string and sends it to hnurl. It returns the reply text as it
	 * arrives.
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
		for (int j = 0; j < 3; j++) {
			// The sequence key is "HNYBJY" plus today's yyyyMMdd, so numbering runs per hospital
			// per day. It tries up to three times. If no try returns "1" in the first slot, the
			// last pair returned is used as is.
			str = Utils.getMaxHnYbJyLsh(String.valueOf(paramap.get("choscode")), "HNYBJY" + Utils.format(System.currentTimeMillis(), "yyyyMMdd"));
			if ("1".equals(str[0])) {
				break;
			}
		}
		String yljgbh = String.valueOf(paramap.get("ddyljgbh")); // 医院编号
		String czybh = String.valueOf(paramap.get("userid")); // 操作员
		String ywzqh = String.valueOf(paramap.get("BUSINESSCYCLE_CODE")); // 业务周期号
		// Example: 14 timestamp digits, choscode "H01" and sequence "1000" give yyyyMMddHHmmss
		// followed by "H011000".
		String yyjylsh = Utils.format(System.currentTimeMillis(), "yyyyMMddHHmmss")
				+ paramap.get("choscode") + str[1]; // 交易流水
		String ssxtbs = String.valueOf(paramap.get("hnybssxtbs"));
		String ljbz = "1"; // 连接标志
		// Fields are joined with '^' and the string also ends with one, e.g.
		// "2430^org^op^cycle^lsh^sys^rc^1^".
		String reqStr = ywbh + "^" + yljgbh + "^" + czybh + "^" + ywzqh + "^" + yyjylsh + "^" + ssxtbs + "^" + rc + "^"
				+ ljbz + "^";
		String resXML = HnJsUtil.invokRemoveWSDLByAxis(reqStr, hnurl, ffbh);
		return resXML;
	}

	/**
	 * Sends the OP003 reversal. On success, it stores the invoice number found for the matching
	 * prescription in paramap under "cxfphm".
	 */
	private static boolean hnNhcx(String id, String sbls, HashMap<String, Object> paramap) {
		// 农合门诊冲销，成功后查出冲销发票号码放入 cxfphm
		CxMzbc cxMzbc = new CxMzbc();
		cxMzbc.setBaoxiao_id(sbls);
		cxMzbc.setRegion_id(id);
		String reqXml = HnJavaToXmlUtil.getCxMzbc(cxMzbc);
		String resXml = HnJsUtil.invokRemoveWSDLByAxis(reqXml, String.valueOf(paramap.get("hnurl")), "OP003");
		DxNormalDataManager dbgrid1 = (DxNormalDataManager) paramap.get("dbgrid1");
		if (resXml != null && !"".equals(resXml)) {
			String[] strn = HnXmlToJavaUtil.xmlToOP003(resXml);
			String state = strn[0];
			// Success needs state "1" and a second field of "true". Everything else returns false.
			if ("1".equals(state)) {
				if (strn[1].equals("true")) {
					System.err.println("冲销成功");
					String cfh = "";
					@SuppressWarnings("unchecked")
					ArrayList<String> cfhList = (ArrayList<String>) paramap.get("cfhlist");
					// The first grid row whose 处方号 is in cfhlist decides which invoice is looked
					// up.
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
					final String cxfphm = getfphmdao.getColumnValueAsString("发票号码");
					paramap.put("cxfphm", cxfphm);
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
	 * Uploads with empty fee and drug lists, then polls for the reply and hands it to the handler
	 * named by func.
	 */
	@SuppressWarnings("unused")
	private static HashMap<String, Object> jsqcsjAction(String djid, String func, HashMap<String, Object> paramap) { // func: UploadFyxx2 / UploadFyxx3
		ArrayList fylstmp = new ArrayList();
		ArrayList yplstmp = new ArrayList();
		HashMap<String, Object> maps = new HashMap<String, Object>();
		// Reset before the request, so it reads "0" whatever the outcome.
		paramap.put("jiangsuzje", "0");
		String errmsg = "";
		try {
			String p_param = JavaToXmlUtil.uploadFyxxXml(fylstmp, yplstmp, djid, "1",
					String.valueOf(paramap.get("username")), "2", String.valueOf(paramap.get("ddyljgbh")));
			final String licence = String.valueOf(paramap.get("license"));
			final String unique = Utils.getThirdLogNo();
			final String choscode = String.valueOf(paramap.get("choscode"));
			System.out.println(p_param);
			String address = String.valueOf(paramap.get("address"));
			String res = Utils.jswebReq(choscode, licence, unique, p_param);
			System.out.println(res);
			if (res.equals("ok")) {
				final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
				final CountDownLatch countDownLatch = new CountDownLatch(1);
				// 每秒轮询一次结果，超过30次视为超时
				scheduler.scheduleWithFixedDelay(new Runnable() {
					private int num;

					@Override
					public void run() {
						String rexml = Utils.jswebResult(choscode, licence, unique);
						++num;
						// Same polling scheme as the Jiangsu reversal, but limited to 30 runs,
						// about 30 seconds.
						if (num > 30) {
							maps.put("errcode", "1");
							maps.put("errmsg", "请求超时");
							countDownLatch.countDown();
						} else if (rexml != null && !"".equals(rexml)) {
							System.out.println(rexml);
							// Any other func value still releases the latch and leaves maps
							// without errcode.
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
				}, 0, 1, TimeUnit.SECONDS);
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
	 * Starts from a success result and overwrites it at the first failing step.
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
			// An empty 上报流水 on the current grid row stops the method before any refund.
			if (sbls.length() <= 0) {
				maps.put("errcode", "1");
				maps.put("errmsg", "结算流水号为空，请检查。");
				return maps;
			}
			System.out.println("冲销 HIS系统。-------------");
			final String cxfphm;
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
			cxfphm = getfphmdao.getColumnValueAsString("发票号码");
			String tfje = tfAction(sbls, cxfphm, paramap);
			// Stored even when it is "-1", so paramap carries the failed value as well.
			paramap.put("tfje", tfje);
			if (tfje.equals("-1")) {
				maps.put("errcode", "1");
				maps.put("errmsg", "一卡通扣费失败,请重试!");
				return maps;
			}
			String mzdjlsh = sbls;
			HashMap<String, Object> nmaps = mzsfcxSuccess(mzdjlsh, paramap);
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

}

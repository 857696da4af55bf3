package com.zennoro.su;

import com.zennoro.su.jsjavatoxml.JavaToXmlUtil;
import com.zennoro.su.jsjavatoxml.ReturnCheckGrzh;
import com.zennoro.su.jsjavatoxml.ReturnMzdj;
import com.zennoro.su.jsjavatoxml.ReturnPatient;
import com.zennoro.su.jsjavatoxml.ReturnPatientRow;
import com.wat.core.config.DaoCreator;
import com.wat.core.dal.DxNormalDataManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBException;

/**
 * Uploads an outpatient visit in stages: account check, registration, then fee and drug detail
 * upload. Each stage sends a request, polls for the reply, and reports failure as errcode "1" with
 * an errmsg.
 */
public class JsCunJsUtil {

	// 上传费用
	@SuppressWarnings("unchecked")
	private static HashMap<String, Object> domzghsk(final HashMap<String, Object> paramap) {
		String cfh = "";
		final HashMap<String, Object> maps = new HashMap<String, Object>();
		DxNormalDataManager dbgrid1 = (DxNormalDataManager) paramap.get("dbgrid1");

		ArrayList<String> cfhlist = (ArrayList<String>) paramap.get("cfhlist");
		// Only rows whose 处方号 is in cfhlist are taken. cfh becomes a quoted list with a trailing
		// comma, so rows A and B give 'A','B', and kdsj keeps the date of the last matching row.
		for (int i = 0; i < dbgrid1.getRowCount(); i++) {
			String icfh = dbgrid1.getColumnValueAsString(i, "处方号");
			if (cfhlist.contains(icfh)) {
				paramap.put("kdsj", dbgrid1.getColumnValueAsString(i, "处方日期"));
				cfh += "'" + dbgrid1.getColumnValueAsString(i, "处方号") + "',";
				// 上传流水号
				String sbls = dbgrid1.getColumnValueAsString(i, "上报流水");
				// One row that was already reported rejects the whole batch before anything is
				// sent.
				if (sbls.length() > 0) {
					maps.put("errcode", "1");
					maps.put("errmsg", "已经结报的数据不允许再次结报！请检查。");
					return maps;
				}
			}
		}
		paramap.put("jscfh", cfh);

		// 判断金额
		final DxNormalDataManager dbgrid2 = (DxNormalDataManager) paramap.get("dbgrid2");
		if (dbgrid2.getRowCount() > 0) {
			String je = dbgrid2.getSumColumnValue("金额");
			// An empty sum counts as zero. A sum that does not parse is rejected with the same
			// message as a zero or negative one.
			if (je.length() == 0) {
				je = "0";
			}
			try {
				double jee = Double.parseDouble(je);
				if (jee <= 0) {
					maps.put("errcode", "1");
					maps.put("errmsg", "当前处方明细金额为0，不允许结报。");
					return maps;
				}
			} catch (Exception e) {
				maps.put("errcode", "1");
				maps.put("errmsg", "当前处方明细金额为0，不允许结报。");
				return maps;
			}
		} else {
			maps.put("errcode", "1");
			maps.put("errmsg", "请选择要结报的数据！");
			return maps;
		}

		// 判断 电子医疗证号
		String ylzh = paramap.get("ylzh") + "";
		if (ylzh == null || "".equals(ylzh.trim())) {
			maps.put("errcode", "1");
			maps.put("errmsg", "请输入医疗证号。");
			return maps;
		}

		// 判断 病人姓名
		final String name = paramap.get("brname") + "";
		if (name == null || "".equals(name.trim())) {
			maps.put("errcode", "1");
			maps.put("errmsg", "姓名不能为空。");
			return maps;
		}

		// 判断是否扣库存
		HashMap<String, Object> chkkcmap = getNewje(paramap);
		String errcode = (String) chkkcmap.get("errcode");
		String errmsg = chkkcmap.get("errmsg") + "";
		if (!"0".equals(errcode)) {
			maps.put("errcode", "1");
			maps.put("errmsg", errmsg);
			return maps;
		}
		String p_param = "";
		Calendar cal = Calendar.getInstance();
		// 判断电子社保卡是否有效并关联
		try {
			p_param = JavaToXmlUtil.checkGrzhXml(paramap.get("username") + "", ylzh, cal.get(Calendar.YEAR) + "",
					paramap.get("zyjgbm") + "", name);

			String licence = paramap.get("license") + "";
			String unique = com.zennoro.su.Utils.getThirdLogNo();
			String choscode = paramap.get("choscode") + "";

			System.out.println(p_param);
			String address = paramap.get("address") + "";
			String res = com.zennoro.su.Utils.jswebReq(choscode, licence, unique, p_param);
			System.out.println(res);
			if (res.equals("ok")) {
				// Stamped once the first request is accepted. mzghSuccess stamps paramap again
				// after its own wait.
				paramap.put("scsj", System.currentTimeMillis());
				ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
				final CountDownLatch countDownLatch = new CountDownLatch(1);
				// Polls once a second on its own thread for the reply to the request just sent.
				// The 121st run gives up with a timeout, so the wait is about two minutes plus
				// request time. The first non-empty reply runs the next stage inside this
				// callback, and that stage sends and polls in turn, so the stages nest and each
				// one waits on the next.
				scheduler.scheduleWithFixedDelay(new Runnable() {
					private int num;

					@Override
					public void run() {
						String rexml = com.zennoro.su.Utils.jswebResult(choscode, licence, unique);
						num++;
						System.out.println(num);
						if (num > 120) {
							maps.put("errcode", "1");
							maps.put("errmsg", "请求超时!");
							countDownLatch.countDown();
						}
						else if (rexml != null && !"".equals(rexml)) {// 直接返回结果处理
							System.out.println(rexml);
							HashMap<String, Object> retmaps = checkGrzh(rexml, paramap);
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
				}, 0, 1, TimeUnit.SECONDS);
				// Blocks until the callback counts down, and the latch also makes the callback's
				// writes to maps visible here. The scheduler is shut down only after that, which
				// stops further polls.
				countDownLatch.await();
				scheduler.shutdown();
			} else {
				maps.put("errcode", "1");
				maps.put("errmsg", "发送数据失败!");
			}

		} catch (JAXBException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// After a caught JAXBException or interrupt, maps may hold no errcode.
		return maps;
	}

	// 判断电子社保卡是否有效并关联
	private static HashMap<String, Object> checkGrzh(final String fstr, final HashMap<String, Object> paramap) {
		System.out.println("CheckGrzh");
		String code = "";
		String msg = "";

		ReturnCheckGrzh returnCheckGrzh = null;
		String brxm = (String) paramap.get("brname");
		HashMap<String, Object> maps = new HashMap<String, Object>();
		try {
			returnCheckGrzh = JavaToXmlUtil.returnCheckGrzhJava(fstr);
			code = returnCheckGrzh.getCode();
			msg = returnCheckGrzh.getMsg();
			if ("1".equals(code)) {
				ReturnPatient returnPatient = returnCheckGrzh.getPatient();
				List<ReturnPatientRow> listrow = returnPatient.getRow();
				// An empty row list leaves maps without any errcode.
				if (listrow.size() > 0) {
					int num = 0;
					// Names are compared after trimming. When several rows match, grbh keeps the
					// last one, and with no match registration is not attempted.
					for (int i = 0; i < listrow.size(); i++) {
						String xming0 = listrow.get(i).getName();
						String grbh = listrow.get(i).getGrbh();
						String xm1 = "";
						String xm2 = "";
						if (xming0 != null)
							xm1 = xming0.trim();
						if (brxm != null)
							xm2 = brxm.trim();
						if (xm1.equals(xm2)) {
							paramap.put("grbh", grbh);
							num++;
						}
					}

					if (num > 0) {
						maps = dojb(paramap);
					} else {
						maps.put("errcode", "1");
						maps.put("errmsg", "上传患者名称与农户中心登记的姓名名称不一致，请检查！");
					}
				}

			} else {
				maps.put("errcode", "1");
				maps.put("errmsg", "接口错误：" + msg + "门诊挂号刷卡不成功");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return maps;
	}

	// 门诊挂号
	private static HashMap<String, Object> dojb(final HashMap<String, Object> paramap) {
		System.out.println("==============开始挂号DOJB==============");
		final HashMap<String, Object> maps = new HashMap<String, Object>();
		String ylzh = paramap.get("ylzh") + "";
		if (ylzh != null && !"".equals(ylzh.trim()))
			ylzh = ylzh.trim();
		else {
			maps.put("errcode", "1");
			maps.put("errmsg", "请输入医疗证号");
			return maps;
		}

		final String name = paramap.get("brname") +"";
		if (name == null || "".equals(name.trim())) {
			maps.put("errcode", "1");
			maps.put("errmsg", "姓名不能为空。");
			return maps;
		}
		name.trim();

		String jb = paramap.get("jb") + "";
		String jbmc = paramap.get("jbmc") + "";

		String p_param = "";
		try {
			String cardid = paramap.get("ylzh") + "";
			String grbh = paramap.get("grbh") + "";
			String kdsj = paramap.get("kdsj") + "";
			Calendar cal = Calendar.getInstance();
			// The year sent is the current calendar year, not the year of kdsj.
			String year = cal.get(Calendar.YEAR) + "";
			p_param = JavaToXmlUtil.mzdjXml(paramap.get("username") + "", jb, jbmc, "", "", cardid, grbh,
					paramap.get("zyjgbm") + "", year, kdsj, "", "", "3", "", "");

			String licence = paramap.get("license") + "";
			String unique = com.zennoro.su.Utils.getThirdLogNo();
			String choscode = paramap.get("choscode") + "";

			System.out.println(p_param);
			String address = paramap.get("address") + "";
			String res = com.zennoro.su.Utils.jswebReq(choscode, licence, unique, p_param);
			System.out.println(res);
			if (res.equals("ok")) {
				ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
				final CountDownLatch countDownLatch = new CountDownLatch(1);
				scheduler.scheduleWithFixedDelay(new Runnable() {
					private int num;

					@Override
					public void run() {
						String rexml = com.zennoro.su.Utils.jswebResult(choscode, licence, unique);
						num++;
						if (num > 120) {
							maps.put("errcode", "1");
							maps.put("errmsg", "请求超时!");
							countDownLatch.countDown();
						}
						else if (rexml != null && !"".equals(rexml)) {// 直接返回结果处理
							System.out.println(rexml);
							HashMap<String, Object> nmaps = mzdj(rexml, paramap);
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
				}, 0, 1, TimeUnit.SECONDS);
				countDownLatch.await();
				scheduler.shutdown();
			} else {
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

	// 门诊登记返回
	private static HashMap<String, Object> mzdj(final String fstr,
			final HashMap<String, Object> paramap) {
		System.out.println("Mzdj");

		HashMap<String, Object> maps = new HashMap<String, Object>();

		ReturnMzdj returnMzdj = JavaToXmlUtil.returnMzdjJava(fstr);
		String code = returnMzdj.getCode();
		String msg = returnMzdj.getMsg();
		String djid = returnMzdj.getDjid();
		// djid goes into paramap before code is checked, so it is kept even when registration
		// fails.
		paramap.put("djid", djid);

		System.out.println("==============门诊登记返回==============");

		if ("1".equals(code)) {
			maps = mzghSuccess(djid, paramap);
		} else {
			maps.put("errcode", "1");
			maps.put("errmsg", "接口错误：" + msg + "农合门诊登记请求失败");
		}

		return maps;
	}

	/**
	 * Builds the fee and drug detail lists from getMxhb and uploads them under djid; the reply is
	 * handled by uploadFyxx1.
	 */
	private static HashMap<String, Object> mzghSuccess(String djid, final HashMap<String, Object> paramap) {
		final HashMap<String, Object> maps = new HashMap<String, Object>();
		ArrayList<String[]> lsupd = getMxhb(paramap);
		int mxs = lsupd.size();
		// Rows whose third column is "0" are not uploaded. For example, five rows with two such
		// give mxs 3, and with none left the upload is refused.
		for (int i = 0; i < lsupd.size(); i++) {
			String[] lsupdstr = lsupd.get(i);
			if (lsupdstr[2].equals("0")) {
				mxs--;
			}
		}
		System.out.println("上传明细数" + mxs);
		if (mxs > 0) {
			String p_param = "";
			try {
				ArrayList<String[]> fylstmp = new ArrayList<String[]>();
				ArrayList<String[]> yplstmp = new ArrayList<String[]>();
				String[] fylstmpstr = null;
				String[] yplstmpstr = null;
				Date date = new Date();
				// Today's date as year-month-day text fills field 10 of every row.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				String time = format.format(date);

				// 获取费用类别
				DxNormalDataManager nhfylbdao = (DxNormalDataManager) paramap.get("nhfylbdao");
				// 获取单位
				DxNormalDataManager hldwzddao = DaoCreator.getNormalDao("hldwzddao");
				// Unit codes in column 10 are turned into display values through this dictionary,
				// and category codes in column 4 through nhfylbdao from paramap.
				hldwzddao.reloadByDictionary("DICDESC", "DICID");

				for (int i = 0; i < lsupd.size(); i++) {
					String[] lsupdstr = lsupd.get(i);
					if (lsupdstr[2].equals("0")) {
						continue;
					}

					// 类型2为费用，其余为药品
					String lx = lsupdstr[7];
					// Both lists use the same 17-field layout, and only the list a row joins
					// differs.
					if ("2".equals(lx)) {
						fylstmpstr = new String[17];
						fylstmpstr[0] = lsupdstr[8];
						fylstmpstr[1] = lsupdstr[1];
						fylstmpstr[2] = lsupdstr[9];
						fylstmpstr[3] = hldwzddao.getDicValue(lsupdstr[10]);
						fylstmpstr[4] = lsupdstr[11];
						fylstmpstr[5] = lsupdstr[14];
						fylstmpstr[6] = lsupdstr[2];
						fylstmpstr[7] = lsupdstr[6];
						fylstmpstr[8] = "";
						fylstmpstr[9] = "";
						fylstmpstr[10] = time;
						fylstmpstr[11] = lsupdstr[12];
						fylstmpstr[12] = lsupdstr[3];
						fylstmpstr[13] = lsupdstr[0];
						fylstmpstr[14] = lsupdstr[13];
						fylstmpstr[15] = paramap.get("username") + "";
						fylstmpstr[16] = nhfylbdao.getDicValue(lsupdstr[4]);
						fylstmp.add(fylstmpstr);
					} else {
						yplstmpstr = new String[17];
						yplstmpstr[0] = lsupdstr[8];
						yplstmpstr[1] = lsupdstr[1];
						yplstmpstr[2] = lsupdstr[9];
						yplstmpstr[3] = hldwzddao.getDicValue(lsupdstr[10]);
						yplstmpstr[4] = lsupdstr[11];
						yplstmpstr[5] = lsupdstr[14];
						yplstmpstr[6] = lsupdstr[2];
						yplstmpstr[7] = lsupdstr[6];
						yplstmpstr[8] = "";
						yplstmpstr[9] = "";
						yplstmpstr[10] = time;
						yplstmpstr[11] = lsupdstr[12];
						yplstmpstr[12] = lsupdstr[3];
						yplstmpstr[13] = lsupdstr[0];
						yplstmpstr[14] = lsupdstr[13];
						yplstmpstr[15] = paramap.get("username") + "";
						yplstmpstr[16] = nhfylbdao.getDicValue(lsupdstr[4]);
						yplstmp.add(yplstmpstr);
					}
				}

				p_param = JavaToXmlUtil.uploadFyxxXml1(fylstmp, yplstmp, djid, "1",
						paramap.get("username") + "", "1", paramap.get("zyjgbm") + "");

				String licence = paramap.get("license") + "";
				String unique = com.zennoro.su.Utils.getThirdLogNo();
				String choscode = paramap.get("choscode") + "";

				System.out.println(p_param);
				String address = paramap.get("address") + "";
				String res = com.zennoro.su.Utils.jswebReq(choscode, licence, unique, p_param);
				System.out.println(res);
				if (res.equals("ok")) {
					ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
					final CountDownLatch countDownLatch = new CountDownLatch(1);
					scheduler.scheduleWithFixedDelay(new Runnable() {
						private int num;

						@Override
						public void run() {
							String rexml = com.zennoro.su.Utils.jswebResult(choscode, licence, unique);
							num++;
							if (num > 120) {
								maps.put("errcode", "1");
								maps.put("errmsg", "请求超时!");
								countDownLatch.countDown();
							} else if (rexml != null && !"".equals(rexml)) {// 直接返回结果处理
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
					}, 0, 1, TimeUnit.SECONDS);
					countDownLatch.await();
					scheduler.shutdown();
				} else {
					maps.put("errcode", "1");
					maps.put("errmsg", "发送数据失败!");
				}
				// Set after the wait returns, whether it ended in success, timeout or a failed
				// send.
				paramap.put("scsj", System.currentTimeMillis());
			} catch (JAXBException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			maps.put("errcode", "1");
			maps.put("errmsg", "接口方式门诊收费上传失败，没有明细。");
		}
		return maps;
	}

}

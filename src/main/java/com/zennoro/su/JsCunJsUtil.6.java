package com.zennoro.su;

import com.zennoro.su.jsjavatoxml.JavaToXmlUtil;
import com.zennoro.su.jsjavatoxml.ReturnUploadFyxx;
import com.wat.core.config.DaoCreator;
import com.wat.core.dal.DxNormalDataManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBException;

public class JsCunJsUtil {

	// 费用上传
	private static HashMap<String, Object> jsqcsjAction(String djid, String func,
			HashMap<String, Object> paramap) {
		// Both lists go in empty, so the upload XML carries no fee or drug rows.
		ArrayList fylstmp = new ArrayList<>();
		ArrayList yplstmp = new ArrayList<>();
		final HashMap<String, Object> maps = new HashMap<String, Object>();
		// 江苏总金额置0
		paramap.put("jiangsuzje", "0");

		String errmsg = "";

		try {
			String p_param = JavaToXmlUtil.uploadFyxxXml(fylstmp, yplstmp,
					djid, "1", paramap.get("username") + "", "2",
					paramap.get("ddyljgbh") + "");
			String licence = paramap.get("license") + "";
			final String unique = Utils.getThirdLogNo();
			final String choscode = paramap.get("choscode") + "";
			System.out.println(p_param);

			String address = paramap.get("address") + "";
			// Only the reply "ok" counts as sent; the result is then fetched under the same unique
			// log number.
			String f = Utils.jswebReq(choscode, licence, unique, p_param);
			System.out.println(f);
			if (f.equals("ok")) {
				// 轮询查询结果
				ScheduledExecutorService scheduler = Executors
						.newSingleThreadScheduledExecutor();
				// The latch releases the caller once, on a result or on timeout; await also makes
				// the polling thread's writes to maps visible here.
				final CountDownLatch countDownLatch = new CountDownLatch(1);
				// 立即执行，间隔1秒查询一次，超过30次视为超时
				scheduler.scheduleWithFixedDelay(new Runnable() {

					private int num;

					@Override
					public void run() {
						String rexml = Utils.jswebResult(choscode, licence,
								unique);
						num++;
						// The 31st empty poll ends the wait, so the timeout is about 30 seconds
						// after the first immediate poll.
						if (num > 30) {
							maps.put("errcode", "1");
							maps.put("errmsg", "请求超时");
							countDownLatch.countDown();
						} else if (rexml != null && !"".equals(rexml)) {
							System.out.println(rexml);
							// For any other func the latch is still released, but maps gets no
							// errcode.
							if ("UploadFyxx2".equals(func)) {
								HashMap<String, Object> nmaps = uploadFyxx2(rexml);
								maps.put("errcode", nmaps.get("errcode"));
								maps.put("errmsg", nmaps.get("errmsg"));
							} else if ("UploadFyxx3".equals(func)) {
								HashMap<String, Object> nmaps = uploadFyxx3(
										rexml, paramap);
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
		// After a JAXB or interrupt exception maps comes back with no errcode.
		return maps;
	}

	// 处理UploadFyxx3返回结果并冲销
	private static HashMap<String, Object> uploadFyxx3(String fstr,
			HashMap<String, Object> paramap) {
		System.out.println("UploadFyx3");
		HashMap<String, Object> maps = new HashMap<String, Object>();
		maps.put("errcode", "0");
		maps.put("errmsg", "成功");

		ReturnUploadFyxx returnUploadFyxx = JavaToXmlUtil
				.returnUploadFyxxJava(fstr);
		String code = returnUploadFyxx.getCode();
		String msg = returnUploadFyxx.getMsg();
		DxNormalDataManager dbgrid1 = (DxNormalDataManager) paramap
				.get("dbgrid1");
		// Only code "1" goes on to the HIS write-off; any other code is reported with the
		// interface message.
		if ("1".equals(code)) {

			String sbls = dbgrid1.getColumnValueAsString("上报流水");
			if (sbls.length() <= 0) {
				maps.put("errcode", "1");
				maps.put("errmsg", "结算流水号为空，请检查。");
				return maps;
			}
			// 江苏退费成功
			System.out.println("冲销 HIS系统。-------------");
			String ccfh = "";
			@SuppressWarnings("unchecked")
			ArrayList<String> cfhlist = (ArrayList<String>) paramap
					.get("cfhlist");
			// Only the first grid row whose 处方号 is in cfhlist is used; if none matches, ccfh stays
			// empty.
			for (int i = 0; i < dbgrid1.getRowCount(); i++) {
				String cfh = dbgrid1.getColumnValueAsString(i, "处方号");
				if (cfhlist.contains(cfh)) {
					ccfh = dbgrid1.getColumnValueAsString(i, "处方号");
					break;
				}
			}
			DxNormalDataManager getfphmdao = DaoCreator.getNormalDao("getfphmdao");
			getfphmdao.reload(new Object[]{paramap.get("choscode") + "", ccfh});
			getfphmdao.first();
			String cxfphm = getfphmdao.getColumnValueAsString("发票号码");
			// 冲销
			String tfje = tfAction(sbls, cxfphm, paramap);
			paramap.put("tfje", tfje);
			// tfje=-1 表示，退费失败！
			if (tfje.equals("-1")) {
				maps.put("errcode", "1");
				maps.put("errmsg", "一卡通扣费失败,请重试!");
				return maps;
			}

			// The HIS write-off must also succeed; its error replaces the default success.
			HashMap<String, Object> nmaps = mzsfcxSuccess(sbls, paramap);
			String errcode = (String) nmaps.get("errcode");
			String errmsg = (String) nmaps.get("errmsg");
			if (!"0".equals(errcode)) {
				maps.put("errcode", errcode);
				maps.put("errmsg", errmsg);
				return maps;
			}
			return maps;
		}
		maps.put("errcode", "1");
		maps.put("errmsg", "接口错误：" + msg);
		return maps;
	}

}

package com.zennoro.su;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zennoro.su.jsjavatoxml.JavaToXmlUtil;
import com.zennoro.su.jsjavatoxml.ReturnCheckGrzh;
import com.zennoro.su.jsjavatoxml.ReturnMzdj;
import com.zennoro.su.jsjavatoxml.ReturnPatientRow;

import stub.JsGatewayServer;

/**
 * 江苏农合：JavaToXmlUtil 组报文 → Utils.jswebReq → 轮询 Utils.jswebResult → 解析，对本机网关替身。
 */
class JsGatewayTest {

	static JsGatewayServer server;

	@BeforeAll
	static void start() throws Exception {
		server = JsGatewayServer.start(0);
		System.setProperty("webjsserver", server.getUrl());
	}

	@AfterAll
	static void stop() {
		server.stop();
		System.clearProperty("webjsserver");
	}

	/** 发送并轮询结果 */
	static String call(String xml) throws Exception {
		String unique = Utils.getThirdLogNo();
		assertEquals("ok", Utils.jswebReq("H001", "LIC001", unique, xml));
		for (int i = 0; i < 50; i++) {
			String r = Utils.jswebResult("H001", "LIC001", unique);
			if (!"".equals(r)) {
				return r;
			}
			Thread.sleep(100);
		}
		fail("no reply");
		return null;
	}

	static String register(String cardid, String grbh) throws Exception {
		ReturnMzdj r = JavaToXmlUtil.returnMzdjJava(call(JavaToXmlUtil.mzdjXml("op", "J06.9", "上感", "", "", cardid,
				grbh, "null", "2024", "2024-05-01", "", "", "3", "", "")));
		assertEquals("1", r.getCode());
		return r.getDjid();
	}

	static String[] line(String mc, String je) {
		return new String[] { "wdz999999", mc, "", "次", "", "1", "1", je, "", "", "2024-05-01", "0", je, "L1", "CF1",
				"op", "治疗费" };
	}

	static void upload(String djid, String... je) throws Exception {
		List<String[]> fy = new ArrayList<String[]>();
		List<String[]> yp = new ArrayList<String[]>();
		fy.add(line("治疗", je[0]));
		for (int i = 1; i < je.length; i++) {
			yp.add(line("药品", je[i]));
		}
		assertEquals("1", JavaToXmlUtil.returnUploadFyxxJava(call(JavaToXmlUtil.uploadFyxxXml1(fy, yp, djid, "1", "op",
				"1", "null"))).getCode());
	}

	static Object[] yjs(String djid, String cardno, String grbh, String zje) throws Exception {
		return JavaToXmlUtil.xmlToBeanYjs(call(JavaToXmlUtil.fybxYjsXml("op", djid, cardno, grbh, "null", zje, "2024",
				"1", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "")));
	}

	static String[] js(String djid) throws Exception {
		return JavaToXmlUtil.xmlToBeanJs(call(JavaToXmlUtil.fybxJsXml("op", "1", djid, "2024", "2024-05-01", "FP001",
				"", "null", "0")));
	}

	@Test
	void checkGrzhListsTheFamilyOnTheCard() throws Exception {
		ReturnCheckGrzh r = JavaToXmlUtil.returnCheckGrzhJava(call(JavaToXmlUtil.checkGrzhXml("op", "320100001", "2024",
				"null", "李四")));
		assertEquals("1", r.getCode());
		List<ReturnPatientRow> rows = r.getPatient().getRow();
		assertEquals(2, rows.size());
		assertEquals("李四", rows.get(1).getName());
		assertEquals("32010000102", rows.get(1).getGrbh());
	}

	@Test
	void personNotOnFileIsRefused() throws Exception {
		ReturnCheckGrzh r = JavaToXmlUtil.returnCheckGrzhJava(call(JavaToXmlUtil.checkGrzhXml("op", "399999999", "2024",
				"null", "张三")));
		assertEquals("0", r.getCode());
		assertEquals("医疗证号未参合：399999999", r.getMsg());
	}

	@Test
	void registrationGivesAnId() throws Exception {
		String djid = register("320100002", "32010000201");
		assertTrue(djid.startsWith("DJ"));
		assertFalse(djid.equals(register("320100002", "32010000201")));
	}

	@Test
	void preSettlementTotalsTheUploadedLinesAndSplits() throws Exception {
		String djid = register("320100003", "32010000301");
		upload(djid, "12.50", "7.50", "20.00");
		Object[] o = yjs(djid, "320100003", "32010000301", "40.00");
		assertEquals("1", o[0]);
		@SuppressWarnings("unchecked")
		Map<String, String> m = (Map<String, String>) o[4];
		assertEquals("40.00", m.get("SUM31"));
		assertEquals("30.00", m.get("SUM01"));
		assertEquals("10.00", m.get("SUM32"));
		assertEquals("", m.get("bz"));
	}

	@Test
	void settlementGivesAnIdAndCanBeReversedAndCleared() throws Exception {
		String djid = register("320100001", "32010000101");
		upload(djid, "10.00", "5.00");
		String[] s = js(djid);
		assertEquals("1", s[0]);
		assertTrue(s[1].startsWith("BX"));
		assertEquals("0", js(djid)[0]);

		assertEquals("1", JavaToXmlUtil.returnUploadFyxxJava(call(JavaToXmlUtil.reSaveFybxXml("op", "FP001",
				"320100001", "H001", "2024", s[1]))).getCode());
		assertEquals("1", JavaToXmlUtil.returnUploadFyxxJava(call(JavaToXmlUtil.uploadFyxxXml(new ArrayList<String[]>(),
				new ArrayList<String[]>(), djid, "1", "op", "2", "null"))).getCode());
		Object[] o = yjs(djid, "320100001", "32010000101", "0");
		assertEquals("0", o[0]);
		assertEquals("该登记没有费用明细", o[1]);
	}
}

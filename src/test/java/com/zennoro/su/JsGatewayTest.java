/*
 * Sends Jiangsu rural-scheme messages end to end against a local gateway stub. JavaToXmlUtil
 * builds the XML, Utils.jswebReq submits it under a unique log number, Utils.jswebResult is polled
 * with that number until it answers, and JavaToXmlUtil parses the reply. The stub is started once
 * for the class and its address is passed through the webjsserver property.
 */
package com.zennoro.su;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zennoro.su.jsjavatoxml.JavaToXmlUtil;
import com.zennoro.su.jsjavatoxml.ReturnCheckGrzh;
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
		// The log number ties the submitted request to the result fetched in the polling loop.
		String unique = Utils.getThirdLogNo();
		assertEquals("ok", Utils.jswebReq("H001", "LIC001", unique, xml));
		// An empty result means no reply yet; 50 polls at 100 ms give the reply about five
		// seconds.
		for (int i = 0; i < 50; i++) {
			String r = Utils.jswebResult("H001", "LIC001", unique);
			if (!"".equals(r)) {
				return r;
			}
			Thread.sleep(100);
		}
		// fail throws, so the return below only satisfies the compiler.
		fail("no reply");
		return null;
	}

	@Test
	void checkGrzhListsTheFamilyOnTheCard() throws Exception {
		ReturnCheckGrzh r = JavaToXmlUtil.returnCheckGrzhJava(call(JavaToXmlUtil.checkGrzhXml("op", "320100001", "2024",
				"null", "李四")));
		// Code "1" with the family's rows on success; the cardholder's relative is the second row.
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
		// Code "0" with the gateway's message when the number is not enrolled.
		assertEquals("0", r.getCode());
		assertEquals("医疗证号未参合：399999999", r.getMsg());
	}
}

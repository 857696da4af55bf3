/*
 * Checks two things on the Hainan side. A remote call to an address where nothing listens, or to
 * the literal address "null", returns an empty string, and the reply parsers treat the
 * missing-address notice as a refusal that carries the text. ID-card numbers are validated for
 * length, birth date and check digit.
 */
package com.zennoro.su;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.zennoro.su.IDUtils.IDCard;
import com.zennoro.su.hnjavatoxml.HnJavaToXmlUtil;
import com.zennoro.su.hnjavatoxml.HnJsUtil;
import com.zennoro.su.hnjavatoxml.HnXmlToJavaUtil;

import stub.HnServiceServer;

/**
 * 海南结算服务：连不上或未设地址时 HnJsUtil.invokRemoteWSDLByAxis 答 ""，解析器把它当作拒绝；身份证号校验（选查人方式）。
 */
class HnServiceTest {

	@Test
	void noServiceGivesEmptyAndTheParsersRefuse() throws Exception {
		// Starting the stub on port 0 and stopping it at once gives the address of a port that was
		// just free, so the call below meets no listener.
		HnServiceServer gone = HnServiceServer.start(0);
		String url = gone.getUrl();
		gone.stop();
		assertEquals("", HnJsUtil.invokRemoteWSDLByAxis(HnJavaToXmlUtil.getYySqdq(), url, "BI001"));
		// The literal string "null" counts as an unset address and gives the same empty answer.
		assertEquals("", HnJsUtil.invokRemoteWSDLByAxis(HnJavaToXmlUtil.getYySqdq(), "null", "BI001"));

		// hnYbString 未设地址时把提示文字当作应答
		Object[] o = HnXmlToJavaUtil.xmlToYb("海南结算服务地址未设置,无法结算,请先去医院综合参数设置!");
		// A first element other than "0" is a failure; the second element carries the notice text
		// back to the caller.
		assertNotEquals("0", o[0]);
		assertTrue(String.valueOf(o[1]).contains("海南结算服务地址未设置"));
		assertTrue(String.valueOf(HnXmlToJavaUtil.xmlToOP001("海南结算服务地址未设置")[1]).contains("海南结算服务地址未设置"));
	}

	@Test
	void idCardChecksLengthBirthDateAndCheckDigit() {
		// Valid 18-digit numbers give an empty message; a lowercase x is accepted as the check
		// digit, and changing the last digit alone is caught.
		assertEquals("", IDCard.IDCardValidate("460100198003121017"));
		assertEquals("", IDCard.IDCardValidate("46010019780416109x"));
		assertEquals("身份证号码校验码错误", IDCard.IDCardValidate("460100198003121018"));
		// The 15-digit form has a two-digit year; 800230 asks for 30 February, so it is refused as
		// a date rather than on length.
		assertEquals("", IDCard.IDCardValidate("460100800312101"));
		assertEquals("身份证号码中的出生日期无效", IDCard.IDCardValidate("460100800230101"));
		assertEquals("身份证号码应为15位或18位", IDCard.IDCardValidate("4601000001"));
	}
}

package com.zennoro.su;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zennoro.su.IDUtils.IDCard;
import com.zennoro.su.hnjavatoxml.CxMzbc;
import com.zennoro.su.hnjavatoxml.HisMzFymx;
import com.zennoro.su.hnjavatoxml.HnJavaToXmlUtil;
import com.zennoro.su.hnjavatoxml.HnJsUtil;
import com.zennoro.su.hnjavatoxml.HnXmlToJavaUtil;
import com.zennoro.su.hnjavatoxml.MzBcjs;
import com.zennoro.su.hnjavatoxml.QrMzbc;

import stub.HnServiceServer;

/**
 * 海南结算服务：HnJavaToXmlUtil 组报文（医保为 ^ 分隔串）→ HnJsUtil.invokRemoveWSDLByAxis（Axis SOAP）→ HnXmlToJavaUtil 解析，对本机替身。
 */
class HnServiceTest {

	static HnServiceServer server;

	@BeforeAll
	static void start() throws Exception {
		server = HnServiceServer.start(0);
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	static String call(String request, String code) {
		return HnJsUtil.invokRemoveWSDLByAxis(request, server.getUrl(), code);
	}

	@SuppressWarnings("unchecked")
	static List<String[]> rows(Object[] o) {
		assertEquals("1", o[0], String.valueOf(o[1]));
		return (ArrayList<String[]>) o[1];
	}

	/** 医保请求串，同 JsHnJsUtil.hnYbString */
	static Object[] yb(String ywbh, String ssxtbs, String rc) {
		return HnXmlToJavaUtil.xmlTo1400(call(ywbh + "^H001^op^2024^20240501080000H0011000^" + ssxtbs + "^" + rc + "^1^",
				"YB" + ywbh));
	}

	static String fields(int n, Object... at) {
		String[] f = new String[n];
		Arrays.fill(f, "");
		for (int i = 0; i < at.length; i += 2) {
			f[(Integer) at[i]] = (String) at[i + 1];
		}
		return String.join("|", f);
	}

	static String[] ok(Object[] o) {
		assertEquals("0", o[0], String.valueOf(o[1]));
		return (String[]) o[1];
	}

	static HisMzFymx line(String je, String costa) {
		HisMzFymx m = new HisMzFymx();
		m.setCharge_code("X1");
		m.setCharge_amount("1");
		m.setTotal_cost(je);
		m.setTotal_costa(costa);
		return m;
	}

	@Test
	void lookupsGiveRegionTypeFamilyAndPerson() {
		List<String[]> r = rows(HnXmlToJavaUtil.xmlToBI001(call(HnJavaToXmlUtil.getYySqdq(), "BI001")));
		assertEquals(1, r.size());
		assertArrayEquals(new String[] { "460100", "海口市" }, r.get(0));
		r = rows(HnXmlToJavaUtil.xmlToBI010(call(HnJavaToXmlUtil.getHqnhBxlx("2", "460100"), "BI010")));
		assertEquals(2, r.size());
		assertArrayEquals(new String[] { "21", "普通门诊", "0.50" }, r.get(0));
		r = rows(HnXmlToJavaUtil.xmlToBI014(call(HnJavaToXmlUtil.getSfzXx("460100", "46010019780416109X"), "BI014")));
		assertEquals("P000201", r.get(0)[5]);
		r = rows(HnXmlToJavaUtil.xmlToBI011(call(HnJavaToXmlUtil.getHnzhJtxx("460100", "4601000001"), "BI011")));
		assertEquals("F0001", r.get(0)[1]);
		r = rows(HnXmlToJavaUtil.xmlToBI012(call(HnJavaToXmlUtil.getJtbmJtcy("460100", "F0001"), "BI012")));
		assertEquals(3, r.size());
		assertEquals("P000103", r.get(2)[0]);
		assertEquals("陈小宝", r.get(2)[1]);
	}

	@Test
	void outpatientCalculationSplitsTheLinesThenIsConfirmedAndReversed() {
		MzBcjs b = new MzBcjs();
		b.setRegion_id("460100");
		b.setPerson_id("P000101");
		b.setBaoxiao_type("21");
		b.setRequest_money("50.00");
		b.setHisitem(new ArrayList<HisMzFymx>(List.of(line("40.00", "40.00"), line("10.00", "Null"))));
		String[] r = (String[]) HnXmlToJavaUtil.xmlToOP001(call(HnJavaToXmlUtil.getMzBcjs(b), "OP001"))[1];
		assertArrayEquals(new String[] { "50.00", "10.00", "40.00", "0.50", "20.00", "30.00" },
				Arrays.copyOfRange(r, 2, 8));

		QrMzbc q = new QrMzbc();
		q.setTemp_id(r[0]);
		q.setTicket_code("FP001");
		Object[] o = HnXmlToJavaUtil.xmlToOP002(call(HnJavaToXmlUtil.getQrMzbc(q), "OP002"));
		assertEquals("1", o[0]);
		String[] s = (String[]) o[1];
		assertTrue(s[1].endsWith("/print?baoxiao_id=" + s[0]), s[1]);
		assertEquals("0", HnXmlToJavaUtil.xmlToOP002(call(HnJavaToXmlUtil.getQrMzbc(q), "OP002"))[0]);

		CxMzbc c = new CxMzbc();
		c.setBaoxiao_id(s[0]);
		c.setRegion_id("460100");
		assertArrayEquals(new String[] { "1", "true" }, HnXmlToJavaUtil.xmlToOP003(call(HnJavaToXmlUtil.getCxMzbc(c),
				"OP003")));
		assertEquals("0", HnXmlToJavaUtil.xmlToOP003(call(HnJavaToXmlUtil.getCxMzbc(c), "OP003"))[0]);
	}

	@Test
	void insuranceRegistersUploadsAndSettlesFromTheAccount() {
		String[] p = ok(yb("1400", "", "|460100199011055018||"));
		assertEquals(30, p.length);
		assertEquals("46000001", p[0]);
		assertEquals("吴刚", p[3]);
		assertEquals("1", yb("2210", "", fields(25, 0, "M0011000", 21, p[0]))[0]);
		String[] dj = ok(yb("2210", p[29], fields(25, 0, "M0011000", 21, p[0])));
		String d = dj[0] + "|M0011000|";
		ok(yb("2310", p[29], fields(31, 0, dj[0], 26, "30.00") + "$" + fields(31, 0, dj[0], 26, "20.00") + "$"));

		// 统筹 0.70 支付 35.00，余下 15.00 先用账户 10.00，现金 5.00
		String[] yjs = ok(yb("2420", p[29], d));
		assertEquals(Arrays.asList("50.00", "10.00", "35.00"), Arrays.asList(yjs).subList(1, 4));
		assertEquals("5.00", yjs[9]);
		String[] js = ok(yb("2410", p[29], d));
		assertEquals(dj[1], js[0]);
		assertEquals("0.00", ok(yb("1400", p[29], p[0] + "|||"))[7]);
		assertEquals("1", yb("2240", p[29], d)[0]);

		ok(yb("2430", p[29], js[0] + "|M0011000|M0011000||op|0|VENDOR_ID"));
		assertEquals("10.00", ok(yb("1400", p[29], p[0] + "|||"))[7]);
		assertEquals("2", ok(yb("2320", p[29], d + "|||$"))[0]);
		assertEquals("1", yb("2420", p[29], d)[0]);
	}

	@Test
	void personNotOnFileIsRefusedAndNoServiceGivesEmpty() throws Exception {
		Object[] o = HnXmlToJavaUtil.xmlToBI014(call(HnJavaToXmlUtil.getSfzXx("460100", "110101199001011237"), "BI014"));
		assertEquals("0", o[0]);
		assertEquals("该地区未找到身份证号为 110101199001011237 的参合人员", o[1]);
		o = yb("1400", "", "|110101199001011237||");
		assertEquals("1", o[0]);
		assertEquals("未找到参保人员：|110101199001011237||", o[1]);

		HnServiceServer gone = HnServiceServer.start(0);
		String url = gone.getUrl();
		gone.stop();
		assertEquals("", HnJsUtil.invokRemoveWSDLByAxis(HnJavaToXmlUtil.getYySqdq(), url, "BI001"));
		assertEquals("", HnJsUtil.invokRemoveWSDLByAxis(HnJavaToXmlUtil.getYySqdq(), "null", "BI001"));

		// hnYbString 未设地址时把提示文字当作应答
		o = HnXmlToJavaUtil.xmlTo1400("海南结算服务地址未设置,无法结算,请先去医院综合参数设置!");
		assertNotEquals("0", o[0]);
		assertTrue(String.valueOf(o[1]).contains("海南结算服务地址未设置"));
		assertEquals(8, ((String[]) HnXmlToJavaUtil.xmlToOP001("")[1]).length);
	}

	@Test
	void idCardChecksLengthBirthDateAndCheckDigit() {
		assertEquals("", IDCard.IDCardValidate("460100198003121017"));
		assertEquals("", IDCard.IDCardValidate("46010019780416109x"));
		assertEquals("身份证号码校验码错误", IDCard.IDCardValidate("460100198003121018"));
		assertEquals("", IDCard.IDCardValidate("460100800312101"));
		assertEquals("身份证号码中的出生日期无效", IDCard.IDCardValidate("460100800230101"));
		assertEquals("身份证号码应为15位或18位", IDCard.IDCardValidate("4601000001"));
	}
}

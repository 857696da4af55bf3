/*
 * Exercises the village-clinic settlement entry JsCunJsUtil.entrance through its jsczbz steps: 0
 * lists prescriptions, 1 uploads and pre-settles, 2 settles and charges. It runs against an H2
 * database rebuilt from cun-data.sql and a local Jiangsu gateway stub. Each step's answer map is
 * checked, and after settlement the database rows are checked too. The SQL helpers come from
 * HisJsUtilTest, and parastr comes from JsHnJsUtilTest, so a pre-settlement answer can be fed back
 * as the next call's state. The database URL and data file are set once for the class. The gateway
 * address changes in every test, because each stub gets a fresh port.
 */
package com.zennoro.su;

import static com.zennoro.su.HisJsUtilTest.col;
import static com.zennoro.su.HisJsUtilTest.q;
import static com.zennoro.su.HisJsUtilTest.sql;
import static com.zennoro.su.JsHnJsUtilTest.parastr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.wat.core.dal.DxNormalDataManager;

import host.HisHost;
import stub.JsGatewayServer;

/**
 * 村卫生室结算：卡 K101（张三，农合证 320100001，基金付六成）、就诊 M101，检查 JC101（血常规 20、大项目 DX01 5+3）、
 * 西药 CF101（Y101 两盒跨两批次、Y102）、草药 CF102（3 贴），共 64.00，数据见 cun-data.sql；江苏农合网关替身在本机。
 * 每个测试前重建库。
 */
class JsCunJsUtilTest {
	/**
	 * JUnit creates a new test instance per method, so each test holds only the stub started in
	 * its own reset.
	 */
	JsGatewayServer server;

	@BeforeAll
	static void props() {
		// These run before any reset, so HisHost.prepare rebuilds from this class's data file
		// rather than another class's.
		System.setProperty("his.db.url", HisJsUtilTest.URL);
		System.setProperty("his.data", "src/test/resources/cun-data.sql");
	}

	@AfterAll
	static void clear() {
		// Cleared so later test classes do not inherit this class's gateway address or data file.
		System.clearProperty("webjsserver");
		System.clearProperty("his.db.url");
		System.clearProperty("his.data");
	}

	/** 每个测试一个新库、一个新网关替身（其登记与累计补偿只在内存） */
	@BeforeEach
	void reset() throws Exception {
		// Dropping every object first means rows written by one test, such as settlements or stock
		// changes, cannot leak into the next.
		sql("DROP ALL OBJECTS");
		HisHost.prepare();
		// The stub's registrations and cumulative compensation counts live only in memory, so a
		// fresh stub restarts them. Its port differs each time, hence the property is reset here.
		server = JsGatewayServer.start(0);
		System.setProperty("webjsserver", server.getUrl());
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	/** 如 HIS 所调：三张处方的 cfhlist 为 ArrayList，其余为字符串；pairs 覆盖或补充。 */
	@SuppressWarnings("unchecked")
	static Map<String, Object> entrance(String jsczbz, Object... pairs) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("kls", "K101");
		m.put("mzh", "M101");
		m.put("jsczbz", jsczbz);
		// A fresh list per call, so nothing done to it in one call reaches the next.
		m.put("cfhlist", new ArrayList<String>(List.of("JC101", "CF101", "CF102")));
		m.put("useraccount", "cun01");
		m.put("username", "村医生");
		// Pairs are applied after the defaults, so they override them; an odd number of pair
		// arguments throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pairs.length; i += 2) {
			m.put((String) pairs[i], pairs[i + 1]);
		}
		Object r = JsCunJsUtil.entrance(m);
		// Phone answers come back as a JSONObject and desk answers as a Map. toMap turns both into
		// plain maps with nested Maps and Lists, so tests read them the same way.
		return r instanceof JSONObject ? ((JSONObject) r).toMap() : (Map<String, Object>) r;
	}

	@Test
	void emptyCardSerialIsRefused() {
		Map<String, Object> r = entrance("0", "kls", "");
		assertEquals("1", r.get("errcode"));
		assertEquals("卡流水不能为空", r.get("errmsg"));
	}

	@Test
	void prepareListsPrescriptionsDetailsAndTotals() {
		Map<String, Object> r = entrance("0");
		DxNormalDataManager dbgrid1 = (DxNormalDataManager) r.get("dbgrid1");
		DxNormalDataManager dbgrid2 = (DxNormalDataManager) r.get("dbgrid2");
		DxNormalDataManager dbgrid3 = (DxNormalDataManager) r.get("dbgrid3");
		assertEquals("JC101,CF101,CF102", col(dbgrid1, "处方号"));
		// JC101 is 20 + 5 + 3 = 28 and CF101 is 25 + 8 = 33, plus the 3 of herbs: 64 in all.
		assertEquals("28,33,3", col(dbgrid1, "总金额"));
		// 大项目 DX01 展开为 Z001、Z002；草药数量、金额乘 3 贴
		assertEquals("J101,Z001,Z002,Y101,Y102,Y103", col(dbgrid2, "编码"));
		assertEquals("1,1,1,2,1,30", col(dbgrid2, "数量"));
		assertEquals("20,5,3,25,8,3", col(dbgrid2, "金额"));
		assertEquals("05,06,06,01,01,02", col(dbgrid2, "费用类别"));
		// dbgrid3 sums the details by fee category: 05 is 20, 06 is 5 + 3 = 8, 01 is 25 + 8 = 33,
		// and 02 is 3.
		assertEquals("05,06,01,02", col(dbgrid3, "fybm"));
		assertEquals("20,8,33,3", col(dbgrid3, "je"));
		// PAD 得到处方与诊断的 JSON
		Map<String, Object> pad = entrance("0", "isphone", "1");
		// The phone listing gives the total without decimals ("64"), unlike the pre-settlement
		// sums below ("64.00").
		assertEquals("64", pad.get("zje"));
		assertEquals(3, ((List<?>) pad.get("cflist")).size());
		assertEquals(List.of("急性上呼吸道感染"), pad.get("jblist"));
	}

	@Test
	void uploadAndPreSettlementAnswerInvoiceAndSums() throws Exception {
		Map<String, Object> r = entrance("1");
		assertEquals("0", r.get("errcode"));
		assertEquals("FP1001", r.get("fphm"));
		assertEquals("1", r.get("rkry"));
		@SuppressWarnings("unchecked")
		Map<String, Object> p = (Map<String, Object>) r.get("paramap");
		// Of 64.00 the fund pays six tenths, 38.40 in SUM01, leaving 25.60 in SUM32 for the
		// patient.
		assertEquals("64.00", p.get("SUM31"));
		assertEquals("38.40", p.get("SUM01"));
		assertEquals("25.60", p.get("SUM32"));
		// 累计补偿次数在 SUM08，备注在 bz
		assertEquals("1", p.get("SUM08"));
		assertEquals("", p.get("bz"));
		assertTrue(((String) p.get("djid")).startsWith("DJ"));
		assertEquals("1", q("select count(*) from 门诊处方表"));
		// 没有发票的操作员：上传清除后要求申领发票
		r = entrance("1", "useraccount", "cun02");
		assertEquals("1,当前操作员无购进发票,请先去申领发票!", r.get("errcode") + "," + r.get("errmsg"));
	}

	@Test
	void padGetsTotalInsuredShareAndShortfall() throws Exception {
		// 卡余额 60 - 已花费 45 = 15；明细均未收费，共 64.00，可报销 38.40：15 - 64 + 38.40 = -10.60
		sql("UPDATE 一卡通业务 SET 充值总金额 = 60");
		Map<String, Object> r = entrance("1", "isphone", "1");
		assertEquals("64.00", r.get("zje"));
		assertEquals("64.00", r.get("wzfje"));
		assertEquals("38.40", r.get("kbxje"));
		// The balance comes back in float formatting ("15.0"), whereas the money sums use two
		// decimals.
		assertEquals("15.0", r.get("kye"));
		assertEquals("-10.60", r.get("hxzf"));
		assertTrue(((String) r.get("text")).contains("10.60"), (String) r.get("text"));
		// 余额足够时为成功
		sql("UPDATE 一卡通业务 SET 充值总金额 = 100");
		// With 100 charged onto the card, 100 - 45 - 64 + 38.40 = 29.40 is not negative, so code
		// "0" is returned.
		assertEquals("0", entrance("1", "isphone", "1").get("code"));
	}

	@Test
	void personNotOnTheSchemeIsRefused() throws Exception {
		// The gateway stub refuses this number as not enrolled, the same refusal JsGatewayTest
		// checks directly.
		sql("UPDATE 村门诊挂号登记表 SET 农合医疗证号 = '399999999'");
		Map<String, Object> r = entrance("1");
		assertEquals("1", r.get("errcode"));
		assertEquals("接口错误：医疗证号未参合：399999999门诊挂号刷卡不成功", r.get("errmsg"));
		// PAD 上同样答复这一失败
		assertEquals("1", entrance("1", "isphone", "1").get("errcode"));
	}

	@Test
	void failureAfterTheGatewayAnswersIsAnswered() throws Exception {
		// 登记应答之后的上传取不到单位字典：应答出错，而不是一直等下去
		sql("DROP TABLE 字典表");
		Map<String, Object> r = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> entrance("1"));
		assertEquals("1", r.get("errcode"));
		assertTrue(((String) r.get("errmsg")).startsWith("处理接口返回出错"), (String) r.get("errmsg"));
	}

	@Test
	void shortStockStopsTheUpload() throws Exception {
		// Y101 两批次合计 0.25，要 2 盒，缺 1.75
		sql("UPDATE 库存药品 SET 库存数量 = 0 WHERE 库存流水 = '101'", "UPDATE 库存药品 SET 库存数量 = 0.25 WHERE 库存流水 = '102'");
		Map<String, Object> r = entrance("1");
		assertEquals("1", r.get("errcode"));
		String msg = (String) r.get("errmsg");
		assertTrue(msg.contains("阿莫西林胶囊") && msg.contains("1.75"), msg);
	}

	@Test
	void wholeVisitSettlesSavesAndPrints() throws Exception {
		// The listing call runs first, in the order HIS makes the calls.
		entrance("0");
		Map<String, Object> yjs = entrance("1");
		// 特殊病种按 T 补偿；备注里的一般诊疗费补偿与本次合作医疗补偿各取其一项
		sql("INSERT INTO 农合特殊疾病表 VALUES ('J06.900', '急性上呼吸道感染')");
		JSONObject state = new JSONObject(parastr(yjs));
		state.getJSONObject("paramap").put("bz", "一般诊疗费补偿8.00元;本次合作医疗补偿(30.40)元;大病补偿(0.00)元;");
		// Cash of 30 is at least the 25.60 due, so the charge goes ahead.
		Map<String, Object> r = entrance("2", "parastr", state.toString(), "ssje", "30");
		assertEquals("0", r.get("errcode"), r.toString());
		assertEquals("CF101,33,1,FP1001;CF102,3,1,FP1001;JC101,28,1,FP1001",
				q("select 处方号, 实收金额, 是否打印, 发票号码 from 门诊处方表 where 门诊号 = 'M101' and 上报流水 like 'BX%' order by 处方号"));
		// Y101 两盒分取批次 101、102，各一行、各有其键
		assertEquals("Y101,1,101;Y101,1,102;Y102,1,103;Y103,30,104",
				q("select 编码, 数量, 药品辅助编码 from 门诊处方明细表 where 标志 = '0' order by 编码, 药品辅助编码"));
		// The seven details other than CF100's each get their own 自动编码: seven rows, seven distinct
		// values.
		assertEquals("7,7", q("select count(*), count(distinct 自动编码) from 门诊处方明细表 where 处方号 <> 'CF100'"));
		// 25.6 personal plus 38.4 fund makes the 64 total; 8 and 30.4 come from the two items
		// parsed out of bz.
		assertEquals("320100001,张三,25.6,38.4,64,1,FP1001,T,8,30.4",
				q("select 农合证号, 姓名, 个人现金支付, 基金支付金额, 总费用, TOTAL_COMPENSATION_NUMBER, 发票号码, 补偿类型, 一般诊疗费报销, "
						+ "FARMERS_COMPENSATION from 农合结算表"));
		// Batch 104 goes from 100 to 70 for the 30 herbal units; Y101's two boxes take one from
		// 101 and one from 102.
		assertEquals("101,0;102,9;103,4;104,70", q("select 库存流水, 库存数量 from 库存药品 order by 库存流水"));
		assertEquals("3,64,M101,张三,1", q("select 发票状态, 发票金额, 门诊号, 病人姓名, BRLX from 统一购进门诊发票 where 发票号码 = 'FP1001'"));
		// The card's top-up total rises from 100 to 125.6, and a top-up row of 25.6 records the
		// patient's cash.
		assertEquals("125.6;25.6", q("select 充值总金额 from 一卡通业务 union all select 充值金额 from 一卡通充值流水"));
		assertEquals("1;1;1;1", q("select 发药状态 from 村门诊医嘱西中成处方表 union all select 执行状态 from 村门诊医嘱辅助检查表 "
				+ "union all select 是否结算 from 村门诊挂号登记表"));
	}

	@Test
	void onlySelectedPrescriptionsAreSettled() throws Exception {
		ArrayList<String> cfhlist = new ArrayList<String>(List.of("JC101", "CF101"));
		Map<String, Object> yjs = entrance("1", "cfhlist", cfhlist);
		// Only JC101 and CF101 are sent: 28 + 33 = 61.00.
		assertEquals("61.00", ((Map<?, ?>) yjs.get("paramap")).get("SUM31"));
		Map<String, Object> r = entrance("2", "cfhlist", cfhlist, "parastr", parastr(yjs), "ssje", "30");
		assertEquals("0", r.get("errcode"), r.toString());
		assertEquals("CF101,33;JC101,28", q("select 处方号, 实收金额 from 门诊处方表 where 门诊号 = 'M101' order by 处方号"));
		// 草药 CF102 未收费、未发药、库存未动，下次仍列出
		assertEquals("CF101,1;CF102,0", q("select 处方号, 发药状态 from 村门诊医嘱西中成处方表 order by 处方号"));
		assertEquals("100", q("select 库存数量 from 库存药品 where 库存流水 = '104'"));
		assertEquals("CF102", col((DxNormalDataManager) entrance("0").get("dbgrid1"), "处方号"));
	}

	@Test
	void tooLittleCashIsRefusedBeforeTopUp() throws Exception {
		// The state holds only SUM32. Cash of 20 is below 25.60, and the unchanged top-up total of
		// 100 shows the refusal comes before any top-up.
		Map<String, Object> r = entrance("2", "parastr", "{\"paramap\":{\"SUM32\":\"25.60\"}}", "ssje", "20");
		assertEquals("1", r.get("errcode"));
		assertEquals("实收金额不能小于应收金额,请重新输入", r.get("errmsg"));
		assertEquals("100", q("select 充值总金额 from 一卡通业务"));
	}

	@Test
	void indexOneListsDispensedAndUploadedTwoListsAll() throws Exception {
		// CF101 is made to look dispensed and uploaded, so the default listing leaves it out and
		// index 1 shows only it.
		sql("UPDATE 村门诊医嘱西中成处方表 SET 发药状态 = '1' WHERE 处方号 = 'CF101'",
				"INSERT INTO 门诊处方表 (处方号, CHOSCODE, 门诊号, 上传标志) VALUES ('CF101', 'C001', 'M101', '1')");
		assertEquals("JC101,CF102", col((DxNormalDataManager) entrance("0").get("dbgrid1"), "处方号"));
		assertEquals("CF101", col((DxNormalDataManager) entrance("0", "index", "1").get("dbgrid1"), "处方号"));
		// index 2 列出已上传与未上传的
		assertEquals("JC101,CF101,CF102", col((DxNormalDataManager) entrance("0", "index", "2").get("dbgrid1"), "处方号"));
	}

	@Test
	void spentSumsPrescriptionsCheckupAndDepositHold() {
		// For card type 1 the spent sum is 45. Type 4 leaves out the card deposit and gives 25, so
		// the deposit here counts for 20.
		assertEquals(45f, JsCunJsUtil.gethfje("K101", "1", "3201000000000101", "C001"));
		// 卡类型 4 不计卡押金
		assertEquals(25f, JsCunJsUtil.gethfje("K101", "4", "3201000000000101", "C001"));
	}
}

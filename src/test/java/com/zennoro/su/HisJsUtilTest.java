/*
 * Integration tests for HisJsUtil against an in-memory H2 database in Oracle mode. They call the
 * listing, pre-settlement, settlement, spending and template methods and check both return values
 * and resulting rows through the q, col and state helpers. Settlement tests compare state()
 * snapshots taken before and after to show that rejected or failed settlements, and a repeated
 * settlement, leave the tables exactly as they were.
 */
package com.zennoro.su;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.wat.core.dal.DxNormalDataManager;

import host.HisHost;

/**
 * 门诊结算（不经医保）：卡 K001、就诊 M001，西药处方 CF001（Y001 分两批次、Y002）、检查 JC001、科室记账 KJ001，
 * 数据见 his-data.sql；每个测试前重建库。
 */
class HisJsUtilTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so each helper's
	 * short-lived connection and the code under test see the same data.
	 */
	static final String URL = "jdbc:h2:mem:histest;MODE=Oracle;DB_CLOSE_DELAY=-1";
	/**
	 * The three orders of visit M001, in the order passed to settlement.
	 */
	static final List<String> ALL = List.of("JC001", "CF001", "KJ001");

	/**
	 * System properties his.db.url and his.data are set once before all tests and removed after
	 * them.
	 */
	@BeforeAll
	static void props() {
		System.setProperty("his.db.url", URL);
		System.setProperty("his.data", "src/test/resources/his-data.sql");
	}

	@AfterAll
	static void clear() {
		System.clearProperty("his.db.url");
		System.clearProperty("his.data");
	}

	@BeforeEach
	void reset() throws Exception {
		// Dropping every object first gives HisHost.prepare an empty database, so rows written or
		// changed by an earlier test never carry over.
		sql("DROP ALL OBJECTS");
		HisHost.prepare();
	}

	static void sql(String... statements) throws Exception {
		try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement()) {
			for (String st : statements) {
				s.execute(st);
			}
		}
	}

	/** 查询结果：行以 ";" 分隔，列以 "," 分隔。 */
	static String q(String select) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection(URL); ResultSet rs = c.createStatement().executeQuery(select)) {
			while (rs.next()) {
				List<String> cols = new ArrayList<String>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					Object v = rs.getObject(i);
					// BigDecimal is normalized so 13.00 prints as "13" and 100 (stripped to 1E+2)
					// still prints as "100"; other values use String.valueOf, so SQL NULL shows as
					// "null".
					cols.add(v instanceof java.math.BigDecimal ? ((java.math.BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v));
				}
				rows.add(String.join(",", cols));
			}
		}
		return String.join(";", rows);
	}

	/** 结算写到的所有表的快照，用于“库未变”。 */
	static String state() throws Exception {
		// Joins stock quantities, row counts, card spending and charged flags with "|", so a write
		// to any of these tables changes the string.
		return q("select 库存流水, 库存数量 from 库存药品 order by 库存流水") + "|" + q("select count(*) from 门诊处方表") + "|"
				+ q("select count(*) from 门诊处方明细表") + "|" + q("select count(*) from 一卡通花费流水") + "|" + q("select count(*) from 库存销售记录表")
				+ "|" + q("select 已花费金额 from 一卡通业务") + "|" + q("select 是否收费 from 门诊医嘱西中成处方明细表 union all select 是否收费 from 门诊医嘱辅助检查表");
	}

	/**
	 * Values of one grid column, row by row, joined with ",".
	 */
	static String col(DxNormalDataManager d, String col) {
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < d.getRowCount(); i++) {
			values.add(d.getColumnValueAsString(i, col));
		}
		return String.join(",", values);
	}

	/**
	 * PC listing of the visit: lines, fees by category and prescriptions. Western drugs total
	 * 33.0, which is Y001's two boxes at 12.50 plus Y002's 8.
	 */
	@Test
	void jshqForPcListsTheVisit() throws Exception {
		Object[] r = HisJsUtil.jshqForPC("K001", "M001", "0");
		DxNormalDataManager dbgrid2 = (DxNormalDataManager) r[0], dbgrid3 = (DxNormalDataManager) r[2];
		assertEquals("JC001,CF001,CF001,KJ001", col(dbgrid2, "cfh"));
		assertEquals("0,0,0,0", col(dbgrid2, "fybz"));
		assertEquals("1,0,0,2", col(dbgrid2, "lb"));
		assertEquals("1,2,1,1", col(dbgrid2, "sl"));
		assertEquals("检查费,西药费,治疗费", col(dbgrid3, "fylb"));
		assertEquals("20,33.0,5", col(dbgrid3, "je"));
		assertEquals("JC001,CF001,KJ001", col((DxNormalDataManager) r[3], "处方号"));
		assertEquals("0", r[4]);
		assertEquals("示例县人民医院", r[6]);
		assertEquals("李医生", r[7]);
		assertEquals(List.of("急性上呼吸道感染"), r[9]);
		// lb "1" 取村卫生室的挂号
		sql("INSERT INTO 用户表 (USERACCOUNT, CHOSCODE, NAME) VALUES ('doc09', 'H001', '赵医生')",
				"INSERT INTO 村门诊挂号登记表 (卡流水, 门诊号, CHOSCODE, 接诊医生, 就诊时间) VALUES ('K001', 'M001', 'H001', 'doc09', TIMESTAMP '2024-05-01 08:30:00')");
		// With "1", the doctor and visit time come from the village registration rows inserted
		// above.
		r = HisJsUtil.jshqForPC("K001", "M001", "1");
		assertEquals("赵医生", r[7]);
		assertEquals("2024-05-01 08:30:00", r[8]);
	}

	@Test
	void jshqForPhoneRepricesAtHighestBatch() throws Exception {
		JSONObject json = HisJsUtil.jshqForPhone("K001", "M001", "0");
		JSONArray cflist = json.getJSONArray("cflist");
		assertEquals(3, cflist.length());
		JSONObject cf = cflist.getJSONObject(1);
		assertEquals("CF001", cf.getString("cfh"));
		assertEquals("西成药", cf.getString("cflx"));
		// Y001 两盒：批次 1（12.50）只剩 1 盒，第二盒取批次 2（13.00），按 13.00 计
		assertEquals("26.00", cf.getJSONArray("cfmx").getJSONObject(0).getString("ypje"));
		assertEquals("口服", cf.getJSONArray("cfmx").getJSONObject(0).getString("yf"));
		// 34.00 is Y001's 26.00 plus Y002's 8.00, and the total 59.00 below adds JC001's 20 and
		// KJ001's 5.
		assertEquals("34.00", cf.getString("je"));
		assertEquals("辅助检查", cflist.getJSONObject(0).getString("cflx"));
		assertEquals("科室记账", cflist.getJSONObject(2).getString("cflx"));
		assertEquals("59.00", json.getString("zje"));
		assertEquals("李医生", json.getString("jzys"));
		assertEquals("急性上呼吸道感染", json.getJSONArray("jblist").getString(0));
	}

	/**
	 * The unpaid 58.00 is 20 + 33 + 5, priced as on the PC listing rather than the phone's 59.00.
	 * With the recharge total cut to 50, the shortfall is 58 − 50 = 8.00.
	 */
	@Test
	void yjsResponseForPhoneComparesUnpaidWithBalance() throws Exception {
		JSONObject json = HisJsUtil.yjsResponseForPhone("K001", ALL, "0", "0", "M001");
		assertEquals("成功", json.getString("text"));
		assertEquals("58.00", json.getString("wzfje"));
		assertEquals(500, json.getDouble("kye"));
		assertEquals("0.00", json.getString("hxzf"));
		sql("UPDATE 一卡通业务 SET 充值总金额 = 50");
		json = HisJsUtil.yjsResponseForPhone("K001", ALL, "0", "0", "M001");
		assertEquals("卡内余额不足,还需缴纳：8.00元", json.getString("text"));
		assertEquals("8.00", json.getString("hxzf"));
	}

	/**
	 * Settling all three orders takes Y001's batch 1 from 1 to 0 and the second box from batch 2,
	 * both priced at 13. The card's spending becomes 34 + 20 + 5 = 59.
	 */
	@Test
	void jszxForPcSettlesOnceInOneTransaction() throws Exception {
		assertArrayEquals(new String[] { "0", "结算成功" }, HisJsUtil.jszxForPC("K001", ALL, "", "sfy01", "M001", "0"));
		assertEquals("1,0;2,9;3,100;4,4", q("select 库存流水, 库存数量 from 库存药品 order by 库存流水"));
		assertEquals("CF001,Y001,1,13,13,1;CF001,Y001,1,13,13,2;CF001,Y002,1,8,8,4;JC001,J001,1,20,20,J001;KJ001,Z001,1,5,5,Z001",
				q("select 处方号, 编码, 数量, 价格, 金额, 药品辅助编码 from 门诊处方明细表 order by 处方号, 自动编码"));
		assertEquals("CF001,34,sfy01;JC001,20,sfy01;KJ001,5,sfy01", q("select 处方号, 总金额, 操作员 from 门诊处方表 order by 处方号"));
		assertEquals("Y001,1,-1,sfy01;Y001,2,-1,sfy01;Y002,4,-1,sfy01", q("select 药品编号, 库存流水, 数量, 操作人 from 库存销售记录表 order by 自动编号"));
		assertEquals("CF001,34;JC001,20;科室记账,5", q("select 类型, 花费金额 from 一卡通花费流水 order by 类型"));
		assertEquals("59", q("select 已花费金额 from 一卡通业务"));
		assertEquals("1;1;1;1;1;1", q("select 是否收费 from 门诊医嘱西中成处方表 union all select 是否收费 from 门诊医嘱西中成处方明细表 union all select"
				+ " 是否收费 from 门诊医嘱辅助检查表 union all select 是否收费 from 门诊医嘱辅助检查明细表 union all select 是否收费 from 门诊医嘱科室记账表"));
		// 已收费的明细从门诊处方明细表读回，同价的两批合为一行；再结一次不再扣费
		DxNormalDataManager dbgrid2 = (DxNormalDataManager) HisJsUtil.jshqForPC("K001", "M001", "0")[0];
		assertEquals("1,1,1,1", col(dbgrid2, "fybz"));
		assertEquals("20,26,8,5", col(dbgrid2, "je"));
		String settled = state();
		// A second run still returns "0" but must leave every snapshot table unchanged.
		assertEquals("0", HisJsUtil.jszxForPC("K001", ALL, "", "sfy01", "M001", "0")[0]);
		assertEquals(settled, state());
	}

	/**
	 * Phone settlement of JC001 alone records operator app01 and leaves the western-drug order
	 * uncharged.
	 */
	@Test
	void jszxForPhoneSettlesAsAppCashier() throws Exception {
		JSONObject json = HisJsUtil.jszxForPhone("K001", List.of("JC001"), "0", "0", "M001");
		assertEquals("0", json.getString("msg_code"));
		assertEquals("结算成功", json.getString("msg_text"));
		assertEquals("JC001,20,app01", q("select 处方号, 总金额, 操作员 from 门诊处方表"));
		assertEquals("20", q("select 已花费金额 from 一卡通业务"));
		assertEquals("0", q("select 是否收费 from 门诊医嘱西中成处方表"));
		// 没有可结医嘱的就诊：不抛异常，什么也不写
		String before = state();
		// Visit M009 has no payable orders, so the call succeeds and writes nothing.
		assertEquals("0", HisJsUtil.jszxForPhone("K001", List.of("CF001"), "0", "0", "M009").getString("msg_code"));
		assertEquals(before, state());
	}

	/**
	 * Three rejections before any write. First, batch 2 is emptied, so Y001's two boxes cannot be
	 * covered. Second, the examination order is marked as already reported. Third, the doctor has
	 * no identity number. Each restoring update clears the previous case before the next one is
	 * tried.
	 */
	@Test
	void checkedFailuresLeaveTheDatabaseAsItWas() throws Exception {
		String before = state();
		sql("UPDATE 库存药品 SET 库存数量 = 0 WHERE 库存流水 = '2'");
		String[] r = HisJsUtil.jszxForPC("K001", ALL, "", "sfy01", "M001", "0");
		assertArrayEquals(new String[] { "1", "药品编号：Y001；药品名称：阿莫西林胶囊库存数量不足！" }, r);
		sql("UPDATE 库存药品 SET 库存数量 = 10 WHERE 库存流水 = '2'", "UPDATE 门诊医嘱辅助检查表 SET 上报流水 = 'SB01'");
		JSONObject json = HisJsUtil.jszxForPhone("K001", ALL, "0", "0", "M001");
		assertEquals("1", json.getString("msg_code"));
		assertEquals("已经结报的数据不允许再次结报！请检查.", json.getString("msg_text"));
		sql("UPDATE 门诊医嘱辅助检查表 SET 上报流水 = NULL", "UPDATE 用户表 SET IDENTITY_ID = NULL WHERE USERACCOUNT = 'doc01'");
		r = HisJsUtil.jszxForPC("K001", ALL, "", "sfy01", "M001", "0");
		assertEquals("1", r[0]);
		assertTrue(r[1].endsWith("未认证身份证,请先去完善个人信息。 "), r[1]);
		// None of the three rejected calls changed the tables.
		assertEquals(before, state());
	}

	@Test
	void failureInsideTheTransactionRollsBack() throws Exception {
		// 同一批次两行：库存回写改到两行而不是一行，整笔回滚
		sql("INSERT INTO 库存药品 SELECT * FROM 库存药品 WHERE 库存流水 = '4'");
		String before = state();
		// This failure shows only as the generic message, and the snapshot confirms nothing was
		// committed.
		assertArrayEquals(new String[] { "1", "结算失败" }, HisJsUtil.jszxForPC("K001", ALL, "", "sfy01", "M001", "0"));
		assertEquals(before, state());
	}

	@Test
	void ordersPastTheirValidDaysAreLeftOut() throws Exception {
		// 检查有效 7 天，JC001 开于 10 天前：手机端不列出，PC 端列出但不结算
		sql("UPDATE 门诊医嘱辅助检查表 SET 开单时间 = SYSDATE - 10");
		assertEquals("CF001,KJ001", HisJsUtil.jshqForPhone("K001", "M001", "0").getJSONArray("cflist").toList().stream()
				.map(o -> ((java.util.Map<?, ?>) o).get("cfh").toString()).reduce((a, b) -> a + "," + b).get());
		// Settling all three still returns "0", charging CF001 and KJ001 while JC001 stays
		// uncharged.
		assertEquals("0", HisJsUtil.jszxForPC("K001", ALL, "", "sfy01", "M001", "0")[0]);
		assertEquals("CF001;KJ001", q("select 处方号 from 门诊处方表 order by 处方号"));
		assertEquals("0", q("select 是否收费 from 门诊医嘱辅助检查表"));
	}

	@Test
	void gethfjeSumsTheFiveSpendings() throws Exception {
		// Settles JC001 first so that outpatient spending is 20.
		HisJsUtil.jszxForPC("K001", List.of("JC001"), "", "sfy01", "M001", "0");
		sql("INSERT INTO 住院登记表 VALUES ('Z01', 'H001', 'K001', '1'), ('Z02', 'H001', 'K001', '0')",
				"INSERT INTO 押金表 VALUES ('Z01', 'H001', 100)", "INSERT INTO 住院处方明细表 VALUES ('Z02', 'H001', 30)",
				"INSERT INTO 一卡通花费流水 (卡流水, 类型, 花费金额, 门诊或住院) VALUES ('K001', '体检', 15, '体检'), ('K001', '卡押金暂扣', 10, '门诊')");
		// 门诊 20 + 在院押金 100 + 出院住院费 30 + 体检 15 + 卡押金 10
		assertEquals(175f, HisJsUtil.gethfje("K001", "1", "3201000000000001", "H001"));
		// These two calls give 165, which is 175 − 10; among the five amounts, only the
		// card-deposit entry equals 10.
		assertEquals(165f, HisJsUtil.gethfje("K001", "4", "3201000000000001", "H001"));
		assertEquals(165f, HisJsUtil.gethfje("K001", "1", "320100001", "H001"));
	}

	@Test
	void findMobanTakesTheHospitalsTemplateOrTheDefault() {
		// H001 gets its own template on A5 paper, while H002 gets the default on A4.
		assertArrayEquals(new String[] { "js0", "/report/jsms0.jasper", "A5", "0", "/report/logo.png", "1" }, HisJsUtil.findMoban("jsms", "H001"));
		assertArrayEquals(new String[] { "js0", "/report/jsms0.jasper", "A4", "0", "/report/logo.png", "1" }, HisJsUtil.findMoban("jsms", "H002"));
	}
}

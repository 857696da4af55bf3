/*
 * Tests Utils helpers on a private in-memory H2 database in Oracle mode: template lookup, the
 * yearly sequence for Hainan insurance log numbers, discounts under a contract, filling the
 * settlement map in jsbefore, log numbers, date formatting and empty-string checks. The seed rows
 * are inserted once before all tests. Tests that write data check only rows they write themselves.
 * Database access goes through plain JDBC helpers here, and through the data access objects
 * obtained from DaoCreator.
 */
package com.zennoro.su;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wat.core.config.DaoCreator;
import com.wat.core.dal.DxNormalDataManager;

import host.HisHost;

/**
 * Utils：模板、结算准备、流水号、签约优惠，在本测试自己的 H2 库上。
 */
class UtilsTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so data inserted
	 * once stays for every test.
	 */
	static final String URL = "jdbc:h2:mem:utilstest;MODE=Oracle;DB_CLOSE_DELAY=-1";

	@BeforeAll
	static void data() throws Exception {
		// Set before prepare so the host builds its schema in this database.
		System.setProperty("his.db.url", URL);
		HisHost.prepare();
		sql("insert into 打印模板表 values ('js2','jsms','/m/js2.jasper','A5','1','/p/js2.png','0','0')",
				"insert into 打印模板表 values ('js0','jsms','/m/js0.jasper','A5','1','','0','0')",
				"insert into 打印模板表 values ('mr','jsms','/m/mr.jasper','A4','0','/p/mr.png','1','1')",
				"insert into 院内处方打印设置表 values ('H001','js2','A4','','0')",
				"insert into 院内处方打印设置表 values ('H003','js0','','','0')",
				"insert into 字典表 values ('8686','A4','A4纸')", "insert into 字典表 values ('8686','A5','A5纸')",
				"insert into 一卡通业务 (流水号, CHOSCODE, 卡编码, 卡状态, 病人类型, 病人姓名, 病人年龄, 健康档案标识符, 农合号, 有效证件号码, 联系电话) "
						+ "values ('K001','H001','C001','1','3','张三','40','DA001','NH001','320100198601011234','13900000000')",
				"insert into 一卡通业务 (流水号, CHOSCODE, 健康档案标识符) values ('K002','H001','DA002')",
				"insert into 医院参数综合设置 (CHOSCODE, 医生扣费模式, 门诊综合发药有效天数, JSWRITEADDRESS) values ('H001','1',3,'http://127.0.0.1:9/hn')",
				"insert into 医疗机构表 values ('H001','第一医院','H000','ZY001','LIC001')",
				"insert into 用户表 (USERACCOUNT, CHOSCODE, USERID, NAME, 所属科室, ADDRESS) values ('U01','H001','1','李收费','D01','前台')",
				"insert into 用户表 (USERACCOUNT, CHOSCODE, NAME) values ('DR01','H001','王医生')",
				"insert into 科室表 values ('D01','H001','门诊收费处')",
				"insert into 门诊挂号登记表 values ('K001','M001','H001','DR01',timestamp '2026-12-17 08:30:00')",
				"insert into 门诊医嘱疾病表 (CHOSCODE, 卡流水, 门诊号, ICD10, 疾病名称, 疾病类型) values ('H001','K001','M001','I10','高血压','1')",
				"insert into 签约项目明细表 values (1,'H001','DA001','高血压包','N01','',1,15,0,'CP1','1','',date '2020-01-01',date '2099-01-01')",
				"insert into 签约项目明细表 values (2,'H001','DA002','随访包','N02','',0,0,2,'CP2','1','',date '2020-01-01',date '2099-01-01')",
				"insert into 签约项目明细表 values (3,'H001','DA002','随访包','N02','',0,0,3,'CP2','2','',date '2020-01-01',date '2099-01-01')");
	}

	/**
	 * All statements run on one connection in auto-commit, so each takes effect before the next.
	 */
	static void sql(String... statements) throws Exception {
		try (Connection conn = DriverManager.getConnection(URL)) {
			for (String s : statements) {
				conn.createStatement().execute(s);
			}
		}
	}

	/**
	 * Returns the first column of each row as strings, in query order.
	 */
	static List<String> column(String query) throws Exception {
		List<String> values = new ArrayList<String>();
		try (Connection conn = DriverManager.getConnection(URL); ResultSet rs = conn.createStatement().executeQuery(query)) {
			while (rs.next()) {
				values.add(rs.getString(1));
			}
		}
		return values;
	}

	static DxNormalDataManager card(String kls) {
		// Loads the card row for the given card serial into the card data access object.
		DxNormalDataManager yktlsdao = DaoCreator.getNormalDao("yktlsdao");
		yktlsdao.reload(new Object[] { kls });
		return yktlsdao;
	}

	@Test
	void findMobanPrefersTheHospitalsPaperAndFallsBackToTheDefaultTemplate() {
		// 院内设置 PT=A4 优先；PD 为空则取模板自己的打印方向
		assertArrayEquals(new String[] { "js2", "/m/js2.jasper", "A4纸", "1", "/p/js2.png", "0" }, Utils.findMoban("jsms", "H001"));
		// H009 has no setting, so the mr template is returned with its own paper and flags.
		assertArrayEquals(new String[] { "mr", "/m/mr.jasper", "A4纸", "0", "/p/mr.png", "1" }, Utils.findMoban("jsms", "H009"));
	}

	@Test
	void getMaxHnYbJyLshStartsAt1000AndCounts() throws Exception {
		// The first number of the sequence is 1000 and the next 1001; the store keeps only the
		// latest, as "YB|1001".
		assertArrayEquals(new String[] { "1", "1000" }, Utils.getMaxHnYbJyLsh("H001", "YB"));
		assertArrayEquals(new String[] { "1", "1001" }, Utils.getMaxHnYbJyLsh("H001", "YB"));
		assertEquals(List.of("YB|1001"), column("select 条码号 from 条码记录表 where 前缀='YB'"));
		// 前缀超出列宽，保存失败
		assertEquals("-1", Utils.getMaxHnYbJyLsh("H001", "X".repeat(60))[0]);
	}

	@Test
	void contractExecutionDiscountsByRatioOrByFreeCounts() throws Exception {
		// The current time falls inside every contract's validity dates.
		java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
		DxNormalDataManager qyxmmxdao = DaoCreator.getNormalDao("qyxmmxdao");
		qyxmmxdao.reload(new Object[] { "H001", "DA001", now });
		DxNormalDataManager qyxmzxmxdao = DaoCreator.getNormalDao("qyxmzxmxdao");
		qyxmzxmxdao.reload();
		// 优惠比例 15%：200 - 200*0.15
		assertEquals("170.00", Utils.contractExecution(qyxmmxdao, "N01", qyxmzxmxdao, "2", "100", "200", "A1", "K001", "H001", card("K001")));
		// 没有该项目的签约：金额不变
		assertEquals("200", Utils.contractExecution(qyxmmxdao, "N99", qyxmzxmxdao, "2", "100", "200", "A2", "K001", "H001", card("K001")));

		// 免费次数 2+3，数量 4：全免，第一行用完，第二行剩 1
		DxNormalDataManager free = DaoCreator.getNormalDao("qyxmmxdao");
		free.reload(new Object[] { "H001", "DA002", now });
		// Free counts 2 and 3 cover all 4 units. The first row is used up and the second keeps 3 -
		// 2 = 1.
		assertEquals("0", Utils.contractExecution(free, "N02", qyxmzxmxdao, "4", "10", "40", "A3", "K002", "H001", card("K002")));
		// Both changes are only in the data access objects until committed; the queries below read
		// the database.
		assertTrue(qyxmzxmxdao.commit() && free.commit());
		assertEquals(List.of("0", "1"), column("select 免费次数 from 签约项目明细表 where 健康档案标识符='DA002' order by PKEY"));
		// Each execution writes a record: A1 with ratio 15, and A3 once per contract row used.
		assertEquals(List.of("A1 15 2 1", "A3 0 2 1", "A3 0 2 2"),
				column("select AUTOCODE||' '||DISCOUNTS_RATIO||' '||DISCOUNTS_NUMBER||' '||CHARGE_TYPE from HIS_CONTRACT_PROJECT order by PKEY"));

		// 免费次数多于数量之外的部分按单价收费：数量 6，剩余免费 1
		free.reload(new Object[] { "H001", "DA002", now });
		// Six units with one free left: 5 are charged at 10, giving 50.
		assertEquals("50", Utils.contractExecution(free, "N02", qyxmzxmxdao, "6", "10", "60", "A4", "K002", "H001", card("K002")));
	}

	@Test
	void jsbeforeFillsTheSettlementMapAndTheTemplateSetsTheMode() {
		HashMap<String, Object> paramap = new HashMap<String, Object>();
		paramap.put("kls", "K001");
		// Fills the map from the hospital, user, department, visit, diagnosis and parameter rows
		// for H001.
		Utils.jsbefore(paramap, "H001", card("K001"), "U01", "李收费", "M001", "11", "0");
		assertEquals("第一医院", paramap.get("chosname"));
		assertEquals("LIC001", paramap.get("license"));
		assertEquals("C001", paramap.get("kbm"));
		assertEquals("门诊收费处", paramap.get("userks"));
		assertEquals("前台", paramap.get("address"));
		assertEquals("王医生", paramap.get("jzys"));
		// The registration timestamp is formatted to the second.
		assertEquals("2026-12-17 08:30:00", paramap.get("jzsj"));
		assertEquals(List.of("高血压"), paramap.get("jblist"));
		assertEquals(3, paramap.get("mzypyxts"));
		assertEquals("http://127.0.0.1:9/hn", paramap.get("hnurl"));
		// js2 模板，自费病人（病人类型 3）
		assertEquals("2", paramap.get("jsms"));
		assertEquals("1", paramap.get("bxlx"));
		assertEquals("1", paramap.get("ismzjsmzh"));
		assertEquals("13900000000", paramap.get("lxdh"));

		HashMap<String, Object> js0 = new HashMap<String, Object>();
		js0.put("kls", "K001");
		// H003 uses js0, giving mode "1" and bxlx "0".
		Utils.jsbefore(js0, "H003", card("K001"), "U01", "李收费", "M001", "11", "1");
		assertEquals("1", js0.get("jsms"));
		assertEquals("0", js0.get("bxlx"));
		assertEquals("1", js0.get("ismzjsmzh"));
		// No address is put in the map for this call.
		assertFalse(js0.containsKey("address"));
		assertEquals("NH001", js0.get("ylzh"));
		// 九位的卡编码即医疗证号
		DxNormalDataManager nine = card("K001");
		// A nine-digit card code is taken as the medical-card number in place of the rural number.
		nine.setColumnValue("卡编码", "320100009");
		Utils.jsbefore(js0, "H003", nine, "U01", "李收费", "M001", "11", "1");
		assertEquals("320100009", js0.get("ylzh"));
	}

	@Test
	void logNumbersDatesAndEmptyStrings() throws Exception {
		// The log number is 23 digits.
		assertTrue(Utils.getThirdLogNo().matches("\\d{23}"));
		long time = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-17 08:30").getTime();
		assertEquals("202612170830", Utils.format(time, "yyyyMMddHHmm"));
		// A pattern with the illegal letter q makes format return "" instead of throwing.
		assertEquals("", Utils.format(time, "bad pattern q"));
		// The literal "null" counts as empty, as do null and ""; "0" does not.
		assertTrue(Utils.isNullString(null) && Utils.isNullString("") && Utils.isNullString("null"));
		assertFalse(Utils.isNullString("0"));
	}
}

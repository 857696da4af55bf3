/*
 * Settles through the Jiangsu template js0 by calling JsHnJsUtil.entrance with the maps HIS would
 * pass, against an H2 database rebuilt from hn-data.sql and a local Jiangsu gateway stub. jsczbz 0
 * lists and reprices, 1 checks the invoice and pre-settles (through the gateway for the rural
 * card, locally for self-pay), and 2 takes the cash, charges locally and writes the settlement.
 * The entrance and parastr helpers are static and reused by the other settlement test classes.
 * Each test starts from a fresh database and stub, and the stub's URL is passed in webjsserver.
 */
package com.zennoro.su;

import static com.zennoro.su.HisJsUtilTest.col;
import static com.zennoro.su.HisJsUtilTest.q;
import static com.zennoro.su.HisJsUtilTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
 * 江苏模板 js0 下的结算，数据见 hn-data.sql：卡 K001（张三，农合证 320100001，基金付六成）就诊 M001，
 * 取 CF001（Y001 两盒 25、Y002 一盒 8）与 JC001（20），共 53.00；自费卡 K002（李四）就诊 M002，
 * CF002（Y002 四盒 32）与 KJ002（10），共 42.00；收费员 sfy01 有发票 FP0001、FP0002。江苏农合网关替身在本机。
 */
class JsHnJsUtilTest {
	/**
	 * Per-test stub; a new instance and port come from each reset.
	 */
	JsGatewayServer server;

	@BeforeAll
	static void props() {
		System.setProperty("his.db.url", HisJsUtilTest.URL);
		System.setProperty("his.data", "src/test/resources/hn-data.sql");
	}

	@AfterAll
	static void clear() {
		System.clearProperty("webjsserver");
		System.clearProperty("his.db.url");
		System.clearProperty("his.data");
	}

	@BeforeEach
	void reset() throws Exception {
		sql("DROP ALL OBJECTS");
		HisHost.prepare();
		server = JsGatewayServer.start(0);
		System.setProperty("webjsserver", server.getUrl());
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	/**
	 * Both visits name their prescriptions as one comma-separated string, which entrance turns
	 * into a list.
	 */
	static final String[] JIANGSU = { "kls", "K001", "mzh", "M001", "cfhlist", "CF001,JC001" };
	static final String[] SELFPAY = { "kls", "K002", "mzh", "M002", "cfhlist", "CF002,KJ002" };

	/** 如 HIS 所调：就诊与 pairs 的键值成对，cfhlist 为逗号分隔的处方号，交给入口时是 ArrayList。 */
	@SuppressWarnings("unchecked")
	static Map<String, Object> entrance(String[] visit, String... pairs) {
		// Defaults first; the visit pairs and then the extra pairs are applied after them, so
		// later keys win.
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("useraccount", "sfy01");
		m.put("username", "王收费");
		for (String[] kv : new String[][] { visit, pairs }) {
			for (int i = 0; i < kv.length; i += 2) {
				// Only cfhlist becomes an ArrayList; every other value stays a string.
				m.put(kv[i], kv[i].equals("cfhlist") ? new ArrayList<String>(Arrays.asList(kv[i + 1].split(","))) : kv[i + 1]);
			}
		}
		Object r = JsHnJsUtil.entrance(m);
		return r instanceof JSONObject ? ((JSONObject) r).toMap() : (Map<String, Object>) r;
	}

	/** 前一次应答的 paramap，作下一次调用的 parastr。 */
	@SuppressWarnings("unchecked")
	static String parastr(Map<String, Object> answer) {
		// Wraps the answer's paramap as {"paramap":{...}}, the form the next step expects in
		// parastr.
		return new JSONObject().put("paramap", new JSONObject((Map<String, Object>) answer.get("paramap"))).toString();
	}

	@Test
	void emptyCardSerialIsRefused() {
		// With no jsczbz at all, the empty card serial is refused.
		Map<String, Object> r = entrance(new String[] { "kls", "" });
		assertEquals("1", r.get("errcode"));
		assertEquals("卡流水不能为空", r.get("errmsg"));
	}

	@Test
	void listingRepricesDrugsFromStock() throws Exception {
		sql("UPDATE 库存药品 SET 零售单价 = 13 WHERE 库存流水 = '2'");
		Map<String, Object> r = entrance(JIANGSU, "jsczbz", "0");
		assertEquals("JC001,CF001,KJ001", col((DxNormalDataManager) r.get("dbgrid1"), "处方号"));
		// Y001 两盒要取批次 1、2，按其中最高零售价 13 计
		DxNormalDataManager dbgrid2 = (DxNormalDataManager) r.get("dbgrid2");
		assertEquals("J001,Y001,Y002,Z001", col(dbgrid2, "bm"));
		// Y001's two boxes span batches 1 and 2, so both are priced at the higher 13: 26.00.
		// dbgrid3 then sums Y001 and Y002 as 26 + 8 = 34.
		assertEquals("20,26.00,8.00,5", col(dbgrid2, "je"));
		assertEquals("20,34.00,5", col((DxNormalDataManager) r.get("dbgrid3"), "je"));
		// The phone total follows the repriced listing: 20 + 26 + 8 + 5 = 59.00.
		assertEquals("59.00", entrance(JIANGSU, "jsczbz", "0", "isphone", "1").get("zje"));
	}

	@Test
	void selfPayChecksThenChargesLocally() throws Exception {
		// doc01 holds no purchased invoice.
		assertEquals("当前操作员无购进发票,请先去申领发票!", entrance(SELFPAY, "jsczbz", "1", "useraccount", "doc01").get("errmsg"));
		Map<String, Object> yjs = entrance(SELFPAY, "jsczbz", "1");
		assertEquals("0", yjs.get("errcode"));
		@SuppressWarnings("unchecked")
		Map<String, Object> p = (Map<String, Object>) yjs.get("paramap");
		// Self-pay has no fund share, so the amount due and the personal sum both equal the 42.00
		// total.
		assertEquals("FP0001,42.00,42.00", p.get("fphm") + "," + p.get("ysje") + "," + p.get("SUM32"));
		// 40 is below 42 and refused; 50 is accepted below.
		assertEquals("实收金额不能小于应收金额,请重新输入", entrance(SELFPAY, "jsczbz", "2", "ssje", "40", "parastr", parastr(yjs)).get("errmsg"));
		assertEquals("门诊收费成功", entrance(SELFPAY, "jsczbz", "2", "ssje", "50", "parastr", parastr(yjs)).get("errmsg"));
		// 同一状态再收一次：发票已用，不再收费、不再开票
		assertEquals("发票错误，请重新进行打印", entrance(SELFPAY, "jsczbz", "2", "ssje", "50", "parastr", parastr(yjs)).get("errmsg"));
		assertEquals("CF002,32,FP0001;KJ002,10,FP0001", q("select 处方号, 实收金额, 发票号码 from 门诊处方表 order by 处方号"));
		assertEquals("Y002,4;Z001,2", q("select 编码, 数量 from 门诊处方明细表 order by 编码"));
		// The four Y002 boxes have come out of stock.
		assertEquals("6", q("select 库存数量 from 库存药品 where 药品编号 = 'Y002'"));
		assertEquals("3,42,K002,0", q("select 发票状态, 发票金额, 卡流水, BRLX from 统一购进门诊发票 where 发票号码 = 'FP0001'"));
		assertEquals("门诊普通,42,0,42", q("select 补偿类型, 个人现金支付, 基金支付金额, 总费用 from 农合结算表"));
		assertEquals("42", q("select 已花费金额 from 一卡通业务 where 流水号 = 'K002'"));
		// K002's spent sum equals the 42 charged.
		assertEquals(42f, JsHnJsUtil.gethfje("K002", "1", "3201000000000002", "H001"));
	}

	@Test
	void phoneGetsTheAmountsDue() {
		// 自费（iszf）不报销：卡余额 100，未付 42
		Map<String, Object> r = entrance(SELFPAY, "jsczbz", "1", "isphone", "1", "iszf", "1");
		assertEquals("0,42.00,0.00,100.0", r.get("code") + "," + r.get("wzfje") + "," + r.get("kbxje") + "," + r.get("kye"));
		@SuppressWarnings("unchecked")
		HashMap<String, Object> paramap = (HashMap<String, Object>) entrance(SELFPAY, "jsczbz", "0", "iszf", "1");
		assertEquals(r, JsHnJsUtil.doyjsForPhone(paramap).toMap());
		// 找不到的卡：卡信息错误
		paramap.put("kls", "K999");
		JSONObject unknown = JsHnJsUtil.doyjsForPhone(paramap);
		assertEquals("1,卡信息错误.", unknown.get("code") + "," + unknown.get("text"));
	}

	@Test
	void jiangsuPreSettlesThenSettlesAndCharges() throws Exception {
		Map<String, Object> yjs = entrance(JIANGSU, "jsczbz", "1");
		@SuppressWarnings("unchecked")
		Map<String, Object> p = (Map<String, Object>) yjs.get("paramap");
		// 53.00 的六成由基金付；累计补偿次数在 SUM08，病种说明在 bz
		assertEquals("53.00,31.80,21.20,1,,FP0001", p.get("SUM31") + "," + p.get("SUM01") + "," + p.get("SUM32") + ","
				+ p.get("SUM08") + "," + p.get("bz") + "," + p.get("fphm"));
		// The bill date is today's date in ISO form.
		assertEquals(java.time.LocalDate.now().toString(), p.get("kdsj"));
		// 备注里的一般诊疗费补偿与本次合作医疗补偿各取其一项
		JSONObject state = new JSONObject(parastr(yjs));
		state.getJSONObject("paramap").put("bz", "一般诊疗费补偿8.00元;本次合作医疗补偿(31.80)元;大病补偿(0.00)元;");
		Map<String, Object> r = entrance(JIANGSU, "jsczbz", "2", "ssje", "30", "parastr", state.toString());
		assertEquals("门诊收费成功", r.get("errmsg"));
		assertEquals("320100001,21.2,31.8,53,1,FP0001,8,31.8",
				q("select 农合证号, 个人现金支付, 基金支付金额, 总费用, TOTAL_COMPENSATION_NUMBER, 发票号码, 一般诊疗费报销, FARMERS_COMPENSATION from 农合结算表"));
		// The card records the 31.8 paid by the fund and 53 spent.
		assertEquals("521.2,31.8,53", q("select 充值总金额, 农合结算金额, 已花费金额 from 一卡通业务 where 流水号 = 'K001'"));
		assertEquals("CF001,33,FP0001;JC001,20,FP0001", q("select 处方号, 实收金额, 发票号码 from 门诊处方表 order by 处方号"));
	}

	@Test
	void selectedPrescriptionWithAnUnbilledChargedDetailIsRefused() throws Exception {
		// A detail marked as charged while its prescription has no charge row makes the selection
		// invalid.
		sql("UPDATE 门诊医嘱西中成处方明细表 SET 是否收费 = '1' WHERE 处方号 = 'CF001'");
		assertEquals("选择报销的处方存在异常数据，请联系管理员。", entrance(JIANGSU, "jsczbz", "1").get("errmsg"));
	}

	@Test
	void failureAfterTheGatewayAnswersIsAnswered() throws Exception {
		// 登记应答之后的明细上传查不了福建医保药品表：应答出错，而不是一直等下去
		sql("DROP TABLE 福建医保药品表");
		Map<String, Object> r = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> entrance(JIANGSU, "jsczbz", "1"));
		assertEquals("1", r.get("errcode"));
		assertTrue(((String) r.get("errmsg")).startsWith("处理接口返回出错"), (String) r.get("errmsg"));
	}

	@Test
	void jiangsuWithoutInvoiceClearsTheUpload() throws Exception {
		Map<String, Object> r = entrance(JIANGSU, "jsczbz", "1", "useraccount", "doc01");
		assertEquals("1", r.get("errcode"));
		assertEquals("当前操作员无购进发票,请先去申领发票!", r.get("errmsg"));
		// 手机端（APP 收费员）没有发票时同样答复这一失败，而非金额汇总的成功
		sql("UPDATE 统一购进门诊发票 SET 发票状态 = '3' WHERE 领用人 = 'app01'");
		assertEquals("1", entrance(JIANGSU, "jsczbz", "1", "isphone", "1").get("errcode"));
	}

	@Test
	void failedLocalChargeReversesTheGatewaySettlement() throws Exception {
		Map<String, Object> yjs = entrance(JIANGSU, "jsczbz", "1");
		// With no Y002 stock the local charge after the gateway settlement fails.
		sql("UPDATE 库存药品 SET 库存数量 = 0 WHERE 药品编号 = 'Y002'");
		Map<String, Object> r = entrance(JIANGSU, "jsczbz", "2", "ssje", "30", "parastr", parastr(yjs));
		assertEquals("1", r.get("errcode"));
		assertEquals("操作失败", r.get("errmsg"));
		// No prescription rows are written when the charge fails.
		assertEquals("0", q("select count(*) from 门诊处方表"));
		// 网关上的结算已冲销：再预结算时累计补偿次数仍是 1
		sql("UPDATE 库存药品 SET 库存数量 = 5 WHERE 药品编号 = 'Y002'");
		// A cumulative count still at 1 shows the gateway settlement was reversed rather than
		// counted.
		assertEquals("1", ((Map<?, ?>) entrance(JIANGSU, "jsczbz", "1").get("paramap")).get("SUM08"));
	}
}

/*
 * Settles through template js2 against a local stub of the Hainan settlement service, using the
 * entrance and parastr helpers of JsHnJsUtilTest. The database is rebuilt from hainan-data.sql
 * before each test, and the stub's URL is written into the hospital parameter table, where this
 * path reads the service address. The rural card follows jsczbz 1 (find the person and offer
 * reimbursement types), 3 (OP001 calculation for the chosen type) and 4 (confirm and charge
 * locally). The insured card follows 1 (pre-settle) and 2 (settle and charge). Each step's answer
 * map is passed to the next through parastr.
 */
package com.zennoro.su;

import static com.zennoro.su.HisJsUtilTest.q;
import static com.zennoro.su.HisJsUtilTest.sql;
import static com.zennoro.su.JsHnJsUtilTest.entrance;
import static com.zennoro.su.JsHnJsUtilTest.parastr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import host.HisHost;
import stub.HnServiceServer;

/**
 * 模板 js2 下经海南结算服务替身的结算，数据见 hainan-data.sql：新农合卡 K003（陈明，医疗证 4601000001，
 * 地区 460100 有普通门诊 21（五成）与门诊慢性病 22（七成）两种报销类型）、医保卡 K005（吴刚，统筹七成，
 * 个人账户 10.00），各取 CF003/CF005（Y002 一盒 8）与 JC003/JC005（20），共 28.00。
 */
class JsHnHainanTest {
	/**
	 * Key/value pairs for entrance; cfhlist is split on commas into an ArrayList there.
	 */
	static final String[] RURAL = { "kls", "K003", "mzh", "20261201003", "cfhlist", "CF003,JC003", "yllb", "11" };
	static final String[] INSURED = { "kls", "K005", "mzh", "20261201005", "cfhlist", "CF005,JC005", "yllb", "11" };
	HnServiceServer server;

	@BeforeAll
	static void props() {
		System.setProperty("his.db.url", HisJsUtilTest.URL);
		System.setProperty("his.data", "src/test/resources/hainan-data.sql");
	}

	@AfterAll
	static void clear() {
		System.clearProperty("his.db.url");
		System.clearProperty("his.data");
	}

	@BeforeEach
	void reset() throws Exception {
		sql("DROP ALL OBJECTS");
		HisHost.prepare();
		server = HnServiceServer.start(0);
		// The service address comes from this table rather than a system property, so it is
		// rewritten after each rebuild with the new stub's port.
		sql("UPDATE 医院参数综合设置 SET JSWRITEADDRESS = '" + server.getUrl() + "'");
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> paramap(Map<String, Object> answer) {
		return (Map<String, Object>) answer.get("paramap");
	}

	/** 按医疗证找到家庭与本人，两种报销类型待选；选 21 后 OP001 算出基金与个人各 14.00。 */
	Map<String, Object> ruralPreCalculation() {
		// Step 1 answers type "2" with diqu, a list of String arrays whose first element is the
		// reimbursement code.
		Map<String, Object> r = entrance(RURAL, "jsczbz", "1");
		assertEquals("2", r.get("type"));
		assertEquals("21,22", ((List<?>) r.get("diqu")).stream().map(t -> ((String[]) t)[0]).reduce((a, b) -> a + "," + b).get());
		// Choosing type 21 sends the earlier answer's paramap back as parastr.
		r = entrance(RURAL, "jsczbz", "3", "baoxiao_type", "21", "parastr", parastr(r));
		assertEquals("操作成功", r.get("errmsg"));
		String[] op001 = (String[]) r.get("hnresop001");
		// At five tenths for type 21, 28.00 splits into 14.00 fund and 14.00 personal.
		assertEquals("P000101,28.00,14.00,14.00", op001[1] + "," + op001[2] + "," + op001[6] + "," + op001[7]);
		return r;
	}

	@Test
	void ruralPreCalculationByCardOrIdentityNumber() throws Exception {
		// OP001 送出就诊的每个诊断：请求经本机一个转发口到替身，途中记下
		sql("INSERT INTO 门诊医嘱疾病表 (CHOSCODE, 卡流水, 门诊号, ICD10, 疾病名称) VALUES ('H001', 'K003', '20261201003', 'I10', '高血压'), "
				+ "('H001', 'K003', '20261201003', 'E11.900', '糖尿病')");
		List<String> requests = new ArrayList<String>();
		// A recorder on the loopback address with a free port keeps each request body, forwards it
		// unchanged to the stub and copies the stub's answer back.
		HttpServer recorder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		recorder.createContext("/", ex -> {
			byte[] body = ex.getRequestBody().readAllBytes();
			requests.add(new String(body, StandardCharsets.UTF_8));
			HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl()).openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(body);
			byte[] answer = c.getInputStream().readAllBytes();
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		recorder.start();
		// The service address points at the recorder, so every call of the calculation passes
		// through it.
		sql("UPDATE 医院参数综合设置 SET JSWRITEADDRESS = 'http://127.0.0.1:" + recorder.getAddress().getPort() + "/hnjsservice'");
		ruralPreCalculation();
		recorder.stop(0);
		String op001 = requests.stream().filter(r -> r.contains("OP001")).findFirst().get();
		// The inner XML travels escaped inside the outer message, so the tags are searched as &gt;
		// and &lt;. J06.900 comes first, then the two diagnoses added above.
		assertTrue(op001.contains("icd10_1&gt;J06.900&lt;") && op001.contains("icd10_2&gt;I10&lt;")
				&& op001.contains("icd10_3&gt;E11.900&lt;"), op001);
		// Restored so the lookups below go straight to the stub.
		sql("UPDATE 医院参数综合设置 SET JSWRITEADDRESS = '" + server.getUrl() + "'");
		// 农合号为身份证号时直接按身份证号查人
		sql("UPDATE 一卡通业务 SET 农合号 = '460100198003121017' WHERE 流水号 = 'K003'");
		assertEquals("P000101", paramap(entrance(RURAL, "jsczbz", "1")).get("person_id"));
		// 结算时选地区：按该地区再查人与报销类型
		sql("UPDATE 一卡通业务 SET 农合号 = '4601000001' WHERE 流水号 = 'K003'");
		// Step 2 with a region looks the person and the reimbursement types up again for that
		// region.
		Map<String, Object> r = entrance(RURAL, "jsczbz", "2", "region_id", "460100");
		assertEquals("2", r.get("type"));
		assertEquals("P000101", paramap(r).get("person_id"));
	}

	@Test
	void refusedCalculationIsAnswered() {
		Map<String, Object> r = entrance(RURAL, "jsczbz", "1");
		// Type 29 is not offered for the region, and the service's refusal comes back as errcode 1
		// with its text.
		r = entrance(RURAL, "jsczbz", "3", "baoxiao_type", "29", "parastr", parastr(r));
		assertEquals("1,报销类型不存在：29", r.get("errcode") + "," + r.get("errmsg"));
	}

	@Test
	void ruralConfirmationChargesLocally() throws Exception {
		Map<String, Object> r = entrance(RURAL, "jsczbz", "4", "parastr", parastr(ruralPreCalculation()));
		assertEquals("门诊收费成功", r.get("errmsg"));
		// The 14 personal plus 14 fund make the 28 total, billed on FP0001.
		assertEquals("4601000001,陈明,14,14,28,FP0001", q("select 农合证号, 姓名, 个人现金支付, 基金支付金额, 总费用, 发票号码 from 农合结算表"));
		// The card records the 14 paid by the fund and 28 spent.
		assertEquals("14,28", q("select 农合结算金额, 已花费金额 from 一卡通业务 where 流水号 = 'K003'"));
		assertEquals("3,28", q("select 发票状态, 发票金额 from 统一购进门诊发票 where 发票号码 = 'FP0001'"));
	}

	@Test
	void failedRuralChargeIsReversedWithOp003() throws Exception {
		String state = parastr(ruralPreCalculation());
		// With no Y002 stock the local charge fails after OP001 has succeeded, so it must be
		// reversed and no settlement row is left.
		sql("UPDATE 库存药品 SET 库存数量 = 0 WHERE 药品编号 = 'Y002'");
		// 冲销未成则答 "农合系统冲销失败…"
		Map<String, Object> r = entrance(RURAL, "jsczbz", "4", "region_id", "460100", "parastr", state);
		assertEquals("1", r.get("errcode"));
		assertEquals("操作失败", r.get("errmsg"));
		assertEquals("0", q("select count(*) from 农合结算表"));
	}

	@Test
	void insuredPreSettlesAgainOnTheSameRegistration() throws Exception {
		// Pre-settling the same registration twice must succeed both times with the same figures.
		for (int i = 0; i < 2; i++) {
			Map<String, Object> r = entrance(INSURED, "jsczbz", "1");
			assertEquals("成功", r.get("errmsg"));
			String[] js = (String[]) r.get("resstrn");
			// 基金 19.60，个人账户付 8.40，现金 0
			assertEquals("28.00,8.40,19.60,0.00", js[1] + "," + js[2] + "," + js[3] + "," + js[9]);
		}
		// One row after two pre-settlements: the second reuses the registration's record.
		assertEquals("K005,JZ000001,吴刚", q("select 卡流水, 挂号流水, 姓名 from 医保结算表"));
	}

	@Test
	void insuredNameMustMatchTheInsurer() throws Exception {
		// The card's name no longer matches the name the insurer returns.
		sql("UPDATE 一卡通业务 SET 病人姓名 = '吴钢' WHERE 流水号 = 'K005'");
		assertEquals("医保返回姓名与系统不一致,请确认!", entrance(INSURED, "jsczbz", "1").get("errmsg"));
	}

	@Test
	void insuredSettlementChargesLocallyOrIsReversed() throws Exception {
		// 同一挂号再预结算一次，取其状态
		entrance(INSURED, "jsczbz", "1");
		String state = parastr(entrance(INSURED, "jsczbz", "1"));
		sql("UPDATE 库存药品 SET 库存数量 = 0 WHERE 药品编号 = 'Y002'");
		// Zero stock makes the local charge fail, so the service's settlement is reversed.
		assertEquals("操作失败", entrance(INSURED, "jsczbz", "2", "parastr", state).get("errmsg"));
		// 2430 冲销后账户退回，再结算仍由账户付 8.40
		sql("UPDATE 库存药品 SET 库存数量 = 10 WHERE 药品编号 = 'Y002'");
		// After the reversal the account is refunded, so the retry again takes 8.40 from it.
		assertEquals("门诊收费成功", entrance(INSURED, "jsczbz", "2", "parastr", state).get("errmsg"));
		assertEquals("0,8.4,19.6,28", q("select 个人现金支付, 账户支付, 基金支付金额, 总费用 from 医保结算表"));
		assertEquals("19.6,28", q("select 医保结算金额, 已花费金额 from 一卡通业务 where 流水号 = 'K005'"));
	}
}

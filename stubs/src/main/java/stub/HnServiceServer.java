/*
 * 替身：代替海南结算服务（新农合 BI、OP 与医保 YB 各业务的 Web Service），供 HnJsUtil.invokRemoteWSDLByAxis
 * 在本机测试与演示时调用。不是真实服务，只在 127.0.0.1 上监听。
 */
package stub;

import static stub.JsGatewayServer.child;
import static stub.JsGatewayServer.el;
import static stub.JsGatewayServer.parse;
import static stub.JsGatewayServer.read;
import static stub.JsGatewayServer.serve;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * 海南结算服务替身。SOAP 1.1（RPC）：操作名为业务编号，唯一参数为请求文本，返回应答文本（xsd:string）。
 * <ul>
 * <li>新农合：请求为 HnJavaToXmlUtil 所写的 XML，应答 &lt;result&gt;&lt;state&gt;1 成功 / 0 拒绝&lt;/state&gt;&lt;msg/&gt;&lt;row&gt;…&lt;/row&gt;…&lt;/result&gt;；</li>
 * <li>医保：请求为 "业务编号^医院编号^操作员^业务周期号^交易流水^所属系统标识^入参^连接标志^"，入参字段以 | 分隔、多条记录各以 $ 结尾，
 * 应答 &lt;result&gt;&lt;state&gt;0 成功 / 1 拒绝&lt;/state&gt;&lt;msg/&gt;&lt;output&gt;以 | 分隔的输出&lt;/output&gt;&lt;/result&gt;。</li>
 * </ul>
 * OP002 给出的打印地址以 GET /print?baoxiao_id=… 取得单据页面。
 * 地区、报销类型、参合与参保人员取自数据文件（默认 stubs/hninsured.txt），补偿、登记、结算与账户余额的变动只存于内存。
 * 命令行：java -cp ... stub.HnServiceServer 端口 [数据文件]
 */
public class HnServiceServer {

	public static final String DATA = "stubs/hninsured.txt";

	private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

	// 新农合门诊补偿：OP001 算出，OP002 确认得补偿ID，OP003 冲销
	private static class Bc {
		String[] person;
		String[] result;
		String baoxiaoId;
		String ticket;
		boolean cx;
	}

	// 医保门诊登记：2210 登记，2310 上传、2320 撤销明细，2410 结算（扣个人账户）、2430 冲销，2240 撤销登记；
	// zhzf 为结算时的账户支付额，未结算或已冲销时为 null
	private static class Dj {
		String[] person;
		String jzdjid;
		String fyjsid;
		List<BigDecimal> je = new ArrayList<BigDecimal>();
		BigDecimal zhzf;
	}

	private final HttpServer server;
	private final List<String[]> lines;
	private final Map<String, BigDecimal> zhye = new HashMap<String, BigDecimal>();
	private final Map<String, Bc> bcs = new HashMap<String, Bc>();
	private final Map<String, Dj> djs = new HashMap<String, Dj>();
	private int seq;

	private HnServiceServer(int port, String data) throws IOException {
		lines = read(data);
		for (String[] p : of("yb")) {
			zhye.put(p[1], new BigDecimal(p[9]));
		}
		server = serve(port, this::handle);
	}

	/** 在本机端口 port（0 为任一空闲端口）启动，数据取自 stubs/hninsured.txt */
	public static HnServiceServer start(int port) throws IOException {
		return new HnServiceServer(port, DATA);
	}

	public static HnServiceServer start(int port, String data) throws IOException {
		return new HnServiceServer(port, data);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** 医院参数 JSWRITEADDRESS 的地址 */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/hnjsservice";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		HnServiceServer s = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : DATA);
		System.out.println("海南结算服务替身：" + s.getUrl());
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "text/xml; charset=UTF-8";
		String answer;
		if ("GET".equals(ex.getRequestMethod())) {
			String q = ex.getRequestURI().getQuery();
			answer = print(q == null ? "" : q.replaceFirst("^baoxiao_id=", ""));
			type = "text/html; charset=UTF-8";
			if (answer == null) {
				status = 404;
				answer = "单据不存在";
			}
		} else {
			try (InputStream in = ex.getRequestBody()) {
				Element op = elements(body(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)))).get(0);
				String code = local(op);
				answer = "<" + code + "Response>" + el("return", answer(code, elements(op).get(0).getTextContent())) + "</"
						+ code + "Response>";
			} catch (Exception e) {
				status = 500;
				answer = "<soapenv:Fault>" + el("faultcode", "soapenv:Server") + el("faultstring", String.valueOf(e))
						+ "</soapenv:Fault>";
			}
			answer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP
					+ "\"><soapenv:Body>" + answer + "</soapenv:Body></soapenv:Envelope>";
		}
		byte[] b = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	private String answer(String code, String request) throws Exception {
		if (code.startsWith("YB")) {
			String[] h = request.split("\\^", -1);
			if (h.length < 8 || !code.equals("YB" + h[0])) {
				return ybRefuse("请求串有误或业务编号与操作 " + code + " 不符");
			}
			return yb(h[0], h[5], h[6]);
		}
		Element q = parse(request);
		String region = child(q, "region_id");
		switch (code) {
		case "BI001": {
			StringBuilder rows = new StringBuilder();
			for (String[] r : of("region")) {
				rows.append(row("region_id", r[1], "region_name", r[2]));
			}
			return ok(rows.toString());
		}
		case "BI010": {
			if (find("region", 1, region) == null) {
				return refuse("地区编码不存在：" + region);
			}
			StringBuilder rows = new StringBuilder();
			for (String[] t : of("bxlx")) {
				if (t[1].equals(region) && t[2].equals(child(q, "ywlx"))) {
					rows.append(row("baoxiao_type", t[3], "baoxiao_name", t[4], "bcbl", t[5]));
				}
			}
			return ok(rows.toString());
		}
		case "BI014": {
			String[] p = nh(region, 8, child(q, "id_card"));
			if (p == null) {
				return refuse("该地区未找到身份证号为 " + child(q, "id_card") + " 的参合人员");
			}
			return ok(row("family_id", p[3], "ylzh", p[2], "name", p[5], "sex", p[6], "birthday", p[7], "person_id",
					p[4], "id_card", p[8]));
		}
		case "BI011": {
			String[] p = nh(region, 2, child(q, "ylzh"));
			if (p == null) {
				return refuse("该地区未找到合作医疗证号 " + child(q, "ylzh"));
			}
			return ok(row("ylzh", p[2], "family_id", p[3], "hzxm", p[5], "rs", family(region, p[3]).size() + ""));
		}
		case "BI012": {
			List<String[]> members = family(region, child(q, "family_id"));
			if (members.isEmpty()) {
				return refuse("该地区未找到家庭编码 " + child(q, "family_id"));
			}
			StringBuilder rows = new StringBuilder();
			for (String[] p : members) {
				rows.append(row("person_id", p[4], "name", p[5], "sex", p[6], "birthday", p[7], "id_card", p[8]));
			}
			return ok(rows.toString());
		}
		case "OP001":
			return bcjs(q, region);
		case "OP002": {
			Bc bc = bcs.get(child(q, "temp_id"));
			if (bc == null || bc.baoxiaoId != null) {
				return refuse("临时号不存在或已确认：" + child(q, "temp_id"));
			}
			bc.baoxiaoId = String.format("BX%06d", ++seq);
			bc.ticket = child(q, "ticket_code");
			return ok(row("baoxiao_id", bc.baoxiaoId, "print_url", "http://127.0.0.1:" + getPort()
					+ "/print?baoxiao_id=" + bc.baoxiaoId));
		}
		case "OP003": {
			for (Bc bc : bcs.values()) {
				if (child(q, "baoxiao_id").equals(bc.baoxiaoId) && bc.person[1].equals(region) && !bc.cx) {
					bc.cx = true;
					return ok(row("flag", "true"));
				}
			}
			return refuse("补偿ID不存在或已冲销：" + child(q, "baoxiao_id"));
		}
		default:
			throw new IllegalArgumentException("未知业务 " + code);
		}
	}

	// 门诊补偿计算：标化自费（total_costa 为 "Null"）的明细不报，其余可报费用按报销类型的比例由基金补偿
	private String bcjs(Element q, String region) {
		String[] p = nh(region, 4, child(q, "person_id"));
		if (p == null) {
			return refuse("该地区未找到个人编码 " + child(q, "person_id"));
		}
		String[] t = null;
		for (String[] x : of("bxlx")) {
			if (x[1].equals(region) && x[3].equals(child(q, "baoxiao_type"))) {
				t = x;
			}
		}
		if (t == null) {
			return refuse("报销类型不存在：" + child(q, "baoxiao_type"));
		}
		BigDecimal zje = BigDecimal.ZERO;
		BigDecimal zf = BigDecimal.ZERO;
		int n = 0;
		for (Element item : elements(q)) {
			if (!"hisitem".equals(item.getNodeName())) {
				continue;
			}
			BigDecimal je = num(child(item, "total_cost"));
			if (je == null) {
				return refuse("明细金额有误：" + child(item, "total_cost"));
			}
			zje = zje.add(je);
			zf = "Null".equals(child(item, "total_costa")) ? zf.add(je) : zf;
			n++;
		}
		if (n == 0) {
			return refuse("没有费用明细");
		}
		BigDecimal sq = num(child(q, "request_money"));
		if (sq == null || sq.compareTo(zje) != 0) {
			return refuse("申请金额 " + child(q, "request_money") + " 与明细合计 " + zje.toPlainString() + " 不符");
		}
		BigDecimal kb = zje.subtract(zf);
		BigDecimal jj = kb.multiply(new BigDecimal(t[5])).setScale(2, RoundingMode.HALF_UP);
		Bc bc = new Bc();
		bc.person = p;
		bc.result = new String[] { String.format("T%06d", ++seq), p[4], money(zje), money(zf), money(kb), t[5],
				money(jj), money(zje.subtract(jj)) };
		bcs.put(bc.result[0], bc);
		return ok(row("temp_id", bc.result[0], "person_id", bc.result[1], "total_cost", bc.result[2], "zf_cost",
				bc.result[3], "kb_cost", bc.result[4], "bcbl", bc.result[5], "bc_money", bc.result[6], "gr_money",
				bc.result[7]));
	}

	private String yb(String ywbh, String ssxtbs, String rc) {
		String[] f = rc.split("\\|", -1);
		if ("1400".equals(ywbh)) {
			String[] p = null;
			for (String[] x : of("yb")) {
				if ((!f[0].isEmpty() && x[1].equals(f[0])) || (f.length > 1 && x[2].equalsIgnoreCase(f[1]))) {
					p = x;
				}
			}
			if (p == null) {
				return ybRefuse("未找到参保人员：" + rc);
			}
			String[] out = new String[30];
			Arrays.fill(out, "");
			out[0] = p[1];
			out[2] = p[2];
			out[3] = p[3];
			out[4] = p[4];
			out[5] = p[5];
			out[6] = p[7];
			out[7] = money(zhye.get(p[1]));
			out[29] = p[6];
			return ybOk(out);
		}
		if ("2210".equals(ywbh)) {
			String[] p = f.length < 25 ? null : find("yb", 1, f[21]);
			if (p == null) {
				return ybRefuse("个人编号未参保：" + (f.length < 25 ? rc : f[21]));
			}
			if (!p[6].equals(ssxtbs)) {
				return ybRefuse("所属系统标识不符：" + ssxtbs);
			}
			Dj dj = new Dj();
			dj.person = p;
			dj.jzdjid = String.format("JZ%06d", ++seq);
			dj.fyjsid = String.format("JS%06d", seq);
			djs.put(dj.jzdjid, dj);
			return ybOk(dj.jzdjid, dj.fyjsid, p[7]);
		}
		if ("2430".equals(ywbh)) {
			for (Dj dj : djs.values()) {
				if (dj.fyjsid.equals(f[0]) && dj.zhzf != null) {
					zhye.put(dj.person[1], zhye.get(dj.person[1]).add(dj.zhzf));
					dj.zhzf = null;
					return ybOk();
				}
			}
			return ybRefuse("费用结算ID不存在或未结算：" + f[0]);
		}
		if (!Arrays.asList("2240", "2310", "2320", "2410", "2420").contains(ywbh)) {
			throw new IllegalArgumentException("未知业务 YB" + ywbh);
		}
		// 其余各业务的（每条记录的）第一个字段为就诊登记ID
		int n = 0;
		for (String r : rc.split("\\$")) {
			String[] g = r.split("\\|", -1);
			Dj dj = djs.get(g[0]);
			if (dj == null) {
				return ybRefuse("就诊登记ID不存在：" + g[0]);
			}
			if (dj.zhzf != null) {
				return ybRefuse("该登记已结算，请先冲销结算");
			}
			if ("2240".equals(ywbh)) {
				djs.remove(g[0]);
				return ybOk();
			}
			if ("2320".equals(ywbh)) {
				n += dj.je.size();
				dj.je.clear();
			} else if ("2310".equals(ywbh)) {
				BigDecimal je = g.length < 31 ? null : num(g[26]);
				if (je == null) {
					return ybRefuse("明细有误：" + r);
				}
				dj.je.add(je);
				n++;
			} else {
				return fyjs(dj, "2410".equals(ywbh));
			}
		}
		return ybOk(n + "");
	}

	// 费用结算：统筹按比例支付，余下先由个人账户支付、再由现金支付；结算（2410）才扣个人账户
	// 输出：费用结算ID|总额|账户支付|统筹支付|大额|公务员补助|其他|自费|账户余额|现金支付
	private String fyjs(Dj dj, boolean js) {
		if (dj.je.isEmpty()) {
			return ybRefuse("该登记没有上传明细");
		}
		BigDecimal zje = BigDecimal.ZERO;
		for (BigDecimal b : dj.je) {
			zje = zje.add(b);
		}
		BigDecimal tc = zje.multiply(new BigDecimal(dj.person[8])).setScale(2, RoundingMode.HALF_UP);
		BigDecimal ye = zhye.get(dj.person[1]);
		BigDecimal zh = ye.min(zje.subtract(tc));
		if (js) {
			zhye.put(dj.person[1], ye.subtract(zh));
			dj.zhzf = zh;
		}
		return ybOk(dj.fyjsid, money(zje), money(zh), money(tc), "0.00", "0.00", "0.00", "0.00", money(ye.subtract(zh)),
				money(zje.subtract(tc).subtract(zh)));
	}

	// 单据页面；补偿ID未确认时为 null
	private String print(String baoxiaoId) {
		for (Bc bc : bcs.values()) {
			if (baoxiaoId.equals(bc.baoxiaoId)) {
				return "<html><body>" + el("h3", "新农合门诊补偿单 " + baoxiaoId + (bc.cx ? "（已冲销）" : ""))
						+ el("p", bc.person[5] + " 发票号 " + bc.ticket + " 总费用 " + bc.result[2] + " 基金补偿 "
								+ bc.result[6] + " 个人支付 " + bc.result[7]) + "</body></html>";
			}
		}
		return null;
	}

	// 该地区第 col 列为 value 的参合人员
	private String[] nh(String region, int col, String value) {
		for (String[] p : of("nh")) {
			if (p[1].equals(region) && p[col].equals(value)) {
				return p;
			}
		}
		return null;
	}

	private List<String[]> family(String region, String familyId) {
		List<String[]> r = new ArrayList<String[]>();
		for (String[] p : of("nh")) {
			if (p[1].equals(region) && p[3].equals(familyId)) {
				r.add(p);
			}
		}
		return r;
	}

	private String[] find(String kind, int col, String value) {
		for (String[] x : of(kind)) {
			if (x[col].equals(value)) {
				return x;
			}
		}
		return null;
	}

	private List<String[]> of(String kind) {
		List<String[]> r = new ArrayList<String[]>();
		for (String[] x : lines) {
			if (x[0].equals(kind)) {
				r.add(x);
			}
		}
		return r;
	}

	// 金额，不是数时为 null
	private static BigDecimal num(String s) {
		try {
			return new BigDecimal(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String money(BigDecimal b) {
		return b.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	private static String row(String... nv) {
		StringBuilder s = new StringBuilder("<row>");
		for (int i = 0; i < nv.length; i += 2) {
			s.append(el(nv[i], nv[i + 1]));
		}
		return s.append("</row>").toString();
	}

	private static String ok(String rows) {
		return "<result>" + el("state", "1") + el("msg", "成功") + rows + "</result>";
	}

	private static String refuse(String msg) {
		return "<result>" + el("state", "0") + el("msg", msg) + "</result>";
	}

	private static String ybOk(String... out) {
		return "<result>" + el("state", "0") + el("msg", "成功")
				+ el("output", String.join("|", out)) + "</result>";
	}

	private static String ybRefuse(String msg) {
		return "<result>" + el("state", "1") + el("msg", msg) + "</result>";
	}

	// SOAP 信封的 Body（不按名字空间解析，元素名带前缀）
	private static Element body(Element envelope) {
		for (Element e : elements(envelope)) {
			if ("Body".equals(local(e))) {
				return e;
			}
		}
		throw new IllegalArgumentException("不是 SOAP 请求");
	}

	private static List<Element> elements(Element e) {
		List<Element> r = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				r.add((Element) n);
			}
		}
		return r;
	}

	private static String local(Element e) {
		return e.getNodeName().substring(e.getNodeName().indexOf(':') + 1);
	}
}

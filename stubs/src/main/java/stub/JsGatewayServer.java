/*
 * 替身：代替江苏农合（新农合）结算网关，供 Utils.jswebReq / Utils.jswebResult 在本机测试与演示时访问。
 * 不是真实网关，只在 127.0.0.1 上监听。
 */
package stub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * 江苏农合网关替身。报文：POST 正文 "@utf-8#licence#XML"，UTF-8。
 * <ul>
 * <li>&lt;webJs&gt;&lt;choscode/&gt;&lt;unique/&gt;&lt;jsdata&gt;请求XML&lt;/jsdata&gt;&lt;/webJs&gt;：应答 ok，并按请求算出结果，以 choscode+unique 存放；</li>
 * <li>&lt;getResult&gt;&lt;choscode/&gt;&lt;unique/&gt;&lt;/getResult&gt;：应答存放的结果，没有则为空。</li>
 * </ul>
 * 请求 XML 为 JavaToXmlUtil 所写（根元素 CheckGrzh、Mzdj、UploadFyxx、FybxYjs、FybxJs、ReSaveFybx），
 * 结果为 &lt;result&gt;&lt;code&gt;1 成功 / 0 拒绝&lt;/code&gt;&lt;msg/&gt;…&lt;/result&gt;。
 * 参合人员取自数据文件（默认 stubs/jsinsured.txt），登记、费用、结算只存于内存。
 * 命令行：java -cp ... stub.JsGatewayServer 端口 [数据文件]
 */
public class JsGatewayServer {

	public static final String DATA = "stubs/jsinsured.txt";

	// 登记：个人编号、费用金额、结算后的补偿ID与基金支付额（冲销后清空）
	private static class Reg {
		String[] person;
		List<BigDecimal> je = new ArrayList<BigDecimal>();
		String bxid;
		BigDecimal jj;
	}

	private final HttpServer server;
	// 医疗证号、个人编号、姓名、基金支付比例
	private final List<String[]> persons = new ArrayList<String[]>();
	private final Map<String, String> results = new HashMap<String, String>();
	private final Map<String, Reg> regs = new HashMap<String, Reg>();
	private int seq;

	private JsGatewayServer(int port, String data) throws IOException {
		persons.addAll(read(data));
		server = serve(port, this::handle);
	}

	// 数据文件的各行，略去空行与 # 开头的注释行，字段以 Tab 分隔
	static List<String[]> read(String data) throws IOException {
		List<String[]> r = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get(data), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			r.add(line.trim().split("\t"));
		}
		return r;
	}

	// 在 127.0.0.1 的 port 上以 handler 应答
	static HttpServer serve(int port, HttpHandler handler) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.createContext("/", handler);
		s.start();
		return s;
	}

	/** 在本机端口 port（0 为任一空闲端口）启动，人员取自 stubs/jsinsured.txt */
	public static JsGatewayServer start(int port) throws IOException {
		return new JsGatewayServer(port, DATA);
	}

	public static JsGatewayServer start(int port, String data) throws IOException {
		return new JsGatewayServer(port, data);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** 给系统参数 webjsserver 的地址 */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/hisimpserv/imp";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		JsGatewayServer s = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : DATA);
		System.out.println("江苏农合网关替身：" + s.getUrl());
	}

	private void handle(HttpExchange ex) throws IOException {
		String answer;
		try (InputStream in = ex.getRequestBody()) {
			answer = answer(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			answer = "error: " + e.getMessage();
		}
		byte[] b = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	private String answer(String body) throws Exception {
		String head = "@utf-8#";
		int i = body.indexOf('#', head.length());
		if (!body.startsWith(head) || i < 0) {
			return "error: 报文应为 @utf-8#licence#XML";
		}
		Element root = parse(body.substring(i + 1));
		String key = child(root, "choscode") + "#" + child(root, "unique");
		if ("getResult".equals(root.getTagName())) {
			String r = results.get(key);
			return r == null ? "" : r;
		}
		if (!"webJs".equals(root.getTagName())) {
			return "error: 未知报文 " + root.getTagName();
		}
		results.put(key, reply(parse(child(root, "jsdata"))));
		return "ok";
	}

	private String reply(Element q) {
		String type = q.getTagName();
		if ("CheckGrzh".equals(type)) {
			List<String[]> card = new ArrayList<String[]>();
			boolean named = false;
			for (String[] p : persons) {
				if (p[0].equals(child(q, "ylzh"))) {
					card.add(p);
					named |= p[2].equals(child(q, "name").trim());
				}
			}
			if (card.isEmpty()) {
				return refuse("医疗证号未参合：" + child(q, "ylzh"));
			}
			if (!named) {
				return refuse("姓名与参合登记不符：" + child(q, "name"));
			}
			StringBuilder rows = new StringBuilder();
			for (String[] p : card) {
				rows.append("<row>").append(el("name", p[2])).append(el("grbh", p[1])).append("</row>");
			}
			return ok("<patient>" + rows + "</patient>");
		}
		if ("Mzdj".equals(type)) {
			String[] person = null;
			for (String[] p : persons) {
				if (p[1].equals(child(q, "grbh"))) {
					person = p;
				}
			}
			if (person == null) {
				return refuse("个人编号未参合：" + child(q, "grbh"));
			}
			Reg reg = new Reg();
			reg.person = person;
			String djid = String.format("DJ%06d", ++seq);
			regs.put(djid, reg);
			return ok(el("djid", djid));
		}
		if ("ReSaveFybx".equals(type)) {
			for (Reg reg : regs.values()) {
				if (reg.bxid != null && reg.bxid.equals(child(q, "cxdjh"))) {
					reg.bxid = null;
					reg.jj = null;
					return ok("");
				}
			}
			return refuse("补偿ID不存在或已冲销：" + child(q, "cxdjh"));
		}
		Reg reg = regs.get(child(q, "djid"));
		if (reg == null) {
			return refuse("登记号不存在：" + child(q, "djid"));
		}
		if (reg.bxid != null) {
			return refuse("该登记已结算，请先冲销");
		}
		if ("UploadFyxx".equals(type)) {
			String mode = child(q, "mode");
			if ("2".equals(mode)) {
				reg.je.clear();
				return ok("");
			}
			if (!"1".equals(mode)) {
				return refuse("未知上传方式：" + mode);
			}
			List<BigDecimal> je = new ArrayList<BigDecimal>();
			for (Node n = q.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && ("fy".equals(n.getNodeName()) || "yp".equals(n.getNodeName()))) {
					try {
						je.add(new BigDecimal(child((Element) n, "je").trim()));
					} catch (NumberFormatException e) {
						return refuse("明细金额有误：" + child((Element) n, "je"));
					}
				}
			}
			reg.je.addAll(je);
			return ok("");
		}
		if (reg.je.isEmpty()) {
			return refuse("该登记没有费用明细");
		}
		BigDecimal zje = BigDecimal.ZERO;
		for (BigDecimal b : reg.je) {
			zje = zje.add(b);
		}
		zje = zje.setScale(2, RoundingMode.HALF_UP);
		BigDecimal jj = zje.multiply(new BigDecimal(reg.person[3])).setScale(2, RoundingMode.HALF_UP);
		if ("FybxYjs".equals(type)) {
			// 累计：此人已结算（未冲销）的基金支付，含本次
			BigDecimal ljje = jj;
			int ljcs = 1;
			for (Reg r : regs.values()) {
				if (r.bxid != null && r.person == reg.person) {
					ljje = ljje.add(r.jj);
					ljcs++;
				}
			}
			return ok(el("SUM01", jj.toPlainString()) + el("SUM04", zje.toPlainString())
					+ el("SUM06", ljje.toPlainString()) + el("SUM08", ljcs + "") + el("SUM11", "0.00")
					+ el("SUM31", zje.toPlainString()) + el("SUM32", zje.subtract(jj).toPlainString()) + el("bz", ""));
		}
		if ("FybxJs".equals(type)) {
			reg.bxid = String.format("BX%06d", ++seq);
			reg.jj = jj;
			return ok(el("bxid", reg.bxid));
		}
		return refuse("未知请求：" + type);
	}

	private static String ok(String body) {
		return "<result>" + el("code", "1") + el("msg", "成功") + body + "</result>";
	}

	private static String refuse(String msg) {
		return "<result>" + el("code", "0") + el("msg", msg) + "</result>";
	}

	static String el(String name, String value) {
		String v = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + v + "</" + name + ">";
	}

	static Element parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	// 直接子元素的文本，没有时为空串
	static String child(Element e, String name) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName())) {
				return n.getTextContent();
			}
		}
		return "";
	}
}

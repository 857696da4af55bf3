package com.zennoro.su.hnjavatoxml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.w3c.dom.Element;

import com.zennoro.su.jsjavatoxml.JavaToXmlUtil;

/**
 * 海南结算服务应答：&lt;result&gt;&lt;state/&gt;&lt;msg/&gt;…&lt;/result&gt;。
 * 新农合（BI、OP）state "1" 成功，记录为各 &lt;row&gt;，按各业务的字段名排成 String[]；
 * 医保（YB 各业务，都由 xmlToYb 解析）state "0" 成功，输出为 &lt;output&gt; 中以 | 分隔的字段。
 * 返回 {state, 成功时的结果 / 失败时的 msg, msg}。不抛异常；应答无法解析时 state 为 "-1"。
 */
public class HnXmlToJavaUtil {

	private static final String BJX = "返回报文无法解析";

	private static final String[] OP001 = { "temp_id", "person_id", "total_cost", "zf_cost", "kb_cost", "bcbl",
			"bc_money", "gr_money" };

	@XmlRootElement(name = "result")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class Reply {
		String state;
		String msg = "";
		String output = "";
		List<Row> row = new ArrayList<Row>();
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	static class Row {
		@XmlAnyElement
		List<Element> f = new ArrayList<Element>();
	}

	/**
	 * 医院授权地区：{地区编码, 地区名称}
	 */
	public static Object[] xmlToBI001(String xml) {
		return rows(xml, "region_id", "region_name");
	}

	/**
	 * 报销类型：{报销类型编码, 名称, 补偿比例}
	 */
	public static Object[] xmlToBI010(String xml) {
		return rows(xml, "baoxiao_type", "baoxiao_name", "bcbl");
	}

	/**
	 * 家庭：{合作医疗证号, 家庭编码, 户主姓名, 人数}
	 */
	public static Object[] xmlToBI011(String xml) {
		return rows(xml, "ylzh", "family_id", "hzxm", "rs");
	}

	/**
	 * 家庭成员：{个人编码, 姓名, 性别, 出生日期, 身份证号}
	 */
	public static Object[] xmlToBI012(String xml) {
		return rows(xml, "person_id", "name", "sex", "birthday", "id_card");
	}

	/**
	 * 按身份证号查到的人员：{家庭编码, 合作医疗证号, 姓名, 性别, 出生日期, 个人编码, 身份证号}
	 */
	public static Object[] xmlToBI014(String xml) {
		return rows(xml, "family_id", "ylzh", "name", "sex", "birthday", "person_id", "id_card");
	}

	/**
	 * 补偿计算：成功时 [1] 为 {临时号, 个人编码, 总费用, 自费, 可报费用, 补偿比例, 基金补偿, 个人支付}，
	 * 失败时 [1] 为 msg
	 */
	public static Object[] xmlToOP001(String xml) {
		Object[] o = rows(xml, OP001);
		if ("1".equals(o[0])) {
			o[1] = first(o, OP001.length);
		}
		return o;
	}

	/**
	 * 确认补偿：成功时 [1] 为 {补偿ID, 打印地址}
	 */
	public static Object[] xmlToOP002(String xml) {
		Object[] o = rows(xml, "baoxiao_id", "print_url");
		if ("1".equals(o[0])) {
			o[1] = first(o, 2);
		}
		return o;
	}

	/**
	 * 冲销补偿：{state, 成功时冲销结果 "true" / 失败时 msg}
	 */
	public static String[] xmlToOP003(String xml) {
		Object[] o = rows(xml, "flag");
		return new String[] { (String) o[0], "1".equals(o[0]) ? first(o, 1)[0] : (String) o[1] };
	}

	/**
	 * 医保各业务（1400、2210、2240、2310、2320、2410、2420、2430）：成功时 [1] 为输出字段
	 */
	public static Object[] xmlToYb(String xml) {
		Reply r = reply(xml);
		return new Object[] { r.state, "0".equals(r.state) ? r.output.split("\\|", -1) : r.msg, r.msg };
	}

	// 成功时 [1] 为 ArrayList<String[]>，每条记录按 names 取子元素文本，没有的为空串
	private static Object[] rows(String xml, String... names) {
		Reply r = reply(xml);
		if (!"1".equals(r.state)) {
			return new Object[] { r.state, r.msg, r.msg };
		}
		ArrayList<String[]> list = new ArrayList<String[]>();
		for (Row row : r.row) {
			String[] s = blank(names.length);
			for (Element e : row.f) {
				int i = Arrays.asList(names).indexOf(e.getLocalName());
				if (i >= 0) {
					s[i] = e.getTextContent();
				}
			}
			list.add(s);
		}
		return new Object[] { r.state, list, r.msg };
	}

	// 成功且有记录时为第一条，否则为 n 个空串
	private static String[] first(Object[] o, int n) {
		if (o[1] instanceof ArrayList && !((ArrayList<?>) o[1]).isEmpty()) {
			return (String[]) ((ArrayList<?>) o[1]).get(0);
		}
		return blank(n);
	}

	private static String[] blank(int n) {
		String[] s = new String[n];
		Arrays.fill(s, "");
		return s;
	}

	// 无法解析的应答（如 hnYbString 未设地址时的提示文字）：state "-1"，msg 带上原文
	private static Reply reply(String xml) {
		try {
			Reply r = JavaToXmlUtil.fromXml(xml, Reply.class);
			if (r.state != null) {
				return r;
			}
		} catch (Exception e) {
		}
		Reply r = new Reply();
		r.state = "-1";
		r.msg = BJX + "：" + xml;
		return r;
	}
}

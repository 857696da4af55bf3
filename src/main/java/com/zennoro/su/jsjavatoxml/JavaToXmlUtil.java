/*
 * Request builders copy their arguments into a nested JAXB bean and pass it to toXml. Result
 * readers run fromXml into ReturnResult subclasses or the nested Result. parse, xmlToBeanYjs and
 * xmlToBeanJs catch every exception and substitute code "-1" with BJX, so callers only test code.
 * toXml and fromXml build a new JAXBContext per call and also serve the hnjavatoxml package.
 */
package com.zennoro.su.jsjavatoxml;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Element;

/**
 * 江苏农合接口报文：组装请求 XML（放入 webJs 的 jsdata），解析 getResult 取回的结果 XML。
 * 请求的根元素为业务名（CheckGrzh、Mzdj、UploadFyxx、FybxYjs、FybxJs、ReSaveFybx），子元素为各参数；
 * 结果的根元素任意，含 code（"1" 成功）、msg 及各业务的返回项。
 * 调用方传空串或常量、意义不明的参数不入报文。解析方法不抛异常、不返回 null，报文无法解析时 code 为 "-1"。
 */
public class JavaToXmlUtil {

	/**
	 * Message used for msg whenever a result cannot be unmarshaled.
	 */
	private static final String BJX = "返回报文无法解析";

	@XmlRootElement(name = "CheckGrzh")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class CheckGrzh {
		String czy;
		String ylzh;
		String year;
		String jgbm;
		String name;
	}

	@XmlRootElement(name = "Mzdj")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class Mzdj {
		String czy;
		String jb;
		String jbmc;
		String cardid;
		String grbh;
		String jgbm;
		String year;
		String kdsj;
	}

	/**
	 * fy and yp are written as repeated fy and yp elements, one per Mx; with empty lists, as for
	 * mode "2", neither appears.
	 */
	@XmlRootElement(name = "UploadFyxx")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class UploadFyxx {
		String czy;
		String djid;
		String mode;
		String jgbm;
		List<Mx> fy = new ArrayList<Mx>();
		List<Mx> yp = new ArrayList<Mx>();
	}

	// 明细行，取自调用方的 String[17]，[8]、[9] 调用方均为空串
	@XmlAccessorType(XmlAccessType.FIELD)
	static class Mx {
		String bm;
		String mc;
		String gg;
		String dw;
		String jx;
		String ts;
		String sl;
		String dj;
		String rq;
		String zfbl;
		String je;
		String hisbm;
		String cfh;
		String czy;
		String fylb;
	}

	@XmlRootElement(name = "FybxYjs")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class FybxYjs {
		String czy;
		String djid;
		String cardno;
		String grbh;
		String jgbm;
		String zje;
		String year;
	}

	@XmlRootElement(name = "FybxJs")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class FybxJs {
		String czy;
		String djid;
		String year;
		String rq;
		String fphm;
		String jgbm;
	}

	@XmlRootElement(name = "ReSaveFybx")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class ReSaveFybx {
		String czy;
		String fphm;
		String ylzh;
		String choscode;
		String year;
		String cxdjh;
	}

	// 预结算、结算的结果：code、msg、bxid，其余子元素（SUM01…SUM32、bz）收入 qt
	@XmlAccessorType(XmlAccessType.FIELD)
	static class Result extends ReturnResult {
		/**
		 * code and msg bind through ReturnResult and bxid binds here, so only the remaining child
		 * elements fall into qt. bxid stays null when the reply has no such element.
		 */
		String bxid;
		@XmlAnyElement
		List<Element> qt = new ArrayList<Element>();
	}

	/**
	 * 农合个人帐户验证
	 */
	public static String checkGrzhXml(String czy, String ylzh, String year, String jgbm, String name)
			throws JAXBException {
		CheckGrzh o = new CheckGrzh();
		o.czy = czy;
		o.ylzh = ylzh;
		o.year = year;
		o.jgbm = jgbm;
		o.name = name;
		return toXml(o);
	}

	/**
	 * 门诊登记
	 */
	public static String mzdjXml(String czy, String jb, String jbmc, String p4, String p5, String cardid,
			String grbh, String jgbm, String year, String kdsj, String p11, String p12, String p13, String p14,
			String p15) throws JAXBException {
		Mzdj o = new Mzdj();
		o.czy = czy;
		o.jb = jb;
		o.jbmc = jbmc;
		o.cardid = cardid;
		o.grbh = grbh;
		o.jgbm = jgbm;
		o.year = year;
		o.kdsj = kdsj;
		return toXml(o);
	}

	/**
	 * 费用明细上传（mode "1"），报文同 uploadFyxxXml
	 */
	public static String uploadFyxxXml1(List<String[]> fylist, List<String[]> yplist, String djid, String p4,
			String czy, String mode, String jgbm) throws JAXBException {
		// Only forwards to uploadFyxxXml, so both produce identical text for identical arguments.
		return uploadFyxxXml(fylist, yplist, djid, p4, czy, mode, jgbm);
	}

	/**
	 * 费用明细上传（mode "1"）或数据清除（mode "2"，明细为空）
	 */
	public static String uploadFyxxXml(List<String[]> fylist, List<String[]> yplist, String djid, String p4,
			String czy, String mode, String jgbm) throws JAXBException {
		UploadFyxx o = new UploadFyxx();
		o.czy = czy;
		o.djid = djid;
		o.mode = mode;
		o.jgbm = jgbm;
		// Both lists must be non-null; an empty list adds nothing, and each row is converted by
		// mx.
		for (String[] r : fylist) {
			o.fy.add(mx(r));
		}
		for (String[] r : yplist) {
			o.yp.add(mx(r));
		}
		return toXml(o);
	}

	/**
	 * 补偿预结算；调用方在 p8 之后另传 25 或 29 个空串
	 */
	public static String fybxYjsXml(String czy, String djid, String cardno, String grbh, String jgbm, String zje,
			String year, String p8, String... qt) throws JAXBException {
		FybxYjs o = new FybxYjs();
		o.czy = czy;
		o.djid = djid;
		o.cardno = cardno;
		o.grbh = grbh;
		o.jgbm = jgbm;
		o.zje = zje;
		o.year = year;
		return toXml(o);
	}

	/**
	 * 补偿结算
	 */
	public static String fybxJsXml(String czy, String p2, String djid, String year, String rq, String fphm,
			String p7, String jgbm, String p9) throws JAXBException {
		FybxJs o = new FybxJs();
		o.czy = czy;
		o.djid = djid;
		o.year = year;
		o.rq = rq;
		o.fphm = fphm;
		o.jgbm = jgbm;
		return toXml(o);
	}

	/**
	 * 门诊收费冲销，cxdjh 为结算返回的补偿ID
	 */
	public static String reSaveFybxXml(String czy, String fphm, String ylzh, String choscode, String year,
			String cxdjh) throws JAXBException {
		ReSaveFybx o = new ReSaveFybx();
		o.czy = czy;
		o.fphm = fphm;
		o.ylzh = ylzh;
		o.choscode = choscode;
		o.year = year;
		o.cxdjh = cxdjh;
		return toXml(o);
	}

	public static ReturnCheckGrzh returnCheckGrzhJava(String xml) {
		// Each reader gives parse a fresh empty instance, which supplies both the class to
		// unmarshal and the fallback result.
		return parse(xml, new ReturnCheckGrzh());
	}

	public static ReturnMzdj returnMzdjJava(String xml) {
		return parse(xml, new ReturnMzdj());
	}

	public static ReturnUploadFyxx returnUploadFyxxJava(String xml) {
		return parse(xml, new ReturnUploadFyxx());
	}

	// 报文无法解析时返回 code 为 "-1" 的 empty
	@SuppressWarnings("unchecked")
	private static <T extends ReturnResult> T parse(String xml, T empty) {
		try {
			// The unchecked cast holds because the class comes from empty itself. Any exception,
			// including one from a null xml, reaches the catch, which reuses empty as the "-1"
			// result. A parsed reply without a code element keeps code null.
			return fromXml(xml, (Class<T>) empty.getClass());
		} catch (Exception e) {
			empty.code = "-1";
			empty.msg = BJX;
			return empty;
		}
	}

	/**
	 * 预结算结果：{code, msg, "", "", Map(SUM01…SUM32、bz)}，[2]、[3] 调用方不读
	 */
	public static Object[] xmlToBeanYjs(String xml) {
		// Created before the try so the failure branch also returns a non-null, empty map; a
		// repeated element name keeps its last text.
		Map<String, String> map = new HashMap<String, String>();
		try {
			Result r = fromXml(xml, Result.class);
			for (Element e : r.qt) {
				// For example, <SUM01>12.5</SUM01> becomes the entry SUM01 → "12.5".
				map.put(e.getLocalName(), e.getTextContent());
			}
			return new Object[] { r.code, r.msg, "", "", map };
		} catch (Exception e) {
			return new Object[] { "-1", BJX, "", "", map };
		}
	}

	/**
	 * 结算结果：{code, bxid, msg}
	 */
	public static String[] xmlToBeanJs(String xml) {
		try {
			Result r = fromXml(xml, Result.class);
			// A reply without bxid yields null in [1], and one without code yields null in [0].
			return new String[] { r.code, r.bxid, r.msg };
		} catch (Exception e) {
			return new String[] { "-1", "", BJX };
		}
	}

	/**
	 * Reads indexes 0–7 and 10–16 of the row, so every row needs at least 17 entries or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	private static Mx mx(String[] r) {
		Mx m = new Mx();
		m.bm = r[0];
		m.mc = r[1];
		m.gg = r[2];
		m.dw = r[3];
		m.jx = r[4];
		m.ts = r[5];
		m.sl = r[6];
		m.dj = r[7];
		m.rq = r[10];
		m.zfbl = r[11];
		m.je = r[12];
		m.hisbm = r[13];
		m.cfh = r[14];
		m.czy = r[15];
		m.fylb = r[16];
		return m;
	}

	// 不带 XML 声明；文本中的 > 转义为 &gt;，报文里不会出现 "]]>"。hnjavatoxml 的报文也用它与 fromXml
	public static String toXml(Object o) throws JAXBException {
		// The context comes from the runtime class, so nested types such as Mx or HisMzFymx are
		// found through its fields; JAXB_FRAGMENT leaves out the XML declaration.
		Marshaller m = JAXBContext.newInstance(o.getClass()).createMarshaller();
		m.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
		StringWriter w = new StringWriter();
		m.marshal(o, w);
		return w.toString();
	}

	public static <T> T fromXml(String xml, Class<T> c) throws JAXBException {
		// Unmarshaling against a declared class does not check the root element name, so a reply
		// with any root binds to c, and absent elements keep the field's initial value.
		return JAXBContext.newInstance(c).createUnmarshaller().unmarshal(new StreamSource(new StringReader(xml)), c)
				.getValue();
	}
}

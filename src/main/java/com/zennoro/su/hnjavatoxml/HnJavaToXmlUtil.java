/*
 * Builds the request text for each Hainan BI and OP operation: every public method fills a JAXB
 * bean and passes it to xml, which delegates to JavaToXmlUtil.toXml. The small beans are nested
 * here and filled directly, while MzBcjs, QrMzbc and CxMzbc are separate classes the caller fills
 * first.
 */
package com.zennoro.su.hnjavatoxml;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import com.zennoro.su.jsjavatoxml.JavaToXmlUtil;

/**
 * 海南新农合接口请求报文：由 HnJsUtil.invokRemoteWSDLByAxis 以业务编号（BI001…OP003）为操作名送出。
 * 根元素为请求名（YySqdq、SfzXx、HqnhBxlx、HnzhJtxx、JtbmJtcy、MzBcjs、QrMzbc、CxMzbc），子元素为各参数。
 */
public class HnJavaToXmlUtil {

	/**
	 * With no fields, the request is just the empty root element.
	 */
	@XmlRootElement(name = "YySqdq")
	static class YySqdq {
	}

	@XmlRootElement(name = "SfzXx")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class SfzXx {
		String region_id;
		String id_card;
	}

	@XmlRootElement(name = "HqnhBxlx")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class HqnhBxlx {
		String ywlx;
		String region_id;
	}

	@XmlRootElement(name = "HnzhJtxx")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class HnzhJtxx {
		String region_id;
		String ylzh;
	}

	@XmlRootElement(name = "JtbmJtcy")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class JtbmJtcy {
		String region_id;
		String family_id;
	}

	/**
	 * BI001 医院授权地区
	 */
	public static String getYySqdq() {
		return xml(new YySqdq());
	}

	/**
	 * BI014 按身份证号查参合人员
	 */
	public static String getSfzXx(String regionId, String idCard) {
		// A null argument leaves its field null, and JAXB omits that element rather than writing
		// it empty.
		SfzXx o = new SfzXx();
		o.region_id = regionId;
		o.id_card = idCard;
		return xml(o);
	}

	/**
	 * BI010 地区的报销类型，ywlx 为业务类型（调用方传 "2" 门诊）
	 */
	public static String getHqnhBxlx(String ywlx, String regionId) {
		HqnhBxlx o = new HqnhBxlx();
		o.ywlx = ywlx;
		o.region_id = regionId;
		return xml(o);
	}

	/**
	 * BI011 按合作医疗证号查家庭
	 */
	public static String getHnzhJtxx(String regionId, String ylzh) {
		HnzhJtxx o = new HnzhJtxx();
		o.region_id = regionId;
		o.ylzh = ylzh;
		return xml(o);
	}

	/**
	 * BI012 家庭成员
	 */
	public static String getJtbmJtcy(String regionId, String familyId) {
		JtbmJtcy o = new JtbmJtcy();
		o.region_id = regionId;
		o.family_id = familyId;
		return xml(o);
	}

	/**
	 * OP001 门诊补偿计算
	 */
	public static String getMzBcjs(MzBcjs b) {
		return xml(b);
	}

	/**
	 * OP002 确认门诊补偿
	 */
	public static String getQrMzbc(QrMzbc b) {
		return xml(b);
	}

	/**
	 * OP003 冲销门诊补偿
	 */
	public static String getCxMzbc(CxMzbc b) {
		return xml(b);
	}

	// 这些类都能写成 XML，JAXBException 只会是程序错误
	private static String xml(Object o) {
		try {
			return JavaToXmlUtil.toXml(o);
		} catch (JAXBException e) {
			throw new IllegalStateException(e);
		}
	}
}

/*
 * JAXB request bean for OP003, written through HnJavaToXmlUtil.getCxMzbc; each set field becomes a
 * child element and an unset one is omitted.
 */
package com.zennoro.su.hnjavatoxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 冲销门诊补偿（OP003）请求：确认（OP002）返回的补偿ID、地区编码
 */
@XmlRootElement(name = "CxMzbc")
@XmlAccessorType(XmlAccessType.FIELD)
public class CxMzbc {
	String baoxiao_id;
	String region_id;

	public void setBaoxiao_id(String baoxiao_id) {
		this.baoxiao_id = baoxiao_id;
	}

	public void setRegion_id(String region_id) {
		this.region_id = region_id;
	}
}

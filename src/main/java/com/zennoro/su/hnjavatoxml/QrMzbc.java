/*
 * JAXB request bean for OP002, written through HnJavaToXmlUtil.getQrMzbc; its two fields become
 * child elements, and an unset one is omitted.
 */
package com.zennoro.su.hnjavatoxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 确认门诊补偿（OP002）请求：补偿计算（OP001）返回的临时号、发票号
 */
@XmlRootElement(name = "QrMzbc")
@XmlAccessorType(XmlAccessType.FIELD)
public class QrMzbc {
	String temp_id;
	String ticket_code;

	public void setTemp_id(String temp_id) {
		this.temp_id = temp_id;
	}

	public void setTicket_code(String ticket_code) {
		this.ticket_code = ticket_code;
	}
}

/*
 * Read by returnMzdjJava; djid is null when the reply lacks it, as after a parse failure.
 */
package com.zennoro.su.jsjavatoxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * 门诊登记（Mzdj）返回：code 为 "1" 时成功，djid 为登记号
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ReturnMzdj extends ReturnResult {
	String djid;

	public String getDjid() {
		return djid;
	}
}

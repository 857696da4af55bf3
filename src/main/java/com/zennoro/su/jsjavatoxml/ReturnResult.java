/*
 * Package-private base whose code and msg bind by element name in every subclass, while the public
 * getters reach callers through those public subclasses.
 */
package com.zennoro.su.jsjavatoxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * 各返回报文共有的 code（"1" 成功）与 msg
 */
@XmlAccessorType(XmlAccessType.FIELD)
class ReturnResult {
	String code;
	String msg;

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}
}

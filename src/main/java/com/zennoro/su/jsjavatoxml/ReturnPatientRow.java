/*
 * One row element of the patient list; name and grbh are null when their elements are missing.
 */
package com.zennoro.su.jsjavatoxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * 人员：姓名、个人编号
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ReturnPatientRow {
	String name;
	String grbh;

	public String getName() {
		return name;
	}

	public String getGrbh() {
		return grbh;
	}
}

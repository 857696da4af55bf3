/*
 * Holds the repeated row elements of a patient element; the list starts empty, so a patient
 * without rows gives an empty list rather than null.
 */
package com.zennoro.su.jsjavatoxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * 个人帐户验证返回的人员列表
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ReturnPatient {
	List<ReturnPatientRow> row = new ArrayList<ReturnPatientRow>();

	public List<ReturnPatientRow> getRow() {
		return row;
	}
}

/*
 * Read by returnCheckGrzhJava; patient is null when the reply has no patient element.
 */
package com.zennoro.su.jsjavatoxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * 农合个人帐户验证（CheckGrzh）返回：code 为 "1" 时成功，patient 为该医疗证下的人员
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ReturnCheckGrzh extends ReturnResult {
	ReturnPatient patient;

	public ReturnPatient getPatient() {
		return patient;
	}
}

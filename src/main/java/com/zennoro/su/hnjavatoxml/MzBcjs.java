/*
 * JAXB request bean for OP001, filled through its setters and written by
 * HnJavaToXmlUtil.getMzBcjs. Its non-null String fields become child elements of MzBcjs, and each
 * HisMzFymx in hisitem becomes one repeated hisitem element. All values, including dates, amounts
 * and the diagnosis codes icd10_1 to icd10_5, are plain strings, so the caller formats them before
 * setting.
 */
package com.zennoro.su.hnjavatoxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 门诊补偿计算（OP001）请求：参合人员、报销类型、就诊信息与费用明细（hisitem），request_money 为明细合计
 */
@XmlRootElement(name = "MzBcjs")
@XmlAccessorType(XmlAccessType.FIELD)
public class MzBcjs {
	String op_code;
	String region_id;
	String person_id;
	String baoxiao_type;
	String in_date;
	String icd10_1;
	String icd10_2;
	String icd10_3;
	String icd10_4;
	String icd10_5;
	String create_date;
	String ifmz;
	String doctor_name;
	String telphone;
	String dept_name;
	String name;
	String sex;
	String birthday;
	String code;
	String request_money;
	/**
	 * Starts as an empty list, so a request with no detail lines is still written, just without
	 * hisitem elements.
	 */
	List<HisMzFymx> hisitem = new ArrayList<HisMzFymx>();

	public void setOp_code(String op_code) {
		this.op_code = op_code;
	}

	public void setRegion_id(String region_id) {
		this.region_id = region_id;
	}

	public void setPerson_id(String person_id) {
		this.person_id = person_id;
	}

	public void setBaoxiao_type(String baoxiao_type) {
		this.baoxiao_type = baoxiao_type;
	}

	public void setIn_date(String in_date) {
		this.in_date = in_date;
	}

	public void setIcd10_1(String icd10_1) {
		this.icd10_1 = icd10_1;
	}

	public void setIcd10_2(String icd10_2) {
		this.icd10_2 = icd10_2;
	}

	public void setIcd10_3(String icd10_3) {
		this.icd10_3 = icd10_3;
	}

	public void setIcd10_4(String icd10_4) {
		this.icd10_4 = icd10_4;
	}

	public void setIcd10_5(String icd10_5) {
		this.icd10_5 = icd10_5;
	}

	public void setCreate_date(String create_date) {
		this.create_date = create_date;
	}

	public void setIfmz(String ifmz) {
		this.ifmz = ifmz;
	}

	public void setDoctor_name(String doctor_name) {
		this.doctor_name = doctor_name;
	}

	public void setTelphone(String telphone) {
		this.telphone = telphone;
	}

	public void setDept_name(String dept_name) {
		this.dept_name = dept_name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setRequest_money(String request_money) {
		this.request_money = request_money;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show up in the request; a
	 * null list writes no hisitem elements.
	 */
	public void setHisitem(List<HisMzFymx> hisitem) {
		this.hisitem = hisitem;
	}
}

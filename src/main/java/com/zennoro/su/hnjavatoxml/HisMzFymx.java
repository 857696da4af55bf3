/*
 * One detail line of an OP001 request, with no root element of its own. It is written only inside
 * MzBcjs, each item as a repeated hisitem element whose children are its non-null fields. Every
 * value is a String, so quantities, prices and costs must already be formatted text when set.
 * There are only setters because JAXB reads the fields directly.
 */
package com.zennoro.su.hnjavatoxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * 门诊费用明细（MzBcjs 的 hisitem）：total_costa 为可报金额，标化自费的明细为 "Null"
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class HisMzFymx {
	String charge_code;
	String charge_name;
	String charge_type;
	String charge_amount;
	String charge_price;
	String total_cost;
	String total_costa;
	String charge_unit;
	String charge_spec;
	String invoice_name;
	String trade_name;
	String use_method;
	String use_number;

	public void setCharge_code(String charge_code) {
		this.charge_code = charge_code;
	}

	public void setCharge_name(String charge_name) {
		this.charge_name = charge_name;
	}

	public void setCharge_type(String charge_type) {
		this.charge_type = charge_type;
	}

	public void setCharge_amount(String charge_amount) {
		this.charge_amount = charge_amount;
	}

	public void setCharge_price(String charge_price) {
		this.charge_price = charge_price;
	}

	public void setTotal_cost(String total_cost) {
		this.total_cost = total_cost;
	}

	public void setTotal_costa(String total_costa) {
		this.total_costa = total_costa;
	}

	public void setCharge_unit(String charge_unit) {
		this.charge_unit = charge_unit;
	}

	public void setCharge_spec(String charge_spec) {
		this.charge_spec = charge_spec;
	}

	public void setInvoice_name(String invoice_name) {
		this.invoice_name = invoice_name;
	}

	public void setTrade_name(String trade_name) {
		this.trade_name = trade_name;
	}

	public void setUse_method(String use_method) {
		this.use_method = use_method;
	}

	public void setUse_number(String use_number) {
		this.use_number = use_number;
	}
}

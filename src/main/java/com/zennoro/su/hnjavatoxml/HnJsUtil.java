/*
 * invokRemoteWSDLByAxis creates a fresh Axis Call for every request on one shared Service, passing
 * the request as the single string parameter and reading a string back. browse is separate from it
 * and only opens or prints an address.
 */
package com.zennoro.su.hnjavatoxml;

import java.awt.Desktop;
import java.net.URI;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;

/**
 * 海南结算服务（新农合 BI、OP 与医保 YB 各业务）的 SOAP 调用，用 Axis 1.4。
 * 每个业务编号是服务的一个操作：入参 request（请求报文或医保的 ^ 分隔串），返回应答文本。
 */
public class HnJsUtil {

	/** 服务操作的名字空间 */
	public static final String NAMESPACE = "http://hn.zennoro.com/jsservice";

	// 毫秒
	private static final int TIMEOUT = 60000;

	/**
	 * Shared by all calls. Only createCall is used on it, and each Call keeps its own endpoint,
	 * operation and parameter.
	 */
	private static final Service SERVICE = new Service();

	/**
	 * 以 code 为操作名把 request 送到 url，返回应答文本；地址有误、连不上、超时或服务报错时返回 ""
	 */
	public static String invokRemoteWSDLByAxis(String request, String url, String code) {
		try {
			Call call = (Call) SERVICE.createCall();
			call.setTargetEndpointAddress(new URL(url));
			call.setOperationName(new QName(NAMESPACE, code));
			call.addParameter("request", XMLType.XSD_STRING, ParameterMode.IN);
			call.setReturnType(XMLType.XSD_STRING);
			call.setTimeout(TIMEOUT);
			// The one-element argument array matches the single "request" parameter added above.
			Object r = call.invoke(new Object[] { request });
			return r == null ? "" : r.toString();
		} catch (Exception e) {
			System.err.println("海南结算服务 " + code + " 调用失败：" + e);
			return "";
		}
	}

	/**
	 * 在本机浏览器打开单据打印地址（OP002 应答给出）；没有桌面时只打印地址
	 */
	public static void browse(String url) throws Exception {
		// Headless runs, or desktops without BROWSE, print the address instead of throwing.
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			System.out.println("单据打印地址：" + url);
			return;
		}
		Desktop.getDesktop().browse(new URI(url));
	}
}

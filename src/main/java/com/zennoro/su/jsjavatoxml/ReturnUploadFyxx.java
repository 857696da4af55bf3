package com.zennoro.su.jsjavatoxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * 费用上传、数据清除、收费冲销的返回：code 为 "1" 时成功
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ReturnUploadFyxx extends ReturnResult {
}

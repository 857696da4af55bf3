package com.wat.core.dal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the missing HIS framework: a snapshot of one row's column values.
 */
public class DxRow {
	final Map<String, Object> values;

	DxRow(Map<String, Object> values) {
		this.values = new LinkedHashMap<String, Object>(values);
	}
}

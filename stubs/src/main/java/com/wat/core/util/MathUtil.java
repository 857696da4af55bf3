package com.wat.core.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Stand-in for the missing HIS framework: decimal arithmetic on the values' text. Null and ""
 * count as 0; results are plain decimal strings, "" when a value is not a number.
 */
public class MathUtil {

	public static String add(Object a, Object b) {
		BigDecimal x = number(a), y = number(b);
		return x == null || y == null ? "" : x.add(y).toPlainString();
	}

	public static String subtract(Object a, Object b) {
		BigDecimal x = number(a), y = number(b);
		return x == null || y == null ? "" : x.subtract(y).toPlainString();
	}

	public static String multiply(Object a, Object b) {
		BigDecimal x = number(a), y = number(b);
		return x == null || y == null ? "" : x.multiply(y).toPlainString();
	}

	public static String divide(Object a, Object b) {
		BigDecimal x = number(a), y = number(b);
		if (x == null || y == null || y.signum() == 0) {
			return "";
		}
		try {
			return x.divide(y).toPlainString();
		} catch (ArithmeticException e) {
			return x.divide(y, 10, RoundingMode.HALF_UP).toPlainString();
		}
	}

	static BigDecimal number(Object value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		String text = value == null ? "" : value.toString().trim();
		try {
			return text.length() == 0 ? BigDecimal.ZERO : new BigDecimal(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}

package com.wat.delphi.util;

import com.wat.core.util.MathUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the missing HIS framework: number and date formatting.
 */
public class Delphi {

	/** The number formatted by the DecimalFormat pattern, rounded half up; "" counts as 0. */
	public static String format(String pattern, String value) {
		DecimalFormat df = new DecimalFormat(pattern);
		df.setRoundingMode(RoundingMode.HALF_UP);
		return df.format(new BigDecimal(MathUtil.add(value, "0")));
	}

	/** Drops trailing fractional zeros and a dangling point: "20.50" is "20.5", "20.00" is "20". */
	public static String trimNumberZero(String number) {
		if (number == null || number.indexOf('.') < 0) {
			return number;
		}
		return number.replaceAll("0+$", "").replaceAll("\\.$", "");
	}

	/** The date of that moment as yyyy-MM-dd. */
	public static String getDateStr(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
	}
}

/*
 * Validates a resident ID number and returns "" when it passes, or the message of the first
 * failing check. Checks run in this order: length, digits, birth date, then the check character
 * for 18 characters only.
 */
package com.zennoro.su.IDUtils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

/**
 * 居民身份证号码校验（GB 11643）：15 位全为数字，出生日期为 yyMMdd（19yy 年）；
 * 18 位前 17 位为数字，出生日期为 yyyyMMdd，末位为校验码（0-9 或 X，小写 x 亦可）。
 */
public class IDCard {

	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };

	private static final String CHECK = "10X98765432";

	/**
	 * "uuuu" with STRICT rejects impossible dates such as 19850230 instead of moving them to a
	 * valid day, so they land in the DateTimeParseException branch.
	 */
	private static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("uuuuMMdd")
			.withResolverStyle(ResolverStyle.STRICT);

	/**
	 * 有效时返回 ""，否则返回哪里不对
	 */
	public static String IDCardValidate(String id) {
		if (id == null || (id.length() != 15 && id.length() != 18)) {
			return "身份证号码应为15位或18位";
		}
		String body = id.length() == 15 ? id : id.substring(0, 17);
		// Only ASCII 0-9 pass, so in the loop below charAt(i) - '0' is always 0..9.
		if (!body.matches("[0-9]+")) {
			return id.length() == 15 ? "15位身份证号码应全为数字" : "18位身份证号码前17位应为数字";
		}
		// For 15 characters, positions 6–11 such as "850101" become "19850101".
		String birth = id.length() == 15 ? "19" + id.substring(6, 12) : id.substring(6, 14);
		try {
			if (LocalDate.parse(birth, YMD).isAfter(LocalDate.now())) {
				return "身份证号码中的出生日期晚于今天";
			}
		} catch (DateTimeParseException e) {
			return "身份证号码中的出生日期无效";
		}
		if (id.length() == 18) {
			int sum = 0;
			for (int i = 0; i < 17; i++) {
				sum += (id.charAt(i) - '0') * WEIGHTS[i];
			}
			// A lowercase x passes through toUpperCase. sum % 11 is 0..10 and indexes CHECK; for
			// example, 2 selects 'X'.
			if (Character.toUpperCase(id.charAt(17)) != CHECK.charAt(sum % 11)) {
				return "身份证号码校验码错误";
			}
		}
		return "";
	}
}

/*
 * Offers a null-tolerant emptiness check and a whole-string email shape check.
 */
package cn.zenmetix.viral.utils;

import java.util.regex.Pattern;

public class StringUtils {
	private static final Pattern EMAIL_PATTERN = Pattern
			.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isEmail(String str) {
		return EMAIL_PATTERN.matcher(str).matches();
	}
}

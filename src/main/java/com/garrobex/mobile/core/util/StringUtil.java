package com.garrobex.mobile.core.util;

/**
 * Null-safe string helpers.
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * True for null or a zero-length text.
	 */
	public static boolean isNullOrEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	/**
	 * True when both are null or both hold the same text.
	 */
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * True when both are null or both hold the same text, ignoring case.
	 */
	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/**
	 * The text itself, or "" for null.
	 */
	public static String nonNullString(String s) {
		return s == null ? "" : s;
	}
}

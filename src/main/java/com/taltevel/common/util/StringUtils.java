/*
 * Checks whether a string holds plain decimal digits.
 */
package com.taltevel.common.util;

public class StringUtils {

	/**
	 * True for a non-empty string of ASCII digits only.
	 */
	public static boolean isNumeric(String text) {
		if (text == null || text.length() == 0) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Signs, spaces and dots all fail, and length has no bound, so a 30-digit string
			// passes.
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}
}

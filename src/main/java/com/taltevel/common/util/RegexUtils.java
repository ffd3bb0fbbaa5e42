/*
 * Thin wrappers over java.util.regex that compile the pattern on every call and return null for
 * null input.
 */
package com.taltevel.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 正则工具类
 */
public class RegexUtils {

	/**
	 * Group 1 of the first match, or null when nothing matches.
	 */
	public static String findFirstGroup(String input, String regex) {
		if (input == null) {
			return null;
		}
		Matcher matcher = Pattern.compile(regex).matcher(input);
		// The regex must have at least one capturing group or group(1) throws; for input "id=42&x"
		// and regex id=(\d+) the result is "42".
		return matcher.find() ? matcher.group(1) : null;
	}

	public static String findGroup(String input, String regex) {
		return findFirstGroup(input, regex);
	}

	/**
	 * Replaces the first whole match with the replacement text taken literally; the input is
	 * returned unchanged when nothing matches.
	 */
	public static String replaceGroup(String input, String regex, String replacement) {
		if (input == null) {
			return null;
		}
		return Pattern.compile(regex).matcher(input).replaceFirst(Matcher.quoteReplacement(replacement));
	}
}

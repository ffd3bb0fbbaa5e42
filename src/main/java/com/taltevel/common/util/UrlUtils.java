/*
 * Validates URL strings with the platform's URLUtil and Patterns helpers.
 */
package com.taltevel.common.util;

import android.util.Patterns;
import android.webkit.URLUtil;

public class UrlUtils {

	/**
	 * An http or https URL that looks like a web address.
	 */
	public static boolean isValidUrl(String url) {
		// The string needs an http(s) prefix and must also match the whole WEB_URL pattern.
		return url != null && URLUtil.isNetworkUrl(url) && Patterns.WEB_URL.matcher(url).matches();
	}
}

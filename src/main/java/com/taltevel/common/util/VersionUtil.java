/*
 * Tells whether the device runs Honeycomb or later.
 */
package com.taltevel.common.util;

import android.os.Build;

public class VersionUtil {

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}

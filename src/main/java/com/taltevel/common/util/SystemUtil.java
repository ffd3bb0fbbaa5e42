/*
 * Tells whether the device runs Ice Cream Sandwich or later.
 */
package com.taltevel.common.util;

import android.os.Build;

public class SystemUtil {

	public static boolean isTextZoomSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
}

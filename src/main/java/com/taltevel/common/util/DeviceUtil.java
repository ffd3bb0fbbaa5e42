/*
 * True on Gingerbread (API 9) and later, judged by SDK_INT.
 */
package com.taltevel.common.util;

import android.os.Build;

public class DeviceUtil {

	public static boolean supportsOverScroll() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}
}

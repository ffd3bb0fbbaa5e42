/*
 * Tells whether the device runs Android Jelly Bean or a later release.
 */
package com.taltevel.common.util;

import android.os.Build;

public class PlatformUtils {

	public static boolean isJellyBeanOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
}

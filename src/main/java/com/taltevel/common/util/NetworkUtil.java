/*
 * Hands the connectivity check straight to NetworkUtil2.isNetworkAvailable.
 */
package com.taltevel.common.util;

import android.content.Context;

public class NetworkUtil {

	public static boolean isNetworkAvailable(Context context) {
		return NetworkUtil2.isNetworkAvailable(context);
	}
}

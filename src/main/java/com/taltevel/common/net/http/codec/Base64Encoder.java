/*
 * Thin wrapper over android.util.Base64.encodeToString; pass NO_WRAP for a single-line result.
 */
package com.taltevel.common.net.http.codec;

import android.util.Base64;

public class Base64Encoder {

	/**
	 * @param flags android.util.Base64 flags; 0 is DEFAULT (with line breaks)
	 */
	public static String encode(byte[] data, int flags) {
		return Base64.encodeToString(data, flags);
	}
}

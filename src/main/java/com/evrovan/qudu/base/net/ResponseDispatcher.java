/*
 * Turns a failed request's status code and throwable into a single onFailure call, and skips a
 * null callback.
 */
package com.evrovan.qudu.base.net;

import com.evrovan.qudu.utils.Logger;

public class ResponseDispatcher {

	public static <T> void dispatchError(int statusCode, Throwable t, Callback<T> callback) {
		if (null == callback) {
		} else if (statusCode >= 400) {
			callback.onFailure(FailedInfo.httpFailure(statusCode));
		} else if (null != t) {
			callback.onFailure(FailedInfo.networkFailure(t));
		} else {
			Logger.error("statusCode = 200 && throwable == null, is this a failure ?");
		}
	}

}

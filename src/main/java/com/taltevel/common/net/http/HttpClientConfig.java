/*
 * Holds one process-wide network checker in a static field, null until set. The field is volatile,
 * so a checker set on one thread is seen by threads that run requests.
 */
package com.taltevel.common.net.http;

import com.taltevel.common.async.http.ThrowingRunnable;

/**
 * Settings shared by every HttpRequestClient.
 */
public class HttpClientConfig {

	private static volatile ThrowingRunnable networkChecker;

	/**
	 * The checker runs before each request; a RequestException it throws fails the request with
	 * status 0 before anything is sent.
	 */
	public static void setNetworkChecker(ThrowingRunnable checker) {
		networkChecker = checker;
	}

	public static ThrowingRunnable getNetworkChecker() {
		return networkChecker;
	}
}

/*
 * Single-method callback whose call may throw RequestException.
 */
package com.taltevel.common.async.http;

public interface ThrowingRunnable {

	public void call() throws RequestException;
}

/*
 * Checked exception with no members, thrown by ThrowingRunnable.call.
 */
package com.taltevel.common.async.http;

public class RequestException extends Exception {

}

/*
 * Replaces the byte-array callbacks of ResponseHandler with chains of overridable String steps,
 * decoding the body with the handler's charset before the first step.
 */
package com.taltevel.common.async.http.handler;

import com.taltevel.common.async.http.ResponseUtils;

import org.apache.http.Header;

/**
 * Text responses. Success goes onTextSuccess → onSuccess(String); failure goes onHttpFailure →
 * onTextFailure → onFailure(String), so a subclass may hook in at any of these steps.
 */
public abstract class TextResponseHandler extends ResponseHandler {

	public TextResponseHandler() {
		super();
	}

	public TextResponseHandler(String charset) {
		super(charset);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		// Decodes here instead of in the base class, so the base byte-to-String forwarding never
		// runs for this type.
		onTextSuccess(statusCode, headers, ResponseUtils.decodeString(responseBody, getCharset()));
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		onHttpFailure(statusCode, headers, ResponseUtils.decodeString(responseBody, getCharset()), error);
	}

	public void onTextSuccess(int statusCode, Header[] headers, String responseString) {
		onSuccess(statusCode, headers, responseString);
	}

	/**
	 * Each step only forwards, so overriding one without calling super stops the chain there.
	 */
	public void onHttpFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
		onTextFailure(statusCode, headers, responseString, error);
	}

	public void onTextFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
		onFailure(statusCode, headers, responseString, error);
	}
}

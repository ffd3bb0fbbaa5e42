/*
 * Handler for byte responses that first checks the Content-Type against a list of regular
 * expressions; a match reads the body the usual way, anything else fails without reading it.
 */
package com.taltevel.common.async.http.handler;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

/**
 * Raw bytes, accepted only when the response's Content-Type (or "" when absent) matches one of
 * the allowed regular expressions; otherwise the request fails.
 */
public class BinaryResponseHandler extends ResponseHandler {

	private final String[] allowedContentTypes;

	public BinaryResponseHandler(String[] allowedContentTypes) {
		this.allowedContentTypes = allowedContentTypes;
	}

	@Override
	public void sendResponseMessage(HttpResponse response) throws IOException {
		Header header = response.getFirstHeader("Content-Type");
		String contentType = header == null ? "" : header.getValue();
		for (String allowed : allowedContentTypes) {
			// Pattern.matches needs the whole value to match: "image/png" fails against
			// "image/png; charset=binary". An empty list fails every response.
			if (Pattern.matches(allowed, contentType)) {
				super.sendResponseMessage(response);
				return;
			}
		}
		// The real status is kept, so a 200 with the wrong type still fails with 200.
		int statusCode = response.getStatusLine().getStatusCode();
		sendFailureMessage(statusCode, response.getAllHeaders(), null,
				new HttpResponseException(statusCode, "Content-Type not allowed: " + contentType));
	}
}

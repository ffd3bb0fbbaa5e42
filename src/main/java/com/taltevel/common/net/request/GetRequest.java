/*
 * HTTP GET request that extends the entity-enclosing base of Apache HttpClient, so a body can be
 * attached to a GET.
 */
package com.taltevel.common.net.request;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public final class GetRequest extends HttpEntityEnclosingRequestBase {

	public GetRequest() {
	}

	public GetRequest(final URI uri) {
		setURI(uri);
	}

	public GetRequest(final String uri) {
		// URI.create throws IllegalArgumentException for a malformed string.
		setURI(URI.create(uri));
	}

	@Override
	public String getMethod() {
		return "GET";
	}
}

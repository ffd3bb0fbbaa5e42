/*
 * Base callback sink for one request: the worker calls the send methods, each of which posts a
 * Runnable to a Handler, so the on callbacks run later on that handler's looper in the order they
 * were sent. sendResponseMessage reads the whole body on the worker before choosing success or
 * failure, and the byte-array callbacks decode into the String ones that subclasses override.
 */
package com.taltevel.common.async.http.handler;

import android.os.Handler;
import android.os.Looper;

import com.taltevel.common.async.http.ResponseUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Receives the outcome of one request. Callbacks run on the looper of the thread that created
 * the handler, or on the main looper when that thread has none. A status of 300 or above is a
 * failure with that status; a transport error is a failure with status 0.
 */
public abstract class ResponseHandler {

	public static final String DEFAULT_CHARSET = "UTF-8";

	private static final int BUFFER_SIZE = 4096;

	private final Handler handler;

	private String charset;

	public ResponseHandler() {
		this(DEFAULT_CHARSET);
	}

	public ResponseHandler(String charset) {
		this.charset = charset;
		// The looper is taken when the handler is built, so build it on the thread that should get
		// the callbacks; a worker thread without a looper falls back to the main one.
		Looper looper = Looper.myLooper();
		handler = new Handler(looper != null ? looper : Looper.getMainLooper());
	}

	public String getCharset() {
		return charset;
	}

	public void onStart() {
	}

	/**
	 * @param total the Content-Length, or -1 when unknown
	 */
	public void onProgress(int current, int total) {
	}

	/**
	 * Decodes the body with getCharset() and passes it to the String version.
	 */
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		onSuccess(statusCode, headers, ResponseUtils.decodeString(responseBody, getCharset()));
	}

	/**
	 * Decodes the body (may be null) with getCharset() and passes it to the String version.
	 */
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		onFailure(statusCode, headers, ResponseUtils.decodeString(responseBody, getCharset()), error);
	}

	public void onSuccess(int statusCode, Header[] headers, String responseString) {
	}

	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
	}

	/* Called by the request on its worker thread; each one posts the matching callback. */

	public void sendStartMessage() {
		post(new Runnable() {
			@Override
			public void run() {
				onStart();
			}
		});
	}

	public void sendProgressMessage(final int current, final int total) {
		post(new Runnable() {
			@Override
			public void run() {
				onProgress(current, total);
			}
		});
	}

	public void sendSuccessMessage(final int statusCode, final Header[] headers, final byte[] body) {
		post(new Runnable() {
			@Override
			public void run() {
				onSuccess(statusCode, headers, body);
			}
		});
	}

	public void sendFailureMessage(final int statusCode, final Header[] headers, final byte[] body,
			final Throwable error) {
		post(new Runnable() {
			@Override
			public void run() {
				onFailure(statusCode, headers, body, error);
			}
		});
	}

	/**
	 * Reads the body and posts success or failure by the status code.
	 */
	public void sendResponseMessage(HttpResponse response) throws IOException {
		StatusLine status = response.getStatusLine();
		// The body is read before the status check, so a failing response such as a 404 still
		// passes its body to onFailure.
		byte[] body = getResponseData(response.getEntity());
		if (status.getStatusCode() >= 300) {
			sendFailureMessage(status.getStatusCode(), response.getAllHeaders(), body,
					new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()));
		} else {
			sendSuccessMessage(status.getStatusCode(), response.getAllHeaders(), body);
		}
	}

	/**
	 * Reads the whole entity, posting progress after each chunk; null when there is no entity.
	 */
	protected byte[] getResponseData(HttpEntity entity) throws IOException {
		if (entity == null) {
			return null;
		}
		InputStream input = entity.getContent();
		if (input == null) {
			return null;
		}
		// getContentLength is -1 when unknown, and the cast wraps lengths beyond int range; any
		// value not above 0 makes the buffer start at 4096 and grow.
		int total = (int) entity.getContentLength();
		ByteArrayBuffer buffer = new ByteArrayBuffer(total > 0 ? total : BUFFER_SIZE);
		try {
			byte[] chunk = new byte[BUFFER_SIZE];
			int count;
			while ((count = input.read(chunk)) != -1) {
				buffer.append(chunk, 0, count);
				// Progress carries the running total: a 10000-byte body read in full 4096-byte
				// chunks posts 4096, 8192, then 10000.
				sendProgressMessage(buffer.length(), total);
			}
		} finally {
			// Closed even when a read throws, before the exception reaches the task.
			input.close();
		}
		return buffer.toByteArray();
	}

	private void post(Runnable runnable) {
		// One Handler per instance keeps start, progress and result in posting order.
		handler.post(runnable);
	}
}

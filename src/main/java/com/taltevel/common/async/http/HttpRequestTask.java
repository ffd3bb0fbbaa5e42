/*
 * Runs one prepared Apache HttpClient request and reports it twice: to the ResponseHandler, which
 * posts callbacks, and to an optional HttpMonitor listener, which hears success or failure with
 * the elapsed time. Cancellation is a volatile flag checked at fixed points, plus an optional
 * abort of the request.
 */
package com.taltevel.common.async.http;

import com.taltevel.common.async.http.handler.ResponseHandler;
import com.taltevel.common.net.http.HttpClientConfig;
import com.taltevel.common.net.http.handler.HttpMonitor;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * One request run on a worker thread: the network checker, then the request, then the handler's
 * callbacks. The HttpMonitor listener hears the outcome with its duration. Nothing more is
 * delivered once the task is cancelled.
 */
public class HttpRequestTask implements Runnable {

	private final AbstractHttpClient client;
	private final HttpContext context;
	private final HttpUriRequest request;
	private final ResponseHandler responseHandler;
	private volatile boolean cancelled;
	private volatile boolean finished;

	public HttpRequestTask(AbstractHttpClient client, HttpContext context, HttpUriRequest request,
			ResponseHandler responseHandler) {
		this.client = client;
		this.context = context;
		this.request = request;
		this.responseHandler = responseHandler;
	}

	@Override
	public void run() {
		if (isCancelled()) {
			return;
		}
		responseHandler.sendStartMessage();
		HttpMonitor.Listener listener = HttpMonitor.newListener();
		long start = System.currentTimeMillis();
		int statusCode = 0;
		try {
			ThrowingRunnable checker = HttpClientConfig.getNetworkChecker();
			if (checker != null) {
				checker.call();
			}
			HttpResponse response = client.execute(request, context);
			statusCode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			try {
				// Once execute has returned, a cancelled task skips the handler but still consumes
				// the entity below, so the connection goes back to the pool.
				if (!isCancelled()) {
					responseHandler.sendResponseMessage(response);
				}
			} finally {
				if (entity != null) {
					entity.consumeContent();
				}
			}
			if (listener != null) {
				long duration = System.currentTimeMillis() - start;
				// A status of 300 or more reports failure with no error, e.g. a 404 gives
				// onFailure(uri, duration, 404, null); the listener is told even when the task is
				// cancelled.
				if (statusCode >= 300) {
					listener.onFailure(request.getURI(), duration, statusCode, null);
				} else {
					listener.onSuccess(request.getURI(), duration);
				}
			}
		} catch (RequestException e) {
			fail(listener, start, 0, e);
		} catch (IOException e) {
			// statusCode is 0 if execute failed, or the real code if reading the body failed: a
			// 200 dropped mid-body reports failure with 200.
			fail(listener, start, statusCode, e);
		} catch (RuntimeException e) {
			fail(listener, start, statusCode, e);
		} finally {
			// Runs on every exit except the early cancelled return, where finished stays false.
			finished = true;
		}
	}

	private void fail(HttpMonitor.Listener listener, long start, int statusCode, Throwable error) {
		if (listener != null) {
			listener.onFailure(request.getURI(), System.currentTimeMillis() - start, statusCode, error);
		}
		if (!isCancelled()) {
			responseHandler.sendFailureMessage(statusCode, null, null, error);
		}
	}

	/**
	 * Always returns true. Aborting makes a blocked execute or read throw, and since cancelled is
	 * already set, only the listener hears that failure.
	 */
	public boolean cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		if (mayInterruptIfRunning) {
			request.abort();
		}
		return true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isFinished() {
		return finished;
	}
}

/*
 * Builds one shared Apache HttpClient with pooled connections, fixed timeouts and http/https
 * schemes, and runs each request as a PrioritizedRequest on four worker threads fed by an
 * unbounded priority queue. Each call returns a TaskReference right after queuing; calls given a
 * Context also record that reference so cancelRequests can cancel them together. Whether a request
 * carries Cache-Control is decided at send time from one client-wide flag.
 */
package com.taltevel.common.async.http.client;

import android.content.Context;
import android.text.TextUtils;

import com.taltevel.common.async.http.LenientSslSocketFactory;
import com.taltevel.common.async.http.PrioritizedRequest;
import com.taltevel.common.async.http.TaskReference;
import com.taltevel.common.async.http.handler.ResponseHandler;
import com.taltevel.common.net.http.handler.FileResponseHandler;
import com.taltevel.common.net.request.GetRequest;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;

/**
 * Asynchronous HTTP client: each call queues a request on a small worker pool (in the order the
 * requests were made) and returns a handle that can cancel it. The handler's callbacks arrive on
 * the looper of the thread that created the handler.
 */
public class HttpRequestClient {

	/**
	 * Core and maximum are both this size, so with the unbounded queue the pool never grows and
	 * extra requests wait in the queue.
	 */
	private static final int POOL_SIZE = 4;
	/**
	 * Connection limit per route and in total; only four workers run requests, so requests alone
	 * hold at most four at a time.
	 */
	private static final int MAX_CONNECTIONS = 10;
	/**
	 * Also used below as the wait for a free pooled connection, not only for opening the socket.
	 */
	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int SOCKET_TIMEOUT = 20 * 1000;
	private static final String HEADER_CONTENT_TYPE = "Content-Type";

	private final DefaultHttpClient httpClient;
	private final HttpContext httpContext;
	private final ThreadPoolExecutor threadPool;
	private volatile boolean cacheEnabled = true;
	/**
	 * Weak keys let a collected Context drop its list; otherwise references stay until
	 * cancelRequests removes the list, even after their requests finish. Guarded by its own
	 * monitor.
	 */
	private final Map<Context, List<TaskReference>> contextRequests = new WeakHashMap<Context, List<TaskReference>>();

	public HttpRequestClient() {
		BasicHttpParams params = new BasicHttpParams();
		ConnManagerParams.setTimeout(params, CONNECT_TIMEOUT);
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(MAX_CONNECTIONS));
		ConnManagerParams.setMaxTotalConnections(params, MAX_CONNECTIONS);
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		HttpConnectionParams.setTcpNoDelay(params, true);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", LenientSslSocketFactory.createDefaultFactory(), 443));

		httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
		// Every request shares this one context; the synchronized variant lets the four workers
		// use it at once, and attributes one request stores are seen by the others.
		httpContext = new SyncBasicHttpContext(new BasicHttpContext());
		// PrioritizedRequest orders the queue; execute (not submit) keeps the tasks comparable.
		threadPool = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 60, TimeUnit.SECONDS,
				new PriorityBlockingQueue<Runnable>());
	}

	/**
	 * Untracked: only the returned reference can cancel it, not cancelRequests.
	 */
	public TaskReference get(String url, ResponseHandler responseHandler) {
		return sendRequest(new HttpGet(url), responseHandler);
	}

	/**
	 * A GET that may carry an entity (null for none); an empty contentType sends no Content-Type.
	 */
	public TaskReference get(Context context, String url, HttpEntity entity, String contentType,
			ResponseHandler responseHandler) {
		// GetRequest must be an entity-enclosing request for withEntity to accept it, so this GET
		// can carry a body.
		return track(context, sendRequest(withEntity(new GetRequest(url), entity, contentType), responseHandler));
	}

	public TaskReference post(Context context, String url, HttpEntity entity, String contentType,
			ResponseHandler responseHandler) {
		return track(context, sendRequest(withEntity(new HttpPost(url), entity, contentType), responseHandler));
	}

	public TaskReference download(String url, FileResponseHandler responseHandler) {
		return get(url, responseHandler);
	}

	/**
	 * Tracked under the context, unlike the context-less download.
	 */
	public TaskReference download(Context context, String url, FileResponseHandler responseHandler) {
		return track(context, get(url, responseHandler));
	}

	/**
	 * Cancels the requests started with this context that are still running.
	 */
	public void cancelRequests(Context context, boolean mayInterruptIfRunning) {
		// The list is taken out under the lock and cancelled outside it; every reference it held
		// is cancelled whatever its state, and later requests for the context start a new list.
		List<TaskReference> requests;
		synchronized (contextRequests) {
			requests = contextRequests.remove(context);
		}
		if (requests != null) {
			for (TaskReference request : requests) {
				request.cancelTask(mayInterruptIfRunning);
			}
		}
	}

	private TaskReference track(Context context, TaskReference reference) {
		// A null context still sends the request; it just isn't tracked.
		if (context != null) {
			synchronized (contextRequests) {
				List<TaskReference> requests = contextRequests.get(context);
				if (requests == null) {
					requests = new LinkedList<TaskReference>();
					contextRequests.put(context, requests);
				}
				requests.add(reference);
			}
		}
		return reference;
	}

	/**
	 * With the cache off, requests ask every cache on the way for a fresh response.
	 */
	public void setCacheEnabled(Context context, boolean enabled) {
		cacheEnabled = enabled;
	}

	private HttpUriRequest withEntity(HttpEntityEnclosingRequestBase request, HttpEntity entity, String contentType) {
		if (entity != null) {
			request.setEntity(entity);
		}
		// TextUtils.isEmpty covers both null and ""; setHeader replaces any Content-Type the
		// request already has.
		if (!TextUtils.isEmpty(contentType)) {
			request.setHeader(HEADER_CONTENT_TYPE, contentType);
		}
		return request;
	}

	private TaskReference sendRequest(HttpUriRequest request, ResponseHandler responseHandler) {
		if (!cacheEnabled) {
			request.setHeader("Cache-Control", "no-cache");
		}
		// The task is queued before the reference is built from that same task object, which the
		// caller then uses to cancel it.
		PrioritizedRequest task = new PrioritizedRequest(httpClient, httpContext, request, responseHandler);
		threadPool.execute(task);
		return new TaskReference(task);
	}
}

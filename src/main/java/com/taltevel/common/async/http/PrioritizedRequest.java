package com.taltevel.common.async.http;

import com.taltevel.common.async.http.handler.ResponseHandler;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

public class PrioritizedRequest extends HttpRequestTask implements Comparable {
	
	/**
	 *  Atomic long that is incremented for each request created.
	 */
	private static AtomicLong idCounter = new AtomicLong();
	/**
	 * Each instance takes the next counter value, starting at 1, so values reflect creation order.
	 */
	private long order = idCounter.incrementAndGet();

	public PrioritizedRequest(AbstractHttpClient client, HttpContext context,
			HttpUriRequest request, ResponseHandler responseHandler) {
		super(client, context, request, responseHandler);
	}

	/**
	 * Flips the sign of this request's order.
	 */
	public void invertPriority() {
		// Once inverted, a later request sorts before an earlier one. Inverting twice restores the
		// original value.
		order *= -1;
	}

	/**
	 * Compares this request with the other one by their order values.
	 */
	public int comparePriority(PrioritizedRequest other) {
		long otherOrder = other.order;

		if (otherOrder == order)
			return 0;

		// Only the sign of the long difference is used, so the result never depends on casting a
		// long to int.
		long distance = order - otherOrder;
		return distance > 0 ? 1 : -1;
	}

	@Override
	public int compareTo(Object o) {
		// Throws ClassCastException when given any other type.
		return comparePriority((PrioritizedRequest) o);
	}
}

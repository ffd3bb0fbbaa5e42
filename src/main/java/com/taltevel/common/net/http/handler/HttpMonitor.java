/*
 * Holds a process-wide factory that builds one Listener per request for timing and outcome
 * reports; the field is volatile so every thread sees the latest factory.
 */
package com.taltevel.common.net.http.handler;

import java.net.URI;

/**
 * Reports each request's URL, duration and outcome to a listener made for that request.
 */
public class HttpMonitor {

	public interface Listener {
		void onSuccess(URI url, long durationMs);

		/**
		 * @param httpStatusCode 0 when no response arrived
		 * @param throwable may be null
		 */
		void onFailure(URI url, long durationMs, int httpStatusCode, Throwable throwable);
	}

	public interface ListenerFactory {
		Listener create();
	}

	private static volatile ListenerFactory listenerFactory;

	public static void setListenerFactory(ListenerFactory factory) {
		listenerFactory = factory;
	}

	/**
	 * A new listener from the factory, or null when none is set.
	 */
	public static Listener newListener() {
		// Reads the field once, so a concurrent reset to null cannot slip in between the check and
		// create.
		ListenerFactory factory = listenerFactory;
		return factory == null ? null : factory.create();
	}
}

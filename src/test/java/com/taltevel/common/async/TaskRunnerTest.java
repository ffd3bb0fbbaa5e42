/*
 * Checks that TaskRunner.execute runs doInBackground on its own worker thread. The return value
 * must then reach onResult, or a thrown exception reach onException, on the main looper. Each
 * callback records whether it ran on the main looper, and the test idles the looper until both
 * callbacks have fired.
 */
package com.taltevel.common.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskRunnerTest {

	@Test
	public void backgroundTaskDeliversResultAndExceptionOnMainLooper() throws Exception {
		final AtomicReference<String> result = new AtomicReference<String>();
		final AtomicReference<String> failure = new AtomicReference<String>();

		TaskRunner.execute(new TaskRunner.BackgroundTask<String>() {
			@Override
			public String doInBackground() {
				return Thread.currentThread().getName();
			}

			@Override
			public void onResult(String name) {
				result.set(onMain() + " " + name);
			}
		});
		TaskRunner.execute(new TaskRunner.BackgroundTask<String>() {
			@Override
			public String doInBackground() {
				throw new IllegalStateException("boom");
			}

			@Override
			public void onResult(String name) {
				failure.set("unexpected result");
			}

			@Override
			public void onException(Exception e) {
				failure.set(onMain() + " " + e.getMessage());
			}
		});

		// Up to 500 rounds of a 10 ms sleep and an idle, about 5 s, until both records are set.
		for (int i = 0; i < 500 && (result.get() == null || failure.get() == null); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The result string joins where onResult ran with the worker thread's name, so one check
		// proves both threads.
		assertTrue(result.get(), result.get().startsWith("main LocalAsync Thread #"));
		assertEquals("main boom", failure.get());
	}

	private static String onMain() {
		return Looper.myLooper() == Looper.getMainLooper() ? "main" : "other";
	}
}

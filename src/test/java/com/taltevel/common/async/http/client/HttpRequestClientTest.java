/*
 * Tests HttpRequestClient against a local HttpServer on an ephemeral port, with paths that echo
 * the request, serve a fixed byte file, return text, or answer 404. Response handlers append a
 * line to events naming the thread they ran on. An HttpMonitor listener factory installed in setUp
 * appends each request's outcome to monitored. Tests issue requests, wait in awaitEvents while
 * idling the main looper, and compare the recorded lines. tearDown stops the server and clears the
 * static network checker and listener factory so no test inherits another's settings.
 */
package com.taltevel.common.async.http.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.taltevel.common.async.http.RequestException;
import com.taltevel.common.async.http.ThrowingRunnable;
import com.taltevel.common.async.http.handler.TextResponseHandler;
import com.taltevel.common.net.http.HttpClientConfig;
import com.taltevel.common.net.http.handler.FileResponseHandler;
import com.taltevel.common.net.http.handler.HttpMonitor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.StringEntity;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestClientTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * setUp fills these 20,000 bytes with i cast to byte, so the content repeats every 256 bytes
	 * and a truncated or shifted download fails the array comparison.
	 */
	private static final byte[] FILE_BYTES = new byte[20000];

	private HttpServer server;
	private String base;
	/**
	 * Counts requests that actually reached the server; it shows that a refused request was never
	 * sent.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	private final List<String> monitored = new CopyOnWriteArrayList<String>();
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private HttpRequestClient client;

	@Before
	public void setUp() throws IOException {
		for (int i = 0; i < FILE_BYTES.length; i++) {
			FILE_BYTES[i] = (byte) i;
		}
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				hits.incrementAndGet();
				String path = exchange.getRequestURI().getPath();
				byte[] body;
				int status = 200;
				if (path.equals("/echo")) {
					// The echo body is the method, the first Content-Type header and the request
					// body, separated by spaces, e.g. "POST application/json req=abc".
					body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
							+ " " + new String(readAll(exchange.getRequestBody()), "UTF-8")).getBytes("UTF-8");
				} else if (path.equals("/file")) {
					body = FILE_BYTES;
				} else if (path.equals("/text")) {
					body = "hello".getBytes("UTF-8");
				} else {
					status = 404;
					body = "nope".getBytes("UTF-8");
				}
				// The length given is the exact body length, so every response has a fixed length.
				exchange.sendResponseHeaders(status, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		HttpMonitor.setListenerFactory(new HttpMonitor.ListenerFactory() {
			@Override
			public HttpMonitor.Listener create() {
				return new HttpMonitor.Listener() {
					@Override
					public void onSuccess(URI url, long durationMs) {
						// Successes are recorded by path only; a negative duration is flagged in
						// the line, so it fails the comparison.
						monitored.add("ok " + url.getPath() + (durationMs >= 0 ? "" : " bad duration"));
					}

					@Override
					public void onFailure(URI url, long durationMs, int httpStatusCode, Throwable throwable) {
						monitored.add("fail " + url.getPath() + " " + httpStatusCode);
					}
				};
			}
		});
		client = new HttpRequestClient();
	}

	@After
	public void tearDown() {
		server.stop(0);
		HttpClientConfig.setNetworkChecker(null);
		HttpMonitor.setListenerFactory(null);
	}

	@Test
	public void getDeliversTextOnCallerLooperAndIsMonitored() throws Exception {
		// The test thread is the main looper's thread, so callbacks for a request made from it are
		// expected on the main looper.
		client.get(base + "/text", new RecordingHandler());
		awaitEvents(1);
		assertEquals("[main success 200 hello]", events.toString());
		assertEquals("[ok /text]", monitored.toString());
	}

	@Test
	public void postSendsEntityWithContentType() throws Exception {
		// The content-type argument must reach the server as the Content-Type header, and the
		// entity's bytes as the body.
		client.post(null, base + "/echo", new StringEntity("req=abc", "UTF-8"), "application/json", new RecordingHandler());
		awaitEvents(1);
		assertEquals("[main success 200 POST application/json req=abc]", events.toString());
	}

	@Test
	public void downloadWritesFileWithProgressOnTheLooperThatMadeTheHandler() throws Exception {
		// The parent directories do not exist yet; the test expects the download to create them.
		final File target = new File(tmp.getRoot(), "sub/dir/file.bin");
		final HandlerThread thread = new HandlerThread("downloader");
		thread.start();
		// The download is started from the HandlerThread, so its callbacks must come back on that
		// thread, named downloader, not on main.
		new Handler(thread.getLooper()).post(new Runnable() {
			@Override
			public void run() {
				client.download(null, base + "/file", new FileResponseHandler(target) {
					@Override
					public void onProgress(int current, int total) {
						// Only the final progress call is recorded, which keeps the expected list
						// fixed however many intermediate updates arrive.
						if (current == total) {
							events.add(where() + " progress " + current + "/" + total);
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, File file) {
						events.add(where() + " success " + statusCode + " " + file.getName());
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable error, File file) {
						events.add(where() + " failure " + statusCode + " " + error);
					}
				});
			}
		});
		awaitEvents(2);
		// Quit only after both events, since the callbacks need the thread's looper to be running.
		thread.quit();
		assertEquals("[downloader progress 20000/20000, downloader success 200 file.bin]", events.toString());
		assertArrayEquals(FILE_BYTES, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void httpErrorAndNetworkCheckerRefusalAreFailures() throws Exception {
		client.get(base + "/missing", new RecordingHandler());
		awaitEvents(1);
		// A 404 is a failure that carries the body and an HttpResponseException.
		assertEquals("main failure 404 nope " + HttpResponseException.class.getName(), events.get(0));

		final AtomicInteger checks = new AtomicInteger();
		// The checker throws on every call, so the request must fail before any connection is
		// made.
		HttpClientConfig.setNetworkChecker(new ThrowingRunnable() {
			@Override
			public void call() throws RequestException {
				checks.incrementAndGet();
				throw new RequestException();
			}
		});
		client.get(null, base + "/text", null, "", new RecordingHandler());
		awaitEvents(2);
		// A refused request reports status 0, a null body, and the checker's exception.
		assertEquals("main failure 0 null " + RequestException.class.getName(), events.get(1));
		assertEquals(1, checks.get());
		// hits is still 1 from the 404, so the refused request never reached the server, yet the
		// monitor still logs it as a failure with status 0.
		assertEquals(1, hits.get());
		assertEquals("[fail /missing 404, fail /text 0]", monitored.toString());
	}

	private class RecordingHandler extends TextResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers, String body) {
			events.add(where() + " success " + statusCode + " " + body);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String body, Throwable error) {
			events.add(where() + " failure " + statusCode + " " + body + " " + error.getClass().getName());
		}
	}

	private static String where() {
		return Looper.myLooper() == Looper.getMainLooper() ? "main" : Thread.currentThread().getName();
	}

	private void awaitEvents(int count) throws InterruptedException {
		// Up to 1000 rounds of a 10 ms sleep plus an idle, about 10 s. After that, the assertion
		// reports the events gathered so far.
		for (int i = 0; i < 1000 && events.size() < count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out: " + events, events.size() >= count);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;
		// read returns -1 at end of stream. Each chunk is copied by its actual count, which can be
		// smaller than the buffer.
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}
}

/*
 * Starts a Router on a free local port with three GET routes: a redirect, a pattern route that
 * echoes the path and query, and a handler returning null. It then checks over real HTTP the
 * status, body and headers sent for matched, unmatched and failing requests. setUp registers the
 * routes before start, and tearDown stops the server.
 */
package com.evrovan.qudu.read.server;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class RouterTest {
    private Router router;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port. Requests read the real port back through
        // getListeningPort.
        router = new Router("127.0.0.1", 0);
        router.addGetRoute("/redirect", new Router.RouteHandler() {
            @Override
            public HttpServer.Response handle(HttpServer.IHTTPSession session) {
                return ResponseFactory.createRedirect("http://locahost/404");
            }
        });
        // The route is a pattern, so "/page/a" matches through ".*". The leading "é" puts a
        // two-byte UTF-8 character into the body.
        router.addGetRoute("/page.*", new Router.RouteHandler() {
            @Override
            public HttpServer.Response handle(HttpServer.IHTTPSession session) {
                return ResponseFactory.createTextResponse("text/plain", "é " + session.getUri() + "?" + session.getQueryParameterString());
            }
        });
        router.addGetRoute("/broken", new Router.RouteHandler() {
            @Override
            public HttpServer.Response handle(HttpServer.IHTTPSession session) {
                return null;
            }
        });
        router.start();
    }

    @After
    public void tearDown() {
        router.stop();
    }

    private HttpURLConnection get(String path) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + router.getListeningPort() + path).openConnection();
        // Redirects are not followed, so the 307 and its Location header are seen exactly as the
        // server sent them.
        conn.setInstanceFollowRedirects(false);
        return conn;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        // Reading stops once read returns -1 at end of stream. The bytes are decoded as UTF-8 only
        // at the end, so a character split across buffers stays whole.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void servesMatchedRouteRedirectAndErrors() throws Exception {
        HttpURLConnection page = get("/page/a?x=1");
        assertEquals(200, page.getResponseCode());
        assertEquals("é /page/a?x=1", read(page.getInputStream()));
        // Content-Length must count bytes, not characters. "é /page/a?x=1" is 13 characters but 14
        // bytes, because "é" takes two.
        assertEquals(page.getContentLength(), "é /page/a?x=1".getBytes("UTF-8").length);

        HttpURLConnection redirect = get("/redirect");
        assertEquals(307, redirect.getResponseCode());
        assertEquals("http://locahost/404", redirect.getHeaderField("Location"));

        // "/redirect" must match the whole path, so a longer one falls through to 404.
        HttpURLConnection missing = get("/redirect/more");
        assertEquals(404, missing.getResponseCode());
        assertEquals(0, missing.getContentLength());

        // A handler that returns null makes the server answer 500.
        assertEquals(500, get("/broken").getResponseCode());
    }
}

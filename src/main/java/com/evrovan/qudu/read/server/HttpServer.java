/*
 * Serves local HTTP requests on top of NanoHTTPD. Subclasses supply serve, which turns each parsed
 * request into a Response carrying one of the nested Status values. setAsyncRunner adapts the
 * app's AsyncRunner to NanoHTTPD's own runner and forwards each call one to one. The app's runner
 * therefore starts, releases and closes every connection thread.
 */
package com.evrovan.qudu.read.server;

import java.io.InputStream;

import fi.iki.elonen.NanoHTTPD;

/**
 * The local HTTP server. Sockets, request parsing and response writing are NanoHTTPD's; this class
 * adds what the callers use and NanoHTTPD lacks: a Response anyone can construct, a Status with
 * TEMPREDIRECT, and a runner interface whose connection-ended call is unregister.
 */
public abstract class HttpServer extends NanoHTTPD {

    /**
     * hostname picks the interface to bind and port goes to NanoHTTPD unchanged; nothing listens
     * until NanoHTTPD's start is called.
     */
    public HttpServer(String hostname, int port) {
        super(hostname, port);
    }

    @Override
    public abstract Response serve(IHTTPSession session);

    /**
     * Runs each accepted connection. exec is called per connection, unregister when it ends and
     * closeAll on stop.
     */
    public interface AsyncRunner {
        void closeAll();

        void unregister(ClientHandler clientHandler);

        void exec(ClientHandler code);
    }

    public void setAsyncRunner(final AsyncRunner runner) {
        // The wrapper keeps the runner given here and sends each NanoHTTPD callback straight to
        // it, with closed becoming unregister.
        super.setAsyncRunner(new NanoHTTPD.AsyncRunner() {
            @Override
            public void closeAll() {
                runner.closeAll();
            }

            @Override
            public void closed(ClientHandler clientHandler) {
                runner.unregister(clientHandler);
            }

            @Override
            public void exec(ClientHandler code) {
                runner.exec(code);
            }
        });
    }

    public static class Response extends NanoHTTPD.Response {

        /**
         * mimeType and data may be null; the body is then empty. totalBytes is sent as
         * Content-Length.
         */
        public Response(IStatus status, String mimeType, InputStream data, long totalBytes) {
            super(status, mimeType, data, totalBytes);
        }

        /**
         * Each constant pairs the numeric code with its reason phrase; getRequestStatus gives the
         * code alone.
         */
        public enum Status implements IStatus {
            OK(200, "OK"),
            TEMPREDIRECT(307, "Temporary Redirect"),
            NOT_FOUND(404, "Not Found"),
            INTERNAL_ERROR(500, "Internal Server Error");

            private final int requestStatus;

            private final String description;

            Status(int requestStatus, String description) {
                this.requestStatus = requestStatus;
                this.description = description;
            }

            /**
             * NanoHTTPD writes the status line as "HTTP/1.1 " + this.
             */
            @Override
            public String getDescription() {
                // Example: TEMPREDIRECT yields "307 Temporary Redirect", so the line sent is
                // "HTTP/1.1 307 Temporary Redirect".
                return requestStatus + " " + description;
            }

            @Override
            public int getRequestStatus() {
                return requestStatus;
            }
        }
    }
}

/*
 * Builds HttpServer responses: empty 404 and 500 replies, OK replies from text or bytes, and
 * temporary redirects. Text is encoded as UTF-8 and handed over as an in-memory stream together
 * with its byte length.
 */
package com.evrovan.qudu.read.server;

import com.evrovan.qudu.read.server.HttpServer.Response;
import com.evrovan.qudu.read.server.HttpServer.Response.Status;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

public class ResponseFactory {
    public static Response internalError() {
        // Error replies carry no MIME type, no body and a length of 0.
        return new Response(Status.INTERNAL_ERROR, null, null, 0);
    }

    public static Response notFound() {
        return new Response(Status.NOT_FOUND, null, null, 0);
    }

    public static Response createTextResponse(String mimeType, String message) {
        return createResponse(Status.OK, mimeType, message);
    }

    public static Response createBytesResponse(String mimeType, byte[] data) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        return new Response(Status.OK, mimeType, stream, data.length);
    }

    public static Response createRedirect(String uri) {
        String msg = "<html><body>Redirected: <a href=\"" + uri + "\">" + uri + "</a></body></html>";
        Response fileResponse = createResponse(Status.TEMPREDIRECT, "text/html", msg);
        // The Location header carries the target. The HTML body only gives a clickable link for
        // clients that display it.
        fileResponse.addHeader("Location", uri);
        return fileResponse;
    }

    public static Response createResponse(Response.IStatus status, String mimeType, String text) {
        Response response = null;
        try {
            byte[] data = text.getBytes("utf-8");
            ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
            // The length counts encoded bytes, not characters, so non-ASCII text gets the right
            // size.
            response = new Response(status, mimeType, inputStream, data.length);
        } catch (UnsupportedEncodingException ignore) {
        }
        return response;
    }
}

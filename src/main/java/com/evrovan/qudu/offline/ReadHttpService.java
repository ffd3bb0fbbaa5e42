/*
 * Runs a local HTTP server inside a bound Android service so that article pages and their assets
 * can be served from localhost. onCreate builds a Router on port 0, reads the real port back
 * through getListeningPort, and registers the routes. Images are loaded through ImageLoader, API
 * calls are proxied to the SA host, tc.php pages come from the shared offline fetcher, and other
 * page resources come from the resource store, with fetchUrl as the network fallback. Bound
 * clients call LocalBinder.rewriteHost to point urls at the server. onDestroy stops the server.
 */
package com.evrovan.qudu.offline;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import com.evrovan.qudu.base.UrlConfig;
import com.evrovan.qudu.base.net.FailedInfo;
import com.evrovan.qudu.read.server.HttpServer;
import com.evrovan.qudu.read.server.ResponseFactory;
import com.evrovan.qudu.read.server.Router;
import com.evrovan.qudu.utils.CacheDirUtils;
import com.evrovan.qudu.utils.Logger;
import com.taltevel.common.imagecache.BitmapFilter;
import com.taltevel.common.imagecache.CacheType;
import com.taltevel.common.imagecache.ImageCacheKeys;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.util.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

public class ReadHttpService extends Service {

    /**
     * The shared OfflineFetcher from OfflineProvider, so pages fetched here share request
     * deduplication and the article cache with other callers of fetch.
     */
    private OfflineFetcher fetcher;
    /**
     * Read by the binder and by every route handler; it stays null until onCreate runs.
     */
    Router server;

    public ReadHttpService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public class LocalBinder extends Binder {
        public String rewriteHost(String url) {
            if(server != null && server.isAlive()) {
                return url.replaceFirst("\\/\\/[^/]+", "//localhost:" + server.getListeningPort());
            }
            return url;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Proxies one request to url using the incoming session's method. Text bodies are read as
     * UTF-8 and sent with the given mime (null: the answer's own); anything else is sent as raw bytes with no mime. Returns
     * null after any Exception or OutOfMemoryError, once the finally block has released the
     * connection.
     */
    private HttpServer.Response fetchUrl(final String url, final String mime, final boolean text, HttpServer.IHTTPSession session) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.setUseCaches(false);
            // Only the method is copied from the incoming session; its headers and body are not
            // forwarded, and with setDoOutput(false) nothing is written upstream.
            conn.setRequestMethod(session.getMethod().name());
            conn.connect();
            InputStream inputStream = conn.getInputStream();
            if(inputStream != null) {
                if(text) {
                    String result = StreamUtils.readString(inputStream, "utf-8");
                    Logger.i("response, url = " + url + ", result = " + result);
                    return ResponseFactory.createTextResponse(mime != null ? mime : conn.getContentType(), result);
                }

                return ResponseFactory.createBytesResponse(null, com.taltevel.common.util.FileUtils.readStreamToBytes(inputStream));
            }

            return ResponseFactory.notFound();

        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            // On OutOfMemoryError a garbage collection is requested, and the method falls through
            // to return null.
            System.gc();
        } finally {
            if(conn != null) {
                try {
                    if(conn.getInputStream() != null) {
                        conn.getInputStream().close();
                    }
                    conn.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        fetcher = OfflineProvider.getFetcher();

        server = new Router(0);
        server.addGetRoute("/dllocalimg.*", new Router.RouteHandler() {
            @Override
            public HttpServer.Response handle(HttpServer.IHTTPSession session) {

                // The request is rebuilt as an absolute localhost url, query included, which
                // OfflineUrls.restoreUrl maps to the url handed to ImageLoader.
                String url = "http://localhost:" + server.getListeningPort() + session.getUri();
                if(!TextUtils.isEmpty(session.getQueryParameterString())) {
                    url += "?" + session.getQueryParameterString();
                }

                Logger.i("request image, url = " + url + ", threadid = " + Thread.currentThread().getId());
                final String restoredUrl = OfflineUrls.restoreUrl(url);

                class ImageHolder {
                    InputStream stream;
                }
                final ImageHolder holder = new ImageHolder();
                ImageLoader.load(restoredUrl).memoryCache(false).filter(new BitmapFilter() {
                    @Override
                    public boolean onFileDescriptor(FileDescriptor fd) {
                        // The file's bytes are copied into memory so the FileInputStream can be
                        // closed in finally while the response still has data to send. On
                        // IOException the callback still returns true, and holder.stream stays
                        // null.
                        FileInputStream input = new FileInputStream(fd);
                        try {
                            byte[] data = IOUtils.toByteArray(input);
                            holder.stream = new ByteArrayInputStream(data);
                            return true;

                        } catch (IOException e) {
                            e.printStackTrace();

                            return true;
                        } finally {
                            try {
                                input.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public boolean onBitmap(Bitmap bitmap, CacheType cacheType) {
                        // For a decoded bitmap, the bytes are read back from the image cache file
                        // instead. That file's name joins the cache dir, ImageCacheKeys.keyFor of
                        // the url and a ".0" suffix.
                        String file = CacheDirUtils.getCacheDir() + ImageCacheKeys.keyFor(restoredUrl) + ".0";
                        try {
                            byte[] data = FileUtils.readFileToByteArray(new File(file));
                            holder.stream = new ByteArrayInputStream(data);
                            return true;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return true;
                        }
                    }
                }).start();

                // A response is built only if a filter callback has set holder.stream by the time
                // start() returns; otherwise the handler returns null.
                HttpServer.Response response = null;
                try {
                    if(holder.stream != null) {
                        Logger.i("loadimg success");
                        // For a ByteArrayInputStream, available() is the full byte count, so it
                        // serves as the content length.
                        response = new HttpServer.Response(HttpServer.Response.Status.OK, null, holder.stream, holder.stream.available());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return response;
            }
        });

        // API GET calls go to the SA host with the same path and query string, and come back as
        // text with the SA host's Content-Type.
        server.addGetRoute("/wxpage/api.*", new Router.RouteHandler() {
            @Override
            public HttpServer.Response handle(HttpServer.IHTTPSession session) {
                String url = UrlConfig.getSaHost() + session.getUri();
                if(!TextUtils.isEmpty(session.getQueryParameterString())) {
                    url += "?" + session.getQueryParameterString();
                }

                // The answer's own type is used (see fetchUrl).
                String mime = null;

                Logger.i("ajax get : " + url);
                return fetchUrl(url, mime, true, session);
            }
        });

        server.addPostRoute("/wxpage/api.*", new Router.RouteHandler() {
            @Override
            public HttpServer.Response handle(HttpServer.IHTTPSession session) {
                // Unlike the GET route, this route does not append the query string.
                String url = UrlConfig.getSaHost() + session.getUri();
                String mime = null;

                Logger.i("ajax post : " + url);
                return fetchUrl(url, mime, true, session);
            }
        });

        server.addGetRoute("/wxpage/tc.php.*", new Router.RouteHandler() {
            @Override
            public HttpServer.Response handle(HttpServer.IHTTPSession session) {
                String url = UrlConfig.getSaHost() + session.getUri();
                if(!TextUtils.isEmpty(session.getQueryParameterString())) {
                    url += "?" + session.getQueryParameterString();
                }
                final String _url = url;
                final String mime = "text/html; charset=utf-8";

                Logger.i("thread id = " + Thread.currentThread().getId());

                HttpServer.Response response;
                try {
                    // The fetch answers through a callback, so the handler thread waits on this
                    // one-count latch until onSuccess or onError counts it down.
                    final CountDownLatch latch = new CountDownLatch(1);

                    class ResultHolder {
                        String content;
                        boolean ok = true;
                    }

                    final ResultHolder holder = new ResultHolder();
                    // highPriority true means a miss is downloaded with post, and a pending
                    // low-priority download for the same url is cancelled and reissued.
                    fetcher.fetch(ReadHttpService.this, _url, true, new OfflineCallback() {
                        @Override
                        public void onSuccess(String content, String articleId) {
                            // Image sources are rewritten to this server's port only when
                            // OfflineUrls is not enabled and the content carries the marker. If
                            // rewriting throws, the original content is kept.
                            if(!OfflineUrls.isEnabled() && OfflineUrls.hasWeixinMarker(content)) {
                                try {
                                    content = OfflineUrls.rewriteImageSrc(content, server.getListeningPort());
                                } catch (Exception e) {
                                    Logger.e("阅读页转换img链接异常: " + e);
                                }
                            }

                            holder.content = content;
                            latch.countDown();
                        }

                        @Override
                        public void onError(FailedInfo failedInfo, String result, String articleId) {
                            // Only an HTTP status of 400 or more marks the result as failed. Other
                            // errors leave ok true with no content, which ends in the 404 redirect
                            // below.
                            if(failedInfo.getHttpStatusCode() >= 400) {
                                holder.ok = false;
                            }

                            latch.countDown();
                        }
                    });

                    latch.await();

                    // An HTTP failure redirects to the transcode-failure page, and empty or
                    // missing content redirects to the 404 page. Any other content is returned as
                    // UTF-8 HTML.
                    if(!holder.ok) {
                        response = ResponseFactory.createRedirect("http://locahost/transcode-server-failed");
                    } else {
                        if(TextUtils.isEmpty(holder.content)) {
                            response = ResponseFactory.createRedirect("http://locahost/404");
                        } else {
                            response = ResponseFactory.createTextResponse(mime, holder.content);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception while waiting or building the response, such as an interrupted
                    // await, also ends in the 404 redirect.
                    response = ResponseFactory.createRedirect("http://locahost/404");
                }

                return response;
            }
        });

        server.addGetRoute("/wxpage.*", new Router.RouteHandler() {
            @Override
            public HttpServer.Response handle(HttpServer.IHTTPSession session) {


                String url = UrlConfig.getSaHost() + session.getUri();
                // Example: a uri ending in /wxpage/images/a.PNG gives the path images/a.PNG and
                // the mime png.
                String path = relativePath(url);
                // Any path with a ".." segment, split on "/" or "\", gets 404, e.g.
                // "images/../a.png", and so does a url with no "/wxpage/" segment.
                if(path == null || hasParentSegment(path)) {
                    return ResponseFactory.notFound();
                }
                String mime = mimeType(path);

                // Anything that is not css or js, images included, is opened as a stream from the
                // resource store, with a binary network fetch as the fallback. css and js are read
                // as text from the store, with a text fetch as the fallback.
                if(!mime.equals("text/css") && !mime.equals("text/javascript")) {
                    Logger.i("Content-Type = " + session.getHeaders().get("Content-Type"));
                    InputStream inputStream = OfflineProvider.getResourceStore().openStream(path);
                    if(inputStream != null) {
                        try {
                            return new HttpServer.Response(HttpServer.Response.Status.OK, mime, inputStream, inputStream.available());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    Logger.d("从网络获取图片资源, url = " + url);
                    return fetchUrl(url, mime, false, session);

                } else {
                    String text = OfflineProvider.getResourceStore().getString(path);
                    if(!TextUtils.isEmpty(text)) {
                        return ResponseFactory.createTextResponse(mime, text);
                    }

                    Logger.d("从网络获取资源, url = " + url);
                    return fetchUrl(url, mime, true, session);
                }
            }
        });

        try {
            // A failed start is only logged; the server then is not alive, so rewriteHost leaves
            // urls unchanged.
            server.start();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Logger.d("ReadHttpService onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The server is stopped only while it is alive, so a server whose start failed in onCreate
        // is left alone.
        if(server != null && server.isAlive()) {
            server.stop();
            Logger.d("ReadHttpService onDestroy");
        }
    }

    private String relativePath(String url) {
        // lastIndexOf takes the final "/wxpage/" segment, so "a/wxpage/b/wxpage/c.js" yields
        // "c.js".
        int idx = url.lastIndexOf("/wxpage/");
        return idx != -1 ? url.substring(idx + "/wxpage/".length(), url.length()) : null;
    }

    private boolean hasParentSegment(String path) {
        for(String segment : path.split("[/\\\\]")) {
            if(segment.equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Classifies a path by its leading text: js gives text/javascript, css gives text/css, and
     * images gives the lowercased extension alone (images/a.PNG gives png; no dot gives an empty
     * string). Anything else also gives an empty string, so the result is never null for the
     * route's equals checks.
     */
    private String mimeType(String path) {
        String mime = "";

        if(path.startsWith("js")) {
            mime = "text/javascript";
        } else if(path.startsWith("css")) {
            mime = "text/css";
        } else if(path.startsWith("images")) {
            int last = path.lastIndexOf(".");
            if(last != -1) {
                mime = (path.substring(last + 1, path.length())).toLowerCase();
            }
        }

        return mime;
    }
}

/*
 * Singleton image source that serves loads through one or two disk caches and downloads over HTTP
 * on a miss. init builds the single instance from an ImageConfig, and setup stores the timeouts
 * and creates the main cache and, when a second path is set, an extra cache. processBitmap picks
 * one cache per request and hands it the key, target size, filter and the ImageDownloader. The
 * downloader streams the response into the given output stream and posts start and progress calls
 * to the main thread. Each cache lifecycle step runs the parent's step first, then the main cache,
 * then the extra one.
 */
package com.taltevel.common.imagecache;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.taltevel.common.util.NetworkUtil2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@Deprecated
public class ImageFetcher extends BitmapDecoder {

    /**
     * The single shared instance; stays null until init runs.
     */
    private static ImageFetcher instance;
    private DiskCache diskCache;
    /**
     * Null when the config has no second path, so every use checks for null.
     */
    private DiskCache customDiskCache;
    private int connectTimeout;
    private int readTimeout;
    private ImageDownloader downloader = new ImageDownloader();
    /**
     * Set only by the config constructor; the downloader's connectivity check reads it.
     */
    private Context context = null;

    /**
     * Package-private constructor that skips setup, so the disk caches, timeouts and context stay
     * unset.
     */
    ImageFetcher(Context context) {
        super(context);
    }

    private ImageFetcher(Context context, ImageConfig config) {
        super(context);
        setup(context, config);
        ImageCacheKeys.CacheParams cacheParams = new ImageCacheKeys.CacheParams();
        cacheParams.setMemoryRatio(config.getMemoryRatio());
        setCacheParams(cacheParams);
        this.context=context;
    }

    /**
     * Returns null until init has run. The exception is thrown and caught here only to log a
     * stack trace for that case.
     */
    public static ImageFetcher getInstance() {
        if(instance==null){
            try {
                throw new Exception("没有初始化path路径");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Only the first call builds the instance, and later configs are ignored. On failure the
     * disabled fallback is kept as the instance.
     */
    public static ImageFetcher init(Context context,ImageConfig config) {
        if(instance==null){
            try{
                instance = new ImageFetcher(context,config);
            }catch (InitException e){
                Log.w("ImageFetcher","ImageFetcher init failed");
                instance = new DisabledImageFetcher(context);
            }
        }
        return instance;
    }

    /**
     * Timeouts must be set before any download, because openConnection reads them on every
     * request.
     */
    private void setup(Context context,ImageConfig config) {
        // Only logs when there is no connection; setup carries on either way.
        checkNetwork(context);
        connectTimeout = config.getConnectTimeout();
        readTimeout = config.getReadTimeout();
        // The main and extra caches are built with different CacheType values and separate size
        // limits.
        diskCache = new DiskCacheImpl(ImageCacheKeys.getDiskCacheDir(context, config.getMainPath()), config.getMainMaxSize(), CacheType.DiskCache);
        if(!TextUtils.isEmpty(config.getSecondPath())) {
            customDiskCache = new DiskCacheImpl(ImageCacheKeys.getDiskCacheDir(context, config.getSecondPath()), config.getSecondMaxSize(), CacheType.DiskCustom);
        }
    }

    @Override
    protected void initCacheInternal() {
        // Parent first, then the main cache, then the extra cache if present; clear, flush and
        // close follow the same order.
        super.initCacheInternal();
        diskCache.init();
        if(customDiskCache!=null) customDiskCache.init();
    }

    @Override
    protected void clearCacheInternal() {
        super.clearCacheInternal();
        diskCache.clear();
        if(customDiskCache!=null) customDiskCache.clear();
    }

    @Override
    protected void flushCacheInternal() {
        super.flushCacheInternal();
        diskCache.flush();
        if(customDiskCache!=null) customDiskCache.flush();
    }

    @Override
    protected void closeCacheInternal() {
        super.closeCacheInternal();
        diskCache.close();
        if(customDiskCache!=null) customDiskCache.close();
    }

    private void checkNetwork(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
            Log.e("ImageFetcher", "checkConnection - no connection found");
        }
    }

    @Override
    protected BaseImageFetcher.LoadResult processBitmap(Object loadKey, int renderWidth, int renderHeight, ImageRequest imageRequest) throws ImageLoadException {
        // Use the secondary disk cache only when the request asks for it and one is configured
        DiskCache cache = imageRequest.cacheable && customDiskCache != null ? customDiskCache : diskCache;

        // The key becomes a string via String.valueOf, and the cache receives the downloader for
        // misses and the memory cache from getImageCache.
        return cache.load(String.valueOf(loadKey), renderWidth, renderHeight, imageRequest.key,imageRequest.bitmapFilter,downloader,imageRequest.listener,getImageCache());
    }

    /**
     * Turns HTTP keep-alive off for the whole process, but only below Froyo; on later versions it
     * does nothing.
     */
    public static void disableKeepAlive() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

     /**
      * Streams one URL into a caller's output stream, using the fetcher's timeouts and context.
      */
     class ImageDownloader{

        void downloadBitmap(String urlString, OutputStream outputStream, ProgressListener listener) throws ImageLoadException {

            disableKeepAlive();

            // Fails fast with NetNotConn before any connection is opened.
            if (!NetworkUtil2.isConnected(context)) {
                throw new ImageLoadException(ErrorType.NetNotConn);
            }

            final byte[] buffer = new byte[8192];
            HttpURLConnection urlConnection = null;
            BufferedOutputStream out = null;
            BufferedInputStream in = null;

            try {
                urlConnection = openConnection(urlString);
                in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
                out = new BufferedOutputStream(outputStream, 8192);

                // getContentLength is -1 when the server sends no length; that value reaches the
                // listener unchanged as the total.
                int totalSize = urlConnection.getContentLength();
                int cumulativeBytes = 0;
                int len;

                notifyStart(listener);
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    cumulativeBytes += len;
                    // Posted after each read with the running byte count, so the listener gets one
                    // call per read.
                    notifyProgress(listener, totalSize, cumulativeBytes);
                }
                // The last buffered bytes are written here, so a failure to write them is an error.
                out.flush();
            } catch (final IOException | ClassCastException | NullPointerException e) {
                // Reached for I/O errors, for a URL whose connection is not HTTP (the cast fails)
                // and for a malformed URL; all become HttpIoError.
                Log.e("ImageFetcher", "Error in downloadBitmap - " + e);
                throw new ImageLoadException(ErrorType.HttpIoError);
            }
            finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }

                // Closing out also closes the caller's stream; close errors are ignored because
                // the outcome is already decided.
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (final IOException e) {
                }
            }

        }

        @NonNull
        private HttpURLConnection openConnection(String urlString) throws IOException {
            final URL url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.setReadTimeout(readTimeout);
            return urlConnection;
        }

        /**
         * Each call posts a new Runnable to the main looper, so listener calls arrive after the
         * matching read and in order, possibly after the download has returned.
         */
        private void notifyProgress(final ProgressListener listener, final int total, final int current) {
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgress(current, total);
                    }
                });
            }
        }

        /**
         * Queued on the same main looper before the first progress call, so onStart is handled
         * ahead of onProgress.
         */
        private void notifyStart(final ProgressListener listener) {
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStart();
                    }
                });
            }
        }

    }
}

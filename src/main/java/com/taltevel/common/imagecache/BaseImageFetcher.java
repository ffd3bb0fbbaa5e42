/*
 * Loads images for view targets or plain callbacks. loadImage resolves the size, keys the memory
 * cache by source and size, delivers a hit at once, and otherwise shows the placeholder and
 * submits a LoadTask to three daemon threads. The task waits while paused, calls the subclass's
 * processBitmap, caches the bitmap and posts delivery to the main thread, where a task replaced by
 * a newer request for the same view is dropped. loadImageSync runs the same fetch and delivery on
 * the caller's thread.
 */
package com.taltevel.common.imagecache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.taltevel.common.imagecache.target.SizeSource;
import com.taltevel.common.imagecache.target.Target;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs requests: memory cache first, then processBitmap on a worker thread, then the result on
 * the target and the request's callback on the main thread. A newer request for the same view
 * replaces the older one.
 */
public abstract class BaseImageFetcher {
    private static final int POOL_SIZE = 3;

    Resources resources;
    /**
     * Replaced whole by setCacheParams, which drops every entry held so far.
     */
    private ImageCacheKeys imageCache = new ImageCacheKeys(new ImageCacheKeys.CacheParams());
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ImageFetcher #" + count.incrementAndGet());
            // Daemon, so idle workers don't keep the VM from exiting.
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * The running task of each view; touched on the main thread only.
     */
    private final Map<View, LoadTask> viewTasks = new WeakHashMap<View, LoadTask>();
    private final Object pauseLock = new Object();
    /**
     * Guarded by pauseLock and read by each worker before it starts fetching.
     */
    private boolean paused;
    /**
     * Guarded by this inside fetch.
     */
    private boolean cacheInitialized;

    public BaseImageFetcher(Context context) {
        resources = context.getResources();
    }

    /**
     * Runs on a worker, or on the caller for loadImageSync. It must return a LoadResult, never
     * null, since fetch reads its bitmap; an ImageLoadException's error goes to the callback.
     */
    protected abstract LoadResult processBitmap(Object loadKey, int renderWidth, int renderHeight, ImageRequest imageRequest) throws ImageLoadException;

    protected void initCacheInternal() {
    }

    /**
     * Clears only the memory cache of ImageCacheKeys.
     */
    protected void clearCacheInternal() {
        imageCache.clearMemCache();
    }

    protected void flushCacheInternal() {
    }

    protected void closeCacheInternal() {
    }

    public void setCacheParams(ImageCacheKeys.CacheParams cacheParams) {
        imageCache = new ImageCacheKeys(cacheParams);
    }

    public ImageCacheKeys getImageCache() {
        return imageCache;
    }

    /**
     * Both URL overloads go to ImageLoader rather than this fetcher's own request path.
     */
    public void loadImage(String url, ImageView imageView) {
        ImageLoader.load(url).into(imageView);
    }

    public void display(String url, ImageView imageView) {
        ImageLoader.load(url).into(imageView);
    }

    /**
     * While paused, workers hold their requests; resuming lets them go on.
     */
    public void setPauseOnScroll(boolean pause) {
        // Only workers not yet past the wait are held; a fetch already running goes on. notifyAll
        // wakes every waiting worker on resume.
        synchronized (pauseLock) {
            paused = pause;
            if (!pause) {
                pauseLock.notifyAll();
            }
        }
    }

    /**
     * Starts an asynchronous load. When size is a Target the result is shown on it; call on the
     * main thread then.
     */
    public void loadImage(Object source, SizeSource size, ImageRequest request) {
        // A size source that isn't a Target has no view, so nothing is shown and nothing can
        // replace it; only the callback hears the result.
        Target target = size instanceof Target ? (Target) size : null;
        int width = ImageSizeUtils.resolveWidth(size, request);
        int height = ImageSizeUtils.resolveHeight(size, request);
        // Source "a.png" at 200 by 100 gives "a.png#200x100", so each size is cached separately.
        String memoryKey = memoryKey(source, width, height);
        if (target != null) {
            // The older task is cancelled before the cache check, so even a memory hit can't be
            // overwritten later by its result; a worker already past fetch is still dropped by the
            // check in LoadTask.
            LoadTask old = viewTasks.remove(target.getView());
            if (old != null) {
                old.future.cancel(true);
            }
        }
        LoadResult cached = fromMemory(memoryKey, request);
        if (cached != null) {
            // A hit is delivered on the caller's thread before returning, and no placeholder is
            // shown.
            deliver(source, target, request, cached, null);
            return;
        }
        if (target != null && request.placeholder != null) {
            target.setDrawable(request.placeholder);
        }
        LoadTask task = new LoadTask(source, target, width, height, request, memoryKey);
        if (target != null) {
            // Registered before submit so the posted delivery can find it; future is set after
            // submit, and a later loadImage on the main thread reads it only after this call
            // returns.
            viewTasks.put(target.getView(), task);
        }
        task.future = executor.submit(task);
    }

    /**
     * Loads on the calling thread; the filter and the callback run there before this returns.
     */
    public void loadImageSync(Object source, SizeSource size, ImageRequest request) {
        int width = ImageSizeUtils.resolveWidth(size, request);
        int height = ImageSizeUtils.resolveHeight(size, request);
        String memoryKey = memoryKey(source, width, height);
        LoadResult result = fromMemory(memoryKey, request);
        // No target here: no placeholder, no error holder, no replacement, and pausing doesn't
        // hold it.
        ErrorType error = null;
        if (result == null) {
            try {
                result = fetch(source, width, height, request, memoryKey);
            } catch (ImageLoadException e) {
                error = e.error;
            }
        }
        deliver(source, null, request, result, error);
    }

    private String memoryKey(Object source, int width, int height) {
        return source + "#" + width + "x" + height;
    }

    private LoadResult fromMemory(String memoryKey, ImageRequest request) {
        // Non-cacheable requests never read or write the memory cache.
        if (!request.cacheable) {
            return null;
        }
        BitmapDrawable drawable = imageCache.getBitmapFromMemCache(memoryKey);
        if (drawable == null) {
            return null;
        }
        // A filter that returns true consumes the hit: delivery then calls onLoaded with a null
        // drawable and leaves the target as it was.
        if (request.bitmapFilter.filterBitmap(drawable.getBitmap(), CacheType.Memory)) {
            return LoadResult.consumed(CacheType.Memory);
        }
        return new LoadResult(drawable.getBitmap(), CacheType.Memory);
    }

    private LoadResult fetch(Object source, int width, int height, ImageRequest request, String memoryKey) throws ImageLoadException {
        // Init runs once across all threads; the flag is set after it, so an init that throws is
        // retried on the next fetch.
        synchronized (this) {
            if (!cacheInitialized) {
                initCacheInternal();
                cacheInitialized = true;
            }
        }
        LoadResult result = processBitmap(source, width, height, request);
        // Consumed results have no bitmap and are not cached.
        if (result.bitmap != null && request.cacheable) {
            imageCache.addBitmapToMemCache(memoryKey, new BitmapDrawable(resources, result.bitmap));
        }
        return result;
    }

    private void deliver(Object source, Target target, ImageRequest request, LoadResult result, ErrorType error) {
        // Non-string sources are reported by their toString, null as "null".
        String url = String.valueOf(source);
        if (error != null) {
            if (target != null && request.errorHolder != null) {
                target.setDrawable(request.errorHolder.getDrawable(resources));
            }
            // An error ends here: onLoaded is not called.
            request.callback.onError(url, error);
            return;
        }
        Drawable drawable = null;
        if (result.bitmap != null) {
            drawable = request.prepareDrawable(new BitmapDrawable(resources, result.bitmap), resources, result.cacheType);
            if (target != null) {
                target.setDrawable(drawable);
            }
        }
        request.callback.onLoaded(url, drawable);
    }

    private class LoadTask implements Runnable {
        final Object source;
        final Target target;
        final int width;
        final int height;
        final ImageRequest request;
        final String memoryKey;
        Future<?> future;

        LoadTask(Object source, Target target, int width, int height, ImageRequest request, String memoryKey) {
            this.source = source;
            this.target = target;
            this.width = width;
            this.height = height;
            this.request = request;
            this.memoryKey = memoryKey;
        }

        @Override
        public void run() {
            try {
                synchronized (pauseLock) {
                    // A loop, so a spurious wakeup or a new pause sends the worker back to
                    // waiting.
                    while (paused) {
                        pauseLock.wait();
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt while held drops the task with no callback.
                return;
            }
            // Interrupted before the fetch began; dropped with no callback.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            LoadResult result = null;
            ErrorType error = null;
            try {
                result = fetch(source, width, height, request, memoryKey);
            } catch (ImageLoadException e) {
                error = e.error;
            }
            final LoadResult finalResult = result;
            final ErrorType finalError = error;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (target != null) {
                        // A newer request for the view has replaced this one.
                        if (viewTasks.get(target.getView()) != LoadTask.this) {
                            return;
                        }
                        // Removed so the map holds only tasks still in flight.
                        viewTasks.remove(target.getView());
                    }
                    deliver(source, target, request, finalResult, finalError);
                }
            });
        }
    }

    /**
     * A decoded bitmap and where it came from; the bitmap is null when the request's filter has
     * consumed the image.
     */
    public static class LoadResult {
        public final Bitmap bitmap;
        public final CacheType cacheType;

        public LoadResult(Bitmap bitmap, CacheType cacheType) {
            this.bitmap = bitmap;
            this.cacheType = cacheType;
        }

        public static LoadResult consumed(CacheType cacheType) {
            return new LoadResult(null, cacheType);
        }
    }
}

/*
 * Replaces the fetch step with an immediate DiskError and turns the four cache lifecycle hooks
 * into empty methods, since there is no disk cache behind it.
 */
package com.taltevel.common.imagecache;

import android.content.Context;

/**
 * Stands in when the disk cache could not be set up: every load fails with DiskError, so targets
 * keep their placeholders and callers get the error path instead of a null fetcher.
 */
class DisabledImageFetcher extends ImageFetcher {

    DisabledImageFetcher(Context context) {
        super(context);
    }

    @Override
    protected BaseImageFetcher.LoadResult processBitmap(Object loadKey, int renderWidth, int renderHeight, ImageRequest imageRequest) throws ImageLoadException {
        // Thrown for every key and size, so no network or disk access happens.
        throw new ImageLoadException(ErrorType.DiskError);
    }

    @Override
    protected void initCacheInternal() {
    }

    @Override
    protected void clearCacheInternal() {
    }

    @Override
    protected void flushCacheInternal() {
    }

    @Override
    protected void closeCacheInternal() {
    }
}

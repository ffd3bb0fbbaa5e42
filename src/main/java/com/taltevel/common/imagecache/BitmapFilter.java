/*
 * Two hooks on the load path: filterFile and filterBitmap delegate to onFileDescriptor and
 * onBitmap, whose defaults return false. An implementation can override either name to take the
 * image, and an empty implementation changes nothing.
 */
package com.taltevel.common.imagecache;

import android.graphics.Bitmap;

import java.io.FileDescriptor;

/**
 * Sees the cached file first, then the decoded bitmap. Returning true means the image was handled
 * and is neither decoded further nor displayed. Both spellings of each callback are accepted;
 * the loader calls filterFile and filterBitmap.
 */
public interface BitmapFilter {

    default boolean filterBitmap(Bitmap bitmap, CacheType cacheType) {
        return onBitmap(bitmap, cacheType);
    }

    default boolean filterFile(FileDescriptor fileDescriptor) {
        return onFileDescriptor(fileDescriptor);
    }

    default boolean onBitmap(Bitmap bitmap, CacheType cacheType) {
        return false;
    }

    default boolean onFileDescriptor(FileDescriptor fileDescriptor) {
        return false;
    }
}

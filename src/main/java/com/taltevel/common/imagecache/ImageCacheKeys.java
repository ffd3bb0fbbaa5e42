/*
 * Holds one LruCache of BitmapDrawables, sized in kilobytes against a share of the heap. Every
 * entry that leaves it, through eviction, replacement, removal or evictAll, drops its bitmap into
 * a soft-referenced pool if that bitmap is mutable. getReusableBitmap hands such bitmaps back for
 * decoding and takes them out of the pool. The static helpers turn a URL into the MD5 name
 * DiskCacheImpl uses.
 */
package com.taltevel.common.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Memory cache of decoded images, the pool of evicted bitmaps that decoding may reuse, and the
 * key that names an image's disk cache file.
 */
public class ImageCacheKeys {

    private final LruCache<String, BitmapDrawable> memoryCache;
    /**
     * Soft references let the garbage collector reclaim pooled bitmaps under memory pressure;
     * cleared ones are pruned during getReusableBitmap's scan.
     */
    private final Set<SoftReference<Bitmap>> reusableBitmaps = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());

    public ImageCacheKeys(CacheParams params) {
        // Budget in KB: a 64 MB heap is 65536 KB, and times the default ratio 0.2 that gives 13107
        // KB. The floor of 1 keeps LruCache's size positive.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 * params.memoryRatio);
        memoryCache = new LruCache<String, BitmapDrawable>(Math.max(1, maxKb)) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // Entries are charged in KB to match the budget, at least 1 so tiny bitmaps still
                // count.
                return Math.max(1, value.getBitmap().getByteCount() / 1024);
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
                // Only mutable bitmaps can be decoded into again, so others are left to the
                // garbage collector.
                if (oldValue.getBitmap().isMutable()) {
                    reusableBitmaps.add(new SoftReference<Bitmap>(oldValue.getBitmap()));
                }
            }
        };
    }

    public BitmapDrawable getBitmapFromMemCache(String key) {
        return memoryCache.get(key);
    }

    public void addBitmapToMemCache(String key, BitmapDrawable drawable) {
        memoryCache.put(key, drawable);
    }

    public void clearMemCache() {
        memoryCache.evictAll();
    }

    /**
     * A pooled bitmap large enough to decode into with these options, taken out of the pool, or
     * null.
     */
    public Bitmap getReusableBitmap(BitmapFactory.Options options) {
        // Iterating a synchronized set needs its lock held by hand, or a concurrent add can break
        // the iterator.
        synchronized (reusableBitmaps) {
            Iterator<SoftReference<Bitmap>> iterator = reusableBitmaps.iterator();
            while (iterator.hasNext()) {
                Bitmap candidate = iterator.next().get();
                // Cleared or no longer mutable entries are dropped during the scan.
                if (candidate == null || !candidate.isMutable()) {
                    iterator.remove();
                } else if (canUseForInBitmap(candidate, options)) {
                    iterator.remove();
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Compares the decoded size with the candidate's allocation, using the candidate's config. For
     * example, outWidth 1000, outHeight 800 and inSampleSize 2 give 500 x 400, which at 4 bytes
     * for ARGB_8888 needs 800000 bytes. An inSampleSize of 0 counts as 1.
     */
    private static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options options) {
        int sample = Math.max(1, options.inSampleSize);
        int width = options.outWidth / sample;
        int height = options.outHeight / sample;
        Bitmap.Config config = candidate.getConfig();
        int bytesPerPixel = config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444 ? 2 : config == Bitmap.Config.ALPHA_8 ? 1 : 4;
        return width * height * bytesPerPixel <= candidate.getAllocationByteCount();
    }

    /**
     * An absolute path is used as it is; a relative one lies in the app's cache dir.
     */
    public static File getDiskCacheDir(Context context, String path) {
        File dir = new File(path);
        return dir.isAbsolute() ? dir : new File(context.getCacheDir(), path);
    }

    /**
     * Lower-case MD5 hex of the URL; the disk cache keeps the image as the file key + ".0".
     */
    public static String getCacheKey(String url) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(url.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Splits each byte into high and low nibbles; masking with 0xf undoes sign
                // extension, so byte 0xA3 becomes 'a' then '3'.
                builder.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Java platforms must support MD5 and UTF-8, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Same key as getCacheKey.
     */
    public static String keyFor(String url) {
        return getCacheKey(url);
    }

    public static class CacheParams {
        /**
         * Fraction of the maximum heap given to the memory cache.
         */
        float memoryRatio = 0.2f;

        public void setMemoryRatio(float memoryRatio) {
            this.memoryRatio = memoryRatio;
        }
    }
}

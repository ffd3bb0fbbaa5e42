/*
 * Decodes a file descriptor into a bitmap scaled down for a requested size, in two passes. A
 * bounds-only decode reads the dimensions, and calculateInSampleSize turns them into a
 * power-of-two step. The full decode then uses that step, the loader's bitmap config and, from
 * Honeycomb on, a reusable bitmap from the pool.
 */
package com.taltevel.common.imagecache;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.taltevel.common.util.VersionUtil;

import java.io.FileDescriptor;

public abstract class BitmapDecoder extends BaseImageFetcher {

    public BitmapDecoder(Context context) {
        super(context);
    }

    public static Bitmap decodeSampled(FileDescriptor fileDescriptor, int reqWidth, int reqHeight,ImageCacheKeys bitmapPool) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor,null,options);

        options.inSampleSize = calculateInSampleSize(options,reqWidth,reqHeight);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = ImageLoader.getBitmapConfig();

        if(VersionUtil.hasHoneycomb()){
            configureReuse(options,bitmapPool);
        }

        return BitmapFactory.decodeFileDescriptor(fileDescriptor,null,options);
    }

    /**
     * Called after inSampleSize and the config are set, so the pool is asked with the final
     * options; inMutable keeps the result reusable later.
     */
    @TargetApi(11)
    private static void configureReuse(BitmapFactory.Options options, ImageCacheKeys bitmapPool) {
        options.inMutable = true;

        if(bitmapPool!=null){
            Bitmap bitmap = bitmapPool.getReusableBitmap(options);
            if(bitmap!=null){
                options.inBitmap = bitmap;
            }
        }
    }

    /**
     * Doubles the step while both halved sides stay above the request. Example: 1000x2000 for
     * 200x200 gives 2, then 4, and stops because 500/4 = 125 is not above 200; the 250x500 result
     * still covers the request. A zero requested width or height returns 1.
     */
    public static int calculateInSampleSize(final BitmapFactory.Options options,
                                             int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        if (reqWidth == 0 || reqHeight == 0) {
            return inSampleSize;
        }

        final int height = options.outHeight;
        final int width = options.outWidth;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }

        }

        return inSampleSize;
    }
}

/*
 * Adds no behaviour to ForwardingDrawable beyond its type, and provides a static helper that finds
 * the Bitmap inside a chain of wrappers.
 */
package com.taltevel.common.imagecache;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.taltevel.common.imagecache.drawable.ForwardingDrawable;

/**
 * Outermost wrapper used below Honeycomb.
 */
public class CompatDrawable extends ForwardingDrawable {

    public CompatDrawable(Drawable drawable) {
        super(drawable);
    }

    /**
     * The bitmap under any number of forwarding wrappers, or null if there is none.
     */
    public static Bitmap getBitmap(Drawable drawable) {
        // Unwraps one layer per pass; for example, CompatDrawable around FadeInDrawable around
        // BitmapDrawable takes two steps to reach the bitmap.
        while (drawable instanceof ForwardingDrawable) {
            drawable = ((ForwardingDrawable) drawable).getDrawable();
        }
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }
}

/*
 * Stores a drawable resource id and resolves it against the Resources passed to each getDrawable
 * call, caching nothing.
 */
package com.taltevel.common.imagecache;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * A drawable resource shown on a target when its load fails.
 */
public class Placeholder {
    private final int resId;

    public Placeholder(int resId) {
        this.resId = resId;
    }

    public Drawable getDrawable(Resources resources) {
        return resources.getDrawable(resId);
    }
}

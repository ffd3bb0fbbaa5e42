/*
 * Immutable pair of placeholder resource and fade flag. The private constructor makes defaults()
 * the only source, giving no placeholder and a fade-in.
 */
package com.taltevel.common.imagecache.option;

import android.support.annotation.DrawableRes;

/**
 * Display settings that RequestBuilder.withOptions copies into a request.
 */
public class DisplayOptions {
    /**
     * 0 keeps whatever the view shows until the image arrives.
     */
    @DrawableRes
    public final int placeholderRes;
    public final boolean fadeIn;

    private DisplayOptions(int placeholderRes, boolean fadeIn) {
        this.placeholderRes = placeholderRes;
        this.fadeIn = fadeIn;
    }

    public static DisplayOptions defaults() {
        return new DisplayOptions(0, true);
    }
}

/*
 * Takes a drawable and returns the drawable to use in its place.
 */
package com.taltevel.common.imagecache.transform;

import android.graphics.drawable.Drawable;

public interface Transformation {

    Drawable transform(Drawable drawable);
}

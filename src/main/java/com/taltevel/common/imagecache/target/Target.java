/*
 * Adds to a size the view to watch for layout and the setter that shows the drawable.
 */
package com.taltevel.common.imagecache.target;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A view that shows a loaded image. Called on the main thread only.
 */
public interface Target extends SizeSource {

    View getView();

    void setDrawable(Drawable drawable);
}

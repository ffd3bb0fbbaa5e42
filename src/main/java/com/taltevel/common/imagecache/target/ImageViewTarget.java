/*
 * Adapts an ImageView to Target: the view itself is returned as the view and drawables go to
 * setImageDrawable. Width and height are read live on every call, not stored.
 */
package com.taltevel.common.imagecache.target;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

/**
 * Sizes come from the laid-out view, so both are 0 before the first layout.
 */
public class ImageViewTarget implements Target {
    private final ImageView imageView;

    public ImageViewTarget(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public View getView() {
        return imageView;
    }

    @Override
    public void setDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    @Override
    public int getWidth() {
        return imageView.getWidth();
    }

    @Override
    public int getHeight() {
        return imageView.getHeight();
    }
}

/*
 * Adds one convenience over ImageView: loadImage starts an ImageLoader request for the URL, with
 * the given placeholder resource and this view as target. The three constructors pass straight
 * through to ImageView.
 */
package com.taltevel.common.imagecache;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that loads its own image through ImageLoader.
 */
public class RecyclingImageView extends ImageView {

    public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void loadImage(@DrawableRes int placeholderRes, String url) {
        ImageLoader.load(url).placeholder(placeholderRes).into(this);
    }
}

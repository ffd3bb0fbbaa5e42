/*
 * ImageView subclass with just the XML-inflation constructor, forwarded unchanged, so it can't be
 * created from a Context alone.
 */
package com.evrovan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView of the app's widget set; screens and layouts use it where they use the platform view.
 */
public class SImageView extends ImageView {

	public SImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

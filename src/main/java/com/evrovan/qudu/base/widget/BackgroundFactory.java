/*
 * Shared factory for tag backgrounds. Each create call returns a new GradientDrawable filled with
 * the colour and rounded by the dp radius converted to pixels, so a drawable is never shared
 * between views.
 */
package com.evrovan.qudu.base.widget;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.taltevel.common.util.ScreenUtils;

/**
 * Makes the rounded backgrounds of list tags, in any colour.
 */
public class BackgroundFactory {

	/**
	 * Corner radius in dp.
	 */
	private static final float CORNER_RADIUS = 2;

	private static final BackgroundFactory sInstance = new BackgroundFactory();

	public static BackgroundFactory getInstance() {
		return sInstance;
	}

	private BackgroundFactory() {
	}

	public Drawable create(int color) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setCornerRadius(ScreenUtils.dp2px(CORNER_RADIUS));
		return drawable;
	}
}

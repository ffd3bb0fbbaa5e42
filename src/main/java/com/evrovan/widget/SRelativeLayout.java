/*
 * RelativeLayout subclass whose three constructors pass their arguments on unchanged, so it can be
 * built in code, inflated from XML, or inflated with a default style attribute.
 */
package com.evrovan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout of the app's widget set; screens and layouts use it where they use the platform view.
 */
public class SRelativeLayout extends RelativeLayout {

	public SRelativeLayout(Context context) {
		super(context);
	}

	public SRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}

/*
 * LinearLayout subclass that only forwards the XML-inflation constructor; layout and spacing stay
 * LinearLayout's own.
 */
package com.evrovan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout of the app's widget set; screens and layouts use it where they use the platform view.
 */
public class SLinearLayout extends LinearLayout {

	public SLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

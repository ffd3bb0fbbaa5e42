/*
 * TextView subclass forwarding the Context-only and XML-inflation constructors unchanged, so it
 * works in code and layouts alike.
 */
package com.evrovan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView of the app's widget set; screens and layouts use it where they use the platform view.
 */
public class STextView extends TextView {

	public STextView(Context context) {
		super(context);
	}

	public STextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

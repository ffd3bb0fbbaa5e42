/*
 * WebView subclass whose three constructors only forward to WebView, covering creation in code,
 * XML inflation, and inflation with a default style attribute.
 */
package com.evrovan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView of the app's widget set; screens and layouts use it where they use the platform view.
 */
public class SWebView extends WebView {

	public SWebView(Context context) {
		super(context);
	}

	public SWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}

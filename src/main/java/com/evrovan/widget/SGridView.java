/*
 * GridView subclass that only forwards the XML-inflation constructor and adds no behaviour of its
 * own.
 */
package com.evrovan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView of the app's widget set; screens and layouts use it where they use the platform view.
 */
public class SGridView extends GridView {

	public SGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

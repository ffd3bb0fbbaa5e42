/*
 * ListView subclass with only the XML-inflation constructor, passed straight through; scrolling
 * and adapters are untouched.
 */
package com.evrovan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView of the app's widget set; screens and layouts use it where they use the platform view.
 */
public class SListView extends ListView {

	public SListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

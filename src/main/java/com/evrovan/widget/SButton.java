/*
 * Button subclass with only the layout-inflation constructor, so it's declared in XML rather than
 * built in code.
 */
package com.evrovan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button of the app's widget set; screens and layouts use it where they use the platform view.
 */
public class SButton extends Button {

	public SButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

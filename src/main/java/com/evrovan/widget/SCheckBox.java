/*
 * CheckBox subclass passing the inflation constructor straight through; there is no Context-only
 * constructor for code.
 */
package com.evrovan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * CheckBox of the app's widget set; screens and layouts use it where they use the platform view.
 */
public class SCheckBox extends CheckBox {

	public SCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

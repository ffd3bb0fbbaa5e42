/*
 * ImageButton subclass that only forwards the XML-inflation constructor and changes no behaviour.
 */
package com.evrovan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * ImageButton of the app's widget set; screens and layouts use it where they use the platform view.
 */
public class SImageButton extends ImageButton {

	public SImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

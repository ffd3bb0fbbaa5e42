/*
 * Adds no behaviour to TextView and offers only the two-argument constructor, so it can be built
 * from XML but not from a Context alone.
 */
package com.evrovan.qudu.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view for list titles that may wrap over several lines (lines and ellipsis come from the
 * layout).
 */
public class MutilLineTextView extends TextView {

	public MutilLineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

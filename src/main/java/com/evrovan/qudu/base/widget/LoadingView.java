/*
 * Container that makes itself vertical and centred, then inflates layout_loading_view into itself
 * as its children, so it can be placed straight into an XML layout.
 */
package com.evrovan.qudu.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.evrovan.qudu.R;

/**
 * Full-area "loading" state: a spinner and a line of text, from layout_loading_view.
 */
public class LoadingView extends LinearLayout {

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		LayoutInflater.from(context).inflate(R.layout.layout_loading_view, this, true);
	}
}

/*
 * Title bar that inflates layout_titlebar into itself and returns its three slot views by id, cast
 * to the type arguments L, M and R. The package-private setViewLeft swaps the left view but keeps
 * its id, child index and layout params. Later getViewLeft calls, and any RelativeLayout rules
 * tied to that id, therefore still find the new view.
 */
package com.evrovan.qudu.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;


/**
 * Title bar with three slots: a left button, a title in the middle and a right button. The
 * default views come from layout_titlebar (SImageButton, STextView, SImageButton); TitleBarHelper
 * fills them.
 */
public class TitleBar<L extends View, M extends View, R extends View> extends RelativeLayout {

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A background set in XML is kept; the default colour applies only when none was given.
		if (getBackground() == null) {
			setBackgroundResource(com.evrovan.qudu.R.color.titlebar_bg);
		}
		LayoutInflater.from(context).inflate(com.evrovan.qudu.R.layout.layout_titlebar, this, true);
	}

	/**
	 * The cast is unchecked, so a wrong type argument fails where the caller uses the result, not
	 * here.
	 */
	@SuppressWarnings("unchecked")
	public L getViewLeft() {
		return (L) findViewById(com.evrovan.qudu.R.id.titlebar_left);
	}

	@SuppressWarnings("unchecked")
	public M getViewMiddle() {
		return (M) findViewById(com.evrovan.qudu.R.id.titlebar_middle);
	}

	@SuppressWarnings("unchecked")
	public R getViewRight() {
		return (R) findViewById(com.evrovan.qudu.R.id.titlebar_right);
	}

	/**
	 * Puts view in the left slot in place of the one there, with the same id and layout params.
	 */
	void setViewLeft(View view) {
		View old = getViewLeft();
		ViewGroup.LayoutParams params = old.getLayoutParams();
		// The index is read before removal so the new view goes back at the same position in the
		// child order.
		int index = indexOfChild(old);
		removeView(old);
		view.setId(com.evrovan.qudu.R.id.titlebar_left);
		addView(view, index, params);
	}
}

/*
 * Wraps an activity and its TitleBar and works only through the bar's slot getters. It expects the
 * default slot views: ImageViews on the left and right and an STextView in the middle. setup
 * applies the defaults, and each later setter changes one slot.
 */
package com.evrovan.qudu.base.widget;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;

import com.evrovan.qudu.R;
import com.evrovan.widget.STextView;

/**
 * Fills a screen's TitleBar. Every setter returns this, so calls can be chained.
 */
public class TitleBarHelper {

	private Activity mActivity;
	private TitleBar mTitleBar;

	public TitleBarHelper(Activity activity, TitleBar titleBar) {
		mActivity = activity;
		mTitleBar = titleBar;
	}

	/**
	 * Puts the bar in its default state: the back button closes the screen, the title is empty
	 * and the right button is hidden.
	 */
	public TitleBarHelper setup() {
		setBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.finish();
			}
		});
		setTitle("");
		// Only the right button is hidden here; setRightButton makes it visible again.
		mTitleBar.getViewRight().setVisibility(View.GONE);
		return this;
	}

	/**
	 * Sets the left (back) button's click listener.
	 */
	public TitleBarHelper setBackClickListener(View.OnClickListener listener) {
		mTitleBar.getViewLeft().setOnClickListener(listener);
		return this;
	}

	public TitleBarHelper setTitle(String title) {
		((STextView) mTitleBar.getViewMiddle()).setText(title);
		return this;
	}

	public TitleBarHelper setLeftButton(int drawableRes, View.OnClickListener listener) {
		// The cast requires the left slot to still hold an ImageView.
		View left = mTitleBar.getViewLeft();
		((android.widget.ImageView) left).setImageResource(drawableRes);
		left.setVisibility(View.VISIBLE);
		left.setOnClickListener(listener);
		return this;
	}

	/**
	 * Replaces the left image button by a text button.
	 */
	public TitleBarHelper setLeftButton(String text, View.OnClickListener listener) {
		// Built from the activity, with the title-bar text colour and the same horizontal padding
		// from resources on both sides.
		STextView button = new STextView(mActivity);
		button.setText(text);
		button.setGravity(Gravity.CENTER);
		button.setTextColor(mActivity.getResources().getColor(R.color.titlebar_text));
		button.setPadding(mActivity.getResources().getDimensionPixelSize(R.dimen.titlebar_button_padding), 0,
				mActivity.getResources().getDimensionPixelSize(R.dimen.titlebar_button_padding), 0);
		// setViewLeft gives the new view the left slot's id, so setBackClickListener and
		// getViewLeft reach it afterwards.
		mTitleBar.setViewLeft(button);
		// The listener is set after the swap, on the new view; a listener set earlier, for example
		// by setup, stayed on the removed view.
		button.setOnClickListener(listener);
		return this;
	}

	public TitleBarHelper setRightButton(int drawableRes, View.OnClickListener listener) {
		View right = mTitleBar.getViewRight();
		((android.widget.ImageView) right).setImageResource(drawableRes);
		right.setVisibility(View.VISIBLE);
		right.setOnClickListener(listener);
		return this;
	}
}

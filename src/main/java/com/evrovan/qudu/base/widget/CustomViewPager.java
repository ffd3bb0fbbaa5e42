/*
 * Adds one internal page-change listener that tracks drag state from scroll-state changes and
 * passes that state with each selected page to the single PageChangeListener.
 */
package com.evrovan.qudu.base.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager that reports each page change together with whether the user's swipe made it.
 */
public class CustomViewPager extends ViewPager {

	public interface PageChangeListener {
		void onPageChange(int position, boolean fromTouch);
	}

	private PageChangeListener mPageChangeListener;
	/**
	 * True from the start of a drag until the pager is idle again.
	 */
	private boolean mDragging;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		addOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (mPageChangeListener != null) {
					// For a swipe, onPageSelected fires while the pager is still settling, before
					// it goes IDLE, so it reports true. A page change made by code while the pager
					// is idle reports false.
					mPageChangeListener.onPageChange(position, mDragging);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == SCROLL_STATE_DRAGGING) {
					mDragging = true;
				} else if (state == SCROLL_STATE_IDLE) {
					mDragging = false;
				}
			}
		});
	}

	public void setOnCustomPageChangeListener(PageChangeListener listener) {
		mPageChangeListener = listener;
	}
}

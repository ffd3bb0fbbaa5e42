/*
 * Fills in PullToRefreshBase for a list. The list is made in createRefreshableView, the pull
 * header becomes its unselectable first header, and a pull may start only while that first row
 * sits at the list's top padding. This class owns the list's single scroll listener: it tracks
 * whether the last rows are on screen, reports that when scrolling stops, and forwards every event
 * to listeners added through addOnScrollListener.
 */
package com.evrovan.qudu.base.widget.ptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

import com.evrovan.widget.SListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Pull-to-refresh list. The list is a PinnedSectionListView, so pinned rows of its adapter stay
 * at the top; the pull header is the list's first header view. When the list stops scrolling with
 * its last rows on screen, the OnLastItemVisibleListener hears it.
 */
public class PullToRefreshListView extends PullToRefreshBase<SListView> {

	private OnLastItemVisibleListener mOnLastItemVisibleListener;
	/**
	 * Extra listeners get events in the order they were added; calling setOnScrollListener on the
	 * list directly would replace this whole fan-out.
	 */
	private final List<AbsListView.OnScrollListener> mScrollListeners = new ArrayList<>();
	/**
	 * Updated on every onScroll and read when the scroll state turns idle.
	 */
	private boolean mLastItemVisible;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The last-item callback runs before the forwarded listeners see the idle state.
				if (scrollState == SCROLL_STATE_IDLE && mLastItemVisible && mOnLastItemVisibleListener != null) {
					mOnLastItemVisibleListener.onLastItemVisible();
				}
				for (AbsListView.OnScrollListener listener : mScrollListeners) {
					listener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example: first visible 10 plus 5 visible is 15, which reaches 16 total minus 1,
				// so this counts as visible; an empty list never does.
				mLastItemVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1;
				for (AbsListView.OnScrollListener listener : mScrollListeners) {
					listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}
		});
	}

	@Override
	protected SListView createRefreshableView(Context context, AttributeSet attrs) {
		// Made without the attributes, so XML attributes given to this view are not passed on to
		// the list.
		return new PinnedSectionListView(context, null);
	}

	@Override
	protected void addHeaderView(View header) {
		// As the first header, the pull header is position 0, the row isReadyForPull checks. It is
		// added as not selectable.
		getRefreshableView().addHeaderView(header, null, false);
	}

	@Override
	protected boolean isReadyForPull() {
		SListView list = getRefreshableView();
		// Position 0 is the pull header; even with it on screen, a pull may start only if its top
		// has not scrolled above the padding. No child at all means nothing is laid out yet, which
		// counts as the top.
		if (list.getFirstVisiblePosition() != 0) {
			return false;
		}
		View first = list.getChildAt(0);
		return first == null || first.getTop() >= list.getPaddingTop();
	}

	@Override
	protected void scrollToTop() {
		// Selecting position 0 brings the header row, and so the open header, into view.
		getRefreshableView().setSelection(0);
	}

	public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		mOnLastItemVisibleListener = listener;
	}

	public void addOnScrollListener(AbsListView.OnScrollListener listener) {
		mScrollListeners.add(listener);
	}
}

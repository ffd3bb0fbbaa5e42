/*
 * Draws a copy of the current section row over the top of the list after the normal children are
 * drawn. dispatchDraw finds the section row at or above the first visible row and gets a view for
 * it from the adapter. That view is cached in mPinnedView and rebound when the position changes.
 * It is drawn at the top and pushed up when the next section row comes within its height.
 * layoutChildren clears the cached position so every layout rebinds it. A HeaderViewListAdapter is
 * unwrapped to find the PinnedSectionListAdapter.
 */
package com.evrovan.qudu.base.widget.ptr;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.evrovan.widget.SListView;

/**
 * List whose section rows (the view types its PinnedSectionListAdapter calls pinned) stay drawn at
 * the top while the rows of their section scroll under them; the next section row pushes the
 * pinned one up and out.
 */
public class PinnedSectionListView extends SListView {

	public interface PinnedSectionListAdapter extends ListAdapter {
		boolean isItemViewTypePinned(int viewType);
	}

	private View mPinnedView;
	/**
	 * Adapter position shown by mPinnedView, -1 for none.
	 */
	private int mPinnedPosition = -1;
	private int mPinnedType;

	public PinnedSectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// The data may have changed: bind the pinned row again on the next draw.
		mPinnedPosition = -1;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		PinnedSectionListAdapter adapter = getPinnedAdapter();
		if (adapter == null || getChildCount() == 0) {
			return;
		}
		// Adapter position of the row at the top; below 0 while a header view is at the top.
		int first = getFirstVisiblePosition() - getHeaderViewsCount();
		if (first < 0 || first >= adapter.getCount()) {
			return;
		}
		// Walks back from the top row to the nearest row of a pinned type; if no section lies
		// above, nothing is pinned.
		int section = first;
		while (section >= 0 && !isPinned(adapter, section)) {
			section--;
		}
		// When the top row is itself the section row and has not yet scrolled under the top
		// padding, the real row already shows, so no copy is drawn.
		if (section < 0 || (section == first && getChildAt(0).getTop() >= getPaddingTop())) {
			return;
		}
		View pinned = getPinnedView(adapter, section);
		int height = pinned.getHeight();

		// Looks for the next section row among the visible rows; if its top is within the pinned
		// height, offset becomes negative by the overlap. Example: height 60 and a next top of 45
		// give an offset of -15, which pushes the copy up 15 px.
		int offset = 0;
		for (int i = 1; i < getChildCount(); i++) {
			int position = first + i;
			if (position >= adapter.getCount()) {
				break;
			}
			if (isPinned(adapter, position)) {
				int top = getChildAt(i).getTop() - getPaddingTop();
				if (top < height) {
					offset = top - height;
				}
				break;
			}
		}

		int saved = canvas.save();
		// Clipping to the padded area keeps a copy that has been pushed up from drawing over the
		// top padding.
		canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight());
		canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
		pinned.draw(canvas);
		canvas.restoreToCount(saved);
	}

	private View getPinnedView(PinnedSectionListAdapter adapter, int position) {
		if (mPinnedView == null || mPinnedPosition != position) {
			int type = adapter.getItemViewType(position);
			// The old view is reused only for the same view type, because an adapter expects a
			// convertView of a type it made.
			View convertView = mPinnedView != null && mPinnedType == type ? mPinnedView : null;
			mPinnedView = adapter.getView(position, convertView, this);
			mPinnedPosition = position;
			mPinnedType = type;
			// Measured at exactly the padded width with unbounded height, then laid out at 0,0,
			// because this view is never added to the list and gets no layout pass of its own.
			int width = getWidth() - getPaddingLeft() - getPaddingRight();
			mPinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mPinnedView.layout(0, 0, width, mPinnedView.getMeasuredHeight());
		}
		return mPinnedView;
	}

	private static boolean isPinned(PinnedSectionListAdapter adapter, int position) {
		return adapter.isItemViewTypePinned(adapter.getItemViewType(position));
	}

	private PinnedSectionListAdapter getPinnedAdapter() {
		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		// Any other adapter gives null, which turns pinning off.
		return adapter instanceof PinnedSectionListAdapter ? (PinnedSectionListAdapter) adapter : null;
	}
}

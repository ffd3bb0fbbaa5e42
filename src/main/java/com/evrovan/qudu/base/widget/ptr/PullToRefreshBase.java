/*
 * Turns a downward drag at the top of a scrollable child view into a header that opens under the
 * finger, and a release at full height into a refresh. onInterceptTouchEvent watches every gesture
 * and claims it only once it has moved down past the touch slop while isReadyForPull holds. From
 * then on onTouchEvent sizes the header from the finger's travel, and on release it either starts
 * refreshing or closes the header. The header's height lives in its layout params and only
 * getHeaderHeight and setHeaderHeight touch it. mRefreshing blocks new pulls until
 * onRefreshComplete ends the cycle.
 */
package com.evrovan.qudu.base.widget.ptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.qudu.R;

/**
 * Pull-down-to-refresh host of a scrollable view T. Pulling down while T is scrolled to its top
 * opens a header (layout_ptr_header); letting go once it is fully open enters the refreshing
 * state and calls the OnRefreshListener, until onRefreshComplete() closes the header.
 * Subclasses create T, place the header and tell when T is at its top.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}

	/**
	 * The header opens by half the finger's travel.
	 */
	private static final float FRICTION = 2.0f;

	private final T mRefreshableView;
	private final View mHeader;
	private final View mHeaderProgress;
	private final TextView mHeaderText;
	/**
	 * Height in pixels of the fully open header; a pull must reach it to refresh, and a refresh
	 * holds the header at exactly this height.
	 */
	private final int mHeaderHeight;
	private final int mTouchSlop;

	private OnRefreshListener<T> mOnRefreshListener;
	/**
	 * True from startRefreshing until onRefreshComplete; while set, gestures are never intercepted
	 * and setRefreshing does nothing.
	 */
	private boolean mRefreshing;
	private boolean mBeingDragged;
	/**
	 * Y where the gesture started, moved to the point where the drag is claimed so the header
	 * grows from 0 rather than jumping by the slop.
	 */
	private float mDownY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.ptr_header_height);
		// A list measures a header of height 0 by its content, so the header is a frame that holds
		// its own height and shows the bottom of the pull content.
		mHeader = new FrameLayout(context) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// The exact height from the layout params is forced, so height 0 collapses the
				// header and a height between 0 and mHeaderHeight clips the bottom-gravity content
				// from the top.
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(getLayoutParams().height, MeasureSpec.EXACTLY));
			}
		};
		mHeader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		// The frame is passed as parent only for layout params; the content is attached next with
		// the full open height, so it never shrinks while the frame does.
		View content = LayoutInflater.from(context).inflate(R.layout.layout_ptr_header, (FrameLayout) mHeader, false);
		((FrameLayout) mHeader).addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				mHeaderHeight, Gravity.BOTTOM));
		mHeaderProgress = mHeader.findViewById(R.id.pb_ptr_header);
		mHeaderText = (TextView) mHeader.findViewById(R.id.tv_ptr_header);
		// This runs from the base constructor, so an override must not rely on the subclass's own
		// instance fields, which Java has not initialized yet.
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Handed over only after the refreshable view exists, since the subclass places the header
		// inside that view.
		addHeaderView(mHeader);
		// Starting closed also hides the progress and sets the pull text.
		setHeaderHeight(0);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * Puts the pull header at the top of the refreshable view.
	 */
	protected abstract void addHeaderView(View header);

	/**
	 * @return true when the refreshable view shows its very top, so a pull down opens the header
	 */
	protected abstract boolean isReadyForPull();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	/**
	 * Opens the header in the refreshing state and calls the OnRefreshListener, as a pull would.
	 *
	 * @param doScroll also scroll the refreshable view to its top, so the header is seen
	 */
	public void setRefreshing(boolean doScroll) {
		// Without this check a second call during a refresh would call the listener again.
		if (mRefreshing) {
			return;
		}
		if (doScroll) {
			scrollToTop();
		}
		startRefreshing();
	}

	/**
	 * Ends the refreshing state (or a pull in progress) and closes the header.
	 */
	public void onRefreshComplete() {
		// Clearing mBeingDragged as well makes onTouchEvent ignore the rest of a gesture in
		// progress, so later moves leave the closed header alone.
		mRefreshing = false;
		mBeingDragged = false;
		setHeaderHeight(0);
	}

	/**
	 * Scrolls the refreshable view to its top.
	 */
	protected abstract void scrollToTop();

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While refreshing, the child keeps every gesture, so it can scroll with the header open.
		if (mRefreshing) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownY = event.getY();
				mBeingDragged = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Only a downward move beyond the slop, made while the child is at its top, starts
				// a pull; upward moves never do. Once this returns true, the rest of the gesture
				// goes to onTouchEvent.
				if (!mBeingDragged && event.getY() - mDownY > mTouchSlop && isReadyForPull()) {
					// Resetting the origin keeps the slop distance out of the header height.
					mDownY = event.getY();
					mBeingDragged = true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mBeingDragged = false;
				break;
		}
		return mBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mBeingDragged) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				// Example: with FRICTION 2, a finger 300 px below the origin opens the header 150
				// px; moving back above the origin clamps to 0 instead of a negative height.
				int height = (int) Math.max(0, (event.getY() - mDownY) / FRICTION);
				setHeaderHeight(height);
				// The text switches to the release prompt as soon as the pull reaches the full
				// header height, and back if the finger returns.
				mHeaderText.setText(height >= mHeaderHeight ? R.string.ptr_release_to_refresh
						: R.string.ptr_pull_to_refresh);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mBeingDragged = false;
				// Only a lift at full height refreshes; a cancel always closes the header,
				// whatever its height.
				if (getHeaderHeight() >= mHeaderHeight && event.getActionMasked() == MotionEvent.ACTION_UP) {
					startRefreshing();
				} else {
					setHeaderHeight(0);
				}
				return true;
		}
		return true;
	}

	private void startRefreshing() {
		mRefreshing = true;
		// Snaps the header to exactly the open height, even if the pull went further.
		setHeaderHeight(mHeaderHeight);
		mHeaderText.setText(R.string.ptr_refreshing);
		mHeaderProgress.setVisibility(View.VISIBLE);
		// The listener is optional; without one the header stays open until onRefreshComplete.
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		}
	}

	private int getHeaderHeight() {
		// Reads the height that was set, not the measured one, so it is current before the next
		// layout pass.
		return mHeader.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams params = mHeader.getLayoutParams();
		params.height = height;
		mHeader.setLayoutParams(params);
		// Resetting at 0 leaves the header ready for the next pull after a refresh has shown the
		// progress.
		if (height == 0) {
			mHeaderProgress.setVisibility(View.GONE);
			mHeaderText.setText(R.string.ptr_pull_to_refresh);
		}
	}
}

/*
 * Builds a popup menu once. Each PopMenuItem inflates its own row (icon, text and listener) into
 * layout_popup_menu, and the filled layout goes into a focusable PopupWindow sized to wrap its
 * content. showAt drops the menu below a given anchor, and hide closes it only if it is open.
 */
package com.evrovan.qudu.base.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrovan.qudu.R;

/**
 * A small menu of icon + text rows that drops from an anchor view (e.g. the title bar's right
 * button). Taps go to each item's listener; the caller hides the menu.
 */
public class PopupMenuWindow {

	/**
	 * Where the menu opens: TOP drops it below an anchor at the top of the screen.
	 */
	public enum Direction {
		TOP
	}

	public static class PopMenuItem {
		private final Context mContext;
		private final int mIconRes;
		private final int mTextRes;
		private final View.OnClickListener mListener;

		public PopMenuItem(Context context, int iconRes, int textRes, View.OnClickListener listener) {
			mContext = context;
			mIconRes = iconRes;
			mTextRes = textRes;
			mListener = listener;
		}

		/**
		 * Inflated against the menu's LinearLayout without attaching, so the row's layout params
		 * suit it; the item's listener covers the whole row.
		 */
		View createView(ViewGroup parent) {
			View row = LayoutInflater.from(mContext).inflate(R.layout.item_popup_menu, parent, false);
			((ImageView) row.findViewById(R.id.iv_popup_menu_item_icon)).setImageResource(mIconRes);
			((TextView) row.findViewById(R.id.tv_popup_menu_item_text)).setText(mTextRes);
			row.setOnClickListener(mListener);
			return row;
		}
	}

	private final PopupWindow mWindow;

	public PopupMenuWindow(Context context, View anchor, Direction direction, PopMenuItem... items) {
		LinearLayout content = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_popup_menu, null);
		for (PopMenuItem item : items) {
			content.addView(item.createView(content));
		}
		// The last argument makes the window focusable, so it takes key events such as BACK while
		// it is open.
		mWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mWindow.setOutsideTouchable(true);
		// A background is needed for outside touches and BACK to close the window.
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
	}

	/**
	 * Opens the menu below anchor, moved by the offsets in pixels.
	 */
	public void showAt(View anchor, int xOff, int yOff) {
		// The offsets are added to the default position at the anchor's bottom-left corner; a
		// positive yOff moves the menu further down.
		mWindow.showAsDropDown(anchor, xOff, yOff);
	}

	/**
	 * Does nothing when the menu is not showing, so it can be called repeatedly.
	 */
	public void hide() {
		if (mWindow.isShowing()) {
			mWindow.dismiss();
		}
	}
}

/*
 * Delayed spinner dialog. showLoading posts mShowRunnable on the caller's handler after
 * SHOW_DELAY, and dismissLoading removes that post and closes the dialog if it is up. Work that
 * finishes within the delay therefore never shows the dialog.
 */
package com.evrovan.qudu.base.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

import com.evrovan.qudu.R;

/**
 * A spinner with a message. showLoading() shows it only when the work lasts longer than
 * SHOW_DELAY, through the given handler; dismissLoading() drops a pending show and closes it.
 */
public class LoadingDialog extends Dialog {

	/**
	 * Milliseconds.
	 */
	private static final int SHOW_DELAY = 500;

	private final Activity mActivity;
	private final Handler mHandler;

	private final Runnable mShowRunnable = new Runnable() {
		@Override
		public void run() {
			// A post that arrives after the activity has started finishing does nothing.
			if (!mActivity.isFinishing()) {
				show();
			}
		}
	};

	public LoadingDialog(Activity activity, Handler handler) {
		this(activity, handler, activity.getString(R.string.loading_dialog_message));
	}

	public LoadingDialog(Activity activity, Handler handler, String message) {
		super(activity);
		mActivity = activity;
		mHandler = handler;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_loading);
		((TextView) findViewById(R.id.tv_loading_dialog_message)).setText(message);
		// Touches outside do not close it; BACK still cancels it, because a Dialog is cancelable
		// by default.
		setCanceledOnTouchOutside(false);
	}

	public void showLoading() {
		// Removing the earlier post first means repeated calls do not pile up: the show always
		// lands 500 ms after the latest call.
		mHandler.removeCallbacks(mShowRunnable);
		mHandler.postDelayed(mShowRunnable, SHOW_DELAY);
	}

	/**
	 * May be called more than once.
	 */
	public void dismissLoading() {
		mHandler.removeCallbacks(mShowRunnable);
		if (isShowing()) {
			dismiss();
		}
	}
}

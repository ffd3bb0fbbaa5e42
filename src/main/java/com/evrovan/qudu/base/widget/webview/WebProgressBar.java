/*
 * setProgress starts a loading cycle on the first step below 100: it shows the strip, posts the
 * timeout, and widens the line in proportion to the strip. The cycle ends in finish, either from a
 * step of 100 or from the timeout; finish hides the strip and reports the last URL seen. hide on
 * its own ends the cycle silently. mLoading keeps a single cycle from being reported twice.
 */
package com.evrovan.qudu.base.widget.webview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

/**
 * The thin line over a web view that grows with the page's load progress. progressView is the
 * line, progressContainer the strip it grows in; the strip shows while a page loads. When the
 * page reaches 100, or the timeout (if set) runs out first, the strip hides and the
 * ProgressListener hears the URL.
 */
public class WebProgressBar {

	public interface ProgressListener {
		void onProgressFinished(String url);
	}

	private final View mProgressView;
	private final View mContainer;
	/**
	 * On the main looper, so the timeout runs on the UI thread that changes the views.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ProgressListener mListener;
	/**
	 * Milliseconds; 0 means no timeout.
	 */
	private int mTimeout;
	private boolean mLoading;
	/**
	 * URL of the latest step; finish reports it.
	 */
	private String mUrl;

	private final Runnable mTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

	public WebProgressBar(Context context, View progressView, View progressContainer) {
		mProgressView = progressView;
		mContainer = progressContainer;
	}

	public void setTimeout(int ms) {
		mTimeout = ms;
	}

	public void setProgressListener(ProgressListener listener) {
		mListener = listener;
	}

	/**
	 * Called by ProgressWebViewClient for every progress step of the page at url.
	 */
	void setProgress(String url, int progress) {
		mUrl = url;
		if (progress >= 100) {
			// A step of 100 outside a cycle, such as a repeated one, changes nothing and reports
			// nothing.
			if (mLoading) {
				finish();
			}
			return;
		}
		if (!mLoading) {
			mLoading = true;
			mContainer.setVisibility(View.VISIBLE);
			if (mTimeout > 0) {
				// Posted once per cycle; hide removes it, so a page that finishes first cancels
				// it.
				mHandler.postDelayed(mTimeoutRunnable, mTimeout);
			}
		}
		ViewGroup.LayoutParams params = mProgressView.getLayoutParams();
		// Multiplying before dividing keeps precision: a 720 px strip at 35 gives 252 px. A strip
		// not yet laid out has width 0, so the line stays 0 wide.
		params.width = mContainer.getWidth() * progress / 100;
		mProgressView.setLayoutParams(params);
	}

	public void hide() {
		mHandler.removeCallbacks(mTimeoutRunnable);
		mLoading = false;
		mContainer.setVisibility(View.GONE);
	}

	private void finish() {
		hide();
		if (mListener != null) {
			mListener.onProgressFinished(mUrl);
		}
	}
}

/*
 * Forwards each load-progress step of a web view, together with the view's current URL, to a
 * WebProgressBar, and stops forwarding once the activity is finishing.
 */
package com.evrovan.qudu.base.widget.webview;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Chrome client that drives a WebProgressBar from the page's load progress.
 */
public class ProgressWebViewClient extends WebChromeClient {

	private final Activity mActivity;
	private final WebProgressBar mProgressBar;

	public ProgressWebViewClient(Activity activity, WebProgressBar progressBar) {
		mActivity = activity;
		mProgressBar = progressBar;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		// After the activity starts finishing no step reaches the bar, so its listener is not
		// called for a closing screen.
		if (!mActivity.isFinishing()) {
			mProgressBar.setProgress(view.getUrl(), newProgress);
		}
	}
}

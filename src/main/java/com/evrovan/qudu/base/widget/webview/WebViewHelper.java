/*
 * Static checks on a web view's hit-test result that tell a user's tap apart from a navigation the
 * page started itself.
 */
package com.evrovan.qudu.base.widget.webview;

import android.webkit.WebView;

import com.evrovan.widget.SWebView;

/**
 * Tells, inside shouldOverrideUrlLoading, how the navigation came about. A link the user tapped
 * leaves a hit-test result on the view; a redirect or a load the page's script started leaves
 * none.
 */
public class WebViewHelper {

	private WebViewHelper() {
	}

	/**
	 * @return true when the navigation is a redirect (or script load), not a tap on a link
	 */
	public static boolean isRedirect(SWebView view) {
		WebView.HitTestResult result = view.getHitTestResult();
		// A missing result, or UNKNOWN_TYPE, means nothing under the finger was a link or an
		// image, so the load is treated as page-driven.
		return result == null || result.getType() == WebView.HitTestResult.UNKNOWN_TYPE;
	}

	/**
	 * @return true when the WebView should follow the navigation itself: the page, not the user,
	 *         started it
	 */
	public static boolean isInterceptable(SWebView view) {
		return isRedirect(view);
	}
}

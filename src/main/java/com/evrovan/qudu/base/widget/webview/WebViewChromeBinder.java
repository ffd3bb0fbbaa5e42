/*
 * Sets the given chrome client on the web view when constructed and keeps no state of its own.
 */
package com.evrovan.qudu.base.widget.webview;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Installs a chrome client on a web view; making one is all a screen does with it.
 */
public class WebViewChromeBinder {

	public WebViewChromeBinder(Activity activity, WebView webView, WebChromeClient client) {
		webView.setWebChromeClient(client);
	}
}

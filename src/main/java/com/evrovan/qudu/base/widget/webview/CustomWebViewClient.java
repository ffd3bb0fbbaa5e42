/*
 * Gives the app's WebViewClient a chain of overridable link hooks that each receive a typed
 * SWebView. The platform's shouldOverrideUrlLoading casts the view and asks the hooks in order;
 * the first one that answers true ends the chain. With every default in place, the WebView loads
 * the link itself.
 */
package com.evrovan.qudu.base.widget.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrovan.widget.SWebView;

/**
 * WebViewClient of the app's web views. A link the page wants to open goes through these hooks
 * in turn, each one may take it over (return true):
 * interruptShouldOverrideUrlLoading, then shouldOverrideUrlLoading(SWebView, String), whose
 * default asks interceptUrlLoading and then loads rewriteUrl's URL when it differs.
 */
public class CustomWebViewClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// The cast requires every WebView this client is set on to be an SWebView.
		SWebView webView = (SWebView) view;
		if (interruptShouldOverrideUrlLoading(webView, url)) {
			return true;
		}
		return shouldOverrideUrlLoading(webView, url);
	}

	/**
	 * @return true when the link is handled here and the WebView must not load it
	 */
	protected boolean interruptShouldOverrideUrlLoading(SWebView view, String url) {
		return false;
	}

	/**
	 * @return true when the link is handled here and the WebView must not load it
	 */
	protected boolean shouldOverrideUrlLoading(SWebView view, String url) {
		if (interceptUrlLoading(view, url)) {
			return true;
		}
		String newUrl = rewriteUrl(view, url);
		// A null or unchanged URL lets the WebView go on with the original. A different URL is
		// loaded instead, and the original navigation is dropped.
		if (newUrl != null && !newUrl.equals(url)) {
			view.loadUrl(newUrl);
			return true;
		}
		return false;
	}

	/**
	 * @return true when the link must not be loaded
	 */
	protected boolean interceptUrlLoading(SWebView view, String url) {
		return false;
	}

	/**
	 * @return the URL to load instead of url (url itself to load it as it is)
	 */
	protected String rewriteUrl(SWebView view, String url) {
		return url;
	}
}

// Stand-in for the passport sign-in SDK (com.evrovan.passportsdk.activity.FindPasswordActivity): a web page for
// finding a password, loaded from the extra "url" in a WebView driven by FindPasswordWebViewClient.
package com.evrovan.passportsdk.activity;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import unnamed.FindPasswordWebViewClient;

public class FindPasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new FindPasswordWebViewClient(this));
        setContentView(webView);
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    public static String getLogTag() {
        return "FindPasswordActivity";
    }

    public static Context getContext(FindPasswordActivity activity) {
        return activity;
    }
}

/*
 * Builds the JSInvoker implementation bound to one activity and its web view, so callers never see
 * the package-private class.
 */
package com.evrovan.qudu.base;

import android.webkit.WebView;

import com.evrovan.qudu.app.BaseActivity;

public class JSInvokerFactory {

    /**
     * 创建 JSInvoker 接口的实现
     */
    public static JSInvoker createInstance(BaseActivity activity, WebView webView) {
        return new JSInvokerImpl(activity, webView);
    }
}

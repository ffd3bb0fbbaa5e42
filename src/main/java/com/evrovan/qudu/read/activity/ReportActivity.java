/*
 * Shows a report page in a web view that slides up from the bottom when opened and slides back
 * down when closed. Link navigation inside the page never loads in place: this screen closes and
 * the target opens in WebActivity for app hosts or in ReadCommonWebActivity otherwise. With no
 * network a toast is shown and the current page stays. The web view pauses, resumes and is
 * destroyed along with the activity.
 */
package com.evrovan.qudu.read.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evrovan.qudu.base.widget.webview.WebViewChromeBinder;
import com.evrovan.qudu.R;
import com.evrovan.qudu.base.JSInvokerFactory;
import com.evrovan.qudu.base.UrlConfig;
import com.evrovan.qudu.base.WebActivity;
import com.evrovan.qudu.base.swipeback.SwipeBackActivity;
import com.evrovan.qudu.base.widget.NetErrorView;
import com.evrovan.qudu.base.widget.TitleBar;
import com.evrovan.qudu.base.widget.TitleBarHelper;
import com.evrovan.qudu.base.widget.webview.CustomWebViewClient;
import com.evrovan.qudu.base.widget.webview.ErrorPageWebView;
import com.evrovan.qudu.base.widget.webview.ProgressWebViewClient;
import com.evrovan.qudu.base.widget.webview.WebProgressBar;
import com.evrovan.widget.SWebView;
import com.taltevel.common.util.NetworkUtil2;
import com.taltevel.common.util.ToastUtil;

public class ReportActivity extends SwipeBackActivity {
    private static final String INTENT_KEY_URL = "url";

    private ErrorPageWebView mWebView;

    /**
     * The public entry always passes false as the third argument.
     */
    public static void gotoActivity(Context context, String url) {
        gotoActivity(context, url, false);
    }

    private static void gotoActivity(Context context, String url, boolean trackListVisit) {
        // A null context makes the call do nothing.
        if (context != null) {
            Intent intent = new Intent(context, ReportActivity.class);
            intent.putExtra(INTENT_KEY_URL, url);
            context.startActivity(intent);
            // The slide-in animation can only be set through an Activity, so other context types
            // open with the default transition.
            if (context instanceof Activity) {
                ((Activity) context).overridePendingTransition(R.anim.activity_in_from_bottom, R.anim.activity_no_move);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWebView.pause();
    }

    @Override
    protected void onDestroy() {
        // The web view is destroyed and the field cleared before super.onDestroy.
        mWebView.destroy();
        mWebView = null;
        super.onDestroy();
    }

    private void initView() {
        // The cancel button and the back key both go through exit, so every close plays the
        // slide-down animation.
        new TitleBarHelper(this, (TitleBar) findViewById(R.id.titlebar)).setup().setLeftButton(getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        }).setTitle(this.getString(R.string.read_detail_top_off));

        mWebView = (ErrorPageWebView) findViewById(R.id.webview);
        NetErrorView netErrorView = new NetErrorView(this);
        netErrorView.setOnRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefreshClick();
            }
        });
        WebProgressBar webProgressBar = new WebProgressBar(this, findViewById(R.id.view_base_webview_progress), findViewById(R.id.progress_rl));
        // The error page gets the refresh listener set above, which retries through
        // onRefreshClick.
        mWebView.initErrorPage(netErrorView);
        mWebView.setCustomWebViewClient(new CustomWebViewClient() {
            @Override
            protected boolean shouldOverrideUrlLoading(SWebView view, String url) {
                if (!NetworkUtil2.isNetworkAvailable(ReportActivity.this)) {
                    ToastUtil.show(ReportActivity.this, R.string.network_no_alert);
                } else {
                    // finish is called before the next screen starts, so the report page does not
                    // stay in the back stack under it.
                    finish();
                    if (UrlConfig.isAppHost(url)) {
                        // App-host links open in WebActivity with a null first argument.
                        WebActivity.gotoActivity(ReportActivity.this, null, url);
                    } else {
                        // An outside page may not reach JSInvoker: it opens without it
                        ReadCommonWebActivity.gotoActivity(ReportActivity.this, url);
                    }
                }
                return true;
            }
        });

        // The progress client drives the top progress bar while pages load.
        new WebViewChromeBinder(this, mWebView, new ProgressWebViewClient(this, webProgressBar) {
        });
        mWebView.loadUrl(getIntent().getStringExtra(INTENT_KEY_URL));

        mWebView.addJavascriptInterface(JSInvokerFactory.createInstance(this, mWebView), "JSInvoker");
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    private void exit() {
        finish();
        // The slide-down animation must follow finish to replace the default closing transition.
        overridePendingTransition(R.anim.activity_no_move, R.anim.activity_out_to_bottom);
    }

    private void onRefreshClick() {
        // When tryRefresh returns false, the no-network toast is shown and the page is left as it
        // is.
        if (!mWebView.tryRefresh("")) {
            ToastUtil.show(this, R.string.network_no_alert);
        }
    }

}

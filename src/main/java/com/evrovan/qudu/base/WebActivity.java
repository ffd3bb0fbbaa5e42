/*
 * Shows one URL in a web view under a title bar and exposes JSInvoker to the page under
 * JSInvoker.API_NAME. Callers start it through the gotoActivity overloads, which put the title,
 * URL and animation choice into the intent. initView reads them back, wires the error page,
 * progress bar and title updates, and then loads the URL. The title is either the one passed in
 * or, when none was passed, the one the page reports as it loads. The web view follows the
 * activity's resume, pause and destroy.
 */
package com.evrovan.qudu.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.evrovan.qudu.R;
import com.evrovan.qudu.base.swipeback.SwipeBackActivity;
import com.evrovan.qudu.base.widget.NetErrorView;
import com.evrovan.qudu.base.widget.TitleBar;
import com.evrovan.qudu.base.widget.TitleBarHelper;
import com.evrovan.qudu.base.widget.webview.CustomWebViewClient;
import com.evrovan.qudu.base.widget.webview.ErrorPageWebView;
import com.evrovan.qudu.base.widget.webview.ProgressWebViewClient;
import com.evrovan.qudu.base.widget.webview.WebProgressBar;
import com.evrovan.qudu.read.activity.ReadCommonWebActivity;
import com.evrovan.widget.SWebView;
import com.evrovan.widget.STextView;
import com.taltevel.common.util.ToastUtil;

public class WebActivity extends SwipeBackActivity{
    /**
     * Intent extra keys written by gotoActivity and read in initView and interceptUrlLoading.
     */
    private static final String INTENT_KEY_TITLE = "title";
    private static final String INTENT_KEY_URL = "url";
    private static final String INTENT_KEY_USE_DEFAULT_ANIM = "use_default_anim";
    private static final String INTENT_KEY_NEED_DYNAMIC_GET_TITLE = "need_dynamic_get_title";

    private ErrorPageWebView mWebView;
    private STextView mTitleView = null;
    /**
     * True when no title was passed, so page titles may fill the empty title bar.
     */
    private boolean isNeedDynamicGetTitleFromWebPage = false;
    private boolean mUseDefaultAnim = false; // 是否使用默认的打开,关闭动画

    /**
     * All the public overloads funnel into the private gotoActivity; those without a
     * useDefaultAnim argument use the default animations and never force a new task.
     */
    public static void gotoActivity(Context context, String title, String url, int backActivityTypeFlag) {
        gotoActivity(context, title, url, false, backActivityTypeFlag, true);
    }

    public static void gotoActivity(Context context, String title, String url) {
        gotoActivity(context, title, url, false, 0, true);
    }

    public static void gotoActivity(Context context, String title, String url, boolean useDefaultAnim) {
        gotoActivity(context, title, url, false, 0, useDefaultAnim);
    }

    /**
     * Starts with an empty title, so the page supplies it, and adds FLAG_ACTIVITY_NEW_TASK, which
     * a start from a non-Activity context needs.
     */
    public static void gotoActivityWithNewTaskFlag(Context context, String url, int backActivityTypeFlag){
        gotoActivity(context, "", url, true, backActivityTypeFlag, true);
    }

    private static void gotoActivity(Context context, String title, String url, boolean forceNewTaskFlag, int backActivityTypeFlag, boolean useDefaultAnim) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, WebActivity.class);
        // An empty or null title turns on dynamic titles, so gotoActivity(ctx, "", url) shows the
        // page's own title.
        if (TextUtils.isEmpty(title)) {
            intent.putExtra(INTENT_KEY_NEED_DYNAMIC_GET_TITLE, true);
        } else {
            intent.putExtra(INTENT_KEY_NEED_DYNAMIC_GET_TITLE, false);
            intent.putExtra(INTENT_KEY_TITLE, title);
        }
        intent.putExtra(INTENT_KEY_URL, url);
        // The back target flag travels under the literal key back_to_activity_type; nothing in
        // this class reads it.
        intent.putExtra("back_to_activity_type", backActivityTypeFlag);
        intent.putExtra(INTENT_KEY_USE_DEFAULT_ANIM, useDefaultAnim);
        if (forceNewTaskFlag) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // 如果不使用默认动画, 且context是Activity, 则自己处理进入动画
        if (!useDefaultAnim && context instanceof Activity) {
            ((Activity) context).overridePendingTransition(R.anim.activity_in_from_bottom, R.anim.activity_no_move);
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
        // The web view is destroyed and its reference dropped before the base class runs its own
        // teardown.
        mWebView.destroy();
        mWebView = null;
        super.onDestroy();
    }

    /**
     * The JavaScript interface is added before loadUrl, so the first page loaded already sees
     * JSInvoker.
     */
    private void initView() {
        TitleBarHelper helper = new TitleBarHelper(this, (TitleBar) findViewById(R.id.titlebar));
        //点击返回按钮退出
        helper.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        }).setTitle("");
        // The title bar's middle view is kept as mTitleView so that later page titles can replace
        // its text.
        mTitleView = (STextView) ((TitleBar) findViewById(R.id.titlebar)).getViewMiddle();

        // A missing extra defaults to false, so an intent without it keeps the passed title.
        setNeedDynamicGetTitleFromWebPage(getIntent().getBooleanExtra(INTENT_KEY_NEED_DYNAMIC_GET_TITLE, false));
        if (isNeedDynamicGetTitleFromWebPage()) {
            mTitleView.setText("");
        } else {
            mTitleView.setText(getIntent().getStringExtra(INTENT_KEY_TITLE));
        }

        mWebView = (ErrorPageWebView) findViewById(R.id.webview);
        NetErrorView netErrorView = new NetErrorView(this);
        netErrorView.setOnRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefreshClick();
            }
        });
        WebProgressBar webProgressBar = new WebProgressBar(
                this,
                findViewById(R.id.view_base_webview_progress),
                findViewById(R.id.progress_rl)
        );

        // A NetErrorView with a refresh button serves as the error page, and its click goes to
        // onRefreshClick.
        mWebView.initErrorPage(netErrorView);
        mWebView.setCustomWebViewClient(new CustomWebViewClient() {
            @Override
            protected boolean interceptUrlLoading(SWebView webview, String url) {
                // An outside page may not reach JSInvoker: from the app's own page it opens in a page of its own
                if (UrlConfig.isAppHost(getIntent().getStringExtra(INTENT_KEY_URL)) && !UrlConfig.isAppHost(url)) {
                    ReadCommonWebActivity.gotoActivity(WebActivity.this, url);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Titles arrive both here and in onReceivedTitle, and updateTitle filters both in
                // the same way.
                updateTitle(view.getTitle());
                super.onPageFinished(view, url);
            }
        });
        // The chrome side reports progress to webProgressBar and forwards each received title to
        // updateTitle.
        new com.evrovan.qudu.base.widget.webview.WebViewChromeBinder(this, mWebView, new ProgressWebViewClient(this, webProgressBar) {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                updateTitle(title);
                super.onReceivedTitle(view, title);
            }

        });
        mWebView.addJavascriptInterface(JSInvokerFactory.createInstance(WebActivity.this, mWebView), JSInvoker.API_NAME);
        mWebView.loadUrl(getIntent().getStringExtra(INTENT_KEY_URL));

        // Read with a default of true, unlike the title flag, so a missing extra means system
        // animations on exit.
        mUseDefaultAnim = getIntent().getBooleanExtra(INTENT_KEY_USE_DEFAULT_ANIM, true);
    }

    private void updateTitle(String title) {
        // Skips empty titles and the literal about:blank, so a blank placeholder page leaves the
        // current title in place.
        if (isNeedDynamicGetTitleFromWebPage() && mTitleView != null && !TextUtils.isEmpty(title) && !title.equals("about:blank")) {
            mTitleView.setText(title);
        }
    }


    @Override
    public void onBackPressed() {
        exit();
    }

    private void exit(){
        // overridePendingTransition must follow finish directly to replace the exit animation.
        finish();
        // 如果不使用默认动画, 则自己接管退出动画
        if (!mUseDefaultAnim) {
            overridePendingTransition(R.anim.activity_no_move, R.anim.activity_out_to_bottom);
        }
    }

    private void onRefreshClick() {
        // A false result from tryRefresh is shown to the user as a network problem.
        if (!mWebView.tryRefresh("")) {
            ToastUtil.show(this, R.string.network_no_alert);
        }
    }

    public boolean isNeedDynamicGetTitleFromWebPage() {
        return isNeedDynamicGetTitleFromWebPage;
    }

    public void setNeedDynamicGetTitleFromWebPage(boolean needDynamicGetTitleFromWebPage) {
        isNeedDynamicGetTitleFromWebPage = needDynamicGetTitleFromWebPage;
    }
}

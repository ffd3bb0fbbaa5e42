/*
 * Hosts one web page with a title bar, a "more" popup for refresh and share, a progress bar and an
 * error page. onCreate reads the URL and builds the title bar, the popup menu and the web view in
 * that order, since the popup anchors to the title bar's right view. Valid page titles are
 * recorded per URL in mUrlTitleMap, which back navigation and sharing read to restore or send the
 * title. Links leaving the app host from an app-host start page open in a new instance of this
 * activity. The JSInvoker bridge is attached only when the start URL is on the app host.
 */
package com.evrovan.qudu.read.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.Toast;

import com.evrovan.qudu.base.widget.webview.WebViewChromeBinder;
import com.evrovan.qudu.R;
import com.evrovan.qudu.base.JSInvokerFactory;
import com.evrovan.qudu.base.UrlConfig;
import com.evrovan.qudu.base.swipeback.SwipeBackActivity;
import com.evrovan.qudu.base.widget.NetErrorView;
import com.evrovan.qudu.base.widget.PopupMenuWindow;
import com.evrovan.qudu.base.widget.TitleBar;
import com.evrovan.qudu.base.widget.TitleBarHelper;
import com.evrovan.qudu.base.widget.webview.CustomWebViewClient;
import com.evrovan.qudu.base.widget.webview.ErrorPageWebView;
import com.evrovan.qudu.base.widget.webview.ProgressWebViewClient;
import com.evrovan.qudu.base.widget.webview.WebProgressBar;
import com.evrovan.qudu.base.widget.webview.WebViewHelper;
import com.evrovan.qudu.read.VideoUrlUtils;
import com.evrovan.qudu.read.model.CommonReadEntity;
import com.evrovan.qudu.share.DefaultSharePlatformActionListener;
import com.evrovan.qudu.share.ShareDialog;
import com.evrovan.qudu.utils.Logger;
import com.evrovan.widget.SImageButton;
import com.evrovan.widget.STextView;
import com.evrovan.widget.SWebView;
import com.taltevel.common.util.NetworkUtil2;
import com.taltevel.common.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 支持从左划屏返回
 */
public class ReadCommonWebActivity extends SwipeBackActivity {

    /**
     * Intent extra holding the page URL; an empty value makes onCreate call finish.
     */
    public static final String INTENT_KEY_URL = "URL";

    private TitleBar<SImageButton, STextView, SImageButton> mTitleBar;
    private ErrorPageWebView mWebView;
    private PopupMenuWindow mPopMenuWindow;

    private String mUrl;
    /**
     * Last valid title seen for each URL, written by onPageFinished and onReceivedTitle. A URL
     * that never got a valid title maps to null.
     */
    private Map<String, String> mUrlTitleMap;
    /**
     * Titles equal to this, ignoring case, are never stored or shown.
     */
    private static final String INVALID_TITLE_TEXT = "about:blank";

    public static void gotoActivity(Context context, String url) {
        gotoActivity(context, url, false, 0);
    }

    public static void gotoActivity(Context context, String url, int backToActivityType) {
        gotoActivity(context, url, false, backToActivityType);
    }

    public static void gotoActivityWithNewTaskFlag(Context context, String url, int backToActivityType) {
        gotoActivity(context, url, true, backToActivityType);
    }

    /**
     * A null context is ignored. The NEW_TASK variant exists because Android requires that flag
     * when starting an activity from a non-Activity context.
     */
    private static void gotoActivity(Context context, String url, boolean isFlagNewTask, int backToActivityType) {
        if (null != context) {
            Intent intent = new Intent(context, ReadCommonWebActivity.class);

            intent.putExtra(INTENT_KEY_URL, url);
            intent.putExtra("back_to_activity_type", backToActivityType);

            if (isFlagNewTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(intent);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_commonweb);

        mUrl = getIntent().getStringExtra(INTENT_KEY_URL);
        mUrlTitleMap = new HashMap<>();

        // finish does not return early, so the views are still built; initWebview checks the URL
        // again before loading.
        if (TextUtils.isEmpty(mUrl)) {
            Logger.error("url is empty");
            finish();
        }

        // initView must run before initPopMenu, which anchors the popup to mTitleBar's right view.
        initView();
        initPopMenu();
        initWebview();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Web view timers and rendering follow the activity lifecycle through resume and pause.
        mWebView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWebView.pause();
    }

    @Override
    protected void onDestroy() {
        mWebView.destroy();
        mWebView = null;
        super.onDestroy();
    }

    private void initView() {
        mTitleBar = (TitleBar<SImageButton, STextView, SImageButton>) findViewById(R.id.titlebar);
        TitleBarHelper titleBarHelper = new TitleBarHelper(this, mTitleBar);
        titleBarHelper.setLeftButton(R.drawable.top_bar_close_ic_selector, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        })
                .setRightButton(R.drawable.top_bar_more_ic_selector, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Vertically centres the popup against the title bar: with a 48px bar and
                        // a 40px button the offset is (48 - 40) / 2 = 4.
                        mPopMenuWindow.showAt(mTitleBar.getViewRight(), 0, (getResources().getDimensionPixelSize(R.dimen.base_titlebar_height) - mTitleBar.getViewRight().getHeight()) / 2);
                    }
                })
                .setTitle("");
    }

    private void initPopMenu() {
        PopupMenuWindow.PopMenuItem refreshItem = new PopupMenuWindow.PopMenuItem(this, R.drawable.pop_refresh_ic, R.string.refresh, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefreshClick();
            }
        });
        PopupMenuWindow.PopMenuItem shareItem = new PopupMenuWindow.PopMenuItem(this, R.drawable.pop_share_ic, R.string.share, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareClick();
            }
        });

        mPopMenuWindow = new PopupMenuWindow(this, mTitleBar.getViewRight(), PopupMenuWindow.Direction.TOP, refreshItem, shareItem);

    }

    private void initWebview() {
        NetErrorView netErrorView = new NetErrorView(this);

        netErrorView.setOnRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefreshClick();
            }
        });

        // The progress bar drives two views from the layout, the bar and its container.
        WebProgressBar progressbar = new WebProgressBar(this,
                findViewById(R.id.view_base_webview_progress), findViewById(R.id.progress_rl));
        mWebView = (ErrorPageWebView) findViewById(R.id.webview_read_detail);
        mWebView.initErrorPage(netErrorView);
        mWebView.setCustomWebViewClient(new CustomWebViewClient() {
            @Override
            protected boolean interceptUrlLoading(SWebView webview, String url) {
                // Returning true stops the web view from loading the URL. With no network only a
                // toast is shown. If the start page is on the app host and the link is neither on
                // the app host nor a Tencent video, the link opens in a new page. Otherwise it
                // loads in place, and only non-redirect navigations are logged.
                boolean isIntercepted = false;
                if (!NetworkUtil2.isNetworkAvailable(ReadCommonWebActivity.this)) {
                    Toast.makeText(ReadCommonWebActivity.this, ReadCommonWebActivity.this.getResources().getString(
                            R.string.network_no_alert), Toast.LENGTH_SHORT).show();
                    isIntercepted = true;
                } else if (UrlConfig.isAppHost(mUrl) && !UrlConfig.isAppHost(url) && !VideoUrlUtils.isTencentVideoUrl(url)) {
                    // An outside page may not reach JSInvoker: it opens in a page of its own
                    gotoActivity(ReadCommonWebActivity.this, url);
                    isIntercepted = true;
                } else if (!WebViewHelper.isRedirect(webview)) {
                    Logger.debug("点击了新的链接, url = " + url);
                }
                return isIntercepted;
            }

            @Override
            protected String rewriteUrl(SWebView webview, String url) {
                // Tencent video links are rewritten by VideoUrlUtils.replaceVideoId using the
                // start URL; a null result keeps the original link.
                if (VideoUrlUtils.isTencentVideoUrl(url)) {
                    String tencentVideoUrl = VideoUrlUtils.replaceVideoId(mUrl, url);
                    if (null != tencentVideoUrl) {
                        url = tencentVideoUrl;
                    }
                }
                return url;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                String title;
                // Takes the title from the web view, not from the event; an empty or about:blank
                // title leaves both the map and the title bar unchanged.
                if (TextUtils.isEmpty(title = mWebView.getTitle()) || title.equalsIgnoreCase(INVALID_TITLE_TEXT)) {
                    return;
                }

                mUrlTitleMap.put(url, mWebView.getTitle());
                mTitleBar.getViewMiddle().setText(title);
            }
        });
        new WebViewChromeBinder(this, mWebView, new ProgressWebViewClient(this, progressbar) {
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                if (TextUtils.isEmpty(title) || title.equalsIgnoreCase(INVALID_TITLE_TEXT)) {
                    return;
                }

                // Keyed by the web view's current URL, which is the key onBackPressed and
                // onShareClick look up.
                mUrlTitleMap.put(webView.getUrl(), title);
                mTitleBar.getViewMiddle().setText(title);
            }
        });
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
            }
        });

        if (!TextUtils.isEmpty(mUrl)) {
            mWebView.loadUrl(mUrl);
        } else {
            Logger.error("url is empty");
        }

        // Only the app's own pages get the bridge
        if (UrlConfig.isAppHost(mUrl)) {
            mWebView.addJavascriptInterface(JSInvokerFactory.createInstance(this, mWebView), "JSInvoker");
        }
    }

    @Override
    public void onBackPressed() {
        // When history has a previous page, the title is restored from the map and may be null if
        // that page never had a valid title; with no history the page closes.
        if (mWebView.tryGoBack()) {
            //重置标题
            String title = mUrlTitleMap.get(mWebView.getUrl());
            Logger.debug("is title equal ？ " + TextUtils.equals(title, mWebView.getTitle()));
            mTitleBar.getViewMiddle().setText(title);
        } else {
            exit();
        }
    }

    private void exit() {
        finish();
    }

    private void onRefreshClick() {
        mPopMenuWindow.hide();
        // A false result means the refresh did not happen, which is reported as no network.
        if (!mWebView.tryRefresh("")) {
            ToastUtil.show(this, R.string.network_no_alert);
        }
    }

    private void onShareClick() {
        mPopMenuWindow.hide();
        CommonReadEntity shareContent = new CommonReadEntity();
        shareContent.setUrl(mWebView.getUrl());
        // The shared title comes from the map for the current URL, so it is null when no valid
        // title was recorded.
        shareContent.setTitle(mUrlTitleMap.get(mWebView.getUrl()));

        DefaultSharePlatformActionListener converter = new DefaultSharePlatformActionListener();
        new ShareDialog.Builder<>(this, shareContent).setOnBeforeCopyLinkClickListener(true, null)
                .setOnPlatformShareActionListener(converter)
                .build()
                .show();
    }
}

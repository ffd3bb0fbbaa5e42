/*
 * Shows a single article in an error-aware web view, with a bottom bar for comments, collecting,
 * sharing, a bullet-comment toggle and a pop-up menu for font size, "not interested" and
 * reporting. onCreateView reads the NewsEntity from the arguments, builds the views and web view,
 * and asks the host ReadDetailActivity to bind a local HTTP service. The page URL is loaded only
 * in the bind callbacks, so the service binder can rewrite the host first. Comment counts come
 * from the activity's CommentManager and drive a page-view event once per resume. Font size
 * changes travel over EventBus back to this class, which is registered only between onStart and
 * onStop.
 */
package com.evrovan.qudu.read.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Toast;

import com.evrovan.qudu.base.widget.webview.WebViewChromeBinder;
import com.evrovan.qudu.R;
import com.evrovan.qudu.app.AppPrefs;
import com.evrovan.qudu.app.BaseActivity;
import com.evrovan.qudu.base.EventTracker;
import com.evrovan.qudu.base.net.api.ApiFactory;
import com.evrovan.qudu.base.JSInvokerFactory;
import com.evrovan.qudu.base.UrlConfig;
import com.evrovan.qudu.base.database.ArticleDao;
import com.evrovan.qudu.base.widget.LoadingDialog;
import com.evrovan.qudu.base.widget.NetErrorView;
import com.evrovan.qudu.base.widget.PopupMenuWindow;
import com.evrovan.qudu.base.widget.webview.CustomWebView;
import com.evrovan.qudu.base.widget.webview.CustomWebViewClient;
import com.evrovan.qudu.base.widget.webview.ErrorPageWebView;
import com.evrovan.qudu.base.widget.webview.ProgressWebViewClient;
import com.evrovan.qudu.base.widget.webview.WebProgressBar;
import com.evrovan.qudu.base.widget.webview.WebViewHelper;
import com.evrovan.qudu.collect.CollectEntity;
import com.evrovan.qudu.collect.CollectDb;
import com.evrovan.qudu.collect.CollectListActivity;
import com.evrovan.qudu.offline.OfflineUrls;
import com.evrovan.qudu.offline.ReadHttpService;
import com.evrovan.qudu.read.CommentManager;
import com.evrovan.qudu.read.IframeSrcFetcher;
import com.evrovan.qudu.read.ReadItemCache;
import com.evrovan.qudu.read.ReadShareListener;
import com.evrovan.qudu.read.ReadEntrance;
import com.evrovan.qudu.read.VideoUrlUtils;
import com.evrovan.qudu.read.WebViewLoadStats;
import com.evrovan.qudu.read.activity.ReadCommonWebActivity;
import com.evrovan.qudu.read.activity.ReadDetailActivity;
import com.evrovan.qudu.read.activity.ReportActivity;
import com.evrovan.qudu.read.model.NewsEntity;
import com.evrovan.qudu.setting.FontSizeSetView;
import com.evrovan.qudu.setting.WebTextSizes;
import com.evrovan.qudu.share.ShareDialog;
import com.evrovan.qudu.share.ShareGetSkillDialog;
import com.evrovan.qudu.share.SharePlatformController;
import com.evrovan.qudu.share.TwoPointerFlingGestureDetector;
import com.evrovan.qudu.share.core.Platform;
import com.evrovan.qudu.share.core.PlatformType;
import com.evrovan.qudu.share.core.ShareParams;
import com.evrovan.qudu.share.core.ShareSDK;
import com.evrovan.qudu.utils.SimpleAnimationListener;
import com.evrovan.qudu.utils.Logger;
import com.evrovan.widget.SImageButton;
import com.evrovan.widget.STextView;
import com.evrovan.widget.SWebView;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.CyanRequestListener;
import com.sohu.cyan.android.sdk.http.response.TopicCountResp;
import com.taltevel.common.async.TaskRunner;
import com.taltevel.common.util.ScreenUtils;
import com.taltevel.common.util.NetworkUtil2;
import com.taltevel.common.util.UrlUtil;
import com.taltevel.common.util.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * 阅读的详情页面
 */
public class ReadDetailFragment extends ReadDetailActivity.AbsReadDetailFragment implements View.OnClickListener {

    /**
     * Bundle keys for the three flags that onSaveInstanceState writes and onCreateView restores,
     * so they survive recreation of the fragment.
     */
    private static final String KEY_IS_TRANSCODE_SUCCESSED = "isTranscodeSuccessed";
    private static final String KEY_HAS_FORCE_REFRESH = "hasForceRefresh";
    private static final String KEY_IS_SHOW_BLLET_SCREEM = "isShowBulletScreen";

    /**
     * True while the font-size panel is on screen. Back presses and web view touches check it so
     * they close the panel first.
     */
    private boolean mShowFontSizeView = false;
    private SImageButton mBulletScreen;
    private WebViewLoadStats mWebViewLoadStat = new WebViewLoadStats();
    /**
     * Whether bullet comments are on. It sets the toggle icon and the barrage parameter that
     * getValidLink appends, and it is kept in the saved state.
     */
    private boolean isShowBulletScreen = true;
    /**
     * Becomes false when the page navigates to the transcode-failure marker URL. After that,
     * getValidLink falls back to the article's original link instead of its open link.
     */
    private boolean mIsTranscodeSuccessed = true;
    /**
     * Set once a refresh has reloaded the page. After that, a refresh reloads even while the error
     * page is showing.
     */
    private boolean mHasForceRefresh = false;
    private SImageButton mBtnCollect;
    private View mLlFontSizeSetContainer;
    /**
     * Fetches an iframe source for the article. openTencentVideo needs that source and refuses to
     * open video links until it is ready.
     */
    private IframeSrcFetcher mGetTencentVideoUrlTask;


    private NewsEntity mNewsEntity;
    private ReadEntrance mFrom;
    private View mLayoutView;
    private View mGoBackView;
    private ErrorPageWebView mWebView;
    private FontSizeSetView mFontSizeSetView;
    /**
     * Null until onBindServiceSuccess runs. While it is null, getValidLink cannot rewrite the host
     * and uses the plain link.
     */
    private ReadHttpService.LocalBinder mHttpServerBinder;
    private String mSid;
    private View mLlWriteComment;
    private STextView mTvCommentCount;
    private SImageButton mBtnAllComment;
    private SImageButton mBtnShare;
    /**
     * -1 means no count has loaded yet. trackCommentPvIfNeeded skips tracking while it holds that
     * value, and reportSubmitCommentStat may send it as is.
     */
    private long mCommentCount = -1;

    /**
     * Cleared after the comment page-view event is sent and set again in onPause, so the event
     * fires at most once per resume.
     */
    private boolean mNeedCommentPv = true;
    /**
     * True while a comment-count request is in flight, so the event is not sent with a stale
     * count. A failed request leaves it true until a later request succeeds.
     */
    private boolean mWaitingRefreshCommentPv = true;

    /**
     * Private payload for the font-size change that onFontResizeClick posts on EventBus and
     * onEvent receives. Because the type is private, only instances of this fragment subscribe to
     * it.
     */
    private static class FontSizeEvent {

        int fontSize;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The arguments are parsed before anything else, because every later init step reads
        // mNewsEntity.
        mLayoutView = inflater.inflate(R.layout.fragment_read_detail, null, false);
        parseArguments(getArguments());
        // The saved flags override the field defaults only when the fragment is recreated.
        if (savedInstanceState != null) {
            mIsTranscodeSuccessed = savedInstanceState.getBoolean(KEY_IS_TRANSCODE_SUCCESSED);
            mHasForceRefresh = savedInstanceState.getBoolean(KEY_HAS_FORCE_REFRESH);
            isShowBulletScreen = savedInstanceState.getBoolean(KEY_IS_SHOW_BLLET_SCREEM);
        }
        // The fetcher has to exist before initWebview, which starts its load. initView must also
        // run before showBulletScreenBtnStyle, which uses mBulletScreen.
        initGetTencentVideoUrlTask();
        initView();
        initPopMenu();
        initWebview();
        showBulletScreenBtnStyle();
        // Records a true state for the article link through ArticleDao on a TaskRunner background
        // task, off the UI thread.
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                ArticleDao.setArticleState(mNewsEntity.getLink(), true);
            }
        });
        refreshCommentCount();
        ((ReadDetailActivity) getActivity()).bindLocalHttpService();
        return mLayoutView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is tied to the visible lifetime, so FontSizeEvents posted while this
        // fragment is stopped never reach its onEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.resume();
        trackCommentPvIfNeeded();
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.pause();
        // Rearms the comment page-view event so that the next onResume can send it again.
        mNeedCommentPv = true;
    }

    @Override
    public void onDestroy() {
        Logger.v("onDestroy");
        // The field is nulled after destroy. Web view callbacks that arrive later check it:
        // interruptShouldOverrideUrlLoading then swallows the URL, and the show and bullet-comment
        // helpers do nothing.
        mWebView.destroy();
        mWebView = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_IS_TRANSCODE_SUCCESSED, mIsTranscodeSuccessed);
        outState.putBoolean(KEY_HAS_FORCE_REFRESH, mHasForceRefresh);
        outState.putBoolean(KEY_IS_SHOW_BLLET_SCREEM, isShowBulletScreen);
    }

    /**
     * Reads three arguments: the serialized "NewsEntity", "from" as an ordinal into ReadEntrance,
     * and "sid". The "from" ordinal defaults to 0, and an ordinal outside the enum's range throws
     * ArrayIndexOutOfBoundsException. The "sid" is the topic id used for comment requests.
     */
    private void parseArguments(Bundle args) {
        mNewsEntity = (NewsEntity) args.getSerializable("NewsEntity");
        mFrom = ReadEntrance.values()[args.getInt("from", 0)];
        mSid = getArguments().getString("sid");
    }

    public void onBindServiceSuccess(ReadHttpService.LocalBinder binder) {
        mHttpServerBinder = binder;
        // Loads through the service path, so getValidLink can rewrite the open link's host with
        // the binder that has just arrived.
        mWebView.loadUrl(getValidLink(true)); // 保证在绑定服务成功后再加载
        Logger.i("init service");
    }

    public void onBindServiceFailed() {
        // 绑定服务失败还是加载
        mWebView.loadUrl(getValidLink(true));
    }

    @Override
    public String getTitle() {
        return mNewsEntity.getTitle();
    }

    @Override
    public void onRefreshClickInTitleBar() {
        EventTracker.track("reading_page_top_refresh");
        onRefreshClick();
    }

    @Override
    public void onBackPressed() {
        EventTracker.track("reading_page_top_back");
        if (mShowFontSizeView) {
            dismissFontSizeView();
        } else {
            ((ReadDetailActivity) getActivity()).exitActivity();
        }
    }

    @Override
    protected void doTrackPv() {
        EventTracker.track("readpage_pageview");
    }

    private void initGetTencentVideoUrlTask() {
        mGetTencentVideoUrlTask = new IframeSrcFetcher(mNewsEntity);
    }

    private void initView() {

        mGoBackView = mLayoutView.findViewById(R.id.goback_image);
        mLlWriteComment = mLayoutView.findViewById(R.id.write_comment_text);
        mTvCommentCount = (STextView) mLayoutView.findViewById(R.id.tv_read_detail_comment_count);
        mBtnAllComment = (SImageButton) mLayoutView.findViewById(R.id.btn_read_detail_comment);
        mBtnCollect = (SImageButton) mLayoutView.findViewById(R.id.btn_read_detail_collect);
        mBtnShare = (SImageButton) mLayoutView.findViewById(R.id.btn_read_detail_share);
        mBulletScreen = (SImageButton) mLayoutView
                .findViewById(R.id.btn_show_bulletscreen_detail);

        mGoBackView.setOnClickListener(this);
        mLlWriteComment.setOnClickListener(this);
        mBtnAllComment.setOnClickListener(this);
        mBtnCollect.setOnClickListener(this);
        mBtnShare.setOnClickListener(this);
        mBulletScreen.setOnClickListener(this);
        refreshCollectBtnState();
    }

    private void initPopMenu() {
        final View more = mLayoutView.findViewById(R.id.btn_read_detail_more);
        // A one-element array lets the item listeners, which are created as constructor arguments,
        // refer to the menu object before the constructor has returned.
        final PopupMenuWindow[] menu = new PopupMenuWindow[1];
        menu[0] = new PopupMenuWindow(getActivity(), more, PopupMenuWindow.Direction.TOP,
                new PopupMenuWindow.PopMenuItem(getActivity(), R.drawable.read_pop_font_ic,
                R.string.read_detail_font_resize, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each item hides the menu before it runs its action, so the menu is never left
                // over the font panel or a new screen.
                menu[0].hide();
                onFontResizeClick();
            }
        }),

        new PopupMenuWindow.PopMenuItem(getActivity(), R.drawable.read_pop_stop_ic, R.string.read_detail_no_like,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menu[0].hide();
                        onUnlikeClick();
                    }
                }),

        new PopupMenuWindow.PopMenuItem(getActivity(), R.drawable.read_pop_warning_ic, R.string.read_detail_top_off,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menu[0].hide();
                        onTipOffClick();
                    }
                }));
        more.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                menu[0].showAt(more, 0, 0);
            }
        });
    }

    @SuppressLint({
            "NewApi", "JavascriptInterface"
    })
    private void initWebview() {
        // An error view whose refresh button runs the same path as the title-bar refresh. The URL
        // handler below switches its style between network and transcode errors.
        final NetErrorView netErrorView = new NetErrorView(getActivity());
        netErrorView.setOnRefreshClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefreshClick();
            }
        });
        mWebView = (ErrorPageWebView) mLayoutView.findViewById(R.id.webview_read_detail);
        // Applies the saved font level before any load, so the first render already uses the
        // user's size.
        WebTextSizes.setTextSizeLevel(mWebView, AppPrefs.getInstance().getArticleContentFontSize());
        mWebView.initErrorPage(netErrorView);
        mWebView.getSettings().setAllowContentAccess(true);
        final WebProgressBar progressBar = new WebProgressBar(getActivity(),
                mLayoutView.findViewById(R.id.view_base_webview_progress), mLayoutView.findViewById(R.id.progress_rl));
        // The progress bar times out after 10 * 1000 = 10,000 ms.
        progressBar.setTimeout(10 * 1000); // 10秒
        progressBar.setProgressListener(new WebProgressBar.ProgressListener() {
            @Override
            public void onProgressFinished(String url) {
                // Blank pages are skipped, so the web view is shown only when real content
                // finishes. onPageFinished applies the same rule.
                if (CustomWebView.isAboutBlank(url)) {
                    return;
                }
                hideLogoAndShowContent();
            }
        });
        new WebViewChromeBinder(getActivity(), mWebView, new ProgressWebViewClient(
                getActivity(), progressBar));
        // Returning true from this handler means the URL was handled here, and the web view must
        // not navigate. Returning false lets the web view load it itself.
        mWebView.setCustomWebViewClient(new CustomWebViewClient() {
            @Override
            protected boolean interruptShouldOverrideUrlLoading(SWebView webView, String url) {
                Logger.d("webview -> interruptShouldOverrideUrlLoading url = " + url);
                if (mWebView == null) {
                    return true;
                }

                // The two marker URLs are checked first, so they always become the error page and
                // are never passed on or opened as links. Only the second one clears
                // mIsTranscodeSuccessed and picks the transcode error style.
                if (url.equals("http://locahost/404")) {
                    mWebView.stopLoading();
                    mWebView.showErrorPage();
                    progressBar.hide();
                    netErrorView.setNetErrorStyle();
                } else if (url.equals("http://locahost/transcode-server-failed")) {
                    mIsTranscodeSuccessed = false;
                    mWebView.stopLoading();
                    mWebView.showErrorPage();
                    progressBar.hide();
                    netErrorView.setTranscodeErrorStyle();
                } else if (WebViewHelper.isInterceptable(webView)) {
                    return false; // 不再处理, 让WebView执行原来的地址转换
                } else if (getActivity() == null) {
                    return true; // 不处理
                } else if (!NetworkUtil2.isNetworkAvailable(getActivity())) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.network_no_alert), Toast.LENGTH_SHORT)
                            .show();

                } else if (VideoUrlUtils.isTencentVideoUrl(url)) {
                    openTencentVideo(url);
                } else { // 打开阅读正文
                    ReadCommonWebActivity.gotoActivity(getActivity(), url);
                }
                return true;
            }

            // A video link needs the fetched iframe source first. Without the installed video
            // client, it opens a page built from that source. With the client, it sends an
            // ACTION_VIEW intent for the raw URL.
            private void openTencentVideo(String url) {
                if (!mGetTencentVideoUrlTask.hasIframeSrc()) {
                    // 没有解析到源地址
                    ToastUtil.showToast(ReadDetailFragment.this, R.string.read_detail_qqlive_parse_not_complete_yet);
                    return;
                }
                boolean isInstallQQLive = VideoUrlUtils.isTencentVideoInstalled(getActivity());
                Logger.d("isInstallQQLive = " + isInstallQQLive);
                if (!isInstallQQLive) {
                    openParsedVideo(url);
                } else {
                    try {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) { // 客户端未安装或未完全安装
                        openParsedVideo(url);
                    } catch (Exception e) { // 打开出错之后
                        Logger.e("WeixinHeadlineReadWebViewClient -> shouldOverrideUrlLoading 打开程序失败, " + e.toString());
                        ToastUtil.showToast(ReadDetailFragment.this,
                                R.string.read_detail_qqlive_failed_open_qqlive);
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The error is recorded in the load stats before the superclass handles it, and
                // the network style is set so that the error page says network error.
                mWebViewLoadStat.onReceivedError(failingUrl, errorCode, description);
                netErrorView.setNetErrorStyle();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            private void openParsedVideo(String url) {
                // Combines the iframe source, the clicked URL and the web view's size converted
                // from pixels to dp. A null result means the build failed, and a toast is shown
                // instead.
                String videoUrl = VideoUrlUtils.buildVideoUrl(mGetTencentVideoUrlTask.getIframeSrc(),
                        url,
                        ScreenUtils.px2dp(mWebView.getWidth()),
                        ScreenUtils.px2dp(mWebView.getHeight()));
                if (videoUrl != null) {
                    ReadCommonWebActivity.gotoActivity(getActivity(), videoUrl);
                } else {
                    // 解析失败
                    ToastUtil.showToast(ReadDetailFragment.this, R.string.read_detail_qqlive_parse_vid_failed);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling stops the load of any page whose SSL check fails. The load is never
                // allowed to proceed.
                handler.cancel(); // 证书校验失败时不继续加载
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mWebViewLoadStat.onPageStarted(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mWebViewLoadStat.onPageFinished(url);
                if (CustomWebView.isAboutBlank(url)) {
                    return;
                }
                hideLogoAndShowContent();
            }
        });
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                // Downloads started from the page are only logged. Nothing is fetched.
                Logger.e("还不支持下载功能");
            }
        });
        mWebView.setErrorPageStateListener(new ErrorPageWebView.ErrorPageStateListener() {
            @Override
            public void onErrorPageShown() {

            }

            @Override
            public void onErrorPageHidden() {

            }
        });
        // Watches for a two-finger upward fling on the web view and starts the quick-share flow
        // when it sees one.
        final TwoPointerFlingGestureDetector quickShareDetector = new TwoPointerFlingGestureDetector(getActivity(),
                new TwoPointerFlingGestureDetector.TwoPointerYUpFlingListener() {
                    @Override
                    public void onTriggered() {
                        onQuickShareGestureTriggered();
                    }
                });
        mWebView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The gesture detector sees every touch before the font-panel check, so a fling
                // still counts even when the panel consumes the event.
                quickShareDetector.onTouchEvent(event);
                // 一开始点击就会进行这里的回调,点击结束才会进onClickListener之类的回调
                if (mShowFontSizeView) {
                    dismissFontSizeView();
                    // Consuming the touch closes the open panel without also clicking or scrolling
                    // the page underneath.
                    return true;// 阻止后续分发
                }
                return false;
            }
        });


        // Starts fetching the iframe source early, so video links are likely to be ready when they
        // are tapped. onRefreshClick starts it again.
        mGetTencentVideoUrlTask.loadIframeSrc();
        // Exposes the JSInvoker object to page scripts under the name "JSInvoker", before any URL
        // is loaded.
        mWebView.addJavascriptInterface(JSInvokerFactory.createInstance((BaseActivity) getActivity(), mWebView),
                "JSInvoker");
    }

    private void initCyCookies() {
        Set<String> cookies = CyanSdk.getLoginCookie();
        if (cookies == null || cookies.size() <= 0)
            return;
        CookieSyncManager.createInstance(getActivity());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        List<String> allspcookies = new ArrayList<String>();
        List<String> spcookies = new ArrayList<String>();
        for (String cookie : cookies) {
            Toast.makeText(getActivity(), cookie, Toast.LENGTH_SHORT).show();
            if (!TextUtils.isEmpty(cookie)) {
                if (cookie.startsWith("spsession=; domain=.sohu.com; path=/;")
                        || cookie.startsWith("spinfo=; domain=.sohu.com; path=/;")) {
                    if (!allspcookies.contains(cookie))
                        allspcookies.add(cookie);
                } else {
                    if (!spcookies.contains(cookie))
                        spcookies.add(cookie);
                }
            }
        }
        for (String allspcookie : allspcookies) {
            cookieManager.setCookie(".sohu.com", allspcookie);
        }
        for (String spcookie : spcookies) {
            cookieManager.setCookie(".sohu.com", spcookie);

        }
        CookieSyncManager.getInstance().sync();
    }

    private void hideLogoAndShowContent() {
        // Guarded because the progress and page callbacks can arrive after onDestroy has nulled
        // the web view.
        if (mWebView != null) {
            mWebView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 打开弹幕
     */
    private void openBulletScreen() {
        if (mWebView != null) {
            // Runs the page's own script function through a javascript: URL. This only works once
            // the article page with that function has loaded.
            mWebView.loadUrl("javascript:window.Article.openBarrage()");
        }
    }

    /**
     * 关闭弹幕
     */
    private void closeBulletScreen() {
        if (mWebView != null) {
            mWebView.loadUrl("javascript:window.Article.closeBarrage()");
        }
    }

    /**
     * Picks the URL to load. The open link is used only while transcoding has not failed and the
     * link is non-empty; otherwise the original link is used, with a toast if that is empty. With
     * byService and a bound binder, the open link's host is rewritten and no barrage parameter is
     * added. Otherwise the parameter is appended: with bullets on, an open link ".../a?id=7"
     * becomes ".../a?id=7&barrage=on".
     */
    private String getValidLink(boolean byService) {
        String url;
        if (mIsTranscodeSuccessed && !TextUtils.isEmpty(mNewsEntity.getOpenLink())) {
            if (mHttpServerBinder != null && byService) {
                url = mHttpServerBinder.rewriteHost(mNewsEntity.getOpenLink());
            } else {
                StringBuilder builder = new StringBuilder();
                builder.append(mNewsEntity.getOpenLink());
                builder.append(isShowBulletScreen ? "&barrage=on" : "&barrage=off");
                url = builder.toString();
            }
        } else {
            // 如果转码失败或者没有openLink，后续操作还是用原始link
            url = mNewsEntity.getLink();
            // 新闻原始连接没有,弹出错误提示
            if (TextUtils.isEmpty(url)) {
                ToastUtil.showToast(this, R.string.error_link_tip);
            }
        }
        return url;
    }

    /**
     * Shares straight to the remembered quick-share platform, with no dialog. A preference of
     * "nothing" turns the feature off, and an empty preference falls back to "朋友圈". The share goes
     * ahead only when the platform's client is valid and the network is up; otherwise a toast
     * explains why not.
     */
    private void quickShare() {
        EventTracker.track("reading_page_hand_share_touch");
        String shareSkillPlatform = AppPrefs.getInstance().getShareSkillPlatform();
        Logger.d("share platform = " + shareSkillPlatform);
        if (shareSkillPlatform.equals("nothing")) {
            return;
        } else if (TextUtils.isEmpty(shareSkillPlatform)) {
            shareSkillPlatform = "朋友圈";
        }
        Platform platform = ShareSDK.getPlatform(shareSkillPlatform);
        if (!platform.isClientValid()) {
            ToastUtil.showToast(ReadDetailFragment.this,
                    getString(R.string.share_skill_plz_install_app, PlatformType.getPlatformAppName(shareSkillPlatform)));
        } else if (!NetworkUtil2.isNetworkAvailable(getActivity())) {
            ToastUtil.showToast(ReadDetailFragment.this, getString(R.string.network_no_alert));
        } else {
            // The Handler is created on the calling UI thread, so the loading dialog is driven
            // from that thread.
            final LoadingDialog loadingDialog = new LoadingDialog(getActivity(), new Handler());
            ShareParams shareParam = mNewsEntity.createShareParamConverter().convert(platform.getName(),
                    mNewsEntity);
            SharePlatformController.share((BaseActivity) getActivity(), loadingDialog, platform, shareParam,
                    new ReadShareListener(mNewsEntity) {
                        @Override
                        public void onSelected(Platform platform, int position) {
                            super.onSelected(platform, position);
                            EventTracker.track("reading_page_hand_share_touch_success");
                        }
                    });
        }
    }

    private void refreshCollectBtnState() {
        // The database lookup runs in computeValue, and onReceive applies the result to the
        // button, so the UI thread does not wait on CollectDb here.
        TaskRunner.execute(new TaskRunner.ValueTask<Boolean>() {

            @Override
            public void onReceive(Boolean value) {
                if (value) {
                    mBtnCollect.setSelected(true);
                } else {
                    mBtnCollect.setSelected(false);
                }
            }

            @Override
            public Boolean computeValue() {
                return CollectDb.hasCollect(mNewsEntity.getLink());
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goback_image:
                onBackPressed();
                break;
            case R.id.write_comment_text:
                onWriteCommentClick();
                break;
            case R.id.btn_read_detail_comment:
                onAllCommentClick();
                break;
            case R.id.btn_read_detail_collect:
                onCollectClick();
                break;
            case R.id.btn_read_detail_share:
                onShareClick();
                break;
            case R.id.btn_show_bulletscreen_detail:
                onShowBulletScreenClick();
                break;
        }
    }

    /**
     * Toggles the collect state from a synchronous CollectDb check. Each branch updates the
     * button, the local database and the server, shows a toast and tracks the event. A
     * CollectChangedEvent is then posted, so that collect lists can reload.
     */
    private void onCollectClick() {
        if (CollectDb.hasCollect(mNewsEntity.getLink())) {
            mBtnCollect.setSelected(false);
            CollectDb.deleteCollect(mNewsEntity.getLink());
            ToastUtil.showToast(ReadDetailFragment.this, R.string.read_detail_collect_cancel);
            ApiFactory.getService().cancelCollect(getActivity(), mNewsEntity, mFrom, null);
            EventTracker.track("readpage_collect_cancel");
        } else {
            mBtnCollect.setSelected(true);
            CollectEntity collectEntity = CollectEntity.of(mNewsEntity);
            CollectDb.saveCollect(collectEntity);
            ToastUtil.showToast(ReadDetailFragment.this, R.string.read_detail_collect_success);
            ApiFactory.getService().reportCollectAction(getActivity(), collectEntity, mFrom, null);
            EventTracker.track("readpage_collect_add");
        }
        EventBus.getDefault().post(new CollectListActivity.CollectChangedEvent());
    }

    /**
     * Without network it only shows a toast. With network, a normal page, or any page after the
     * first forced refresh, is reloaded in place. A page served from the local cache is loaded
     * again by URL, without the service rewrite.
     */
    private void onRefreshClick() {
        if (!NetworkUtil2.isNetworkAvailable(getActivity())) {
            ToastUtil.showToast(ReadDetailFragment.this, R.string.network_no_alert);
        } else {
            if (!mWebView.isShowErrorPage() || mHasForceRefresh) { // 断网情况不强制刷新
                if (OfflineUrls.isLocalhostUrl(mWebView.getUrl())) { // 如果当前是本地化缓存资源
                    mWebView.loadUrl(getValidLink(false));
                } else {
                    mWebView.reload();
                }
                mHasForceRefresh = true;
            } else {
                // From the error page the error view is hidden and the web view is made invisible.
                // Then a fresh service-path URL is loaded, and the page shows again only when a
                // non-blank page finishes.
                mWebView.hideErrorPageIfNeeded(0); // 断网情况不强制刷新
                mWebView.setVisibility(View.INVISIBLE);
                mWebView.loadUrl(getValidLink(true));
            }
            // Every successful refresh also reloads the comment count and the iframe source.
            refreshCommentCount();
            mGetTencentVideoUrlTask.loadIframeSrc();
        }
    }

    private void onShareClick() {
        EventTracker.track("readpage_share");
        // The share is recorded with the server when the dialog opens, before the user picks a
        // platform.
        ApiFactory.getService().recordShare(getActivity(), mNewsEntity, mFrom, null);

        new ShareDialog.Builder<NewsEntity>((BaseActivity) getActivity(), mNewsEntity)
                .setOnBeforeCopyLinkClickListener(true, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        EventTracker.track("readpage_share_copy");
                    }
                }).setOnShowShareSkillClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String platformName = AppPrefs.getInstance().getShareSkillPlatform();
                        // The share-skill dialog is shown with "朋友圈" when the preference is empty
                        // or "nothing", so it always has a platform name to display.
                        if (TextUtils.isEmpty(platformName) || platformName.equals("nothing")) {
                            platformName = "朋友圈";
                        }
                        ShareGetSkillDialog.show(getActivity(), platformName, null);
                    }
                }).setOnPlatformShareActionListener(new ReadShareListener(mNewsEntity)).build().show();
    }

    /**
     * The flag and icon are flipped first, so that the following show-or-close call acts on the
     * new state.
     */
    private void onShowBulletScreenClick() {
        changeBulletScreenBtnStyle();
        changeBulletScreenShowOrClose();
    }

    private void showBulletScreenBtnStyle() {
        if (isShowBulletScreen) {
            mBulletScreen.setImageResource(R.drawable.danmu_ic01);
        } else {
            mBulletScreen.setImageResource(R.drawable.danmu_ic02);
        }
    }

    private void changeBulletScreenBtnStyle() {
        if (isShowBulletScreen) {
            mBulletScreen.setImageResource(R.drawable.danmu_ic02);
            isShowBulletScreen = false;
        } else {
            mBulletScreen.setImageResource(R.drawable.danmu_ic01);
            isShowBulletScreen = true;
        }
    }

    private void changeBulletScreenShowOrClose() {
        if (isShowBulletScreen) {
            openBulletScreen();
        } else {
            closeBulletScreen();
        }
    }


    /**
     * The flag clears at once, so touches and back presses stop treating the panel as open. The
     * container becomes GONE only when the dismiss animation ends. The font size the user chose is
     * tracked as the result.
     */
    private void dismissFontSizeView() {
        mShowFontSizeView = false;

        // 无论如何都要动画消失,所以不需要立即安排消失操作
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.bottombar_dismiss);
        mLlFontSizeSetContainer.startAnimation(anim);
        anim.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mLlFontSizeSetContainer.setVisibility(View.GONE);
            }
        });
        EventTracker.track("reading_page_adjust_word_size_result", "type",
                "" + mFontSizeSetView.getCurrentFontSize());
    }

    private void onUnlikeClick() {
        if (!NetworkUtil2.isNetworkAvailable(getActivity())) {
            ToastUtil.showToast(ReadDetailFragment.this, getString(R.string.network_no_alert));
        } else {
            ToastUtil.showToast(ReadDetailFragment.this, getString(R.string.read_detail_reduce_content));
            ApiFactory.getService().reportDismiss(getActivity(), mNewsEntity, mFrom, null);
            // Adds the article to ReadItemCache after reporting the dismissal to the server. This
            // happens only when the network is available.
            ReadItemCache.getInstance().addItem(mNewsEntity);
            EventTracker.track("reading_page_notintrest");
        }
    }

    private void onTipOffClick() {
        // Hands the report screen the value UrlConfig.getCachedUrl gives for the article link.
        ReportActivity.gotoActivity(getActivity(), UrlConfig.getCachedUrl(mNewsEntity.getLink()));
        EventTracker.track("reading_page_report");
    }

    private void onFontResizeClick() {

        // The panel is inflated from its ViewStub on the first use only. Later calls reuse the
        // same container and view.
        if (mFontSizeSetView == null) {
            mLlFontSizeSetContainer = ((ViewStub) mLayoutView.findViewById(R.id.viewstub_read_detail_change_fontsize))
                    .inflate();
            mFontSizeSetView = (FontSizeSetView) mLayoutView.findViewById(R.id.change_font_size_view);
            mFontSizeSetView.setDefaultFontSize(AppPrefs.getInstance().getArticleContentFontSize());
            mFontSizeSetView.setOnFontSizeChangeListener(new FontSizeSetView.FontSizeChangeListener() {
                @Override
                public void onFontSizeChanged(int value) {
                    // Each change is saved to prefs and broadcast on EventBus. onEvent then
                    // applies it to the web view, and so does any other registered instance of
                    // this fragment.
                    AppPrefs.getInstance().setArticleContentFontSize(value);
                    FontSizeEvent event = new FontSizeEvent();
                    event.fontSize = value;
                    EventBus.getDefault().post(event);
                }
            });
        }
        mLlFontSizeSetContainer.setVisibility(View.VISIBLE);
        mLlFontSizeSetContainer.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.bottombar_show));
        mShowFontSizeView = true;
        EventTracker.track("reading_page_adjust_word_size");
    }

    public void reportSubmitCommentStat(boolean reply) {
        HashMap<String, String> map = new HashMap<>();
        // mCommentCount is sent as is, so it can be -1 when no count has loaded yet.
        map.put("comment_count", "" + mCommentCount);
        map.put("url", mNewsEntity.getLink());
        EventTracker.track(reply ? "reading_reviews_reply_url"
                : "reading_reviews_publish_url", map);
    }

    public void onEvent(FontSizeEvent event) {
        // Greenrobot EventBus delivers FontSizeEvent here while the fragment is registered,
        // between onStart and onStop.
        WebTextSizes.setTextSizeLevel(mWebView, event.fontSize);
    }


    // ///////////////////////////////////////////////////////////////////////////////////////////////////
    // 畅言评论组件相关方法
    // ///////////////////////////////////////////////////////////////////////////////////////////////////

    private void refreshCommentCountUI() {
        // Counts of 0 or less, including the unloaded -1, hide the badge. Up to 9999 the number is
        // shown as is. Up to 990000 it is shown in ten-thousands with one truncated digit: 12345
        // gives 1 and 2, so "1.2" plus the unit string, while 30000 gives plain "3". Anything
        // above 990000 shows a fixed string.
        if (mCommentCount <= 0) {
            mTvCommentCount.setVisibility(View.GONE);
        } else {
            mTvCommentCount.setVisibility(View.VISIBLE);
            if (mCommentCount > 0 && mCommentCount <= 9999) {
                mTvCommentCount.setText("" + mCommentCount);
            } else if (mCommentCount > 9999 && mCommentCount <= 990000) {
                int tenthousand = (int) (mCommentCount / 10000);
                int thousand = (int) (mCommentCount % 10000 / 1000);
                mTvCommentCount.setText(tenthousand + (thousand != 0 ? "." + thousand : "") +
                        getString(R.string.ten_thousand));
            } else {
                mTvCommentCount.setText(getString(R.string.more_then_990000));
            }
        }
    }

    private void refreshCommentCount() {
        Logger.d("refreshCommentCount");
        // The request is skipped when the fragment is detached. In that case the waiting flag
        // keeps its previous value.
        if (getCyController() != null) {
            mWaitingRefreshCommentPv = true;
            getCyController().loadCommentCount(mSid, new CyanRequestListener() {
                @Override
                public void onRequestSucceeded(Object response) {
                    handleCount((TopicCountResp) response);
                }

                public void handleCount(TopicCountResp response) {
                    mCommentCount = response.count;
                    // The wait ends only on success, and the page-view check then runs with the
                    // fresh count. A failure is just logged.
                    mWaitingRefreshCommentPv = false;
                    refreshCommentCountUI();
                    trackCommentPvIfNeeded();
                }

                @Override
                public void onRequestFailed(CyanException error) {
                    Logger.d("getCommentCount failed : " + error);
                }
            });
        }
    }

    private void trackCommentPvIfNeeded() {
        // Sends once per resume, and only with a loaded count that no request is still replacing.
        // It is called both from onResume and after a count arrives, because either can happen
        // last.
        if (mNeedCommentPv && mCommentCount != -1 && !mWaitingRefreshCommentPv) {
            EventTracker.track("reading_page_havereviews", "type", "" + mCommentCount);
            Logger.d("jdoe", "READING_PAGE_HAVEREVIEWS count = " + mCommentCount);
            mNeedCommentPv = false;
        }
    }

    /**
     * 异步刷新评论数据
     */
    public void refreshCommentAsync() {
        if (getCyController() != null) {
            // Asks the comment controller to refresh the comment block in the page, then reloads
            // the badge count. Both steps are skipped when the fragment is detached.
            getCyController().refreshBlockComment(mWebView);
            refreshCommentCount();
        }

    }

    /**
     * 展示评论
     */
    private void onAllCommentClick() {
        EventTracker.track("reading_page_reviews_view");
        ((ReadDetailActivity) getActivity()).switchToCommentAllFragment();
    }

    /**
     * 弹出输入框
     */
    private void onWriteCommentClick() {
        EventTracker.track("reading_page_reviews_input");
        // Opens the comment writer for this article's topic id.
        getCyController().openCommentWriter(mSid);
    }

    private CommentManager getCyController() {
        // Returns null once the fragment is detached. Callers in the comment section check for
        // that before making requests.
        return getActivity() == null ? null : ((ReadDetailActivity) getActivity()).getCyCommentController();
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    // 分享技能

    public void onQuickShareGestureTriggered() {
        // 分享功能
        Logger.d("jdoe", "onQuickShareGestureTriggered");
        // The gesture can arrive after detach, so this exits early instead of showing dialogs with
        // no activity.
        if (getActivity() == null) {
            return;
        }
        // On first use, the flag is cleared before the guide dialog is shown, so the guide appears
        // only once. The dialog's button then runs quickShare, which reads the preference again
        // and does nothing if it is "nothing".
        if (AppPrefs.getInstance().isShareFirstUseSkill()) {
            // 弹出引导
            String platformName = AppPrefs.getInstance().getShareSkillPlatform();
            AppPrefs.getInstance().setShareFirstUseSkill(false); // 标记为不是第一次使用
            if (TextUtils.isEmpty(platformName) || platformName.equals("nothing")) { // 若为空,默认朋友圈
                platformName = "朋友圈";
            }
            ShareGetSkillDialog.show(getActivity(), platformName, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    quickShare();
                }
            });
        } else {
            quickShare();
        }
    }
}

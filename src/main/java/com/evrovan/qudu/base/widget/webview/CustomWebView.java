/*
 * WebView subclass that applies a fixed set of settings at construction and then offers lifecycle,
 * navigation and error helpers. Each constructor runs init, which configures settings, registers
 * about:blank as an ignored URL, looks up WebView's onPause and onResume by reflection once per
 * process, and on KitKat and later loads about:blank. tryGoBack uses that ignored set to step over
 * blank history entries. A client must be set through setCustomWebViewClient, which keeps it so
 * that triggerOnReceivedError can call it.
 */
package com.evrovan.qudu.base.widget.webview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrovan.qudu.utils.Logger;
import com.evrovan.qudu.utils.ViewUtils;
import com.evrovan.widget.SWebView;
import com.taltevel.common.util.DeviceUtil;
import com.taltevel.common.util.NetworkUtil2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class CustomWebView extends SWebView {
    private static String ABOUT_BLANK = "about:blank";

    /**
     * Process-wide reflection cache, filled once by loadMethods and shared by all instances.
     */
    private static boolean mBoMethodsLoaded = false;
    private static Method mOnPauseMethod = null;
    private static Method mOnResumeMethod = null;
    private static Method mSetFindIsUp = null;
    private static Method mNotifyFindDialogDismissed = null;

    /**
     * URLs that tryGoBack steps over when it starts on one of them; the field has package access,
     * so other classes here can add to it.
     */
    final Set<String> mIgnoreUrls = new HashSet<>();

    private Context mContext;
    private CustomWebViewClient mCustomWebViewClient;

    public CustomWebView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }


    /**
     * The last step goes through loadUrl, which a subclass may override, and it runs here before
     * that subclass's own fields are initialised.
     */
    private void init() {
        initializeOptions();
        initIgnoreUrls();
        loadMethods();
        loadBlankUrlIfNeeded();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void initializeOptions() {
        // Skips all configuration in the layout editor.
        if (isInEditMode()) return;
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSaveFormData(true);
        webSettings.setSavePassword(true);
        //noinspection deprecation
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);

        //noinspection deprecation
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Appends a suffix to the default user agent, so servers still see the stock string in
        // front of it.
        webSettings.setUserAgentString(getSettings().getUserAgentString() + " SogouQudu Android 1.0");

        // CookieManager is a process-wide singleton, so this turns cookies on for every WebView in
        // the app.
        android.webkit.CookieManager.getInstance().setAcceptCookie(true);

        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);

        webSettings.setSupportZoom(true);

        setLongClickable(true);
        setScrollbarFadingEnabled(true);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        setDrawingCacheEnabled(true);
        // Over-scroll is disabled only where DeviceUtil reports support for it.
        if (DeviceUtil.supportsOverScroll()) {
            setOverScrollMode(OVER_SCROLL_NEVER);
        }

        // getDir returns, and creates if missing, a private directory named "cache" in the app's
        // data area.
        String appCachePath = getContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        webSettings.setAppCacheEnabled(true);
        // 8 * 1024 * 1024 = 8,388,608 bytes, an 8 MiB cap for the application cache.
        webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
        webSettings.setAppCachePath(appCachePath);
        webSettings.setAllowFileAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webSettings.setDatabaseEnabled(false);

        webSettings.setDomStorageEnabled(true);
    }


    /**
     * Turns built-in zoom on only while several fingers are down and turns it off on any finger
     * lift; the event is then always passed on to the WebView.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            // getAction() keeps the pointer index in bits 8 and up, so the plain constants match
            // only index 0.
            case MotionEvent.ACTION_POINTER_2_DOWN:
            case MotionEvent.ACTION_POINTER_3_DOWN:

                try {
                    // When a second finger goes down, the count already includes it, e.g. 2, so
                    // pinch zoom is enabled; a first finger alone disables it.
                    if (event.getPointerCount() > 1) {
                        getSettings().setBuiltInZoomControls(true);
                        getSettings().setSupportZoom(true);
                    } else {
                        getSettings().setBuiltInZoomControls(false);
                        getSettings().setSupportZoom(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_2_UP:
            case MotionEvent.ACTION_POINTER_3_UP:
                // Lifting any finger turns zoom off, even when other fingers stay down.
                try {
                    getSettings().setBuiltInZoomControls(false);
                    getSettings().setSupportZoom(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private void initIgnoreUrls() {
        mIgnoreUrls.add(ABOUT_BLANK);
    }

    /**
     * On KitKat and later the view starts on about:blank, so that URL can be the first history
     * entry, which tryGoBack then skips.
     */
    private void loadBlankUrlIfNeeded() {
        if (isChromiumCore()) {
            loadUrl(ABOUT_BLANK);
        }
    }

    /**
     * Decided by SDK level alone: API 19 (KitKat) and later counts as Chromium.
     */
    static boolean isChromiumCore() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * onResume
     */
    public void resume() {
        // Any exception from these steps is printed and swallowed, so callers never see a failure.
        try {
            doOnResume();
            // resumeTimers and pauseTimers act process-wide and affect every WebView instance, not
            // only this one.
            resumeTimers();
            // Calls a page function named setflashfocus if the page defines one; ErrorPageWebView
            // does not hide its error page for this URL.
            loadUrl("javascript:setflashfocus()");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onPause
     */
    public void pause() {
        try {
            doOnPause();
            pauseTimers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls WebView.onPause through the cached Method; it does nothing when the lookup failed, and
     * it only logs invocation errors.
     */
    private void doOnPause() {
        if (mOnPauseMethod == null) return;
        try {
            mOnPauseMethod.invoke(this);
        } catch (IllegalArgumentException e) {
            Logger.e("CustomWebView", "doOnPause(): " + e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.e("CustomWebView", "doOnPause(): " + e.getMessage());
        } catch (InvocationTargetException e) {
            Logger.e("CustomWebView", "doOnPause(): " + e.getMessage());
        } catch (Exception ignored) {
        }
    }

    private void doOnResume() {
        if (mOnResumeMethod == null) return;
        try {
            mOnResumeMethod.invoke(this);
        } catch (IllegalArgumentException e) {
            Logger.e("CustomWebView", "doOnResume(): " + e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.e("CustomWebView", "doOnResume(): " + e.getMessage());
        } catch (InvocationTargetException e) {
            Logger.e("CustomWebView", "doOnResume(): " + e.getMessage());
        } catch (Exception ignored) {
        }
    }

    /**
     * Invokes the cached method with the flag; reflection errors are logged and any other
     * exception is dropped.
     */
    public void doSetFindIsUp(boolean value) {
        if (mSetFindIsUp == null) return;
        try {
            mSetFindIsUp.invoke(this, value);
        } catch (IllegalArgumentException e) {
            Logger.e("CustomWebView", "doSetFindIsUp(): " + e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.e("CustomWebView", "doSetFindIsUp(): " + e.getMessage());
        } catch (InvocationTargetException e) {
            Logger.e("CustomWebView", "doSetFindIsUp(): " + e.getMessage());
        } catch (Exception ignored) {
        }
    }

    public void doNotifyFindDialogDismissed() {
        if (null == mNotifyFindDialogDismissed) {
            return;
        }
        try {
            mNotifyFindDialogDismissed.invoke(this);
        } catch (IllegalArgumentException e) {
            Logger.e("CustomWebView", "doNotifyFindDialogDismissed(): " + e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.e("CustomWebView", "doNotifyFindDialogDismissed(): " + e.getMessage());
        } catch (InvocationTargetException e) {
            Logger.e("CustomWebView", "doNotifyFindDialogDismissed(): " + e.getMessage());
        } catch (Exception ignored) {
        }
    }

    /**
     * The lookup runs only on the first construction in the process.
     */
    private void loadMethods() {
        if (!mBoMethodsLoaded) {
            try {
                mOnPauseMethod = WebView.class.getMethod("onPause");
                mOnResumeMethod = WebView.class.getMethod("onResume");
            } catch (SecurityException e) {
                Logger.e("CustomWebView", "loadMethods(): " + e.getMessage());
                mOnPauseMethod = null;
                mOnResumeMethod = null;
            } catch (NoSuchMethodException e) {
                Logger.e("CustomWebView", "loadMethods(): " + e.getMessage());
                mOnPauseMethod = null;
                mOnResumeMethod = null;
            }
            // Set even after a failure, so later instances do not retry a failed lookup.
            mBoMethodsLoaded = true;
        }
    }

    @Override
    public void destroy() {
        // Teardown order: children and the parent link go first (detaching also sets the view GONE
        // through onDetachedFromWindow when it was attached). The blank page is then loaded on
        // KitKat and later, and super.destroy comes last.
        this.removeAllViews();
        ViewUtils.removeFromParent(this);
        if (isChromiumCore()) {
            loadUrl(ABOUT_BLANK);
        }
        super.destroy();
    }


    /**
     * 网络可用时重新加载网页
     *
     * @param url 未使用
     * @return 网络不可用时返回 false
     */
    public boolean tryRefresh(String url) {
        try {
            // The url parameter is ignored; reload repeats the current page.
            if (!NetworkUtil2.isNetworkAvailable(mContext)) return false;
            reload();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Also reached when the network check or reload throws, so true means only that the
        // network was not reported as missing.
        return true;
    }


    /**
     * 返回上一页，跳过 about:blank 等忽略的页面
     *
     * @return 是否已返回
     */
    public boolean tryGoBack() {
        if (!canGoBack()) {
            return false;
        }

        // Before KitKat no blank entry is loaded at start, so a plain single step is taken.
        if (!isChromiumCore()) {
            goBack();
            return true;
        }


        WebBackForwardList webBackForwardList = copyBackForwardList();
        // At index 0 or 1 this reports false even though canGoBack was true; e.g. history
        // [about:blank, A] at index 1 stays on A rather than showing the blank page.
        if (webBackForwardList == null || webBackForwardList.getCurrentIndex() <= 1) {
            return false;
        }
        int curIndex = webBackForwardList.getCurrentIndex();
        // Counts steps so the target is not an ignored entry. Example: history [about:blank, A, B,
        // about:blank] at index 3. The first step leaves the current blank and B ends the loop, so
        // goBackOrForward(-1) lands on B.
        int backStepSize = 1;
        WebHistoryItem item = webBackForwardList.getItemAtIndex(curIndex); //获取当前项
        // The backward scan runs only when the current entry is one of the ignored URLs.
        if (item != null && mIgnoreUrls.contains(item.getUrl())) {
            for (int i = curIndex - 1; i >= 0; i--) {
                WebHistoryItem tempItem = webBackForwardList.getItemAtIndex(i);
                if (tempItem != null && mIgnoreUrls.contains(tempItem.getUrl())) {
                    backStepSize++;
                    continue;
                }

                // A real page directly preceded by about:blank also counts as a step, and the scan
                // goes on. Example: [about:blank, A, about:blank] at index 2 reaches 2 steps at A
                // and 3 at index 0; since 2 - 3 < 0, false is returned and no navigation happens.
                if (i - 1 >= 0 && webBackForwardList.getItemAtIndex(i - 1) != null &&
                        ABOUT_BLANK.equals(webBackForwardList.getItemAtIndex(i - 1).getUrl())) {
                    backStepSize++;
                    continue;
                }
                break;
            }
        } else if (curIndex - 1 == 0 && (webBackForwardList.getItemAtIndex(curIndex - 1) != null &&
                ABOUT_BLANK.equals(webBackForwardList.getItemAtIndex(curIndex - 1).getUrl()))) {
            backStepSize++;
        }
        // Rejects a step count that would run past the first history entry.
        boolean capable = curIndex - backStepSize >= 0; // 是否可以返回
        if (!capable) return false;

        // A negative count moves back; ErrorPageWebView overrides this call to hide its error page
        // at once.
        goBackOrForward(-backStepSize);
        return true;
    }

    /**
     * Looks up a public getWebViewProvider method by reflection and returns the provider's
     * toString; any reflection failure caught below yields the literal "exception".
     */
    public String getProviderName() {
        try {
            Method method = this.getClass().getMethod("getWebViewProvider");
            Object webViewProvider = method.invoke(this);
            return webViewProvider.toString();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return "exception";
    }

    /**
     * Given a planned step count, returns -1 when there is no back history, when the step would
     * pass the start, or when the target is a blank first entry. It returns backStepSize + 1 when
     * the target is a blank page elsewhere, and backStepSize otherwise. Example: current index 3,
     * backStepSize 1 and a blank entry at index 2 give 2.
     */
    @Deprecated
    private int checkBlankWebExit(int backStepSize) {

        int needBackSize = -1; // 不能返回时为 -1

        if (canGoBack()) { // 是否可以返回
            WebBackForwardList webBackForwardList = copyBackForwardList();
            if (webBackForwardList != null) {
                int index = webBackForwardList.getCurrentIndex() - backStepSize;
                boolean capable = index >= 0; // 是否可以返回
                if (capable) {
                    WebHistoryItem item = webBackForwardList.getItemAtIndex(index); // 返回目标项
                    if (item != null && ABOUT_BLANK.contains(item.getUrl())) {
                        if (index == 0) {
                            needBackSize = -1;
                        } else {
                            needBackSize = backStepSize + 1; // 需要多返回一次
                        }
                    } else {
                        needBackSize = backStepSize; // 不需要
                    }

                }
            }
        }

        return needBackSize;
    }

    protected void printWebViewBackList() {
        printWebViewBackList("");
    }

    /**
     * The body is empty, so both overloads have no effect.
     */
    public void printWebViewBackList(String tag) {
    }

    /**
     * Throws on every call, so a client can only be installed through setCustomWebViewClient.
     */
    @Override
    @Deprecated
    public void setWebViewClient(WebViewClient client) {
        throw new RuntimeException("请调用setCustomWebViewClient()");
    }

    public void setCustomWebViewClient(CustomWebViewClient client) {
        // Kept so triggerOnReceivedError can call the client directly.
        mCustomWebViewClient = client;
        super.setWebViewClient(client);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Visibility follows attachment: VISIBLE on attach and GONE on detach, which overrides any
        // value set while detached.
        setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setVisibility(View.GONE);
    }

    /**
     * 主动触发onReceivedError方法。
     *
     * @param errorCode 错误码
     * @param description 描述
     */
    public void triggerOnReceivedError(int errorCode, String description) {
        // Does nothing until setCustomWebViewClient has been called; the current URL is passed as
        // the failing URL.
        if (mCustomWebViewClient != null) {
            mCustomWebViewClient.onReceivedError(this, errorCode, description, getUrl());
        }
    }

    /**
     * Exact, case-sensitive match; null gives false.
     */
    public static boolean isAboutBlank(String url) {
        return ABOUT_BLANK.equals(url);
    }

}

package unnamed;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.activity.FindPasswordActivity;
import com.evrovan.passportsdk.log.LogManager;
import com.evrovan.passportsdk.util.NetworkUtil;
import com.evrovan.passportsdk.util.ResourceUtil;

/**
 * 找回密码页面的WebViewClient
 */
public final class FindPasswordWebViewClient extends WebViewClient {

    /**
     * Package-visible so SoftInputToggleTask can reach the activity's input method service.
     */
    final FindPasswordActivity activity;

    public FindPasswordWebViewClient(FindPasswordActivity findPasswordActivity) {
        this.activity = findPasswordActivity;
    }

    /**
     * Notify the host application that a page has started loading. This method
     * is called once for each main frame load so a page with iframes or framesets
     * will call onPageStarted one time for the main frame. This also means that
     * onPageStarted will not be called when the contents of an embedded frame
     * changes, i.e. clicking a link whose target is an iframe.
     * 
     * @param view
     *        The WebView that is initiating the callback.
     * @param url
     *        The url to be loaded.
     * @param favicon
     *        The favicon for this page if it already exists in the database.
     */
    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The screen closes itself only when the user entity sets the destroy flag and the page
        // starting matches the return URL. Every other page start is only logged.
        if ((LoginManagerFactory.userEntity != null)
                && LoginManagerFactory.userEntity.isFindPasswordDestroyFlag()) {
            // This is a prefix match, so the return URL followed by any path or query also
            // finishes the activity. A null url never matches.
            if (url != null && url.startsWith(LoginManagerFactory.userEntity.getFindPasswordReturnUrl())) {
                LogManager.getInstance(activity).addProduct(FindPasswordActivity.getLogTag(),
                        "onPageStarted.finishActivity");
                activity.finish();
            } else {
                LogManager.getInstance(activity).addProduct(FindPasswordActivity.getLogTag(),
                        "onPageStarted.loadUrl:" + url);
            }
        } else {
            LogManager.getInstance(activity).addProduct(FindPasswordActivity.getLogTag(),
                    "onPageStarted.loadUrl:" + url);
        }
        // Still called after finish(), so the base handling runs on both paths.
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Every certificate error cancels the load; no path lets it proceed.
        LogManager.getInstance(activity).addCommon(FindPasswordActivity.getLogTag(), "onReceivedSslError().cancel");
        handler.cancel();
    }

    /**
     * Notify the host application that a page has finished loading. This method
     * is called only for main frame. When onPageFinished() is called, the
     * rendering picture may not be updated yet.
     * 
     * @param view
     *        The WebView that is initiating the callback.
     * @param url
     *        The url of the page.
     */
    @Override
    public final void onPageFinished(WebView view, String url) {
        // 显示软键盘
        view.postDelayed(new SoftInputToggleTask(FindPasswordWebViewClient.this), 500);
    }

    /**
     * Notify the host application that the WebView will load the resource
     * specified by the given url.
     * 
     * @param view
     *        The WebView that is initiating the callback.
     * @param url
     *        The url of the resource the WebView will load.
     */
    @Override
    public final void onLoadResource(WebView view, String url) {
        // Runs for every resource the page requests, not only the main frame. With no network it
        // shows the no-connection message and stops the whole load.
        if (!NetworkUtil.isNetworkAvailable(FindPasswordActivity.getContext(activity))) {
            Toast.makeText(
                    FindPasswordActivity.getContext(activity),
                    ResourceUtil.getStringId(FindPasswordActivity.getContext(activity),
                            "passport_string_content_net_no_conn"), Toast.LENGTH_LONG).show();
            view.stopLoading();
        }
    }

}

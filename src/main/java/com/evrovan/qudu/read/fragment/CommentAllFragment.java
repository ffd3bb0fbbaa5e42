/*
 * Shows every comment on one article in a web view, for the article whose id arrives as the "sid"
 * argument, as a page of ReadDetailActivity. onCreateView reads that argument, then builds the web
 * view and the back and write-comment buttons, and loads the comment page. Taps on links stay in
 * this view only for app hosts. The page talks back through a JSInvoker bridge, and writing or
 * reloading comments goes through the activity's CommentManager. The web view follows the
 * fragment's resume, pause and destroy calls.
 */
package com.evrovan.qudu.read.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.BaseActivity;
import com.evrovan.qudu.base.EventTracker;
import com.evrovan.qudu.base.JSInvokerFactory;
import com.evrovan.qudu.base.UrlConfig;
import com.evrovan.qudu.base.widget.NetErrorView;
import com.evrovan.qudu.base.widget.webview.CustomWebViewClient;
import com.evrovan.qudu.base.widget.webview.ErrorPageWebView;
import com.evrovan.qudu.base.widget.webview.ProgressWebViewClient;
import com.evrovan.qudu.base.widget.webview.WebProgressBar;
import com.evrovan.qudu.read.CommentManager;
import com.evrovan.qudu.read.activity.ReadCommonWebActivity;
import com.evrovan.qudu.read.activity.ReadDetailActivity;
import com.evrovan.widget.SWebView;
import com.evrovan.qudu.base.widget.webview.WebViewChromeBinder;
import com.taltevel.common.util.NetworkUtil2;
import com.taltevel.common.util.ToastUtil;

public class CommentAllFragment extends ReadDetailActivity.AbsReadDetailFragment
                                implements View.OnClickListener {

    private View mLayoutView;
    private ErrorPageWebView mWebView;
    private View mGoBackImage;
    private View mLlWriteComment;

    private String mSid;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the layout root's params are not resolved against the
        // container; the fragment manager attaches the returned view.
        mLayoutView = inflater.inflate(R.layout.fragment_read_comment_all, null, false);
        // The argument must be read before initView, because the last step there builds the
        // comments URL from mSid.
        parseBundle(getArguments());
        initView();
        return mLayoutView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.pause();
    }

    @Override
    public void onDestroy() {
        // The web view is destroyed before the fragment's own teardown, and the field is cleared
        // so the fragment no longer holds the released view.
        mWebView.destroy();
        mWebView = null;
        super.onDestroy();
    }

    private void parseBundle(Bundle bundle) {
        // The arguments bundle is expected to carry the article id under "sid"; without that key
        // mSid stays null.
        mSid = bundle.getString("sid");
    }

    private void initView() {
        // The web view is set up first because the load at the end of this method uses it.
        initWebView();
        mGoBackImage = mLayoutView.findViewById(R.id.goback_image);
        mLlWriteComment = mLayoutView.findViewById(R.id.write_comment_text);
        mGoBackImage.setOnClickListener(this);
        mLlWriteComment.setOnClickListener(this);
        mWebView.loadUrl(UrlConfig.getCommentsUrl(mSid));
    }

    private void initWebView() {
        NetErrorView errorView = new NetErrorView(getActivity());
        errorView.setOnRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefreshClick();
            }
        });
        WebProgressBar webProgressBar = new WebProgressBar(getActivity(),
                mLayoutView.findViewById(R.id.view_base_webview_progress),
                mLayoutView.findViewById(R.id.progress_rl));
        mWebView = (ErrorPageWebView) mLayoutView.findViewById(R.id.webview_read_comment_all);
        // On a failed load the error page shows NetErrorView, whose refresh button takes the same
        // path, onRefreshClick, as the title bar's refresh.
        mWebView.initErrorPage(errorView);
        mWebView.setCustomWebViewClient(new CustomWebViewClient() {
            @Override
            protected boolean shouldOverrideUrlLoading(SWebView webView, String url) {
                // While offline, link navigation is blocked with a toast. Returning true marks the
                // load as handled, and returning false lets the web view load it. A page off the
                // app's hosts opens in ReadCommonWebActivity, away from this view's bridge.
                if (!NetworkUtil2.isNetworkAvailable(getActivity())) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.network_no_alert), Toast.LENGTH_SHORT).show();
                    return true;
                }
                if (!UrlConfig.isAppHost(url)) {
                    ReadCommonWebActivity.gotoActivity(getActivity(), url);
                    return true;
                }
                return false;
            }
        });
        // Connects the web view to a ProgressWebViewClient that holds the progress bar built
        // above; the binder itself is not kept in a field.
        new WebViewChromeBinder(getActivity(), mWebView, new ProgressWebViewClient(getActivity(), webProgressBar){});
        // The host activity must be a BaseActivity for this cast. The resulting object is exposed
        // to page scripts under the name JSInvoker.
        Object jsInvoker = JSInvokerFactory.createInstance((BaseActivity) getActivity(), mWebView);
        mWebView.addJavascriptInterface(jsInvoker, "JSInvoker");
    }

    @Override
    public String getTitle() {
        return getString(R.string.read_comment_all);
    }

    @Override
    protected void doTrackPv() {
        EventTracker.onEvent("reading_allreviews_pv");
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
        }
    }

    @Override
    public void onRefreshClickInTitleBar() {
        onRefreshClick();
    }

    /**
     * Back does not pop a fragment here. It asks the host ReadDetailActivity to switch back to its
     * reading fragment.
     */
    @Override
    public void onBackPressed() {
        ((ReadDetailActivity) getActivity()).switchToReadFragment();
    }

    private void onWriteCommentClick() {
        EventTracker.onEvent("reading_allreviews_input");
        getCyController().openCommentWriter(mSid);
    }

    private void onRefreshClick() {
        // tryRefresh returns false when no reload could start, and in that case the no-network
        // toast is shown instead.
        if(!mWebView.tryRefresh("")) {
            ToastUtil.showToast(this, R.string.network_no_alert);
        }
    }

    public void refreshCommentAsync() {
        // Reloads the comment block in this fragment's web view through the activity's
        // CommentManager.
        getCyController().refreshBlockComment(mWebView);
    }

    private CommentManager getCyController(){
        // Returns null once the fragment has no activity, and otherwise the controller kept by the
        // host ReadDetailActivity.
        return getActivity() == null ? null : ((ReadDetailActivity) getActivity()).getCyCommentController();
    }
}

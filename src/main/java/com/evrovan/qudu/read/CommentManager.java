/*
 * Runs comment writing, replies, comment actions and user comment lists for one BaseActivity
 * through CyanSdkHelper. Each entry point first checks the WeiXin login. If the user is logged in
 * but the Cyan SDK holds no access token, it pushes the user info to the SDK behind a loading
 * dialog and continues on success. If the user is not logged in, it goes through
 * CommentLoginActivity or CommentLoginDialog and resumes afterwards. Writer and login screens
 * report back through handleActivityResult, which the owning activity has to call from its
 * onActivityResult. The manager also keeps an unfinished draft between writer launches.
 */
package com.evrovan.qudu.read;

import android.content.Intent;
import android.os.Handler;
import android.webkit.WebView;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.BaseActivity;
import com.evrovan.qudu.base.widget.LoadingDialog;
import com.evrovan.qudu.comment.CommentListActivity;
import com.evrovan.qudu.read.activity.CommentLoginActivity;
import com.evrovan.qudu.read.activity.CommentLoginDialog;
import com.evrovan.qudu.read.activity.CommentWriteActivity;
import com.evrovan.qudu.read.activity.ReadDetailActivity;
import com.evrovan.qudu.share.core.WeiXinLoginManager;
import com.evrovan.qudu.utils.ViewUtils;
import com.sohu.cyan.android.sdk.api.CallBack;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.CyanRequestListener;
import com.sohu.cyan.android.sdk.http.response.CommentActionResp;
import com.sohu.cyan.android.sdk.http.response.TopicCountResp;
import com.sohu.cyan.android.sdk.http.response.UserCommentResp;
import com.taltevel.common.util.ToastUtil;

public class CommentManager {
    /**
     * These three request codes tell handleActivityResult which flow a result belongs to; the
     * owning activity must not reuse them for its own requests.
     */
    private static final int REQUEST_COMMENT = 10000;
    private static final int REQUEST_LOGIN = 10001;
    private static final int REQUEST_USER_COMMENTS = 10002;

    private CyanSdkHelper cyanHelper;
    private BaseActivity activity;
    /**
     * Draft text the writer hands back when left unfinished; every next writer launch receives it,
     * for any topic, and a successful submit clears it.
     */
    private CharSequence unfinishedComment;
    private LoadingDialog loadingDialog;
    /**
     * Listener kept across a login detour so that a later reload (after login or a
     * REQUEST_USER_COMMENTS result) still reports to the original caller.
     */
    private CyanRequestListener<UserCommentResp> commentListener;

    public CommentManager(BaseActivity activity) {
        this.activity = activity;
        cyanHelper = new CyanSdkHelper(activity);
    }

    public void openCommentWriter(String topicId) {
        if (ViewUtils.isFastClick()) {
            return;
        }

        // A top-level comment passes 0 as both the topic source id and the reply id, with an empty
        // hint.
        startWriteComment(topicId, 0, 0, activity.getString(R.string.comment), "", unfinishedComment);
    }

    public void openReplyWriter(String topicId, long topicSourceId, long replyId, String nickName) {
        if (ViewUtils.isFastClick()) {
            return;
        }

        startWriteComment(topicId, topicSourceId, replyId, activity.getString(R.string.read_comment_reply),
                activity.getString(R.string.read_comment_reply_to, nickName), unfinishedComment);
    }

    /**
     * Returns true when the request code is one of the three, so the activity can skip its own
     * handling. On a successful login it reopens the writer from the extras CommentLoginActivity
     * returned, where "sid" carries the topic url. Other login result codes do nothing.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result = true;
        if (requestCode == REQUEST_LOGIN) {
            if (resultCode == CommentLoginActivity.RESPONSE_CODE_LOGIN_SUCCESS) {
                String title = data.getStringExtra("title");
                String hint = data.getStringExtra("hint");
                String topicUrl = data.getStringExtra("sid");
                long topicSourceId = data.getLongExtra("topicid", 0);
                long replyId = data.getLongExtra("replyid", 0);
                startWriteComment(topicUrl, topicSourceId, replyId, title, hint, unfinishedComment);
            }
        } else if (requestCode == REQUEST_COMMENT) {
            if (resultCode == CommentWriteActivity.RESPONSE_CODE_SUBMIT_SUCCESS) {
                unfinishedComment = "";
                ToastUtil.showTextRes(activity, R.string.read_comment_submit_success);
                if (activity instanceof ReadDetailActivity) {
                    // A reply id above 0 tells the detail screen that the submitted text was a
                    // reply and not a new comment.
                    long replyId = data.getLongExtra("replyid", 0);
                    ((ReadDetailActivity) activity).onSubmitCommentSuccess(replyId > 0);
                }
            } else if (resultCode == CommentWriteActivity.RESPONSE_CODE_UNFINISHED) {
                unfinishedComment = data.getCharSequenceExtra("unfinish-comment");
            }
        } else if (requestCode == REQUEST_USER_COMMENTS) {
            // This branch does not check the result code; it reloads with the page from the data,
            // defaulting to page 0 and CommentListActivity.PAGE_SIZE, and reports to the stored
            // listener.
            int pageNo = data.getIntExtra("page_no", 0);
            int pageSize = data.getIntExtra("page_size", CommentListActivity.PAGE_SIZE);
            loadUserComments(pageNo, pageSize, commentListener);
        } else {
            result = false;
        }
        return result;
    }

    public void loadCommentCount(String topicUrl, CyanRequestListener<TopicCountResp> listener) {
        cyanHelper.fetchCommentCount(topicUrl, listener);
    }

    /**
     * Same gate as the writer. After a dialog login it calls itself again, so the token check runs
     * once more before the action is sent.
     */
    public void performCommentAction(long topicSourceId, long commentId, CyanSdk.CommentActionType actionType) {
        if (WeiXinLoginManager.getInstance().isLogin()) {
            if (cyanHelper.hasAccessToken()) {
                sendCommentAction(topicSourceId, commentId, actionType);
            } else {
                showLoading();
                cyanHelper.setAccountInfo(WeiXinLoginManager.getInstance().getUserInfo(), new CallBack() {
                    @Override
                    public void success() {
                        hideLoading();
                        sendCommentAction(topicSourceId, commentId, actionType);
                    }

                    @Override
                    public void error(CyanException e) {
                        hideLoading();
                        ToastUtil.showText(activity, cyanHelper.getSubmitErrorMessage(e));
                    }
                });
            }
        } else {
            CommentLoginDialog.show(activity, new CommentLoginDialog.OnLoginSuccessListener() {
                @Override
                public void onLoginSuccess() {
                    performCommentAction(topicSourceId, commentId, actionType);
                }
            });
        }
    }

    private void sendCommentAction(long topicSourceId, long commentId, CyanSdk.CommentActionType actionType) {
        cyanHelper.commentAction(topicSourceId, commentId, actionType, new CyanRequestListener<CommentActionResp>() {
            @Override
            public void onRequestSucceeded(CommentActionResp resp) {
                handleActionResult(resp);
            }

            @Override
            public void onRequestFailed(CyanException e) {
            }

            public void handleActionResult(CommentActionResp resp) {
            }
        });
    }

    /**
     * When the token is missing, a successful account setup stores the listener and calls this
     * method again; a failed setup shows a toast and reports the failure to the listener. When the
     * user is not logged in, the listener is stored before the dialog so the retry after login
     * reports to it.
     */
    public void loadUserComments(final int pageNo, final int pageSize, final CyanRequestListener<UserCommentResp> listener) {
        if (WeiXinLoginManager.getInstance().isLogin()) {
            if (cyanHelper.hasAccessToken()) {
                cyanHelper.fetchUserComments(pageNo, pageSize, listener);
            } else {
                showLoading();
                cyanHelper.setAccountInfo(WeiXinLoginManager.getInstance().getUserInfo(), new CallBack() {
                    @Override
                    public void success() {
                        hideLoading();
                        commentListener = listener;
                        loadUserComments(pageNo, pageSize, commentListener);
                    }

                    @Override
                    public void error(CyanException e) {
                        hideLoading();
                        ToastUtil.showText(activity, cyanHelper.getSubmitErrorMessage(e));
                        listener.onRequestFailed(e);
                    }
                });
            }
        } else {
            commentListener = listener;
            CommentLoginDialog.show(activity, new CommentLoginDialog.OnLoginSuccessListener() {
                @Override
                public void onLoginSuccess() {
                    loadUserComments(pageNo, pageSize, commentListener);
                }
            });
        }
    }

    /**
     * The writer gets all of these values; when the user is not logged in they go to
     * CommentLoginActivity instead, which returns them so handleActivityResult can reopen the
     * writer.
     */
    private void startWriteComment(final String topicUrl, final long topicSourceId, final long replyId,
                                   final String title, final String hint, CharSequence draft) {
        if (WeiXinLoginManager.getInstance().isLogin()) {
            if (cyanHelper.hasAccessToken()) {
                CommentWriteActivity.gotoActivityForResult(activity, topicUrl, topicSourceId, replyId, title, hint, unfinishedComment, REQUEST_COMMENT);
            } else {
                showLoading();
                cyanHelper.setAccountInfo(WeiXinLoginManager.getInstance().getUserInfo(), new CallBack() {
                    @Override
                    public void success() {
                        hideLoading();
                        CommentWriteActivity.gotoActivityForResult(
                                activity, topicUrl, topicSourceId, replyId, title, hint, unfinishedComment, REQUEST_COMMENT);
                    }

                    @Override
                    public void error(CyanException e) {
                        hideLoading();
                        ToastUtil.showText(activity, cyanHelper.getSubmitErrorMessage(e));
                    }
                });
            }
        } else {
            CommentLoginActivity.gotoActivityForResult(
                    activity, topicUrl, topicSourceId, replyId, title, hint, REQUEST_LOGIN);
        }
    }

    /**
     * The dialog is created lazily. hideLoading drops it after dismissing, so each show after a
     * hide builds a fresh dialog.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity, new Handler());
        }
        loadingDialog.show();
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Calls a script function in the loaded page; it only has an effect when the page defines
     * window.Article.refreshBlockComment.
     */
    public void refreshBlockComment(WebView webView) {
        webView.loadUrl("javascript:window.Article.refreshBlockComment()");
    }
}

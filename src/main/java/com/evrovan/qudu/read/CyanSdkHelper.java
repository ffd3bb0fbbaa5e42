/*
 * Wraps the Cyan comment SDK singleton for the reading screens. It registers the SDK once per
 * process and copies WeiXin user info into the SDK account. Comment count, user comment list,
 * submit and comment action calls are passed on to the SDK. CyanException thrown by a call is
 * turned into the listener's onRequestFailed where the call is wrapped. SDK error codes are mapped
 * to localized messages.
 */
package com.evrovan.qudu.read;

import android.content.Context;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.MainActivity;
import com.evrovan.qudu.share.core.WeixinUserInfoEntity;
import com.evrovan.qudu.utils.Logger;
import com.sohu.cyan.android.sdk.api.CallBack;
import com.sohu.cyan.android.sdk.api.Config;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.entity.AccountInfo;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.CyanRequestListener;
import com.sohu.cyan.android.sdk.http.response.CommentActionResp;
import com.sohu.cyan.android.sdk.http.response.SubmitResp;
import com.sohu.cyan.android.sdk.http.response.TopicCountResp;
import com.sohu.cyan.android.sdk.http.response.TopicLoadResp;
import com.sohu.cyan.android.sdk.http.response.UserCommentResp;

public class CyanSdkHelper {
    /**
     * Static, so registration is shared by all helpers in the process. It is set only after a
     * successful register, so a failed register is tried again by the next helper that is built.
     */
    private static boolean registered = false;
    private CyanSdk cyanSdk;
    private Context context;

    public CyanSdkHelper(Context context) {
        this.context = context;
        if (!registered) {
            if (registerCyanSdk(context)) {
                registered = true;
            }
        }

        cyanSdk = CyanSdk.getInstance(context);
    }

    private static boolean registerCyanSdk(Context context) {
        Config config = new Config();
        // Turns on SSO login and names MainActivity as the SDK's login activity.
        config.login.SSOLogin = true;
        config.login.loginActivityClass = MainActivity.class;
        try {
            CyanSdk.register(context, "", "", "", config);
            Logger.log("CyanSdk register success");
            return true;
        } catch (CyanException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean hasAccessToken() {
        // A token is present once the SDK account is set; CommentManager uses this to decide
        // whether setAccountInfo must run first.
        return cyanSdk.getAccessToken() != null;
    }

    public void setAccountInfo(WeixinUserInfoEntity userInfo, CallBack callback) {
        AccountInfo accountInfo = new AccountInfo();
        // The WeiXin openid becomes the account's isv_refer_id, alongside the nickname and avatar
        // url.
        accountInfo.isv_refer_id = userInfo.getOpenid();
        accountInfo.nickname = userInfo.getNickname();
        accountInfo.img_url = userInfo.getHeadimgurl();
        cyanSdk.setAccountInfo(accountInfo, callback);
    }

    public void logOut() {
        try {
            cyanSdk.logOut();
        } catch (CyanException e) {
            e.printStackTrace();
        }
    }

    public void fetchCommentCount(String sourceId, CyanRequestListener<TopicCountResp> listener) {
        // CommentManager passes the topic url here as sourceId.
        cyanSdk.getCommentCount(sourceId, null, 0L, listener);
    }

    public void fetchUserComments(int pageNo, int pageSize, CyanRequestListener<UserCommentResp> listener) {
        try {
            cyanSdk.getUserComments(pageNo, pageSize, listener);
        } catch (CyanException e) {
            listener.onRequestFailed(e);
        }
    }

    /**
     * CommentManager treats a reply id of 0 as a top-level comment; the comment is sent as plain
     * text through toString.
     */
    public void submitComment(long topicSourceId, long topicReplyId, CharSequence comment, CyanRequestListener<SubmitResp> listener) {
        try {
            cyanSdk.submitComment(topicSourceId, comment.toString(), topicReplyId, null, 43, 0, null, listener);
        } catch (CyanException e) {
            listener.onRequestFailed(e);
        }
    }

    /**
     * Submitting by source id takes two requests: loadTopic resolves the numeric topic_id, and
     * submitComment then posts the comment. A failure at either step reaches the same listener, so
     * the caller gets a single onRequestFailed whichever request failed.
     */
    public void loadTopicAndSubmit(final String sourceId, final long replyId, final CharSequence comment, final CyanRequestListener<SubmitResp> listener) {
        cyanSdk.loadTopic(sourceId, null, "title", null, 0, 0, null, null, 1, 0, new CyanRequestListener<TopicLoadResp>() {
            @Override
            public void onRequestSucceeded(TopicLoadResp resp) {
                handleTopicLoaded(resp);
            }

            @Override
            public void onRequestFailed(CyanException e) {
                listener.onRequestFailed(e);
            }

            public void handleTopicLoaded(TopicLoadResp resp) {
                long topicId = resp.topic_id;
                submitComment(topicId, replyId, comment, listener);
            }
        });
    }

    public void commentAction(long topicSourceId, long commentId, CyanSdk.CommentActionType actionType, CyanRequestListener<CommentActionResp> listener) {
        cyanSdk.commentAction(topicSourceId, commentId, actionType, listener);
    }

    /**
     * Maps the SDK error code in e.i to a message. For example, 10110 gives the no-content string
     * and 992001 the no-network alert; any code not listed gives the generic submit-failed text.
     * CommentManager also uses it for account setup errors.
     */
    public String getSubmitErrorMessage(CyanException e) {
        Logger.log("submit comment failed, errorCode = " + e.i + ", errorMsg = " + e.j);

        String message = "";
        switch (e.i) {
            case 10101:
                message = context.getString(R.string.read_comment_submit_failed_topic_not_exist);
                break;
            case 10110:
                message = context.getString(R.string.read_comment_submit_failed_no_content);
                break;
            case 20116:
                message = context.getString(R.string.read_comment_submit_failed_time_illegal);
                break;
            case 992001:
                message = context.getString(R.string.network_no_alert);
                break;
            default:
                message = context.getString(R.string.read_comment_submit_failed);
                break;
        }
        return message;
    }
}

/*
 * Callbacks a reading screen implements so its pages can open a comment or reply writer and send a
 * praise action on a comment.
 */
package com.evrovan.qudu.read.activity;

import com.sohu.cyan.android.sdk.api.CyanSdk;

public interface CommentWindowListener {
    void showWriteCommentWindow(String id);

    void showReplyCommentWindow(long id, long pid, String refer);

    void onPraise(long topicId, long commentId, CyanSdk.CommentActionType actionType);
}

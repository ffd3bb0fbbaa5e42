// Stand-in for the Changyan comment SDK's UserCommentResp: one page of the signed-in user's comments, newest first.
package com.sohu.cyan.android.sdk.http.response;

import java.util.ArrayList;
import java.util.List;

public class UserCommentResp {
    public List<Comment> comments = new ArrayList<Comment>();

    public static class Comment {
        public long comment_id;
        public long topic_id;
        public long reply_id;
        public String content;
        public long create_time;
        public int ding;
        public int cai;
    }
}

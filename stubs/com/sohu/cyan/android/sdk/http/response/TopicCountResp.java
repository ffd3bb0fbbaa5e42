// Stand-in for the Changyan comment SDK's TopicCountResp: the number of comments and replies on a topic.
package com.sohu.cyan.android.sdk.http.response;

public class TopicCountResp {
    public int count;
}

// Stand-in for the Changyan comment SDK's TopicLoadResp: the topic found or made for a source id.
package com.sohu.cyan.android.sdk.http.response;

public class TopicLoadResp {
    public long topic_id;
}

// Stand-in for the Weibo SDK's IWeiboHandler: the app's share activity gets the Weibo app's answer here.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {
    interface Response {
        void onResponse(BaseResponse response);
    }
}

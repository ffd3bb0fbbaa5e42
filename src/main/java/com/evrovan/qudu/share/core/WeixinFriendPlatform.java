/*
 * Weixin platform for the timeline scene. Like WeixinPlatform, its getName string matches its
 * ShareSDK registration key.
 */
package com.evrovan.qudu.share.core;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WeixinFriendPlatform extends AbsWeixinPlatform {

    public WeixinFriendPlatform(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "朋友圈";
    }

    @Override
    protected int getScene() {
        return SendMessageToWX.Req.WXSceneTimeline;
    }
}

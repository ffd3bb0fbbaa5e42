/*
 * Weixin platform that sends shares to the chat session scene. Its getName string is also its
 * ShareSDK registration key.
 */
package com.evrovan.qudu.share.core;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WeixinPlatform extends AbsWeixinPlatform {

    public WeixinPlatform(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "微信";
    }

    @Override
    protected int getScene() {
        return SendMessageToWX.Req.WXSceneSession;
    }
}

/*
 * Returns whichever of the two registered Weixin platforms reports the later last-share time.
 * Equal times return friendPlatform, because the comparison is strict.
 */
package com.evrovan.qudu.share.core;

public class WeiXinPlatformHelper {

    public static AbsWeixinPlatform getLastSharePlatform() {
        AbsWeixinPlatform weixinPlatform = (AbsWeixinPlatform) ShareSDK
                .getPlatform("微信");
        AbsWeixinPlatform friendPlatform = (AbsWeixinPlatform) ShareSDK
                .getPlatform("朋友圈");
        return weixinPlatform.getLastShareTime() > friendPlatform
                .getLastShareTime() ? weixinPlatform : friendPlatform;
    }
}

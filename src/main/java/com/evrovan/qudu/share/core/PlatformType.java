/*
 * Platform name constants, which also serve as keys for platform settings and converter branching,
 * plus a map from platform to the app that hosts it.
 */
package com.evrovan.qudu.share.core;

import android.text.TextUtils;

public class PlatformType {
    public static final String PLATFORM_SINAWEIBO = "新浪微博";
    public static final String PLATFORM_WEIXIN = "微信";
    public static final String PLATFORM_QQ = "QQ";
    public static final String PLATFORM_QZONE = "QQ空间";
    public static final String PLATFORM_WEIXIN_FRIEND = "朋友圈";

    private PlatformType() {
    }

    /**
     * Null or empty input and any unknown name give an empty string; Weixin and moments share one
     * app name, as do QQ and QZone.
     */
    public static String getPlatformAppName(String platform) {
        if(TextUtils.isEmpty(platform)) {
            return "";
        }
        if(platform.equals(PLATFORM_WEIXIN) || platform.equals(PLATFORM_WEIXIN_FRIEND)) {
            return "微信";
        } else if(platform.equals(PLATFORM_QQ) || platform.equals(PLATFORM_QZONE)) {
            return "QQ";
        } else if(platform.equals(PLATFORM_SINAWEIBO)) {
            return "新浪微博";
        } else {
            return "";
        }
    }
}

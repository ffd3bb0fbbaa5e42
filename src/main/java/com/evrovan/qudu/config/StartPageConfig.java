/*
 * Reads the start-page ad from the start_page part of the app config into read-only fields; only
 * parse, in this package, sets them, and toString prints all three.
 */
package com.evrovan.qudu.config;

import org.json.JSONObject;

/**
 * The start-page ad from the app config: the image SplashActivity shows, and the scheme a tap opens
 * (adType is a SchemeType code as decimal text, adParam its payload).
 */
public class StartPageConfig {

    private String imageUrl;
    private String adType;
    private String adParam;

    static StartPageConfig parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        StartPageConfig config = new StartPageConfig();
        // optString does not throw on a missing key, so a partial section still gives an object.
        config.imageUrl = json.optString("img_url");
        config.adType = json.optString("ad_type");
        config.adParam = json.optString("ad_param");
        return config;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getAdType() {
        return adType;
    }

    public String getAdParam() {
        return adParam;
    }

    @Override
    public String toString() {
        return "StartPageConfig [imageUrl=" + imageUrl + ", adType=" + adType + ", adParam=" + adParam + "]";
    }
}

/*
 * Reads the list banner from the list_ad part of the app config into read-only fields; only parse,
 * in this package, sets them.
 */
package com.evrovan.qudu.config;

import org.json.JSONObject;

/**
 * The banner the headline list shows above its items, from the app config: an image, and the scheme a tap
 * opens (type is a SchemeType code as decimal text, link its payload).
 */
public class AdItem {

    private String imageUrl;
    private String type;
    private String link;
    private boolean hidden;

    static AdItem parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        AdItem item = new AdItem();
        // optString and optInt don't throw on a missing key, so a partial banner still parses into
        // an object.
        item.imageUrl = json.optString("img_url");
        item.type = json.optString("type");
        item.link = json.optString("link");
        // Only the value 1 hides the banner; a missing key reads as 0.
        item.hidden = json.optInt("hidden") == 1;
        return item;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getType() {
        return type;
    }

    public String getLink() {
        return link;
    }

    public boolean isHidden() {
        return hidden;
    }
}

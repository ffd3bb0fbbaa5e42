/*
 * Holds the parsed app config together with the JSON it came from. PARSER builds one from that
 * JSON and parses each section with its own class. toJson hands back the same object, so AdManager
 * can store it and parse it again on the next start.
 */
package com.evrovan.qudu.config;

import com.taltevel.common.json.JsonSerializable;

import org.json.JSONObject;

/**
 * The app config the news API's "config" answer carries: {"start_page":{img_url, ad_type, ad_param},
 * "list_ad":{img_url, type, link, hidden}}.
 */
public class AppConfig implements JsonSerializable {

    public static final JsonDeserializer<AppConfig> PARSER = new JsonDeserializer<AppConfig>() {
        @Override
        public AppConfig fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }
            AppConfig config = new AppConfig();
            config.json = json;
            // A section that is missing or not an object gives null from its getter.
            config.startPageConfig = StartPageConfig.parse(json.optJSONObject("start_page"));
            config.listAd = AdItem.parse(json.optJSONObject("list_ad"));
            return config;
        }
    };

    private JSONObject json;
    private StartPageConfig startPageConfig;
    private AdItem listAd;

    public StartPageConfig getStartPageConfig() {
        return startPageConfig;
    }

    public AdItem getListAd() {
        return listAd;
    }

    /**
     * The config as it came, so it can be stored and parsed again.
     */
    @Override
    public JSONObject toJson() {
        return json;
    }
}

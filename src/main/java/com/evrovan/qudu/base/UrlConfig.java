/*
 * Keeps two fixed tables of servers and builds the app's page URLs from them; each entry pairs a
 * base URL with a display label. Index and name lookups read the static maps directly. Every
 * wxpage helper goes through getSaHost, which reads entry 0 of devServers. A key-to-URL cache
 * returns a fallback page for unknown keys, and isAppHost checks a URL's host against both tables.
 */
package com.evrovan.qudu.base;

import android.net.Uri;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UrlConfig {
    private static String apiKey = "YOUR_APP_KEY";

    private static String pendingUrl = "";
    private static final Map<String, String> urlCache = new HashMap<>();

    /**
     * Keyed by index; first is the base URL, second the label returned by the name methods. Both
     * maps are filled once in the static block below.
     */
    private static Map<Integer, Pair<String, String>> onlineServers = new HashMap<>();
    private static Map<Integer, Pair<String, String>> devServers = new HashMap<>();
    static {
        onlineServers.put(0, new Pair<>("http://wxtop.sa.news.example", "线上"));
        onlineServers.put(1, new Pair<>("http://wxrdalone.appsearch.m.news.example", "内测服务器"));

        devServers.put(0, new Pair<>("http://sa.news.example", "线上"));
        devServers.put(1, new Pair<>("http://dev.appsearch.m.news.example", "线下小明的虚机"));
    }

    /**
     * Labels come out in HashMap iteration order, which Java does not guarantee to match the key
     * order used by getOnlineName.
     */
    public static List<String> listOnlineNames() {
        List<String> names = new ArrayList<>();
        for(Pair<String, String> item : onlineServers.values()) {
            names.add(item.second);
        }
        return names;
    }

    public static List<String> listDevNames() {
        List<String> names = new ArrayList<>();
        for(Pair<String, String> item : devServers.values()) {
            names.add(item.second);
        }
        return names;
    }

    /**
     * An index with no entry makes get return null, so this throws NullPointerException.
     */
    public static String getOnlineName(int index) {
        return onlineServers.get(index).second;
    }

    public static String getDevName(int index) {
        return devServers.get(index).second;
    }

    /**
     * Linear scan over the keys; a name matching no label, including null, gives -1.
     */
    public static int indexOfOnlineName(String name) {
        for(int index : onlineServers.keySet()) {
            if(onlineServers.get(index).second.equals(name)) {
                return index;
            }
        }
        return -1;
    }

    public static int indexOfDevName(String name) {
        for(int index : devServers.keySet()) {
            if(devServers.get(index).second.equals(name)) {
                return index;
            }
        }
        return -1;
    }

    public static String getOnlineHost() {
        return onlineServers.get(0).first;
    }

    public static String getSaHost() {
        return devServers.get(0).first;
    }

    public static String getFeedbackUrl() {
        return getSaHost() + "/wxpage/feedback.php?type=2";
    }

    public static void putCachedUrl(String key, String url) {
        urlCache.put(key, url);
    }

    /**
     * A missing key and a stored empty string both fall back, e.g. an unknown key returns
     * getSaHost() + "/wxpage/report-nil.html".
     */
    public static String getCachedUrl(String key) {
        String retUrl = urlCache.get(key);
        if (TextUtils.isEmpty(retUrl)) {
            retUrl = getSaHost() + "/wxpage/report-nil.html";
        }
        return retUrl;
    }

    /**
     * The current time in milliseconds makes each call produce a distinct URL.
     */
    public static String getMapJsonUrl() {
        return getSaHost() + "/wxpage/qudu_map.json?t="
                + System.currentTimeMillis();
    }

    public static String getWxPageUrl(String page) {
        return getSaHost() + "/wxpage/" + page;
    }

    public static String getCommentsUrl(String sid) {
        return getSaHost() + "/wxpage/all-comments.php?type=2&sid="
                + sid;
    }

    /**
     * Uses a literal base instead of getSaHost, so edits to the server tables leave it unchanged;
     * the caller appends the target URL, and nothing here encodes it.
     */
    public static String getTinyUrlPrefix() {
        return "http://sa.news.example" + "/gettiny?url=";
    }

    /**
     * True when url's host is one of the servers above; only their pages may reach the JSInvoker
     * bridge.
     */
    public static boolean isAppHost(String url) {
        // A null url gives a null host, and equalsIgnoreCase(null) is false, so null yields false.
        String host = url == null ? null : Uri.parse(url).getHost();
        for (Map<Integer, Pair<String, String>> servers : Arrays.asList(onlineServers, devServers)) {
            for (Pair<String, String> server : servers.values()) {
                if (Uri.parse(server.first).getHost().equalsIgnoreCase(host)) {
                    return true;
                }
            }
        }
        return false;
    }
}

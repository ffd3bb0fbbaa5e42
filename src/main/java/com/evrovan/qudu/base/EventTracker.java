/*
 * Single entry point for analytics events. Every public method, whatever its name, ends in the
 * private send, which writes one log line under tag EventTracker. The aliases route by argument
 * shape: a bare name becomes kind "event", a key and value are wrapped in a one-entry map, and
 * activity events use the activity's class name. Only the duration methods pass a real duration;
 * all other paths pass -1.
 */
package com.evrovan.qudu.base;

import android.app.Activity;

import com.evrovan.qudu.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * 统计事件入口：页面、点击、时长等事件统一在这里记录并发出（写入日志，tag "EventTracker"）。
 */
public class EventTracker {
    private static final String TAG = "EventTracker";

    private EventTracker() {}

    public static void onPageStart(String page) { send("page_start", page, null, -1); }

    public static void onPageEnd(String page) { send("page_end", page, null, -1); }

    /**
     * getName gives the fully qualified class name, so activities with the same simple name in
     * different packages stay apart.
     */
    public static void onResume(Activity activity) { send("resume", activity.getClass().getName(), null, -1); }

    public static void onPause(Activity activity) { send("pause", activity.getClass().getName(), null, -1); }

    public static void onLaunch(Activity activity) { send("launch", activity.getClass().getName(), null, -1); }

    public static void onEvent(String event) { send("event", event, null, -1); }

    public static void onEvent(String event, String key, String value) { trackEvent(event, key, value); }

    public static void track(String event) { onEvent(event); }

    public static void track(String event, String key, String value) { trackEvent(event, key, value); }

    public static void trackEvent(String event) { onEvent(event); }

    public static void trackClick(String event) { onEvent(event); }

    public static void trackPageView(String page) { send("pageview", page, null, -1); }

    /**
     * A new map is made for each call. A null key is allowed because HashMap accepts one, and it
     * prints as null=value.
     */
    public static void trackEvent(String event, String key, String value) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(key, value);
        trackEvent(event, params);
    }

    public static void trackEventWithParam(String event, String key, String value) { trackEvent(event, key, value); }

    public static void trackWithParam(String event, String key, String value) { trackEvent(event, key, value); }

    public static void trackEvent(String event, HashMap<String, String> params) { send("event", event, params, -1); }

    public static void track(String event, HashMap<String, String> params) { trackEvent(event, params); }

    public static void trackEventWithParams(String event, HashMap<String, String> params) { trackEvent(event, params); }

    /**
     * A duration of 0 is still printed; send drops only negative values.
     */
    public static void onEventDuration(String event, HashMap<String, String> params, long duration) {
        send("duration", event, params, duration);
    }

    public static void trackDuration(String event, HashMap<String, String> params, long duration) {
        onEventDuration(event, params, duration);
    }

    /**
     * Builds "kind name", then appends " {params}" when params is non-null and " duration=N" when
     * duration is 0 or more. Example: send("duration", "read", {id=7}, 1200) logs "duration read
     * {id=7} duration=1200".
     */
    private static void send(String kind, String name, Map<String, String> params, long duration) {
        StringBuilder sb = new StringBuilder(kind).append(' ').append(name);
        if (params != null) {
            sb.append(' ').append(params);
        }
        if (duration >= 0) {
            sb.append(" duration=").append(duration);
        }
        Logger.info(TAG, sb.toString());
    }
}

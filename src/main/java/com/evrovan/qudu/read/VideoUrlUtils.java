/*
 * Builds a video URL from a template by putting in the video id taken from another URL, then the
 * requested width and height.
 */
package com.evrovan.qudu.read;

import android.content.Context;

import com.taltevel.common.util.AppUtils;
import com.taltevel.common.util.RegexUtils;

public class VideoUrlUtils {
    /**
     * Returns null when vid has no video_id parameter or when size replacement throws; size is
     * replaced only after the id succeeds.
     */
    public static String buildVideoUrl(String videoUrlTemplate, String vid, int videoWidth, int videoHeight) {
        String resultUrl = replaceVideoId(videoUrlTemplate, vid);
        if (resultUrl != null) {
            resultUrl = replaceSizeParams(resultUrl, videoWidth, videoHeight);
        }
        return resultUrl;
    }

    public static String replaceVideoId(String videoUrlTemplate, String vid) {
        vid = parseVideoId(vid);
        if (vid == null) {
            return null;
        }
        return replaceVidParam(videoUrlTemplate, vid);
    }

    public static boolean isTencentVideoUrl(String vid) {
        // Checks only the scheme prefix; a null argument throws NullPointerException.
        return vid.startsWith("tenvideo2://");
    }

    public static boolean isTencentVideoInstalled(Context context) {
        // Looks up a fixed package name on the device through AppUtils.
        return AppUtils.isAppInstalled(context,"com.tencent.qqlive");
    }

    private static String parseVideoId(String vid) {
        // The group stops at the first '&' or the end. For example, "x?video_id=abc&t=1" and
        // "x?video_id=abc" both give "abc".
        return RegexUtils.findGroup(vid, "video_id=([^&]+)");
    }

    private static String replaceVidParam(String videoUrlTemplate, String vid) {
        // Unlike video_id, vid must be followed by '&' to be replaced.
        return RegexUtils.replaceGroup(videoUrlTemplate, "vid=(.+?)&", "vid="+vid+"&");
    }

    private static String replaceSizeParams(String videoUrlTemplate, int videoWidth, int videoHeight) {
        String result = null;
        // The height replacement runs on the width result, and an exception from either makes the
        // whole result null.
        try {
            result = RegexUtils.replaceGroup(videoUrlTemplate, "width=(.+?)&", "width=" + videoWidth + "&");
            result = RegexUtils.replaceGroup(result, "height=(.+?)&", "height=" + videoHeight + "&");
        } catch (Exception e){
            e.printStackTrace();
            result = null;
        }
        return result;
    }
}

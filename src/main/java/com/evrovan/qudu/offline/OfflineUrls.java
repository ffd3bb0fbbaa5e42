/*
 * Rewrites image URLs inside HTML so that they point at a local server on a given port, and maps
 * such local URLs back to their remote form. The remote host travels in a dlrdomain query
 * parameter that is appended when rewriting and stripped when restoring. isEnabled always returns
 * false.
 */
package com.evrovan.qudu.offline;

import android.net.Uri;
import android.text.TextUtils;

import com.evrovan.qudu.utils.Logger;

/**
 * 处理离线接口。主要思路：将所有图片url都修改成可以进入离线服务的特殊格式。以便能够自动缓存
 */
public class OfflineUrls {

    public static boolean isEnabled() {
        return false;
    }

    /**
     * 将data-src替换成本地服务地址 http://localhost:port/dllocalimg
     */
    public static String rewriteImageSrc(String html, int port) {
        int start = 0;
        StringBuilder sb = new StringBuilder();
        String flag = "data-src=\"";
        int flagIdx = -1;
        char[] charArr = html.toCharArray();
        int lastPos = 0;
        while ((flagIdx = html.indexOf(flag, start)) != -1) {
            lastPos = flagIdx + flag.length();
            sb.append(charArr, start, lastPos - start);

            int endPos = html.indexOf("\"", lastPos);
            String url = html.substring(lastPos, endPos);
            url = buildLocalUrl(url, port);
            sb.append(url);
            // Setting start to the closing quote means the quote is copied with the next chunk,
            // not skipped.
            start = endPos;
        }
        // After the last match, the remaining characters from start to the end are appended
        // unchanged.
        lastPos = charArr.length - start;
        sb.append(charArr, start, lastPos);

        return sb.toString();
    }

    /**
     * Only path, query and host are carried over; the original scheme and port are dropped.
     */
    private static String buildLocalUrl(String url, int port) {
        Uri uri = Uri.parse(url);
        StringBuilder sb = new StringBuilder();
        sb.append("http://localhost:").append(port).append("/dllocalimg")
                .append(uri.getPath());
        if (TextUtils.isEmpty(uri.getQuery())) {
            sb.append("?").append("dlrdomain").append("=").append(uri.getHost());
        } else {
            sb.append("?").append(uri.getQuery());
            sb.append("&").append("dlrdomain").append("=").append(uri.getHost());
        }
        return sb.toString();
    }

    public static String restoreUrl(String url) {
        String ret = url;

        Uri u = Uri.parse(url);
        String qs = u.getQuery();
        if (TextUtils.isEmpty(qs)) {
            Logger.error("cannot reach here");
        } else {
            String remote = u.getQueryParameter("dlrdomain");
            if (TextUtils.isEmpty(remote)) {
                Logger.error("cannot reach here");
            } else {
                // The first replace removes the parameter when other parameters precede it; the
                // second handles the case where it is the only one.
                String paramStirng = qs.replace("&dlrdomain=" + remote, "").replace("dlrdomain=" + remote, "");
                StringBuilder sb = new StringBuilder();
                sb.append(u.getScheme()).append("://").append(remote);
                sb.append(u.getPath().replace("/dllocalimg", ""));
                if (!TextUtils.isEmpty(paramStirng)) {
                    sb.append("?").append(paramStirng);
                }
                ret = sb.toString();
            }
        }

        return ret;
    }

    public static boolean hasWeixinMarker(String html) {
        if (TextUtils.isEmpty(html)) {
            return false;
        }

        return html.contains("<!-- BEGIN_WEI_XIN_TOU_TIAO_END -->");
    }

    /**
     * 是否是本地服务加载的url
     */
    public static boolean isLocalhostUrl(String url) {
        // Checks only the prefix, so any port on localhost matches; null gives false.
        return url == null ? false : url.startsWith("http://localhost");
    }
}

/*
 * Times page loads in a web view and reports each one as a success or a failure. onPageStarted
 * records the URL and start time, onPageFinished reports success when the finished URL matches,
 * and failures come from onReceivedError or from navigation to one of two fixed error URLs, which
 * are charged to the page being tracked. Each report sends the same parameter map to EventTracker
 * and, JSON-encoded, to StatReporter, then clears the tracked URL.
 */
package com.evrovan.qudu.read;

import com.evrovan.qudu.app.QuduApplication;
import com.evrovan.qudu.base.EventTracker;
import com.evrovan.qudu.base.StatReporter;
import com.evrovan.qudu.base.widget.webview.CustomWebView;
import com.evrovan.qudu.offline.OfflineUrls;
import com.evrovan.qudu.utils.EncodeUtils;
import com.evrovan.qudu.utils.JsonUtils;
import com.evrovan.qudu.utils.Logger;

import java.util.HashMap;

public class WebViewLoadStats {
    /**
     * Starts as an empty string, not null, so the not-null checks pass before the first start;
     * after any report it is null until the next accepted start.
     */
    private String currentUrl = "";
    private long startTime;
    /**
     * Time of the last failure report; a page start within 10 ms of it is ignored so that it does
     * not begin a new measurement.
     */
    private long lastFailTime = 0;

    public void onPageStarted(String url) {
        if (CustomWebView.isAboutBlank(url)) {
            return;
        }
        // An error URL is charged to the page being tracked, with code -100 or -101, instead of
        // starting a new measurement.
        if (!hasNoCurrentUrl() && isErrorUrl(url)) {
            reportFailure(currentUrl, errorCodeOf(url), errorDescOf(url));
            return;
        }
        if (System.currentTimeMillis() - lastFailTime <= 10) {
            Logger.debug("webview ignore onPageStart url = " + url);
        } else {
            currentUrl = url;
            startTime = System.currentTimeMillis();
        }
    }

    public void onPageFinished(String url) {
        // Once a report has cleared the tracked URL nothing more is reported here, so each
        // accepted start gives at most one success.
        if (CustomWebView.isAboutBlank(url) || hasNoCurrentUrl()) {
            return;
        }
        if (!hasNoCurrentUrl() && isErrorUrl(url)) {
            reportFailure(currentUrl, errorCodeOf(url), errorDescOf(url));
            return;
        }
        // Finished events for other URLs are ignored and leave the measurement running.
        if (url.equals(currentUrl)) {
            reportSuccess(url);
        }
    }

    public void onReceivedError(String url, int errorCode, String description) {
        if (CustomWebView.isAboutBlank(url)) {
            return;
        }
        // Reports against the URL given rather than the tracked one, and clears the tracked state
        // like any other report.
        reportFailure(url, errorCode, description);
    }

    private void resetState() {
        currentUrl = null;
        startTime = -1;
    }

    private boolean hasNoCurrentUrl() {
        return currentUrl == null;
    }

    private static boolean isErrorUrl(String url) {
        return url.equals("http://locahost/404") || url.equals("http://locahost/transcode-server-failed");
    }

    /**
     * Gives -100 and -101 for the two error URLs; the shown callers pass only URLs for which
     * isErrorUrl is true.
     */
    private static int errorCodeOf(String url) {
        int errorCode;
        if (url.equals("http://locahost/404")) {
            errorCode = -100;
        } else if (url.equals("http://locahost/transcode-server-failed")) {
            errorCode = -101;
        } else {
            Logger.error("cannot reach here");
            errorCode = -9999;
        }
        return errorCode;
    }

    private static String errorDescOf(String url) {
        String errorDesc;
        if (url.equals("http://locahost/404")) {
            errorDesc = "Not Founded";
        } else if (url.equals("http://locahost/transcode-server-failed")) {
            errorDesc = "Transcode Server Error";
        } else {
            Logger.error("cannot reach here");
            errorDesc = "";
        }
        return errorDesc;
    }

    private void reportSuccess(String url) {
        // Duration runs from the last accepted page start.
        long duration = System.currentTimeMillis() - startTime;
        Logger.debug("Stat!!! webview success duration = " + duration + " url = " + url);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("url", url);
        params.put("http_success_flag", "1");
        params.put("http_use_localserver", OfflineUrls.isLocalhostUrl(url) ? "1" : "0");
        params.put("duration", duration + "");

        reportStats(params, duration);

        resetState();
    }

    private void reportFailure(String url, int errorCode, String description) {
        long duration = System.currentTimeMillis() - startTime;
        Logger.debug("Stat!!! webview failed duration = " + duration + " url = " + url + ", desc = " + description + ", errorCode = " + errorCode);

        // Recorded before reporting so that onPageStarted can ignore starts in the next 10 ms.
        lastFailTime = System.currentTimeMillis();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("url", url);
        params.put("http_success_flag", "0");
        params.put("http_use_localserver", OfflineUrls.isLocalhostUrl(url) ? "1" : "0");
        params.put("http_code", errorCode + "");
        params.put("http_desc", description);
        params.put("duration", duration + "");

        reportStats(params, duration);

        resetState();
    }

    /**
     * The same map goes out twice: to EventTracker with the duration, and as JSON passed through
     * EncodeUtils to StatReporter.
     */
    private void reportStats(HashMap<String, String> params, long duration) {
        EventTracker.trackDuration("app_webview_info", params, duration);

        String base64Data = EncodeUtils.encode("2", JsonUtils.toJson(params).toString());
        StatReporter.report(QuduApplication.getInstance(), "0", base64Data);
    }
}

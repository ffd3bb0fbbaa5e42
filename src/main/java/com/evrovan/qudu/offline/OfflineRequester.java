/*
 * Issues the network request for an article and turns its outcome into OfflineCallback calls. A
 * successful body is saved to the shared ArticleCache in a TaskRunner task before the callback
 * hears of it, and failures are sorted by dispatchError. The single instance comes from a holder
 * class that is loaded on first use.
 */
package com.evrovan.qudu.offline;

import android.content.Context;

import com.evrovan.qudu.base.net.FailedInfo;
import com.evrovan.qudu.base.net.Singleton;
import com.evrovan.qudu.utils.Logger;
import com.taltevel.common.async.TaskRunner;
import com.taltevel.common.async.http.TaskReference;
import com.taltevel.common.async.http.handler.ResponseHandler;

import org.apache.http.Header;

public class OfflineRequester {
    public static OfflineRequester getInstance() {
        return Holder.instance;
    }

    private OfflineRequester() {}

    /**
     * Returns the started request's handle. It returns null when the callback is null, or when
     * starting the request threw, in which case the callback has already received onError with an
     * empty result.
     */
    public TaskReference request(final Context context, final OfflineCallback callback, final String url, boolean highPriority) {

        if(callback == null) {
            return null;
        }

        ResponseHandler responseHandler = new ResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final String responseString) {

                // doWork stores the body before onFinished reports success, so a caller that
                // fetches again after the callback finds the article cached.
                TaskRunner.execute(new TaskRunner.SimpleTask() {

                    @Override
                    public void onFinished() {
                        callback.onSuccess(responseString, url);
                    }

                    @Override
                    public void doWork() {
                        storeContent(context, url, responseString);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Logger.e("offlineHttp", "url = " + url + " #responseString = " + responseString);
                dispatchError(statusCode, responseString, throwable, callback, url);
            }
        };

        TaskReference request = null;
        try {
            // High-priority requests go through post and the others through get, with the same
            // arguments.
            if(highPriority) {
                request = Singleton.getInstance().post(context, url, null, "", responseHandler);
            } else {
                request = Singleton.getInstance().get(context, url, null, "", responseHandler);
            }

        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(FailedInfo.unexpectedFailure(e), "", url);
        }

        return request;
    }

    private void storeContent(Context context, String url, String content) {

        OfflineProvider.getArticleCache().storeArticle(url, content);
        Logger.i("storePageContent, is cache  ? " + OfflineProvider.getArticleCache().isCached(url) + ", url = " + url);
    }

    /**
     * Picks the failure kind: a status of 400 or more is an HTTP failure; otherwise a non-null
     * throwable is a network failure. With neither, only a log line is written and the callback is
     * not called. Example: 404 gives httpFailure(404), while status 0 with an exception gives
     * networkFailure.
     */
    public static void dispatchError(int statusCode, String responseString, Throwable throwable, OfflineCallback callback, String url) {
        if(callback != null) {
            if(statusCode >= 400) {
                callback.onError(FailedInfo.httpFailure(statusCode), responseString, url);
            } else if(throwable != null) {
                callback.onError(FailedInfo.networkFailure(throwable), responseString, url);
            } else {
                Logger.e("statusCode <= 400 && throwable == null, is this a failure ?");
            }
        }
    }

    private static class Holder {
        static final OfflineRequester instance = new OfflineRequester();
    }
}

/*
 * Coordinates article downloads so that each identifier has at most one network request in flight.
 * fetch first asks the shared ArticleCache inside a TaskRunner task. A hit goes straight to the
 * caller; a miss goes to enqueue, which records the caller in pendingRequests under the identifier
 * and starts a request through OfflineRequester, with this object as that request's callback. When
 * the request ends, onSuccess or onError passes the result to every callback registered for the
 * identifier and then drops the entry. A pending low-priority request is cancelled and reissued
 * when a high-priority caller joins.
 */
package com.evrovan.qudu.offline;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.qudu.base.net.FailedInfo;
import com.evrovan.qudu.utils.Logger;
import com.taltevel.common.async.TaskRunner;
import com.taltevel.common.async.http.TaskReference;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 离线管理
 */
class OfflineManager implements OfflineCallback, OfflineFetcher {

    /**
     * Keyed by article identifier; an entry lives from the first cache miss until the request's
     * success or error callback removes it.
     */
    private HashMap<String, RequestEntry> pendingRequests = new HashMap<>(); // 用于管理网络请求的工具map

    public OfflineManager() {

    }

    private boolean removeRequest(String url)
    {
        if(pendingRequests != null && pendingRequests.containsKey(url))
        {
            pendingRequests.remove(url);
            return true;
        }
        return false;
    }

    // 拿到 url 对应的 callbacks
    private ArrayList<OfflineCallback> getCallbacks(String url)
    {
        // Returns the entry's own list rather than a copy, or null when no request is pending for
        // the url.
        return pendingRequests != null && pendingRequests.containsKey(url) ? pendingRequests.get(url).getCallbacks() : null;
    }

    @Override
    public void fetch(final Context context, String url, final boolean highPriority, final OfflineCallback callback) {
        //查看本地是否有缓存
        final String articleId = url;

        // The cache lookup runs in computeValue, and its Boolean result is handed to onReceive,
        // which chooses between serving the cache and downloading.
        TaskRunner.execute(new TaskRunner.ValueTask() {

            @Override
            public void onReceive(Object v) {

                onCacheChecked((Boolean)v);
            }

            @Override
            public Object computeValue() {

                return checkCached();
            }

            public Boolean checkCached() {

                return OfflineProvider.getArticleCache().isCached(articleId);
            }

            public void onCacheChecked(Boolean cached) {

                // A hit answers the caller at once with the stored article and never touches
                // pendingRequests.
                if(cached) {
                    Logger.e("offlineHttp", "url = " + articleId + " is cached! no download!");

                    if(callback != null) {
                        callback.onSuccess(OfflineProvider.getArticleCache().getArticle(articleId), articleId);
                    }
                } else {
                    // cache check 完成才发起http请求
                    enqueue(context, articleId, highPriority, callback);
                }
            }
        });
    }

    // 添加新的请求
    private synchronized void enqueue(Context context, String articleId, boolean highPriority, OfflineCallback callback)
    {
        // A request for this identifier is already pending, so the caller joins it instead of
        // starting a second download.
        if (pendingRequests.containsKey(articleId))
        {
            Logger.d("offlineHttp", "url = " + articleId + " #mOfflineNewsCallBackMap.containsKey!");
            RequestEntry requestEntry = pendingRequests.get(articleId);

            ArrayList<OfflineCallback> callbacks = requestEntry.callbacks;
            if (callbacks == null)
            {
                callbacks = new ArrayList<>();
            }

            // A callback that asks again only has an effect when it raises the priority; otherwise
            // the method returns and no request is sent.
            if (callbacks.contains(callback))
            {
                Logger.d("offlineHttp", "url = " + articleId + " #callbacks.contains(callback)!");

                if(!upgradePriority(requestEntry, highPriority))
                {
                    Logger.d("offlineHttp", "url = " + articleId + " #do not change priority!");
                    return;
                }
            }
            else
            {
                Logger.d("offlineHttp", "url = " + articleId + " #callbacks.add(callback)!");
                callbacks.add(callback);

                // A newly joined caller can also raise the priority, which cancels the running
                // request so that the check below reissues it.
                upgradePriority(requestEntry, highPriority);
            }
        }
        else
        {
            Logger.d("offlineHttp", "url = " + articleId + " #mOfflineNewsCallBackMap do not containskKey!");

            ArrayList<OfflineCallback> callbacks = new ArrayList<>();
            callbacks.add(callback);

            RequestEntry requestEntry = new RequestEntry();
            requestEntry.setRequest(null);
            requestEntry.setCallbacks(callbacks);
            requestEntry.setHighPriority(highPriority);

            pendingRequests.put(articleId, requestEntry);
        }

        // The request slot is null either for a brand-new entry or after upgradePriority cleared
        // it. Example: fetch(id, false) issues a request with highPriority false; a later
        // fetch(id, true) makes upgradePriority cancel it, so this line issues a new request with
        // highPriority true.
        if (pendingRequests.get(articleId).getRequest() == null) {
            Logger.d("offlineHttp", "url = " + articleId + " #should send request!");
            pendingRequests.get(articleId).setRequest(OfflineRequester.getInstance().request(context, this, articleId, highPriority));
        }
    }

    /**
     * Priority only ever moves from low to high: the request is cancelled, the slot is cleared and
     * true is returned. Otherwise nothing changes and the method returns false.
     */
    private boolean upgradePriority(RequestEntry requestEntry, boolean highPriority)
    {
        if(!requestEntry.isHighPriority() && highPriority)
        {
            requestEntry.getRequest().cancelTask(true);
            requestEntry.setRequest(null);
            requestEntry.setHighPriority(highPriority);
            return true;
        }
        return false;
    }

    @Override
    public void onSuccess(String result, String articleId) {

        // An empty identifier cannot be matched to an entry, so it is only logged and no callback
        // runs.
        if(TextUtils.isEmpty(articleId))
        {
            Logger.d("offlineHttp", "url is null or length is 0");
        }
        else
        {

            // Every caller that joined the pending request gets the same result. The entry is then
            // removed, so the next fetch for this identifier starts again with a cache check.
            ArrayList<OfflineCallback> callbacks = getCallbacks(articleId);

            if(callbacks != null && callbacks.size() > 0)
            {
                for(OfflineCallback callback : callbacks)
                {
                    if(callback != null)
                    {
                        callback.onSuccess(result, articleId);
                    }
                }
            }

            removeRequest(articleId);
        }
    }

    @Override
    public void onError(FailedInfo failedInfo, String result, String articleId) {

        if(TextUtils.isEmpty(articleId))
        {
            Logger.e("offlineHttp", "url is null or length is 0");
        }
        else
        {

            ArrayList<OfflineCallback> callbacks = getCallbacks(articleId);

            if(callbacks != null && callbacks.size() > 0)
            {
                for(OfflineCallback callback : callbacks)
                {
                    if(callback != null)
                    {
                        callback.onError(failedInfo, result, articleId);
                    }
                }
            }


            removeRequest(articleId);
        }
    }

    /**
     * Per-identifier bookkeeping: the running request handle, the callers waiting on it, and
     * whether the request was issued as high priority.
     */
    private class RequestEntry {
        private TaskReference request = null; // 请求（下载）
        private ArrayList<OfflineCallback> callbacks = null;
        private boolean highPriority = false;

        public TaskReference getRequest() {
            return request;
        }

        public void setRequest(TaskReference request) {
            this.request = request;
        }

        public ArrayList<OfflineCallback> getCallbacks() {
            return callbacks;
        }

        public void setCallbacks(ArrayList<OfflineCallback> callbacks) {
            this.callbacks = callbacks;
        }

        public boolean isHighPriority() {
            return highPriority;
        }

        public void setHighPriority(boolean highPriority) {
            this.highPriority = highPriority;
        }
    }
}

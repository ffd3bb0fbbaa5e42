/*
 * Defines how a channel's article list is loaded: fetchReadList reads locally stored items and
 * answers asynchronously through ResultCallback, while refreshReadList and loadMoreReadList go to
 * the network and report through their own callbacks. The three flags let callers avoid
 * overlapping requests, and saveState and restoreState carry loader state across a Bundle.
 */
package com.evrovan.qudu.read;

import android.os.Bundle;

import com.evrovan.qudu.read.model.BaseArticleEntity;
import com.evrovan.qudu.read.model.ChannelEntity;

import java.util.ArrayList;
import java.util.List;

public interface ReadListLoader {
    void fetchReadList(List<BaseArticleEntity> currentList, ChannelEntity channel, ResultCallback callback);

    void refreshReadList(List<BaseArticleEntity> currentList, ChannelEntity channel, RefreshCallback callback);

    void loadMoreReadList(List<BaseArticleEntity> currentList, ChannelEntity channel, LoadMoreCallback callback);

    boolean hasMoreData();

    boolean isRefreshing();

    boolean isLoadingMore();

    void saveState(Bundle outState);

    void restoreState(Bundle savedInstanceState);

    // 本地取数据，是异步操作，需要callback
    interface ResultCallback {
        void onResult(ArrayList<BaseArticleEntity> localList);
    }

    // 请求网络取数据，结果直接xxxCallback
    interface RefreshCallback {
        void onRefreshed(int fetchedSize, boolean isContinuous);

        void onNoNewData();

        void onRefreshFailed();
    }

    interface LoadMoreCallback {
        void onLoadError(int errorEventCode);

        void onMoreLoaded(int eventCode);

        void onMoreLoadedFromServer();
    }
}

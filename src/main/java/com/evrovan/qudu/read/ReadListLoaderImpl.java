/*
 * Loads a channel's article list by combining rows stored through WeixinNewsDao with network pages
 * from the topic-data service. refreshReadList asks the server for newer items anchored on the
 * list's second item; loadMoreReadList first runs fetchReadList to read stored rows after the last
 * item and uses them when they continue the same stream, otherwise loadMoreFromServer asks the
 * server and falls back to those rows. For non-special channels each network response is written
 * back to storage in onComplete, and firstStreamId, set during local reads, links the local and
 * server decisions. The refreshing and loadingMore flags drop calls made while a request of the
 * same kind runs.
 */
package com.evrovan.qudu.read;

import android.content.Context;
import android.os.Bundle;

import com.evrovan.qudu.base.EventTracker;
import com.evrovan.qudu.base.net.Callback;
import com.evrovan.qudu.base.net.FailedInfo;
import com.evrovan.qudu.base.net.api.ApiFactory;
import com.evrovan.qudu.read.dao.WeixinNewsDao;
import com.evrovan.qudu.read.model.BaseArticleEntity;
import com.evrovan.qudu.read.model.ChannelEntity;
import com.evrovan.qudu.read.model.NewsEntity;
import com.evrovan.qudu.read.model.NewsTag;
import com.evrovan.qudu.read.model.TopicDataEntity;
import com.evrovan.qudu.read.model.Vote;
import com.evrovan.qudu.utils.ListMergeUtils;
import com.evrovan.qudu.utils.Logger;
import com.taltevel.common.async.TaskRunner;
import com.taltevel.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class ReadListLoaderImpl implements ReadListLoader {
    private final Context context;
    /**
     * Stream id of the first stored row from the latest local read, or -1 when that read found
     * none; loadMoreReadList compares it with the list's last item and loadMoreFromServer sends it
     * as the reference id.
     */
    private int firstStreamId = -1;
    private boolean loadingMore = false;
    private boolean refreshing = false;
    /**
     * Set true when a server load-more starts; cleared by a refresh, or when a load-more page
     * comes back empty and the local fallback also fails.
     */
    private boolean hasMore = false;

    public ReadListLoaderImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean hasMoreData() {
        return hasMore;
    }

    @Override
    public boolean isRefreshing() {
        return refreshing;
    }

    @Override
    public boolean isLoadingMore() {
        return loadingMore;
    }

    private void logItemExposure(NewsEntity news) {
        // Only types 3 and 1 have exposure events; items of any other type are not tracked here.
        if (news.getType() == 3) {
            EventTracker.trackWithParam("list_bigpic_show", "channel_name", news.getChannelName());
        } else if (news.getType() == 1) {
            EventTracker.trackWithParam("list_smallpic_show", "channel_name", news.getChannelName());
        }
    }

    private void logListExposure(List<BaseArticleEntity> itemsToMerge, ChannelEntity channel) {
        for (BaseArticleEntity baseItem : itemsToMerge) {
            if (baseItem instanceof Vote) {
                EventTracker.trackWithParam("list_vote_show", "channel_name", channel.getName());
            } else if (baseItem instanceof NewsEntity) {
                NewsEntity news = (NewsEntity) baseItem;
                if (NewsTag.hasTag(news)) {
                    EventTracker.track("list_label_show");
                }
                logItemExposure(news);
            }
        }
    }

    @Override
    public void refreshReadList(final List<BaseArticleEntity> currentList, final ChannelEntity channel, final RefreshCallback callback) {
        if (refreshing) {
            return;
        }
        hasMore = false;

        // 以列表第二条的streamId为刷新参照，没有时取数据库中的记录
        int refId = 0;
        if (currentList != null && currentList.size() > 1 && currentList.get(1) != null) {
            refId = currentList.get(1).getStreamId();
        } else {
            refId = WeixinNewsDao.getLastRefId(channel);
        }
        // Set before the request and cleared in onSuccess and onFailure, so a refresh called while
        // this one runs returns at the check above with no callback.
        refreshing = true;
        // Request type 1 with publish time "0" and stream id -1, anchored only by refId.
        ApiFactory.getService().loadTopicData(context, 1, "0", channel, false, -1, refId, new Callback<TopicDataEntity>() {
            @Override
            public void onComplete(TopicDataEntity data) {
                handleResponse(data, channel);
            }

            @Override
            public void onSuccess(TopicDataEntity data) {
                refreshing = false;

                // At most 16 items are logged, counted and merged, although handleResponse stores
                // the full response.
                List<BaseArticleEntity> dataList = extractItems(data);
                logListExposure(dataList, channel);

                int refreshedCount = dataList.size();
                if (refreshedCount > 0) {
                    boolean isContinuous = isContinuous(currentList, dataList);
                    // A gap between the new items and the old list drops the old items, so the
                    // list becomes just the refreshed batch.
                    if (!isContinuous) {
                        currentList.clear();
                    }

                    if (ListMergeUtils.merge(currentList, dataList, false)) {
                        callback.onRefreshed(refreshedCount, isContinuous);
                    } else {
                        Logger.error("cannot reach here, 下拉数据 merge后没有变化");
                        callback.onNoNewData();
                    }
                } else {
                    callback.onNoNewData();
                }
            }

            @Override
            public void onFailure(FailedInfo failedInfo) {
                refreshing = false;
                callback.onRefreshFailed();
            }
        });
    }

    /**
     * True when the current list is null or has at most one item, or when its second item and the
     * last fetched item share a stream id. Example: current stream ids [9, 7, 7] with fetched [12,
     * 10, 7] is continuous; fetched [12, 10] is not.
     */
    private boolean isContinuous(List<BaseArticleEntity> currentList, List<BaseArticleEntity> dataList) {
        return currentList == null || currentList.size() <= 1 || currentList.get(1).getStreamId() == dataList.get(dataList.size() - 1).getStreamId();
    }

    @Override
    public void loadMoreReadList(final List<BaseArticleEntity> currentList, final ChannelEntity channel, final LoadMoreCallback callback) {
        if (loadingMore) {
            return;
        }

        // Cleared on every path that ends this load: the empty-list case and the local merge
        // below, or the success and failure handlers in loadMoreFromServer.
        loadingMore = true;

        // 需要先拿着上拉加载的第一条取本地数据
        // 1. 如果从数据库能取到数据，从数据库取
        // 2. 如果数据库也取不到，从网络取
        fetchReadList(currentList, channel, new ResultCallback() {
            @Override
            public void onResult(ArrayList<BaseArticleEntity> localList) {
                // An empty list produces no callback at all; only the flag is reset.
                if (CollectionUtils.isEmpty(currentList)) {
                    Logger.error("cannot reach here");
                    loadingMore = false;
                    return;
                }
                int lastIndex = currentList.size() - 1;
                int lastStreamId = currentList.get(lastIndex).getStreamId();
                // fetchReadList has already set firstStreamId from the head of the rows it read,
                // so equality means the stored rows continue the stream of the list's last item.
                // Example: last item at stream 5 with stored rows starting at stream 5 merges them
                // locally with event code 1; rows starting at stream 8, or no rows, go to the
                // server. A failed local merge also goes to the server.
                boolean shouldLoadMoreFromServer = (firstStreamId != lastStreamId || !CollectionUtils.isNotEmpty(localList));
                if (!shouldLoadMoreFromServer && ListMergeUtils.merge(currentList, localList, true)) {
                    callback.onMoreLoaded(1);
                    loadingMore = false;
                } else {
                    loadMoreFromServer(currentList, localList, channel, callback);
                }
            }
        });
    }

    private void loadMoreFromServer(final List<BaseArticleEntity> currentList, final ArrayList<BaseArticleEntity> localList,
                                    final ChannelEntity channel, final LoadMoreCallback callback) {
        // The last item's publish time and stream id anchor the next page, requested as type 2.
        final String requestPubTime = currentList.get(currentList.size() - 1).getPubTime();
        final int requestStreamId = currentList.get(currentList.size() - 1).getStreamId();

        // Stays true after a network failure; only an empty page with no usable local fallback
        // clears it.
        hasMore = true;

        ApiFactory.getService().loadTopicData(context, 2, requestPubTime, channel, false, requestStreamId, firstStreamId, new Callback<TopicDataEntity>() {
            @Override
            public void onComplete(TopicDataEntity data) {
                handleResponse(data, channel);
            }

            @Override
            public void onSuccess(TopicDataEntity data) {
                loadingMore = false;
                List<BaseArticleEntity> dataList = extractItems(data);
                // Event code 2 reports a non-empty page that merge did not add to the list.
                if (dataList.size() > 0) {
                    boolean merged = ListMergeUtils.merge(currentList, dataList, true);
                    if (merged) {
                        callback.onMoreLoadedFromServer();
                    } else {
                        callback.onLoadError(2);
                    }
                } else {
                    // For an empty page, stored rows are tried with code 1 for failure and 2 for
                    // success.
                    if (!applyFallback(1, 2)) {
                        hasMore = false;
                    }
                }
            }

            @Override
            public void onFailure(FailedInfo failedInfo) {
                loadingMore = false;

                // On network failure stored rows are tried, with code 3 for either outcome, and
                // hasMore is left as it is.
                applyFallback(3, 3);
            }

            // 网络没有数据时，尝试用本地数据补上
            boolean applyFallback(int errorEventCode, int successEventCode) {
                // Each path calls exactly one of onMoreLoaded or onLoadError, and the result is
                // true only when stored rows existed and merged.
                boolean applied;
                if (CollectionUtils.isEmpty(localList)) {
                    callback.onLoadError(errorEventCode);
                    applied = false;
                } else {
                    boolean merged = ListMergeUtils.merge(currentList, localList, true);
                    if (merged) {
                        callback.onMoreLoaded(successEventCode);
                        applied = true;
                    } else {
                        callback.onLoadError(errorEventCode);
                        applied = false;
                    }
                }
                return applied;
            }
        });
    }

    @Override
    public void fetchReadList(final List<BaseArticleEntity> currentList, final ChannelEntity channel, final ResultCallback callback) {
        // Special channels skip storage and answer synchronously with null, which sends
        // loadMoreReadList to the server and leaves firstStreamId untouched.
        if (channel.isSpecial()) {
            callback.onResult(null);
        } else {
            // computeValue produces the rows and onReceive hands them to the callback; the cast
            // relies on computeValue returning queryList's ArrayList.
            TaskRunner.execute(new TaskRunner.ValueTask() {
                @Override
                public void onReceive(Object data) {
                    //noinspection unchecked
                    deliver((ArrayList<BaseArticleEntity>) data);
                }

                @Override
                public Object computeValue() {
                    return queryList();
                }

                public ArrayList<BaseArticleEntity> queryList() {
                    ArrayList<BaseArticleEntity> dbList;
                    // An empty list reads from the start with an empty key; otherwise reading
                    // continues after the last item's key.
                    if (currentList.isEmpty()) {
                        dbList = WeixinNewsDao.queryNews(channel, "", true);
                    } else {
                        String lastKey = lastItemKey(currentList);
                        dbList = WeixinNewsDao.queryNews(channel, lastKey, false);
                    }
                    // Trimming also records firstStreamId, before the result reaches the callback.
                    dbList = keepSameStreamHead(dbList);
                    return dbList;
                }

                public void deliver(ArrayList<BaseArticleEntity> list) {
                    callback.onResult(list);
                }

                private String lastItemKey(List<BaseArticleEntity> listcur) {
                    String key;
                    // Items of channel 41 are keyed by vote id and must be Vote instances, or the
                    // cast throws ClassCastException; other channels use the item's link.
                    if (channel.getId() != 41) {
                        key = listcur.get(listcur.size() - 1).getLink();
                    } else {
                        Vote vote = (Vote) (listcur.get(listcur.size() - 1));
                        key = vote.getVoteId();
                    }
                    return key;
                }
            });
        }
    }

    /**
     * Keeps only the leading run of rows sharing the first row's stream id and records that id in
     * firstStreamId. Example: stream ids [7, 7, 7, 4, 7] keep the first three and set
     * firstStreamId to 7; a null or empty source gives an empty list and -1.
     */
    private ArrayList<BaseArticleEntity> keepSameStreamHead(ArrayList<BaseArticleEntity> source) {
        final ArrayList<BaseArticleEntity> result = new ArrayList<>();

        int streamId = -1;
        if (CollectionUtils.isNotEmpty(source)) {
            int size = source.size();
            for (int i = 0; i < size; i++) {
                if(i == 0) {
                    streamId = source.get(i).getStreamId();
                    result.add(source.get(i));
                    firstStreamId = streamId;       // 这里添加记录头部streamid的逻辑
                }
                else if (streamId ==  source.get(i).getStreamId()) {
                    result.add(source.get(i));
                }
                else {
                    break;
                }
            }
        } else {
            firstStreamId = -1;
        }
        return result;
    }

    /**
     * Returns a subList view of the response's list, capped at 16 items: 20 articles give the
     * first 16, 5 give all 5. The response's article list must be non-null.
     */
    private List<BaseArticleEntity> extractItems(TopicDataEntity data) {
        int maxCount = 16;
        List<BaseArticleEntity> all = data.getArticles();

        // 一次处理列表数量不能超过maxCount
        return all.subList(0, Math.min(maxCount, all.size()));
    }

    @Override
    public void saveState(Bundle outState) {
        // Only firstStreamId and hasMore are saved; refreshing and loadingMore start false again
        // in a new loader.
        outState.putInt("dbfirstStreamId", firstStreamId);
        outState.putBoolean("isGetMoreDataFromBottom", hasMore);
    }

    /**
     * Stores every returned article, uncapped; special channels and empty responses are not
     * stored.
     */
    private void handleResponse(TopicDataEntity data, ChannelEntity channel) {
        // normal channel. handle news & vote
        List<BaseArticleEntity> dataList = data.getArticles();
        if (!channel.isSpecial() && CollectionUtils.isNotEmpty(dataList)) {
            WeixinNewsDao.saveNews(dataList, channel);
        }
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // Bundle getters return false and 0 for missing keys, so a Bundle without these entries
        // restores hasMore false and firstStreamId 0, not -1.
        hasMore = savedInstanceState.getBoolean("isGetMoreDataFromBottom");
        firstStreamId = savedInstanceState.getInt("dbfirstStreamId");
    }
}

/*
 * Shows one reading channel's article list with pull-to-refresh, paged loading, an optional ad
 * header and a short in-list result toast. onCreate must run before onCreateView: it reads the
 * channel from the arguments and sets up the loader. onCreateView builds the views and fills
 * mNewsList from the ReadChannelManager cache or from the loader. Pull-down goes through
 * loadPullDownData, pull-up through loadPullUpData, and their success callbacks go through
 * setLoadDataSuccessedUI, which writes mNewsList back into the cache under the channel key and
 * rebinds the adapter. Separately, setUserVisibleHint, onPause and onResume time how long the page
 * is visible and send that time as a tracking event.
 */
package com.evrovan.qudu.read.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.evrovan.qudu.R;
import com.evrovan.qudu.config.AdItem;
import com.evrovan.qudu.config.AdManager;
import com.evrovan.qudu.app.BaseFragment;
import com.evrovan.qudu.app.DeviceIdentity;
import com.evrovan.qudu.base.EventTracker;
import com.evrovan.qudu.base.ListFooterView;
import com.evrovan.qudu.base.LoginStateFlag;
import com.evrovan.qudu.base.database.ArticleDao;
import com.evrovan.qudu.base.scheme.QuduScheme;
import com.evrovan.qudu.base.scheme.SchemeFactory;
import com.evrovan.qudu.base.scheme.SchemeIntent;
import com.evrovan.qudu.base.widget.LoadingView;
import com.evrovan.qudu.base.widget.NetErrorView;
import com.evrovan.qudu.base.widget.ptr.PullToRefreshBase;
import com.evrovan.qudu.base.widget.ptr.PullToRefreshListView;
import com.evrovan.qudu.offline.OfflineProvider;
import com.evrovan.qudu.read.ReadChannelManager;
import com.evrovan.qudu.read.ReadEntrance;
import com.evrovan.qudu.read.ReadItemCache;
import com.evrovan.qudu.read.ReadListLoader;
import com.evrovan.qudu.read.ReadListLoaderFactory;
import com.evrovan.qudu.read.activity.ReadDetailActivity;
import com.evrovan.qudu.read.adapter.NewsAdapter;
import com.evrovan.qudu.read.dao.WeixinChannelDao;
import com.evrovan.qudu.read.dao.WeixinNewsDao;
import com.evrovan.qudu.read.model.BaseArticleEntity;
import com.evrovan.qudu.read.model.ChannelEntity;
import com.evrovan.qudu.read.model.NewsEntity;
import com.evrovan.qudu.read.model.SubjectArticleEntity;
import com.evrovan.qudu.read.model.SubjectInfo;
import com.evrovan.qudu.utils.ListMergeUtils;
import com.evrovan.qudu.utils.Logger;
import com.evrovan.widget.SImageView;
import com.evrovan.widget.SListView;
import com.evrovan.widget.STextView;
import com.taltevel.common.async.TaskRunner;
import com.taltevel.common.util.CollectionUtils;
import com.taltevel.common.util.NetworkUtil2;
import com.taltevel.common.imagecache.RecyclingImageView;
import com.taltevel.common.imagecache.ImageFetcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Function: 阅读频道界面
 */
public class ReadNewsFragment extends BaseFragment {

    /**
     * Argument key under which newInstance stores the Serializable ChannelEntity and onCreate
     * reads it back.
     */
    public static final String KEY_CHANNELENTITY = "channelEntity";
    public static final int REQUEST_CODE_READCHANNEL = 2;
    /**
     * One 3000 ms value serves two purposes: how long the result toast stays up, and the minimum
     * gap between two accepted pull-down refreshes in checkIfPullDownTooFast.
     */
    public static final int DELAY_TIME_3000 = 3000;
    /**
     * Bundle key for mIsInitDataFromNet, so a recreated fragment knows whether a network refresh
     * already succeeded.
     */
    private static final String KEY_ISINITDATAFROMNET = "isInitDataFromNet";


    /**
     * Start of the current visible period in ms; 0 means no period is running, and
     * statDuration(false) resets it to 0 after reporting.
     */
    private long mLastShowTimeAnchorInMillis;
    // Timing that onPause ended, to start again on resume
    private boolean mResumeTiming;

    /**
     * Kept apart from mHandler because showRefreshResultToast clears every message on mHandler, so
     * a runnable posted there could be dropped by any toast shown before it runs.
     */
    private final Handler mPullDownHandler = new Handler();

    // 视图显示
    private static final int VIEW_LOADING = 0;
    /**
     * Values accepted by showView; any other value leaves every view as it is.
     */
    private static final int VIEW_FAILED = 1;
    private static final int VIEW_CONTENT = 2;

    /**
     * Host activity set in onAttach; used for resources, colors, animation loading, prefetching
     * and starting the detail screen.
     */
    private Activity mMainActivity;

    // 数据
    private ReadListLoader mDataLoader;
    private ReadChannelManager mDataCenter;

    /**
     * Becomes true after the first successful pull-down; while false, every loader result in
     * initListDataIfEmpty starts a refresh. Saved and restored with instance state.
     */
    private boolean mIsInitDataFromNet = false;
    /**
     * Time of the last pull-down that was let through; checkIfPullDownTooFast compares against it.
     */
    private long mLastRefreshTime;
    /**
     * The list on screen. It is reassigned in initListDataIfEmpty and on replaceList refreshes,
     * and this same object is handed to the loader, the adapter and the data center.
     */
    private List<BaseArticleEntity> mNewsList;

    /**
     * Channel shown by this fragment; its key indexes the data center cache, and its primary,
     * special and sub-channel flags choose the ad header, list replacement and error styles.
     */
    private ChannelEntity mChannelEntity = null;

    // 组件
    private View mLayoutView;
    private PullToRefreshListView mRefreshView;
    private SListView mLvNews;
    private NewsAdapter mAdapter;
    private STextView mStatusHintView;
    private ListFooterView mListFooter;
    private Animation mTvRefreshAnim;
    private LoadingView mWidgetLoadingView;
    private NetErrorView mWidgetFailedView;

    /**
     * Number of list headers before the first data row. It starts at 1, rises in addListHeader and
     * falls when the ad is closed; downloadCurrentViewItemData subtracts it to turn list positions
     * into mNewsList indices.
     */
    private int mListHeaderCount = 1;

    /**
     * Runs only the delayed hide of the result toast; each new toast empties its queue first.
     */
    private final Handler mHandler = new Handler();

    /**
     * 创建阅读频道界面
     */
    public static ReadNewsFragment newInstance(ChannelEntity channelEntity) {
        // The channel travels in the arguments Bundle, which the framework keeps across fragment
        // recreation, so onCreate can read it again.
        ReadNewsFragment fragment = new ReadNewsFragment();

        Bundle args = new Bundle();
        args.putSerializable(KEY_CHANNELENTITY, channelEntity);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Needs mMainActivity, so it only works after onAttach; the animation is replayed on each
     * toast.
     */
    private void initAnimation() {
        mTvRefreshAnim = AnimationUtils.loadAnimation(mMainActivity, R.anim.read_list_toast_show);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mMainActivity = activity;
    }

    @Override
    public void onCreate(Bundle savInstanseState) {
        Logger.debug("ReadNewsFragment -> onCreate.");

        // Loader and data center are set up before super.onCreate, since the restore step below
        // already uses the loader.
        mDataLoader = ReadListLoaderFactory.create(getActivity());
        mDataCenter = ReadChannelManager.getInstance();

        mNewsList = new ArrayList<BaseArticleEntity>();
        Bundle args = getArguments();
        if (null != args && args.containsKey(KEY_CHANNELENTITY)) {
            mChannelEntity = (ChannelEntity) args.getSerializable(KEY_CHANNELENTITY);
        }

        // On recreation, this restores the flag and lets the loader restore its own state from the
        // keys onSaveInstanceState wrote.
        if (null != savInstanseState) {
            mIsInitDataFromNet = savInstanseState.getBoolean(KEY_ISINITDATAFROMNET);
            mDataLoader.restoreState(savInstanseState);
        }

        super.onCreate(savInstanseState);
    }

    @Override
    public void onStart() {
        super.onStart();

        Logger.debug(mChannelEntity.getName());
        // Rebinds the adapter on every start, so changes made to mNewsList while the fragment was
        // stopped become visible.
        mAdapter.setList(mNewsList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(mChannelEntity.getName());

        // initView must come first: initListDataIfEmpty uses mAdapter, mRefreshView and the views
        // that showView toggles.
        initView(inflater);
        initListDataIfEmpty();

        return mLayoutView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Each visibility change starts or ends a timing period; statDuration touches no views, so
        // it is fine before onCreateView.
        statDuration(isVisibleToUser);
    }

    /**
     * Passing true stamps the start time; passing false, while a period is running, reports the
     * elapsed time. For example, a start of 10000 and a hide at 25500 send duration "15500" and
     * reset the anchor to 0, so a second hide sends nothing.
     */
    private void statDuration(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            if (null == mChannelEntity) return;
            mLastShowTimeAnchorInMillis = System.currentTimeMillis();
            Logger.debug(mChannelEntity.getName() + " is visible to user, start timing.");
        } else {
            // A hide with no running period is ignored, whether no show came before it or an
            // earlier hide already reported.
            if (null == mChannelEntity || 0 >= mLastShowTimeAnchorInMillis) return;

            // 证明可见变成了不可见
            long timeDuration = System.currentTimeMillis() - mLastShowTimeAnchorInMillis;
            mLastShowTimeAnchorInMillis = 0;

            Logger.debug(mChannelEntity.getName() + " is not visible to user. show time duration : " + timeDuration);
            HashMap<String, String> durationStat = new HashMap<String, String>();
            durationStat.put("channel_name", mChannelEntity.getName());
            // The map holds only strings, so the duration is turned into text by concatenation.
            durationStat.put("duration", "" + timeDuration);
            durationStat.put("user_id", DeviceIdentity.getDeviceIdentifier());
            EventTracker.trackEvent("home_channel_time", durationStat);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from an article marked "not interested": drop it from this channel.
        removeUninterestedNews();

        Logger.debug(mChannelEntity.getName());
        // getUserVisibleHint keeps a page that paused while visible from restarting its timer if
        // it resumes after the user has moved to another page.
        if (mResumeTiming && getUserVisibleHint()) {
            statDuration(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Logger.debug(mChannelEntity.getName());

        // Pausing ends the visible period too, so time in the background is not counted. Resume
        // starts it again.
        mResumeTiming = mLastShowTimeAnchorInMillis > 0;
        // mResumeTiming is set on the line above before this call, because statDuration(false)
        // zeroes the anchor it reads.
        statDuration(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Pairs with the restore in onCreate; the loader writes its own keys into the same Bundle.
        outState.putBoolean(KEY_ISINITDATAFROMNET, mIsInitDataFromNet);
        mDataLoader.saveState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initView(LayoutInflater inflater) {
        // Inflated with no parent; this root is what onCreateView returns.
        mLayoutView = inflater.inflate(R.layout.fragment_read_news, null);
        // The list must exist before the ad header and footer, since both are attached to mLvNews.
        initList(inflater);
        addADHeader(inflater);
        initListFooterView(inflater);

        initAnimation();

        mStatusHintView = (STextView) mLayoutView.findViewById(R.id.tv_read_list_refersh_result);

        mWidgetLoadingView = (LoadingView) mLayoutView.findViewById(R.id.loadingview_read_list_news);
        mWidgetFailedView = (NetErrorView) mLayoutView.findViewById(R.id.failedview_read_list_news);

        // Retry reloads, except on a sub-channel whose error view shows the no-city-data style;
        // there the click does nothing.
        mWidgetFailedView.setOnRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mChannelEntity.isSubChannel() ||
                        mWidgetFailedView.getStyle() != NetErrorView.STYLE_NO_CITY_CHANNEL_DATA) {
                    loadPullDownData();
                }
            }
        });

        // The fragment starts on the loading view until data arrives or a load fails.
        showView(VIEW_LOADING);
    }

    public void showRefreshResultToast(int strResId, boolean isNormal) {
        showRefreshResultToast(mMainActivity.getResources().getString(strResId), isNormal);
    }

    public void showRefreshResultToast(int strResId, boolean isNormal, ChannelEntity channelEntity) {
        showRefreshResultToast(mMainActivity.getResources().getString(strResId), isNormal, channelEntity);
    }

    /**
     * @param resultString 刷新结果文字
     */
    public void showRefreshResultToast(String resultString, boolean isNormal) {
        // Without a channel argument, the fragment's own channel is used, which passes the check
        // below whenever mChannelEntity is set.
        showRefreshResultToast(resultString, isNormal, mChannelEntity);
    }

    /**
     * @param resultString 刷新结果文字
     */
    public void showRefreshResultToast(String resultString, boolean isNormal, ChannelEntity channelEntity) {
        // A detached fragment shows no toast and only logs.
        if (!isAdded() || null == getActivity()) {
            Logger.error("isAdded = " + isAdded());
            return;
        }

        // A call that names a channel is skipped when this fragment has none; calls with a null
        // channel still proceed.
        if (null != channelEntity && null == mChannelEntity) {
            return;
        }

        // Clears the previous state and animation so that a repeated toast plays its entrance
        // again. Every call drops the earlier toast's pending hide and posts its own 3000 ms later.
        invisibleResultToast();
        mStatusHintView.clearAnimation();

        mStatusHintView.setText(resultString);

        // isNormal picks the prompt colors for success or no-update messages; otherwise the error
        // colors are used.
        if (isNormal) {
            mStatusHintView.setBackgroundColor(mMainActivity.getResources().getColor(R.color.home_prompt_box_bg01));
            mStatusHintView.setTextColor(mMainActivity.getResources().getColor(R.color.text_6b5c00));
        } else {
            mStatusHintView.setBackgroundColor(mMainActivity.getResources().getColor(R.color.home_prompt_box_bg02));
            mStatusHintView.setTextColor(mMainActivity.getResources().getColor(R.color.text_ffffff));
        }

        mStatusHintView.setVisibility(View.VISIBLE);
        mStatusHintView.startAnimation(mTvRefreshAnim);

        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                invisibleResultToast();
            }
        }, DELAY_TIME_3000);
    }

    /**
     * INVISIBLE rather than GONE, so the hint keeps its layout space and the list does not shift
     * when it hides.
     */
    private void invisibleResultToast() {
        mStatusHintView.setVisibility(View.INVISIBLE);
    }

    private void initList(LayoutInflater inflater) {
        mRefreshView = (PullToRefreshListView) mLayoutView.findViewById(R.id.ptr_read_list_news);
        mLvNews = mRefreshView.getRefreshableView();

        // Clears any refreshing state the widget may show before listeners are attached.
        mRefreshView.onRefreshComplete();

        // The adapter starts empty; initListDataIfEmpty, the load callbacks and onStart give it
        // the real list.
        mAdapter = new NewsAdapter(getActivity(), new ArrayList<BaseArticleEntity>(), mChannelEntity);
        mLvNews.setAdapter(mAdapter);

        mRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<SListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<SListView> refreshView) {
                EventTracker.trackEventWithParam("list_refresh_down", "channel_name", mChannelEntity.getName());
                // A pull made while a refresh or page load is running is ended at once, so only
                // one loader request runs at a time.
                if (mDataLoader.isRefreshing() || mDataLoader.isLoadingMore()) {
                    mRefreshView.onRefreshComplete();
                    return;
                }
                loadPullDownData();
            }
        });

        mRefreshView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // 当前有分页加载在进行中的话，则都先暂停，以正在进行的分页加载为优先
                if (!mDataLoader.isLoadingMore()) {
                    EventTracker.trackEventWithParam("list_loadhistory_up", "channel_name", mChannelEntity.getName());
                    loadPullUpData();
                }
            }
        });

        mRefreshView.addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 快速滑动时暂停加载图片
                ImageFetcher.getInstance().setPauseOnScroll(scrollState == OnScrollListener.SCROLL_STATE_FLING);

                // When scrolling stops, articles on screen are prefetched for offline reading.
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    downloadCurrentViewItemData();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // Routes taps on plain news, on articles inside a topic card, and on a topic card's own
        // link.
        mAdapter.setNewsAdapterListener(new NewsAdapter.NewsListener() {
            @Override
            public void onNewsClick(int position, NewsEntity news) {
                openNews(news);
            }

            @Override
            public void onCardItemClick(int position, int index, SubjectArticleEntity card, NewsEntity news) {
                openNews(news);
                EventTracker.trackClick("home_topiccard_article");
            }

            @Override
            public void onCardClick(int position, SubjectArticleEntity news) {
                // The card opens only when it has subject info with a non-empty link; the scheme
                // type comes from the open type, and the link fills the intent.
                SubjectInfo info = news.getSubjectInfo();
                if (info != null && !TextUtils.isEmpty(info.getOpenLink())) {
                    SchemeIntent intent = SchemeFactory.create(info.getOpenType());
                    intent.parseString(info.getOpenLink());

                    QuduScheme.gotoActivity(ReadNewsFragment.this, intent, 0);
                    EventTracker.trackClick("home_topiccard_more");
                }
            }

            // Entries that ListMergeUtils rejects are ignored. A valid one is marked read and
            // redrawn at once, its read state is saved off the UI thread, then type 3 opens
            // through a scheme built from the payload, and any other type opens in the detail
            // screen.
            private void openNews(final NewsEntity entity) {
                if (ListMergeUtils.isValidNews(entity)) {
                    entity.setReadFlag(1);
                    mAdapter.notifyDataSetChanged();

                    // The database write runs on TaskRunner so the click does not wait on storage.
                    TaskRunner.execute(new Runnable() {
                        @Override public void run() {
                            ArticleDao.setArticleState(entity.getLink(), true);
                        }
                    });

                    if (entity.getType() == 3) {
                        SchemeIntent intent = SchemeFactory.create(entity.getOpenType());
                        intent.parseString(ListMergeUtils.buildPayload(entity));

                        QuduScheme.gotoActivity(ReadNewsFragment.this, intent, 0);
                    } else {
                        ReadDetailActivity.gotoActivity(mMainActivity, entity, ReadEntrance.Channel);
                    }
                }
            }
        });
    }

    /**
     * Prefetches the open links of visible rows plus two more. Headers count as positions: with 2
     * headers, positions 5 to 9 visible and 20 items, lastIndex is 11 and topIndex 3, so items 3
     * to 10 are fetched.
     */
    private void downloadCurrentViewItemData() {
        if (!CollectionUtils.isNotEmpty(mNewsList)) {
            return;
        }

        int topIndex = mLvNews.getFirstVisiblePosition();
        // A first position at or past the list size, such as the footer, stops the prefetch.
        if (topIndex < 0) return;
        if (topIndex >= mNewsList.size()) return;

        // Two extra rows past the last visible one, capped at the list size so get() stays in
        // range.
        int lastIndex = mLvNews.getLastVisiblePosition() + 2;
        if (lastIndex >= mNewsList.size()) {
            lastIndex = mNewsList.size();
        }

        topIndex = Math.max(topIndex - mListHeaderCount, 0);
        BaseArticleEntity articleEntity;
        for (int i = topIndex; i < lastIndex; i++) {
            articleEntity = mNewsList.get(i);

            // News items are fetched directly, topic cards article by article, and any other
            // entity type is skipped.
            if (articleEntity instanceof NewsEntity) {
                downloadNewsEntity((NewsEntity) mNewsList.get(i));
            } else if (articleEntity instanceof SubjectArticleEntity) {
                List<NewsEntity> articles = ((SubjectArticleEntity) mNewsList.get(i)).getArticles();
                if (CollectionUtils.isNotEmpty(articles)) {
                    for (NewsEntity entity : articles) {
                        downloadNewsEntity(entity);
                    }
                }
            }
        }
    }

    private void downloadNewsEntity(NewsEntity news) {
        // Entries without an open link are not fetched.
        if (null == news || TextUtils.isEmpty(news.getOpenLink())) return;

        OfflineProvider.getFetcher().fetch(mMainActivity, news.getOpenLink(), false, null);
    }

    /**
     * Adds the ad banner only on primary channels, and only when AdManager returns an ad that is
     * not hidden.
     */
    private void addADHeader(LayoutInflater inflater) {
        // 是否像频道放AD
        if (!mChannelEntity.isPrimary()) {
            return;
        }

        // 获取AD Resource
        // 判断AD资源是否正常
        final AdItem adItem = AdManager.getInstance().getAd();
        if ((null == adItem) || adItem.isHidden()) {
            return;
        }

        // 填充AD View
        final View headerView = inflater.inflate(R.layout.layout_read_list_ad_header, null);
        RecyclingImageView thumble = (RecyclingImageView) headerView.findViewById(R.id.iv_read_list_ad_head_thumble);
        SImageView close = (SImageView) headerView.findViewById(R.id.iv_read_list_ad_head_close);

        setAdHeaderImage(adItem, thumble);
        thumble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 使用SchemeFactory
                SchemeIntent intent = SchemeFactory.create(Integer.parseInt(adItem.getType()));
                intent.parseString(adItem.getLink());

                QuduScheme.gotoActivity(ReadNewsFragment.this, intent, 0);

                EventTracker.trackEventWithParam("home_banner", "channel_name", mChannelEntity.getName());
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the ad closed in AdManager, then removes the header and lowers the header
                // count so prefetch offsets stay right.
                AdManager.getInstance().setClosed(true);
                mLvNews.removeHeaderView(headerView);
                mListHeaderCount--;
                EventTracker.trackEventWithParam("home_banner_close", "channel_name", mChannelEntity.getName());
            }
        });

        addListHeader(headerView);
    }

    /**
     * With an empty image URL the banner keeps whatever image the layout gives it.
     */
    private void setAdHeaderImage(AdItem adItem, RecyclingImageView recyclingImageView) {
        if (TextUtils.isEmpty(adItem.getImageUrl())) {
            return;
        }

        ImageFetcher.getInstance().loadImage(adItem.getImageUrl(), recyclingImageView);
    }

    /**
     * 给List添加 header
     */
    protected void addListHeader(View view) {
        // A selectable header with no data object; the count is raised with it so position math
        // stays in step.
        mLvNews.addHeaderView(view, null, true);
        mListHeaderCount++;
    }

    /**
     * 仅当List为空时,才提前从数据中心拉取数据
     */
    private void initListDataIfEmpty() {
        // Only an empty list is filled. Cached items for the channel key are shown at once;
        // otherwise the loader is asked and the loading view stays up.
        if (!CollectionUtils.isNotEmpty(mNewsList)) {
            mNewsList = mDataCenter.getItems(mChannelEntity.getKey());

            if (CollectionUtils.isNotEmpty(mNewsList)) {
                mAdapter.setList(mNewsList);
                showView(VIEW_CONTENT);
            } else {
                // An empty list is handed to the loader, and its result replaces mNewsList in the
                // callback.
                mNewsList = new ArrayList<>();

                mDataLoader.fetchReadList(mNewsList, mChannelEntity, new ReadListLoader.ResultCallback() {
                    @Override public void onResult(ArrayList<BaseArticleEntity> items) {
                        if (CollectionUtils.isNotEmpty(items)) {
                            // The result goes through ListMergeUtils.copyList, is shown, and is
                            // stored in the data center under the channel key.
                            mNewsList = ListMergeUtils.copyList(items);
                            mAdapter.setList(mNewsList);
                            showView(VIEW_CONTENT);

                            mDataCenter.putItems(mChannelEntity.getKey(), mNewsList);
                        }

                        // Until one network refresh has succeeded, every loader result starts the
                        // pull-to-refresh widget, even an empty one.
                        if (!mIsInitDataFromNet) {
                            mRefreshView.setRefreshing(true);
                        }
                    }
                });
            }
        }
    }

    /**
     * Public trigger used by the footer and resetChannelData; it starts a refresh through the
     * widget, not by calling the loader directly.
     */
    public void refreshPullDownData() {
        mRefreshView.setRefreshing(true);
    }

    /**
     * Throttles refreshes: with a non-empty list and less than 3000 ms since the last accepted
     * refresh, nothing loads. 10 ms later the spinner ends and a success or network-error toast
     * appears, based on connectivity. For example, last 100000 and now 101200 gives 1200, so it
     * counts as too fast. Math.abs also catches a clock set backwards. An empty list is never
     * throttled.
     */
    private boolean checkIfPullDownTooFast() {
        long curTime = System.currentTimeMillis();
        boolean pullDownTooFast = false;
        if (CollectionUtils.isNotEmpty(mNewsList)
                && Math.abs(curTime - mLastRefreshTime) < DELAY_TIME_3000) {
            pullDownTooFast = true;
            mPullDownHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    endRefresh();
                    if (NetworkUtil2.isNetworkAvailable(getActivity())) {
                        showRefreshResultToast(R.string.read_list_refresh_succ, true);
                    } else {
                        showRefreshResultToast(R.string.read_list_net_error, false);
                    }
                }
            }, 10);
        } else {
            mLastRefreshTime = curTime;
        }
        return pullDownTooFast;
    }

    /**
     * 上拉加载更多
     */
    private void loadPullUpData() {
        // The footer shows loading until a callback resets it or shows an end or error state.
        mListFooter.showLoading();
        mDataLoader.loadMoreReadList(mNewsList, mChannelEntity, new ReadListLoader.LoadMoreCallback() {
            @Override
            public void onMoreLoaded(int code) {
                // Each callback is ignored once the host is finishing or destroyed.
                if (isActivityFinishOrDestroy()) {
                    return;
                }
                setLoadDataSuccessedUI();
                // Codes 1 to 3 differ only in the log line; every path here refreshes the UI the
                // same way.
                if (code == 1) {
                    Logger.info("jdoe", "上翻 onLoadDataFromDb -> PULLUP_DB_CONTINUITY_STREAMID");
                } else if (code == 2) {
                    Logger.info("jdoe", "上翻 onLoadDataFromDb -> PULLUP_DB_INCONTINUITY_STREAMID_AND_NET_NODATA");
                } else if (code == 3) {
                    Logger.info("jdoe", "上翻 onLoadDataFromDb -> PULLUP_DB_INCONTINUITY_STREAMID_AND_NET_NODATA");
                }
            }

            @Override
            public void onMoreLoadedFromServer() {
                if (isActivityFinishOrDestroy()) {
                    return;
                }

                setLoadDataSuccessedUI();
                Logger.info("jdoe", "上翻 onLoadDataFromNet -> onLoadDataFromNet");
            }

            @Override
            public void onLoadError(int code) {
                if (isActivityFinishOrDestroy()) {
                    return;
                }

                // Codes 1 and 2 mean no more pages; code 3 is a network failure with nothing
                // cached and also shows a toast. Any other code leaves the footer as showLoading
                // set it.
                if (code == 2) {
                    mListFooter.showNoMore();
                    Logger.info("jdoe", "上翻 nodata -> PULLUP_NODATA_NET_SUCCESS_ALLREADY_IN_LIST");
                    return;
                }

                if (code == 1) {
                    mListFooter.showNoMore();
                    Logger.info("jdoe", "上翻 nodata -> PULLUP_NODATA_NET_SUCCESS_DB_NODATA");
                    return;
                }

                if (code == 3) {
                    mListFooter.showError();
                    showRefreshResultToast(R.string.network_refresh_fail, false);
                    Logger.info("jdoe", "上翻 nodata -> PULLUP_NODATA_NET_FAILED_DB_NODATA");
                    return ;
                }
            }
        });
    }

    /**
     * 下拉刷新
     */
    private void loadPullDownData() {
        // An empty list switches to the loading view even when the throttle then stops the
        // request.
        if (CollectionUtils.isEmpty(mNewsList)) {
            showView(VIEW_LOADING);
        }

        if (checkIfPullDownTooFast()) {
            return;
        }

        // 满足条件时使用新的list，否则沿用当前list
        final boolean replaceList = mChannelEntity.isSpecial() && LoginStateFlag.isFlagSet();
        // For a special channel with the login flag set, the loader fills a fresh list, which
        // replaces mNewsList and clears the flag only on success. No new data or a failure keeps
        // the old list and the flag.
        final List<BaseArticleEntity> list =
                replaceList ? new ArrayList<BaseArticleEntity>() : mNewsList;

        mDataLoader.refreshReadList(list, mChannelEntity, new ReadListLoader.RefreshCallback() {

            @Override
            public void onRefreshed(int newDataCount, boolean continuityStreamId) {
                if (isActivityFinishOrDestroy()) {
                    return;
                }
                endRefresh();
                // Records that a network refresh worked, so later calls in initListDataIfEmpty no
                // longer start one by themselves.
                mIsInitDataFromNet = true;
                if (replaceList) {
                    mNewsList = list;
                    LoginStateFlag.setFlag(false);
                }
                setLoadDataSuccessedUI();

                // newDataCount is formatted into the success string.
                showRefreshResultToast(getString(R.string.read_list_refresh_succ, newDataCount),
                        true, mChannelEntity);
                Logger.info("jdoe", "下拉 onLoadData -> newDataCount = "
                        + newDataCount + ", continuityStreamId ? " + continuityStreamId);
            }

            @Override
            public void onNoNewData() {
                if (isActivityFinishOrDestroy()) {
                    return;
                }

                endRefresh();

                // An empty list gets the error view, with the no-data style chosen by sub-channel;
                // a list with data only gets a no-update toast.
                if (CollectionUtils.isEmpty(mNewsList)) {
                    if (mChannelEntity.isSubChannel()) {
                        mWidgetFailedView.setNoCityChannelDataErrorStyle();
                    } else {
                        mWidgetFailedView.setNoChannelDataErrorStyle();
                    }
                    showView(VIEW_FAILED);
                    Logger.info("jdoe", "下拉 onLoadNodata - > 频道无数据");
                } else {
                    showRefreshResultToast(R.string.read_list_refresh_no_data_no, true, mChannelEntity);
                    Logger.info("jdoe", "下拉 onLoadNodata -> 没有更新");
                }
            }

            @Override
            public void onRefreshFailed() {
                if (isActivityFinishOrDestroy()) {
                    return;
                }

                endRefresh();
                // The toast always shows; the full error view appears only when there is nothing
                // to display.
                showRefreshResultToast(R.string.read_list_net_error, false, mChannelEntity);

                // 当List已经有数据时，仅刷新状态，并不跳转到网络错误界面
                if (CollectionUtils.isEmpty(mNewsList)) {
                    mWidgetFailedView.setNetErrorStyle();
                    // A sub-channel with a working network gets the no-city-data style instead, so
                    // the retry button ignores clicks.
                    if (mChannelEntity.isSubChannel() && NetworkUtil2.isNetworkAvailable(mMainActivity)) {
                        mWidgetFailedView.setNoCityChannelDataErrorStyle();
                    }
                    showView(VIEW_FAILED);
                }

                Logger.info("jdoe", "下拉 onLoadFailed");
            }
        });
    }

    /**
     * Shows exactly one of loading, error or list. The list is made INVISIBLE rather than GONE, so
     * the widget keeps its layout.
     */
    private void showView(int flag) {
        if (flag == VIEW_LOADING) {
            mWidgetLoadingView.setVisibility(View.VISIBLE);
            mWidgetFailedView.setVisibility(View.GONE);
            mRefreshView.setVisibility(View.INVISIBLE);
        } else if (flag == VIEW_FAILED) {
            mWidgetFailedView.setVisibility(View.VISIBLE);
            mWidgetLoadingView.setVisibility(View.GONE);
            mRefreshView.setVisibility(View.INVISIBLE);
        } else if (flag == VIEW_CONTENT) {
            mWidgetFailedView.setVisibility(View.GONE);
            mWidgetLoadingView.setVisibility(View.GONE);
            mRefreshView.setVisibility(View.VISIBLE);
        }
    }

    private void endRefresh() {
        mRefreshView.onRefreshComplete();
    }

    /**
     * Lets the host reach the error view and the list widget directly.
     */
    public NetErrorView getFailView() {
        return mWidgetFailedView;
    }

    public PullToRefreshListView getRefreshListView() {
        return mRefreshView;
    }

    /**
     * Shows the list, stores it in the data center for this channel, rebinds the adapter, puts the
     * footer back from "loading", and then prefetches the articles on screen.
     */
    private void setLoadDataSuccessedUI() {
        showView(VIEW_CONTENT);
        // Saved on every success, so a later initListDataIfEmpty for this channel can show the
        // data without waiting on the loader.
        mDataCenter.putItems(mChannelEntity.getKey(), mNewsList);
        mAdapter.setList(mNewsList);
        mListFooter.reset();
        downloadCurrentViewItemData();
    }

    /**
     * Footer clicks are ignored during a page load; otherwise they load the next page when the
     * loader has more, or start a refresh when it has none.
     */
    private void initListFooterView(LayoutInflater inflater) {
        mListFooter = new ListFooterView(getActivity());
        mLvNews.addFooterView(mListFooter.getView());

        mListFooter.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDataLoader.isLoadingMore()) {
                    return;
                }
                if (mDataLoader.hasMoreData()) {
                    loadPullUpData();
                } else {
                    refreshPullDownData();
                }
            }
        });
        mListFooter.reset();
    }

    /**
     * 若有对新闻不感兴趣的操作，移除已有数据
     */
    public void removeUninterestedNews() {
        // Returns early when the list or the removal cache is empty; in that case the cache is not
        // cleared.
        if (!CollectionUtils.isNotEmpty(mNewsList)
                || !ReadItemCache.getInstance().hasItems()) {
            return;
        }
        List<NewsEntity> removedList = ReadItemCache.getInstance().getItems();
        int removedLength = removedList.size();

        // removedLinks: 记录需要删除的条目
        List<String> removedLinks = new ArrayList<String>();
        for (int i = 0; i < removedLength; i++) {
            NewsEntity removedItem = removedList.get(i);
            // contains and remove depend on NewsEntity equality; only the links of items actually
            // removed are collected for the database.
            if (mNewsList.contains(removedItem)) {
                mNewsList.remove(removedItem);
                removedLinks.add(removedItem.getLink());
            }
        }

        // DB操作:使条目后续不再显示。
        WeixinNewsDao.removeNewsByLinks(removedLinks, mChannelEntity);

        // Clears the whole cache, including items this channel did not hold.
        ReadItemCache.getInstance().clearItems();

        // A list emptied by removal is not written back, but the adapter is still rebound below.
        if (mNewsList.size() > 0) {
            mDataCenter.putItems(mChannelEntity.getKey(), mNewsList);
        }
        mAdapter.setList(mNewsList);
    }

    public ChannelEntity getChannelEntity() {
        return mChannelEntity;
    }

    /**
     * 重置当前频道的数据并重新拉取
     */
    public void resetChannelData() {
        // Updates the channel record on a background thread and in the data center, empties the
        // list, then refreshes; with an empty list the throttle never applies.
        Logger.debug("resetChannelData.");
        TaskRunner.execute(new Runnable() {
            @Override public void run() {
                WeixinChannelDao.updateChannel(mChannelEntity);
            }
        });
        mDataCenter.updateChannel(mChannelEntity);
        clearListView();
        refreshPullDownData();
    }

    /**
     * Detaches the adapter before clearing; the clear empties the same object the data center may
     * hold for this channel.
     */
    protected void clearListView() {
        mAdapter.setList(null);
        mNewsList.clear();
    }
}

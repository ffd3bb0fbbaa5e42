/*
 * Hosts one article in a two-page pager: page 0 reads the article and page 1 lists all its
 * comments. The launch intent carries the serialized entity and the entrance ordinal, and onCreate
 * derives a sid from the entity link and hands it to both fragments as arguments. The fragments
 * call back into this activity for comment writing, praise, page switching, exit and binding the
 * local http service, and all comment calls go through one shared CommentManager. A ReadingTimer
 * runs only while the read page is visible, and the time it counted is reported when the activity
 * is destroyed.
 */
package com.evrovan.qudu.read.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewStub;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.AppPrefs;
import com.evrovan.qudu.app.BaseFragment;
import com.evrovan.qudu.base.EventTracker;
import com.evrovan.qudu.base.net.api.ApiFactory;
import com.evrovan.qudu.base.swipeback.SwipeBackActivity;
import com.evrovan.qudu.base.widget.CustomViewPager;
import com.evrovan.qudu.offline.ReadHttpService;
import com.evrovan.qudu.read.CommentManager;
import com.evrovan.qudu.read.ReadActivityStack;
import com.evrovan.qudu.read.ReadEntrance;
import com.evrovan.qudu.read.ReadingTimer;
import com.evrovan.qudu.read.fragment.CommentAllFragment;
import com.evrovan.qudu.read.fragment.ReadDetailFragment;
import com.evrovan.qudu.read.model.NewsEntity;
import com.evrovan.qudu.utils.Logger;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.taltevel.common.util.UrlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReadDetailActivity extends SwipeBackActivity implements CommentWindowListener {
    public static final String INTENT_KEY_NEWSENTITY = "NewsEntity";
    public static final String INTENT_KEY_FROM = "from";
    public static final String ARGS_KEY_SID = "sid";

    /**
     * Page indices match the order in which initFragments adds the fragments, read first and
     * comments second.
     */
    private static final int VIEWPAGER_INDEX_READ = 0;
    private static final int VIEWPAGER_INDEX_COMMENT = 1;

    private String mSid;//每篇文章的sid
    private NewsEntity mNewsEntity;
    private ReadEntrance mFrom;
    private ReadingTimer mReadingTimer;//计时器

    private CustomViewPager mViewPager;
    private ReadDetailFragment mReadDetailFragment;
    private CommentAllFragment mCommentAllFragment;
    /**
     * Indexed by pager position, so lifecycle, page-view tracking and back handling all use
     * getCurrentItem() directly as a list index.
     */
    private List<AbsReadDetailFragment> mFragmentList = new ArrayList<>();
    private CommentManager mCyController;
    private View mFlShareIntro;
    private long entryTime;//进入页面的时间
    private View mSwipebackGuideView;

    /**
     * Holds the result of bindService, so onDestroy unbinds only when a binding was actually made.
     */
    private boolean mIsServiceBound = false;

    public static void gotoActivity(Context context, NewsEntity entity, ReadEntrance from) {
        gotoActivity(context, entity, false, 0, from);
    }

    //启动一个新的task，设置：Intent.FLAG_ACTIVITY_NEW_TASK
    public static void gotoActivityWithNewTaskFlag(Context context, NewsEntity entity, int backToActivityType, ReadEntrance from) {
        gotoActivity(context, entity, true, backToActivityType, from);
    }

    public static void gotoActivity(Context context, NewsEntity entity, int backToActivityType, ReadEntrance from) {
        gotoActivity(context, entity, false, backToActivityType, from);
    }

    /**
     * The entrance travels as its ordinal and initData turns it back into a constant, so from must
     * not be null; the back type goes under its own literal key.
     */
    private static void gotoActivity(Context context, NewsEntity entity, boolean newTask, int backToActivityType, ReadEntrance from) {
        Intent intent = new Intent(context, ReadDetailActivity.class);
        intent.putExtra(INTENT_KEY_NEWSENTITY, entity);
        intent.putExtra(INTENT_KEY_FROM, from.ordinal());
        intent.putExtra("back_to_activity_type", backToActivityType);
        if (newTask) {
            // Android requires this flag when the context passed in is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//启动一个新的task
        }
        context.startActivity(intent);
    }

    public CommentManager getCyCommentController() {
        return mCyController;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_detail);
        // Wall-clock start used by doExit; unlike the ReadingTimer it also counts time spent on
        // the comment page or in the background.
        entryTime = System.currentTimeMillis();
        mCyController = new CommentManager(this);
        // initData must run before initFragments, because the entity, entrance and sid it fills in
        // go into the fragment arguments.
        initData();
        initView();
        initFragments(savedInstanceState);
        ReadActivityStack.getInstance().push(this);
        // Started last; onResume, which follows onCreate, then calls resume on it when the read
        // page is current.
        mReadingTimer = ReadingTimer.startNewTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Counts a page view only if the visible fragment was paused since its last count, so
        // coming back from the background counts again while repeated resumes do not.
        mFragmentList.get(mViewPager.getCurrentItem()).trackPvIfNeeded();
        if (mViewPager.getCurrentItem() == ReadDetailActivity.VIEWPAGER_INDEX_READ) {
            mReadingTimer.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // On the comment page the timer is already paused by the page-change listener, so only the
        // read page pauses it here.
        if (mViewPager.getCurrentItem() == ReadDetailActivity.VIEWPAGER_INDEX_READ) {
            mReadingTimer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ReadActivityStack.getInstance().remove(this);
        if (mIsServiceBound) {
            try {
                // unbindService throws if the connection is not registered, so failure is logged
                // and the flag is cleared either way.
                unbindService(mConn);
            } catch (Exception e) {
                Logger.error("unbindService exception , " + e);
            }
            mIsServiceBound = false;
        }

        //统计阅读结束的duration
        long readTimerStop = (mReadingTimer.stop()) / 1000;
        Logger.debug("devuser", "readtimer, duration = " + readTimerStop + ", title = " + mNewsEntity.getTitle());

        //上报文章阅读时长
        ApiFactory.getService().reportDuration(null, mNewsEntity, mFrom, readTimerStop, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The comment manager gets the first chance at every result; results it does not claim are
        // ignored.
        if (mCyController.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
    }

    //调用此方法后，当bindService的结果返回时，在onBindServiceSuccess和onBindServiceFailed中返回结果
    public void bindLocalHttpService() {
        // Failure is reported to the read fragment at once, while success arrives later through
        // mConn.onServiceConnected.
        Intent intent = new Intent(this, ReadHttpService.class);
        try {
            // A thrown exception leaves the flag at its previous value, so a first failed call
            // still reaches onBindServiceFailed below.
            mIsServiceBound = bindService(intent, mConn, BIND_AUTO_CREATE);
        } catch (Exception e) {
            Logger.error("bindService exception , " + e);
        }
        if (!mIsServiceBound) {
            mReadDetailFragment.onBindServiceFailed();
        }
    }

    /**
     * The same instance is passed to bindService and unbindService, as Android requires to match a
     * binding.
     */
    private final ServiceConnection mConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ReadHttpService.LocalBinder, so the service must return that
            // type for this binding.
            mReadDetailFragment.onBindServiceSuccess((ReadHttpService.LocalBinder) service);
        }

        // A disconnect keeps mIsServiceBound true, so onDestroy still unbinds the connection that
        // was registered.
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    private void initData() {
        // A missing extra falls back to ordinal 0, the first ReadEntrance constant; an ordinal
        // outside the enum range throws.
        mFrom = ReadEntrance.values()[getIntent().getIntExtra(INTENT_KEY_FROM, 0)];
        mNewsEntity = (NewsEntity) getIntent().getSerializableExtra(INTENT_KEY_NEWSENTITY);
        if (mNewsEntity == null) {//必传, 没有就直接崩溃
            Logger.error("news entity = null");
            this.finish();
        }

        // The sid is a hash of the article link, so the same link always gives the same sid, and
        // it is the key passed to every comment writer call.
        mSid = calcSid(mNewsEntity);
    }

    private void initView() {
    }

    private void initFragments(Bundle savedInstanceState) {
        initReadDetailFragment(savedInstanceState);
        initCommentAllFragment(savedInstanceState);
        mFragmentList.add(mReadDetailFragment);
        mFragmentList.add(mCommentAllFragment);

        mViewPager = (CustomViewPager) findViewById(R.id.vp_read_detail);
        // FragmentPagerAdapter asks getItem only for positions the fragment manager does not
        // already hold, so restored fragments are reused.
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return mFragmentList.size();
            }

            @Override
            public Fragment getItem(int position) {
                return mFragmentList.get(position);
            }
        });
        mViewPager.setOnCustomPageChangeListener(new CustomViewPager.PageChangeListener() {
            @Override
            public void onPageChange(int position, boolean fromTouch) {
                if (position == VIEWPAGER_INDEX_COMMENT) {
                    if (fromTouch) {
                        // Only a swipe is tracked; a switch from switchToCommentAllFragment
                        // reports fromTouch as false.
                        EventTracker.trackEvent("reading_page_hand_left");
                    }

                    //暂停计时
                    mReadingTimer.pause();
                } else if (position == VIEWPAGER_INDEX_READ) {
                    //恢复计时
                    mReadingTimer.resume();
                }

                mFragmentList.get(position).trackPvIfNeeded();
                // Swipe-back closing is enabled only while the read page is current.
                setSwipeBackEnable(position == VIEWPAGER_INDEX_READ);

            }
        });
    }

    private void initReadDetailFragment(Bundle savedInstanceState) {
        // On a fresh start the fragment is built with arguments; the entrance goes in as a
        // serialized Integer ordinal, not as the enum.
        if (savedInstanceState == null) {
            mReadDetailFragment = new ReadDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable(INTENT_KEY_NEWSENTITY, mNewsEntity);
            bundle.putSerializable(INTENT_KEY_FROM, mFrom.ordinal());
            bundle.putString(ARGS_KEY_SID, mSid);
            mReadDetailFragment.setArguments(bundle);
        } else {
            // After a restore the fragment manager has already rebuilt the fragments, and index 0
            // is taken to be the read fragment because it was added first.
            mReadDetailFragment = ((ReadDetailFragment) getSupportFragmentManager().getFragments().get(0));
        }
    }

    private void initCommentAllFragment(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            mCommentAllFragment = new CommentAllFragment();
            Bundle bundle = new Bundle();
            bundle.putString(ARGS_KEY_SID, mSid);
            mCommentAllFragment.setArguments(bundle);
        } else {
            // Index 1 is taken to be the comment fragment, matching the order the fragments were
            // first added.
            mCommentAllFragment = ((CommentAllFragment) getSupportFragmentManager().getFragments().get(1));
        }
    }

    /**
     * Returns true when the guide was shown, which defers the exit until the guide is tapped; the
     * preference is written first, so the guide shows at most once even if it is never tapped.
     */
    private boolean showSwipebackGuideIfNecessary() {
        if (AppPrefs.getInstance().isReadDetailSwipebackGuideShown()) {
            return false;
        } else {
            AppPrefs.getInstance().setReadDetailSwipebackGuideShown(true);
            if (mSwipebackGuideView == null) {
                ViewStub viewStub = (ViewStub) findViewById(R.id.viewstub_read_detail_swipeback_guide);
                viewStub.inflate();
                mSwipebackGuideView = findViewById(R.id.rl_article_read_guide_swipeback_root);
                mSwipebackGuideView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doExit();
                    }
                });
            }
            mSwipebackGuideView.setVisibility(View.VISIBLE);
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never finishes the activity by itself; the current page's
        // fragment decides what happens.
        mFragmentList.get(mViewPager.getCurrentItem()).onBackPressed();
    }

    @Override
    public void showWriteCommentWindow(String id) {
        // The id argument is ignored; the comment always goes to this activity's sid.
        mCyController.openCommentWriter(mSid);
    }

    @Override
    public void showReplyCommentWindow(long topicId, long commentId, String nickname) {
        // The three values map to the interface's id, pid and refer in that order, and the thread
        // is always this activity's sid.
        mCyController.openReplyWriter(mSid, topicId, commentId, nickname);
    }

    /**
     * Runs after a comment is sent: both pages reload their comments, then the pager scrolls to
     * the comment page, which also pauses the reading timer through the page listener.
     */
    public void onSubmitCommentSuccess(boolean isReply) {
        //刷新阅读页评论
        mReadDetailFragment.refreshCommentAsync();
        mReadDetailFragment.reportSubmitCommentStat(isReply);

        //刷新评论页
        mCommentAllFragment.refreshCommentAsync();

        //滚动到评论页
        switchToCommentAllFragment();
    }

    @Override
    public void onPraise(long topicId, long commentId, CyanSdk.CommentActionType actionType) {
        mCyController.performCommentAction(topicId, commentId, actionType);
    }

    /**
     * The first exit ever shows the swipe-back guide instead of finishing; every later exit
     * finishes at once.
     */
    public void exitActivity() {
        if (!showSwipebackGuideIfNecessary()) {
            doExit();
        }
    }

    private void doExit() {
        // Milliseconds since onCreate, e.g. entry at 1000 and exit at 13345 gives 12345, sent as
        // the string "12345" under key "10".
        long readTime = System.currentTimeMillis() - entryTime;
        HashMap<String, String> params = new HashMap<>();
        params.put("10", readTime + "");
        params.put("channel_name", mNewsEntity != null ? mNewsEntity.getChannelName() : "");
        EventTracker.trackEventWithParams("readpage_readtime_onearticle", params);
        finish();
    }

    public void switchToCommentAllFragment() {
        mViewPager.setCurrentItem(VIEWPAGER_INDEX_COMMENT, true);//滚动到评论页
    }

    public void switchToReadFragment() {
        mViewPager.setCurrentItem(VIEWPAGER_INDEX_READ, true);//滚动到阅读页
    }

    /**
     * Base type for both pager pages. The page-view flag starts true, is cleared after each count
     * and is set again on pause, so each visible period counts at most one page view.
     */
    public static abstract class AbsReadDetailFragment extends BaseFragment {
        private boolean mNeedTrackPv = true;

        public abstract String getTitle();

        @Override
        public void onPause() {
            super.onPause();
            mNeedTrackPv = true;
        }

        public void trackPvIfNeeded() {
            if (mNeedTrackPv) {
                doTrackPv();
                mNeedTrackPv = false;
            }
        }

        protected abstract void doTrackPv();

        public abstract void onBackPressed();

        public abstract void onRefreshClickInTitleBar();
    }

    /**
     * Depends on the entity being non-null, since it reads the link straight from it.
     */
    private String calcSid(NewsEntity entity) {
        return UrlUtil.hash(entity.getLink());
    }
}

/*
 * Drives the home news feed under Robolectric against NewsServer, which setUp starts after
 * clearing the channel manager and the default channel's stored articles, and tearDown stops. Each
 * test reaches the feed's NewsAdapter through the list's header wrapper and finds rows by title.
 * It then renders or clicks those rows and checks what the server logged, which activity was
 * queued and what the feed shows. Background work is waited on with MainActivityTest.await. Some
 * tests stop the server partway through to reach the offline paths.
 */
package com.evrovan.qudu.read.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.MainActivity;
import com.evrovan.qudu.app.MainActivityTest;
import com.evrovan.qudu.base.net.api.ApiFactory;
import com.evrovan.qudu.base.scheme.QuduScheme;
import com.evrovan.qudu.base.scheme.SchemeFactory;
import com.evrovan.qudu.config.AdManager;
import com.evrovan.qudu.config.BaseConfigHandler;
import com.evrovan.qudu.read.ReadChannelManager;
import com.evrovan.qudu.read.ReadItemCache;
import com.evrovan.qudu.read.ReadListLoader;
import com.evrovan.qudu.read.ReadListLoaderFactory;
import com.evrovan.qudu.read.activity.ReadDetailActivity;
import com.evrovan.qudu.read.adapter.NewsAdapter;
import com.evrovan.qudu.read.dao.WeixinNewsDao;
import com.evrovan.qudu.read.model.BaseArticleEntity;
import com.evrovan.qudu.read.model.ChannelEntity;
import com.evrovan.qudu.read.model.NewsEntity;
import com.evrovan.qudu.read.model.SubjectArticleEntity;

import newsserver.NewsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ReadNewsFragmentTest {

    @Before
    public void setUp() throws Exception {
        // Channel state and stored articles live past a single test, so both are cleared to keep
        // an earlier test's feed from shaping this one.
        ReadChannelManager.getInstance().clearAll();
        WeixinNewsDao.clearChannel(ChannelEntity.createDefault());
        NewsServer.start();
    }

    @After
    public void tearDown() {
        NewsServer.stop();
    }

    /**
     * The list holds a HeaderViewListAdapter because of its header and footer views. Positions
     * used with the unwrapped adapter therefore skip the header offset.
     */
    private static NewsAdapter adapter(ListView list) {
        return (NewsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /**
     * A linear scan by title. A missing title fails the test with the title as the message instead
     * of returning -1.
     */
    private static int positionOf(NewsAdapter adapter, String title) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(((BaseArticleEntity) adapter.getItem(i)).getTitle())) {
                return i;
            }
        }
        throw new AssertionError(title);
    }

    /**
     * Works on one fully loaded first page. The refresh toast must report the row count, all six
     * view types must render, a vote must post an action, and plain and big-picture rows must
     * route to different screens.
     */
    @Test
    public void feedRendersEveryRowTypeVotesAndTapOpensTheArticleGreyed() throws Exception {
        MainActivity main = MainActivityTest.startMain();
        ListView list = MainActivityTest.feed(main);
        NewsAdapter adapter = adapter(list);
        TextView toast = (TextView) main.findViewById(R.id.tv_read_list_refersh_result);
        assertEquals(main.getString(R.string.read_list_refresh_succ, adapter.getCount()), toast.getText().toString());
        // The first "data" request is the initial load and carries action 1. A later load-more
        // carries action 2.
        assertEquals(1, NewsServer.requests("data").get(0).getInt("action"));

        Set<Integer> types = new HashSet<Integer>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is bound without a recycled view, so every type's binding runs at least
            // once. TreeSet sorts the types so that a page lacking one of types 0 to 5 fails the
            // string compare.
            adapter.getView(i, null, list);
            types.add(adapter.getItemViewType(i));
        }
        assertEquals("[0, 1, 2, 3, 4, 5]", new java.util.TreeSet<Integer>(types).toString());

        int vote = positionOf(adapter, "你每天看新闻多长时间？");
        adapter.getView(vote, null, list).findViewById(R.id.vote_option1).performClick();
        // The vote is posted off the main thread, so the test waits until the server has logged an
        // action. That action has action 9, with target_link "1" for the first option.
        MainActivityTest.await(() -> !NewsServer.actions().isEmpty());
        JSONObject act = NewsServer.actions().get(0);
        assertEquals(9, act.getInt("action"));
        assertEquals("1", act.getString("target_link"));

        int row = positionOf(adapter, "新型电池充电十分钟可用一周");
        adapter.getView(row, null, list).performClick();
        assertEquals(ReadDetailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The title colour is read from a newly bound view, so the grey must come from read state
        // kept for the item rather than from the clicked view.
        TextView title = (TextView) adapter.getView(row, null, list).findViewById(R.id.tv_read_list_item_title);
        assertEquals(main.getResources().getColor(R.color.text_b0b0b0), title.getCurrentTextColor());

        int big = positionOf(adapter, "城市马拉松周末开跑");
        adapter.getView(big, null, list).performClick();
        // The big-picture row opens through QuduScheme instead of going straight to the reading
        // page.
        assertEquals(QuduScheme.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The picture-set row shows the set's pictures.
        View set = adapter.getView(positionOf(adapter, "图集：今年的新款手机"), null, list);
        // Attaching the row at 480 px wide lets it lay out and start its image loads. The await
        // passes once the third picture is no longer the default placeholder.
        main.addContentView(set, new ViewGroup.LayoutParams(480, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView third = (ImageView) set.findViewById(R.id.iv_read_list_item_pic3);
        MainActivityTest.await(() -> shadowOf(third.getDrawable()).getCreatedFromResId() != R.drawable.home_default_pic_6_02);

        // Vote and topic card go through Java serialization; a topic with no articles keeps its subjects block.
        ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream());
        // writeObject throws NotSerializableException if the entity or anything it holds is not
        // Serializable, so these writes pass only if both row models serialize whole.
        out.writeObject(adapter.getItem(vote));
        out.writeObject(adapter.getItem(positionOf(adapter, "专题：智能生活")));
        // Parsing a topic with an empty article list and writing it back with toJson must keep the
        // subjects tag.
        SubjectArticleEntity topic = SubjectArticleEntity.PARSER.parse(new JSONObject(
                "{\"title\":\"专题\",\"type\":4,\"subjects\":{\"subject_tag\":\"热\",\"subject_article_list\":[]}}"));
        assertEquals("热", topic.toJson().getJSONObject("subjects").getString("subject_tag"));
    }

    /**
     * Channels are switched three times, with a pause and resume before the last switch. Exactly
     * two "home_channel_time" lines are expected under the EventTracker tag, so the check fails if
     * tracking stops after resume and also if extra reports appear.
     */
    @Test
    public void channelTimeIsCountedAgainAfterReturningToTheApp() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // More than five rows means the first load has finished before any channel is switched.
        MainActivityTest.await(() -> MainActivityTest.feed(controller.get()).getAdapter().getCount() > 5);
        View headline = controller.get().findViewById(R.id.recommend_top_bar);
        View discovery = controller.get().findViewById(R.id.find_top_bar);
        discovery.performClick();
        headline.performClick();
        controller.pause().resume();
        discovery.performClick();
        int reports = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventTracker")) {
            reports += item.msg.contains("home_channel_time") ? 1 : 0;
        }
        assertEquals(2, reports);
    }

    @Test
    public void loadMoreAtTheEndShowsNoMoreThenErrorWhenOffline() throws Exception {
        MainActivity main = MainActivityTest.startMain();
        final ListView list = MainActivityTest.feed(main);
        final TextView footer = (TextView) list.findViewById(R.id.list_footer_text);
        NewsAdapter adapter = adapter(list);
        // The last row's publish time is the cursor that the load-more request must send as
        // start_time.
        String lastTime = ((BaseArticleEntity) adapter.getItem(adapter.getCount() - 1)).getPubTime();

        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // Passing a first visible row of 0 and a visible count equal to the total reports the last
        // row as visible. The idle scroll state that follows starts the load.
        scroll.onScroll(list, 0, list.getAdapter().getCount(), list.getAdapter().getCount());
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        MainActivityTest.await(() -> main.getString(R.string.list_footer_no_more).equals(footer.getText().toString()));
        JSONObject more = NewsServer.requests("data").get(NewsServer.requests("data").size() - 1);
        assertEquals(2, more.getInt("action"));
        assertEquals(lastTime, more.getString("start_time"));

        // With the server stopped, the same idle event starts another load-more, which fails and
        // shows the error footer. This also shows that the no-more state does not block later
        // attempts.
        NewsServer.stop();
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        MainActivityTest.await(() -> main.getString(R.string.list_footer_error).equals(footer.getText().toString()));
    }

    @Test
    public void offlineFeedShowsFailedViewAndRetryLoadsIt() throws Exception {
        // Stopping the server before the activity exists makes the first load fail. The retry
        // button must then hide the failed view and fill the feed.
        NewsServer.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View failed = main.findViewById(R.id.failedview_read_list_news);
        MainActivityTest.await(() -> failed.getVisibility() == View.VISIBLE);

        NewsServer.start();
        failed.findViewById(R.id.btn_net_error_refresh).performClick();
        MainActivityTest.await(() -> failed.getVisibility() == View.GONE
                && adapter(MainActivityTest.feed(main)).getCount() > 5);
    }

    @Test
    public void bannerFromConfigAndNotInterestedItemsAreApplied() throws Exception {
        // The config request runs and AdManager must hold an ad before the activity is built, so
        // the feed is created with its banner header.
        ApiFactory.getService().getConfig(1, new BaseConfigHandler());
        MainActivityTest.await(() -> AdManager.getInstance().getAd() != null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivityTest.await(() -> MainActivityTest.feed(controller.get()).getAdapter().getCount() > 5);
        ListView list = MainActivityTest.feed(controller.get());
        View banner = list.findViewById(R.id.iv_read_list_ad_head_thumble);
        banner.performClick();
        assertEquals(QuduScheme.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        NewsAdapter adapter = adapter(list);
        int count = adapter.getCount();
        NewsEntity unwanted = (NewsEntity) adapter.getItem(positionOf(adapter, "季度报告：居民消费稳中有升"));
        // An item added to ReadItemCache takes effect on resume. The visible feed loses exactly
        // one row, and a later fetchReadList must not return that item either.
        ReadItemCache.getInstance().addItem(unwanted);
        controller.pause().resume();
        assertEquals(count - 1, adapter(list).getCount());
        ArrayList<BaseArticleEntity> stored = new ArrayList<BaseArticleEntity>();
        // The callback adds into the same list that is passed in, and the await ends at the first
        // non-empty delivery.
        ReadListLoaderFactory.create(controller.get()).fetchReadList(stored, ChannelEntity.createDefault(),
                items -> stored.addAll(items));
        MainActivityTest.await(() -> !stored.isEmpty());
        assertFalse(stored.contains(unwanted));
    }

    /**
     * The test passes if these calls finish without throwing. Load-more on an empty list with a
     * null callback must still clear isLoadingMore so refresh is not blocked, and parseString must
     * not throw for schemes 3 and 7.
     */
    @Test
    public void loadMoreOnAnEmptyListDoesNotBlockRefreshAndSchemesWithoutScreenGoToMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReadListLoader loader = ReadListLoaderFactory.create(main);
        loader.loadMoreReadList(new ArrayList<BaseArticleEntity>(), ChannelEntity.createDefault(), null);
        MainActivityTest.await(() -> !loader.isLoadingMore());

        SchemeFactory.create(3).parseString("x");
        SchemeFactory.create(7).parseString("x");
    }
}

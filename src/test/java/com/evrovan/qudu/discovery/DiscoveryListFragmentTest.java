/*
 * Tests the discovery channel list that MainActivity shows, and the path from a channel to its own
 * feed in DiscoveryViewActivity. Channels are also written to WeixinChannelDao, so a channel jump
 * by id can reopen MainActivity and forward on to that feed. It also checks that the
 * selected-channel list reaches the server in exactly one data request, and how ReadChannelManager
 * decides that channels changed. ReadChannelManager is a process-wide singleton, so setUp resets
 * it before starting NewsServer.
 */
package com.evrovan.qudu.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.MainActivity;
import com.evrovan.qudu.app.MainActivityTest;
import com.evrovan.qudu.base.scheme.SchemeFactory;
import com.evrovan.qudu.base.scheme.SchemeIntent;
import com.evrovan.qudu.read.ReadChannelManager;
import com.evrovan.qudu.read.dao.WeixinChannelDao;
import com.evrovan.qudu.read.model.BaseArticleEntity;
import com.evrovan.qudu.read.model.ChannelEntity;

import newsserver.NewsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryListFragmentTest {

    @Before
    public void setUp() throws Exception {
        ReadChannelManager.getInstance().clearAll();
        // Clearing ordered channels stops a list left by an earlier test from being sent.
        // Otherwise the hobby_list count asserted below would no longer be one.
        ReadChannelManager.getInstance().setOrderedChannels(null); // a list an earlier test left unsent
        NewsServer.start();
    }

    @After
    public void tearDown() {
        NewsServer.stop();
    }

    /**
     * Keeps only rows that are BaseArticleEntity, so other row kinds in the feed don't affect the
     * contains checks.
     */
    private static ArrayList<String> titles(ListView list) {
        ArrayList<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof BaseArticleEntity) {
                out.add(((BaseArticleEntity) item).getTitle());
            }
        }
        return out;
    }

    @Test
    public void listsChannelsAndTapOpensThatChannelsFeed() throws Exception {
        MainActivity main = MainActivityTest.startMain();
        ListView list = (ListView) main.findViewById(R.id.lv_discovery_list);
        // The list loads asynchronously. Four rows are expected, and row 1 is the channel with id
        // 5.
        MainActivityTest.await(() -> list.getAdapter().getCount() == 4);
        ChannelEntity tech = (ChannelEntity) list.getAdapter().getItem(1);
        assertEquals("科技", tech.getName());
        // Only the suffix is checked, because the icon's host comes from the server's
        // configuration.
        assertTrue(tech.getIcon().endsWith("/icon/ch5.png"));

        shadowOf(list).performItemClick(1);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DiscoveryViewActivity.class.getName(), next.getComponent().getClassName());
        // The controller is kept so the activity can be recreated below.
        ActivityController<DiscoveryViewActivity> controller = Robolectric.buildActivity(DiscoveryViewActivity.class, next).setup();
        DiscoveryViewActivity view = controller.get();
        MainActivityTest.await(() -> titles(MainActivityTest.feed(view)).contains("新型电池充电十分钟可用一周"));
        // The feed must hold only that channel's articles, not an article from the other channel.
        assertFalse(titles(MainActivityTest.feed(view)).contains("城市马拉松周末开跑"));

        // Turning the screen keeps one feed in the container.
        controller.recreate();
        // After recreation the fragment manager holds one fragment. The restored feed must not be
        // added again on top of it.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void failedListRetriesThroughNetErrorView() throws Exception {
        // With the server down, the first list request fails and fv_failedview is shown. The
        // server is started only after that, and the refresh button must then load the list.
        NewsServer.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View failed = main.findViewById(R.id.fv_failedview);
        MainActivityTest.await(() -> failed.getVisibility() == View.VISIBLE);
        NewsServer.start();
        failed.findViewById(R.id.btn_net_error_refresh).performClick();
        ListView list = (ListView) main.findViewById(R.id.lv_discovery_list);
        // Both conditions must hold: the list is filled and the error view is hidden again.
        MainActivityTest.await(() -> list.getAdapter().getCount() == 4 && failed.getVisibility() == View.GONE);
    }

    @Test
    public void channelsAreStoredSoAJumpByIdOpensThatChannelAndHobbyListIsSentOnce() throws Exception {
        MainActivity main = MainActivityTest.startMain();
        // Channel rows are stored asynchronously after the list arrives, so the test waits until
        // id 5 can be read.
        MainActivityTest.await(() -> WeixinChannelDao.getChannelById(5) != null);
        assertEquals("科技", WeixinChannelDao.getChannelById(5).getName());

        // SchemeFactory's type 4 scheme takes the channel id as its string. open returns true once
        // it has started something.
        SchemeIntent jump = SchemeFactory.create(4);
        jump.parseString("5");
        assertTrue(jump.open(main, 0));
        Intent again = shadowOf(main).getNextStartedActivity();
        // The jump starts MainActivity again. Setting up that second instance must forward
        // straight to DiscoveryViewActivity for the channel.
        MainActivity second = Robolectric.buildActivity(MainActivity.class, again).setup().get();
        Intent next = shadowOf(second).getNextStartedActivity();
        assertEquals(DiscoveryViewActivity.class.getName(), next.getComponent().getClassName());
        DiscoveryViewActivity view = Robolectric.buildActivity(DiscoveryViewActivity.class, next).setup().get();
        MainActivityTest.await(() -> titles(MainActivityTest.feed(view)).contains("新型电池充电十分钟可用一周"));

        // Counts the data requests that carried hobby_list. Exactly one must have been sent, and
        // its names must be in order.
        int sent = 0;
        for (JSONObject req : NewsServer.requests("data")) {
            if (req.has("hobby_list")) {
                sent++;
                assertEquals("[\"头条\",\"科技\"]", req.getJSONArray("hobby_list").toString());
            }
        }
        assertEquals(1, sent);
    }

    @Test
    public void selectedChannelsAreComparedInOrderPastUnselectedOnes() {
        ReadChannelManager manager = ReadChannelManager.getInstance();
        ChannelEntity head = new ChannelEntity(1, -1, "头条", 1, 0, "0", 0);
        ChannelEntity sport = new ChannelEntity(6, -1, "体育", 0, 1, "0", 0);
        ChannelEntity tech = new ChannelEntity(5, -1, "科技", 1, 1, "0", 0);
        manager.setAllChannels(new ArrayList<ChannelEntity>(Arrays.asList(head, sport, tech)));
        // The same three channels in the same order are reported as unchanged.
        assertFalse(manager.isChannelsChanged(new ArrayList<ChannelEntity>(Arrays.asList(head, sport, tech))));
        // Only the last channel's name differs here, and that alone must count as a change.
        assertTrue(manager.isChannelsChanged(new ArrayList<ChannelEntity>(Arrays.asList(
                head, sport, new ChannelEntity(5, -1, "科学", 1, 1, "0", 0)))));
    }
}

/*
 * Robolectric tests of the home screen. Each test starts the activity with startMain, which waits
 * through await until the news feed list holds more than five rows fetched from NewsServer. await
 * alternates advancing the main looper's clock with short real sleeps, so callbacks that worker
 * threads post are delivered; the splash tests reuse it. setUp empties the channel manager and the
 * default channel's stored news and then starts the server, and tearDown stops it. The tests cover
 * tab switching and tab refresh, the navigation drawer and its items, the double-BACK exit and a
 * pending logout flag.
 */
package com.evrovan.qudu.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovan.qudu.R;
import com.evrovan.qudu.base.LoginStateFlag;
import com.evrovan.qudu.base.WebActivity;
import com.evrovan.qudu.base.widget.ptr.PullToRefreshListView;
import com.evrovan.qudu.collect.CollectListActivity;
import com.evrovan.qudu.read.ReadChannelManager;
import com.evrovan.qudu.read.dao.WeixinNewsDao;
import com.evrovan.qudu.read.model.ChannelEntity;
import com.evrovan.qudu.setting.SettingActivity;

import newsserver.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // Clearing channels and the default channel's saved news before the server starts keeps
        // rows stored by an earlier test from counting toward startMain's wait.
        ReadChannelManager.getInstance().clearAll();
        WeixinNewsDao.clearChannel(ChannelEntity.createDefault());
        NewsServer.start();
    }

    @After
    public void tearDown() {
        NewsServer.stop();
    }

    /** Drives the main looper while background threads work, until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // At most 150 rounds, each advancing looper time by 100 ms and sleeping 20 ms of real
        // time: about 15 s of looper time and 3 s of wall time before giving up.
        for (int i = 0; i < 150 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The check after the loop turns a timeout into a failed test instead of a silent return.
        // The condition may therefore run one extra time, so it must give the same answer when
        // called repeatedly.
        assertTrue(condition.call());
    }

    public static ListView feed(android.app.Activity activity) {
        // Rows are counted on the ListView inside the pull-to-refresh widget. The cast throws if
        // that id is bound to another view type.
        return ((PullToRefreshListView) activity.findViewById(R.id.ptr_read_list_news)).getRefreshableView();
    }

    public static MainActivity startMain() throws Exception {
        // setup() runs create, start, postCreate, resume and visible, so the activity has already
        // sent its first feed request when the wait begins.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The null check covers the polls before the adapter is set. Needing at least six rows
        // shows that a page from the server has landed, not just an empty list.
        await(() -> feed(main).getAdapter() != null && feed(main).getAdapter().getCount() > 5);
        return main;
    }

    @Test
    public void tabsSwitchPagesAndTheCurrentTabRefreshes() throws Exception {
        MainActivity main = startMain();
        ViewPager pager = (ViewPager) main.findViewById(R.id.mian_view_pager);
        TextView headline = (TextView) main.findViewById(R.id.recommend_top_bar);
        TextView discovery = (TextView) main.findViewById(R.id.find_top_bar);

        discovery.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(discovery.isSelected() && !headline.isSelected());
        // The number of feed requests so far. Switching back to the headline tab must not add one,
        // even after 500 ms of looper time.
        int sent = NewsServer.requests("data").size();
        headline.performClick();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(headline.isSelected() && !discovery.isSelected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(sent, NewsServer.requests("data").size());

        Thread.sleep(3000); // pulls within 3 s of the last refresh are dropped
        headline.performClick();
        // Clicking the headline tab while it is already shown starts a refresh. Exactly one new
        // request lands at index sent, and its action field must be 1.
        await(() -> NewsServer.requests("data").size() == sent + 1);
        assertEquals(1, NewsServer.requests("data").get(sent).getInt("action"));

        // Back from a screen put over the home page: its new view has the same two pages.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fl_main_container, new Fragment())
                .addToBackStack(null).commit();
        // Running the replace now gives the back stack an entry, which the immediate pop then
        // undoes.
        main.getSupportFragmentManager().executePendingTransactions();
        main.getSupportFragmentManager().popBackStackImmediate();
        // The pager is looked up again because the restored home view is newly created. A count of
        // 2 shows that its adapter is rebuilt with both tabs.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.mian_view_pager)).getAdapter().getCount());
    }

    @Test
    public void drawerOpensFromMenuAndItsItemsOpenTheirScreens() throws Exception {
        MainActivity main = startMain();
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        main.findViewById(R.id.menu).performClick();
        // A 1×1 canvas is enough because only the act of drawing matters; the pixels are never
        // read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        await(() -> {
            main.getWindow().getDecorView().draw(canvas); // the drawer slides as it is drawn
            return ((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(
                    main.findViewById(R.id.fragment_main_navigation_drawer));
        });

        // items and screens are parallel arrays. getNextStartedActivity consumes each intent, so
        // every assert sees only the screen opened by the click just made.
        int[] items = {R.id.layout_main_nav_collect, R.id.layout_main_nav_setting, R.id.layout_main_nav_feedback};
        Class<?>[] screens = {CollectListActivity.class, SettingActivity.class, WebActivity.class};
        for (int i = 0; i < items.length; i++) {
            main.findViewById(items[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void secondBackWithinThreeSecondsExitsTheApp() throws Exception {
        MainActivity main = startMain();
        // One ACTION_DOWN event is reused for all three presses, and it is passed straight to
        // onKeyDown.
        KeyEvent back = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_BACK, 0);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The first press only shows the exit toast.
        assertEquals(main.getString(R.string.activity_entry_exit_toast), ShadowToast.getTextOfLatestToast());
        // Waiting 3.3 s of real time puts the second press outside the 3 s window, so it counts as
        // a new first press and the activity stays open.
        Thread.sleep(3300);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(main.isFinishing());

        // The third press follows the second at once, inside the window, so the activity finishes.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
        // Finishing also unbinds exactly one service connection held by the application.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void logoutSeenBeforeTheDrawerIsFirstShownIsTakenOnResume() throws Exception {
        LoginStateFlag.setPending(true); // a logout in the settings
        // startMain resumes the activity. The flag is found cleared afterwards, although the
        // drawer was never opened.
        startMain();
        assertFalse(LoginStateFlag.isPending());
    }
}

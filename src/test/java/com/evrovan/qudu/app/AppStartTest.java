/*
 * Checks the launch path: SplashActivity, started as the launcher, must hand over to MainActivity,
 * whose news list must fill with items and include an expected title. NewsServer runs for each
 * test between setUp and tearDown.
 */
package com.evrovan.qudu.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.evrovan.qudu.R;
import com.evrovan.qudu.base.widget.ptr.PullToRefreshListView;
import com.evrovan.qudu.read.model.NewsEntity;

import newsserver.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        NewsServer.start();
    }

    @After
    public void tearDown() {
        NewsServer.stop();
    }

    @Test
    public void splashStartedAsLauncherReachesMainWithFirstChannelFeed() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), SplashActivity.class));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

        // Only an activity started while setup() ran is seen here; if none was started this is
        // null and the next line fails.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity is built from the splash's own intent, so any extras the splash put in it
        // are passed on.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

        ListView list = null;
        // Polls up to 100 times with 100 ms of looper time each, 10 seconds in all, until the list
        // exists, has an adapter and holds at least 3 items.
        for (int i = 0; i < 100 && (list == null || list.getAdapter() == null || list.getAdapter().getCount() < 3); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
            // The view is looked up afresh on each pass because it may not have been created yet.
            PullToRefreshListView ptr = (PullToRefreshListView) main.findViewById(R.id.ptr_read_list_news);
            list = ptr == null ? null : ptr.getRefreshableView();
        }
        assertNotNull(list);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Items that are not NewsEntity are skipped.
            if (item instanceof NewsEntity) {
                titles.add(((NewsEntity) item).getTitle());
            }
        }
        // The titles are used as the failure message, so a failure lists what the feed did
        // contain.
        assertTrue(titles.toString(), titles.toString().contains("新型电池充电十分钟可用一周"));
    }
}

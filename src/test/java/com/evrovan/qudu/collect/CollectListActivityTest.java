/*
 * Follows an article from being collected on ReadDetailActivity through the collect list. It
 * checks the collect request sent to NewsServer, a one-time fetch of favourites from the server,
 * opening a list item, and deleting an item through the long-click dialog. A fresh NewsServer runs
 * for each test. The article, the action log and the idle helper come from ReadDetailActivityTest.
 */
package com.evrovan.qudu.collect;

import static com.evrovan.qudu.read.activity.ReadDetailActivityTest.action;
import static com.evrovan.qudu.read.activity.ReadDetailActivityTest.article;
import static com.evrovan.qudu.read.activity.ReadDetailActivityTest.idle;
import static com.evrovan.qudu.read.activity.ReadDetailActivityTest.readIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.DeviceIdentity;
import com.evrovan.qudu.read.ReadEntrance;
import com.evrovan.qudu.read.activity.ReadDetailActivity;
import com.evrovan.qudu.read.model.NewsEntity;

import newsserver.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CollectListActivityTest {

    @Before
    public void setUp() throws Exception {
        NewsServer.start();
    }

    @After
    public void tearDown() {
        NewsServer.stop();
    }

    /**
     * Waits in up to 100 idle steps while the loading view is still visible. The list is returned
     * either once loading has ended or when the cap is reached, and callers then assert on what it
     * holds.
     */
    private static ListView openList() throws Exception {
        CollectListActivity list = Robolectric.buildActivity(CollectListActivity.class).setup().get();
        ListView view = (ListView) list.findViewById(R.id.weixin_news_favorite_list);
        for (int i = 0; i < 100 && list.findViewById(R.id.loading_view).getVisibility() == View.VISIBLE; i++) {
            idle(1);
        }
        return view;
    }

    @Test
    public void collectOnReadingPageThenListFromServerOpenAndDelete() throws Exception {
        NewsEntity news = article();
        ReadDetailActivity read = Robolectric.buildActivity(ReadDetailActivity.class, readIntent(news)).setup().get();
        read.findViewById(R.id.btn_read_detail_collect).performClick();
        assertTrue(read.findViewById(R.id.btn_read_detail_collect).isSelected());
        assertTrue(CollectDb.hasCollect(news.getLink()));
        // action(1) is the first action request the server logged. A collect carries 3, and the
        // later delete carries 6.
        assertEquals(3, action(1).getInt("action"));
        assertEquals(news.getTitle(), NewsServer.favorites(DeviceIdentity.getDeviceIdentifier()).get(0).getString("title"));

        // A fresh device: the list comes from the server once (usercenter favor_list), then from the database.
        CollectDb.deleteCollect(news.getLink());
        ListView list = openList();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(news.getTitle(), ((CollectEntity) list.getAdapter().getItem(0)).getArticle().getTitle());
        assertEquals(1, NewsServer.requests("usercenter").size());

        // getView builds row 0 so the click has a real view. The started intent must carry the
        // Collect entrance ordinal under "from".
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent open = shadowOf((CollectListActivity) list.getContext()).getNextStartedActivity();
        assertEquals(ReadEntrance.Collect.ordinal(), open.getIntExtra("from", -1));

        // The long click opens a dialog whose first entry in ll_long_click_items is the delete
        // item.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.ll_long_click_items)).getChildAt(0).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(list.getContext().getString(R.string.delete_succeed), ShadowToast.getTextOfLatestToast());
        assertEquals(6, action(2).getInt("action"));
        assertTrue(NewsServer.favorites(DeviceIdentity.getDeviceIdentifier()).isEmpty());

        // Reopening shows an empty list and makes no second usercenter request. The server fetch
        // happened only once, even though the local list is empty again.
        assertEquals(0, openList().getAdapter().getCount());
        assertEquals(1, NewsServer.requests("usercenter").size());
    }
}

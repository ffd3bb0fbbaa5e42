package com.evrovan.qudu.base.scheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.evrovan.qudu.app.MainActivity;
import com.evrovan.qudu.base.database.DbManager;
import com.evrovan.qudu.read.activity.DetailPreViewActivity;
import com.evrovan.qudu.read.activity.ReadCommonWebActivity;
import com.evrovan.qudu.read.activity.ReadDetailActivity;
import com.evrovan.qudu.read.model.ChannelEntity;
import com.evrovan.qudu.read.model.NewsEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class QuduSchemeTest {

    /** Starts QuduScheme with intent, returns what it opened; it has closed itself. */
    private static Intent open(Intent intent) {
        // Only onCreate is run; the scheme must pick its target and call finish there, because
        // nothing later in the lifecycle is driven.
        QuduScheme scheme = Robolectric.buildActivity(QuduScheme.class, intent).create().get();
        assertTrue(scheme.isFinishing());
        return shadowOf(scheme).getNextStartedActivity();
    }

    /**
     * Every link shares this host. The query's type picks the target, backtype rides along, and
     * the payload is a result JSON, a url or a channelid.
     */
    private static Intent link(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("qudu://sogouqudu_open?" + query));
    }

    @Test
    public void externalLinksOpenArticleWebPreviewAndChannel() throws Exception {
        // The JSON is Uri.encode'd so its braces, quotes and non-ASCII title stay one query value.
        // The scheme must decode it and parse it into the NewsEntity extra.
        Intent read = open(link("type=1&backtype=1&result=" + Uri.encode(
                "{\"title\":\"城市马拉松周末开跑\",\"link\":\"http://sa.news.example/a/2\",\"type\":3,\"img_list\":[\"http://cdn.example/img/c-2-0.png\"]}")));
        assertEquals(ReadDetailActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("城市马拉松周末开跑", ((NewsEntity) read.getSerializableExtra("NewsEntity")).getTitle());
        // backtype=1 comes back as back_to_activity_type. The default 0 means a missing extra
        // fails here instead of passing.
        assertEquals(1, read.getIntExtra("back_to_activity_type", 0));

        Intent web = open(link("type=2&backtype=0&url=" + Uri.encode("http://sa.news.example/a/3")));
        assertEquals("http://sa.news.example/a/3", web.getStringExtra(ReadCommonWebActivity.INTENT_KEY_URL));

        Intent preview = open(link("type=6&backtype=0&result=" + Uri.encode("{\"array\":[\"http://cdn.example/img/a.png\",\"http://cdn.example/img/b.png\"],\"index\":1}")));
        assertEquals(DetailPreViewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(2, ((ArrayList<?>) preview.getSerializableExtra(DetailPreViewActivity.PREVIEW_IMAGE_KEY)).size());
        // index 1 selects the second of the two images sent in the array.
        assertEquals(1, preview.getIntExtra(DetailPreViewActivity.PHOTO_ITEM_CLICK_INDEX, 0));

        ContentValues channel = new ContentValues();
        channel.put("channelId", 5);
        channel.put("channelName", "科技");
        // A type 4 link looks its id up in the weixin_channel table, so the row has to exist
        // before the link is opened. Id 5 then resolves to this row's name.
        DbManager.getDatabase().insert("weixin_channel", null, channel);
        Intent main = open(link("type=4&backtype=0&channelid=5"));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("科技", ((ChannelEntity) main.getSerializableExtra(MainActivity.JUMP_MAINACTIVITY_CHANNEL)).getName());
    }

    @Test
    public void unknownOrBrokenLinksFallBackToMainAndInternalJumpsPassThrough() throws Exception {
        // Each query fails in its own way: a channel id with no row, a non-numeric type, type 3
        // alone, type 2 with no url, and a result that is not valid JSON. All of them must land on
        // MainActivity without a channel extra.
        for (String query : new String[] {"type=4&channelid=99", "type=x", "type=3", "type=2&backtype=0", "type=1&result=%7Bbad"}) {
            Intent main = open(link(query));
            // The query is passed as the assert message so a failure names the link that broke.
            assertEquals(query, MainActivity.class.getName(), main.getComponent().getClassName());
            assertEquals(query, null, main.getSerializableExtra(MainActivity.JUMP_MAINACTIVITY_CHANNEL));
        }

        // From inside the app (start-page ad, list banner): the scheme travels as a string.
        WebUrlScheme scheme = new WebUrlScheme();
        scheme.parseString("http://sa.news.example/a/4");
        MainActivity host = Robolectric.buildActivity(MainActivity.class).get();
        // gotoActivity starts QuduScheme from the host. The test replays that intent through
        // open() so the same finish-and-forward path is checked.
        QuduScheme.gotoActivity(host, scheme, 0);
        Intent web = open(shadowOf(host).getNextStartedActivity());
        assertEquals("http://sa.news.example/a/4", web.getStringExtra(ReadCommonWebActivity.INTENT_KEY_URL));
    }
}

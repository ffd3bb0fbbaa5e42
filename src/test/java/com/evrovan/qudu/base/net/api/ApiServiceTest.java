/*
 * Robolectric tests of the ApiService returned by ApiFactory, run against NewsServer. Each request
 * hands in a Result, and Result.await drives the main looper until onSuccess or onFailure sets
 * done. NewsServer.requests then shows the decoded bodies that were sent. The tests cover the
 * channel list and a channel feed, server failure and offline failure, and a phone that refuses
 * its device id after the cached ids are cleared.
 */
package com.evrovan.qudu.base.net.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.evrovan.qudu.app.AppPrefs;
import com.evrovan.qudu.app.DeviceIdentity;
import com.evrovan.qudu.base.net.Callback;
import com.evrovan.qudu.base.net.FailedInfo;
import com.evrovan.qudu.read.model.BaseArticleEntity;
import com.evrovan.qudu.read.model.ChannelEntity;
import com.evrovan.qudu.read.model.ChannelListEntity;
import com.evrovan.qudu.read.model.TopicDataEntity;

import newsserver.NewsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        NewsServer.start();
    }

    @After
    public void tearDown() {
        NewsServer.stop();
    }

    /** Records what reaches the callback; onSuccess/onFailure come on the main looper, onComplete before them on the worker. */
    static class Result<T> extends Callback<T> {
        /**
         * Set by onSuccess, on the main looper.
         */
        T data;
        /**
         * Set by onComplete. The channel test checks that it equals data.
         */
        T completed;
        FailedInfo failure;
        /**
         * Set by either final callback, so await stops on success and on failure alike.
         */
        boolean done;

        @Override
        public void onSuccess(T data) {
            this.data = data;
            done = true;
        }

        @Override
        public void onFailure(FailedInfo failedInfo) {
            failure = failedInfo;
            done = true;
        }

        @Override
        public void onComplete(T data) {
            completed = data;
        }

        Result<T> await() throws InterruptedException {
            // At most 200 rounds of 50 ms of looper time plus 20 ms of real sleep. The assert then
            // fails if no final callback came.
            for (int i = 0; i < 200 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
            assertTrue("no callback", done);
            return this;
        }
    }

    @Test
    public void channelsAndFeedRoundTripThroughTheEncodedRequest() throws Exception {
        ApiService api = ApiFactory.getService();
        Result<ChannelListEntity> channels = new Result<ChannelListEntity>();
        api.getChannels(context, true, channels);
        List<String> names = new ArrayList<String>();
        for (ChannelEntity c : channels.await().data.getList()) {
            names.add(c.getName());
        }
        assertEquals("[头条, 科技, 体育, 财经]", names.toString());
        assertEquals(channels.data, channels.completed);
        // The first recorded channel request asks for the category list and names android as its
        // os.
        JSONObject sent = NewsServer.requests("channel").get(0);
        assertTrue(sent.getBoolean("needcatlist"));
        assertEquals("android", sent.getString("os"));

        Result<TopicDataEntity> feed = new Result<TopicDataEntity>();
        api.loadTopicData(context, 1, null, new ChannelEntity(5, 0), false, 0, -1, feed);
        List<String> titles = new ArrayList<String>();
        for (BaseArticleEntity a : feed.await().data.getArticles()) {
            titles.add(a.getTitle());
        }
        assertEquals("[新型电池充电十分钟可用一周, 图集：今年的新款手机, 开源社区发布新版编译器, 家用机器人走进厨房]", titles.toString());
        // The channel id given to loadTopicData reaches the server inside the request's channel
        // object.
        assertEquals(5, NewsServer.requests("data").get(0).getJSONObject("channel").getInt("id"));
    }

    @Test
    public void serverStatusOtherThanOneFailsWithItsMsgAndOfflineSendsNothing() throws Exception {
        Result<TopicDataEntity> unknown = new Result<TopicDataEntity>();
        // Channel 999 is unknown to the server. The failure kind is BIZSTATUS, and the server's
        // message is kept in it.
        ApiFactory.getService().loadTopicData(context, 1, null, new ChannelEntity(999, 0), false, 0, -1, unknown);
        assertNotNull(unknown.await().failure);
        assertTrue(unknown.failure.toString(), unknown.failure.toString().contains("kind=BIZSTATUS")
                && unknown.failure.toString().contains("频道不存在: 999"));

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the request fails with kind NETWORK and never reaches the
        // server.
        shadowOf(cm).setActiveNetworkInfo(null);
        Result<ChannelListEntity> offline = new Result<ChannelListEntity>();
        ApiFactory.getService().getChannels(context, true, offline);
        assertTrue(String.valueOf(offline.await().failure), offline.failure.toString().contains("kind=NETWORK"));
        assertTrue(NewsServer.requests("channel").isEmpty());
    }

    @Test
    public void aPhoneThatRefusesItsIdStillSendsTheIdsAndUserInfo() throws Exception {
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        for (String cached : new String[] {"deviceIdentifier", "xid", "imei"}) { // as on a fresh install
            // The cached static ids are emptied by reflection so they are worked out again on the
            // next request.
            ReflectionHelpers.setStaticField(DeviceIdentity.class, cached, "");
        }
        // Removing the stored XID forces a new one as well.
        AppPrefs.getInstance().edit().remove(AppPrefs.XID).commit();
        Result<ChannelListEntity> channels = new Result<ChannelListEntity>();
        ApiFactory.getService().getChannels(context, true, channels);
        channels.await();
        JSONObject sent = NewsServer.requests("channel").get(0);
        // Even without the phone-state permission, the request still carries a 36-character xid
        // and the screen width in userinfo.
        assertEquals(36, sent.getString("xid").length());
        assertTrue(sent.getJSONObject("userinfo").has("screen_width"));
    }
}

/*
 * Robolectric tests of the JSInvoker object that WebActivity and ReadDetailActivity register on
 * their WebViews. setUp lets the app build the feedback-page intent, starts WebActivity from that
 * exact intent and takes the bridge registered under the name JSInvoker. call runs a bridge method
 * on its own thread, as a page would, and then drives the main looper until the WebView loads a
 * callback URL with the wanted prefix. result parses that callback's argument as JSON. The tests
 * cover plain values and toasts, the screens that calls open, callbacks with status fields, and
 * comment calls on a signed-out reading page.
 */
package com.evrovan.qudu.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;

import com.evrovan.qudu.R;
import com.evrovan.qudu.read.ReadEntrance;
import com.evrovan.qudu.read.activity.CommentLoginActivity;
import com.evrovan.qudu.read.activity.DetailPreViewActivity;
import com.evrovan.qudu.read.activity.ReadCommonWebActivity;
import com.evrovan.qudu.read.activity.ReadDetailActivity;
import com.evrovan.qudu.read.model.NewsEntity;
import com.evrovan.qudu.app.DeviceIdentity;

import newsserver.NewsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

/** Calls the bridge the way a page does: on another thread (the JavaBridge thread), results through the main looper. */
@RunWith(RobolectricTestRunner.class)
public class JSInvokerImplTest {
    /**
     * The activity built in setUp, whose finishing state the last value test checks.
     */
    private WebActivity activity;
    /**
     * The WebView whose last loaded URL call watches. The comment test points it at the reading
     * page.
     */
    private WebView web;
    /**
     * The bridge instance called by the tests. It is replaced together with web when another page
     * is used.
     */
    private JSInvoker js;

    @Before
    public void setUp() throws Exception {
        NewsServer.start();
        // This only records a started intent on the application. setUp takes it through next().
        WebActivity.gotoActivityWithNewTaskFlag(RuntimeEnvironment.getApplication(), "http://sa.news.example/wxpage/feedback.php?type=2", 0);
        activity = Robolectric.buildActivity(WebActivity.class, next()).setup().get();
        web = (WebView) activity.findViewById(R.id.webview);
        js = (JSInvoker) shadowOf(web).getJavascriptInterface("JSInvoker");
    }

    @After
    public void tearDown() {
        NewsServer.stop();
    }

    /**
     * Consumes and returns the next intent started from the application, or null if there is none.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs call on a bridge thread, then lets the main looper run until the WebView gets a callback starting with prefix (or a while passes). */
    private String call(Runnable call, String prefix) throws Exception {
        // A second from the last call: the comment calls drop clicks closer than that.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Joining before the looper runs makes sure the call has finished posting its work first.
        Thread t = new Thread(call);
        t.start();
        t.join();
        for (int i = 0; i < 100; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String last = shadowOf(web).getLastLoadedUrl();
            // With no prefix the loop runs at least three rounds, which is 300 ms of looper time.
            // With a prefix it stops as soon as the last loaded URL starts with it, and otherwise
            // gives up after 100 rounds and returns whatever URL came last.
            if (prefix == null ? i >= 2 : last != null && last.startsWith(prefix)) {
                break;
            }
            Thread.sleep(20);
        }
        return shadowOf(web).getLastLoadedUrl();
    }

    private static JSONObject result(String callback) throws Exception {
        // The text between the first "(" and the last ")" of the callback URL is parsed as JSON.
        // If either parenthesis is missing, substring throws.
        return new JSONObject(callback.substring(callback.indexOf('(') + 1, callback.lastIndexOf(')')));
    }

    @Test
    public void valuesToastsAndPagesOpened() throws Exception {
        // The bridge reports the installed version code as a string.
        assertEquals(String.valueOf(RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(activity.getPackageName(), 0).versionCode), js.getVersionCode());
        assertEquals(Build.VERSION.RELEASE, js.getSystemInfo());
        assertEquals(DeviceIdentity.getDeviceIdentifier(), js.getMid());
        // The encrypted id must equal CryptoUtil's encryption of the plain id.
        assertEquals(com.evrovan.qudu.utils.CryptoUtil.getInstance().encrypt(js.getMid()), js.getEntryptMid());
        assertFalse(js.getEncryptStr("abc").isEmpty());

        call(() -> js.showToast("来自网页"), null);
        assertEquals("来自网页", ShadowToast.getTextOfLatestToast());

        // Two of the three image URLs are non-empty, and the preview receives two images, so empty
        // entries are left out.
        call(() -> js.weixin_openImageList("{\"index\":1,\"array\":[\"http://cdn.example/img/a-1-0.png\",\"\",\"http://cdn.example/img/b-1-1.png\"]}"), null);
        Intent gallery = next();
        assertEquals(DetailPreViewActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(2, ((ArrayList<?>) gallery.getSerializableExtra(DetailPreViewActivity.PREVIEW_IMAGE_KEY)).size());
        // An empty list opens nothing and shows the failure toast instead.
        call(() -> js.weixin_openImageList("{\"index\":0,\"array\":[]}"), null);
        assertEquals(activity.getString(R.string.read_zoom_open_jsinvoker_fail), ShadowToast.getTextOfLatestToast());

        call(() -> js.weixin_openWeixinNews("{\"title\":\"城市马拉松周末开跑\",\"link\":\"http://sa.news.example/a/2\",\"type\":3,"
                + "\"openlink\":\"http://sa.news.example/wxpage/tc.php?id=2\",\"img_list\":[\"http://cdn.example/img/cc6633-2-0.png\"]}"), null);
        Intent news = next();
        // The news JSON reaches the reading screen as a NewsEntity extra with its title intact.
        assertEquals("城市马拉松周末开跑", ((NewsEntity) news.getSerializableExtra("NewsEntity")).getTitle());

        call(() -> js.weixin_openUrl("http://sa.news.example/a/3"), null);
        assertEquals("http://sa.news.example/a/3", next().getStringExtra(ReadCommonWebActivity.INTENT_KEY_URL));

        // Called on the test thread with no looper run. The cached URL can be read back at once,
        // so caching happens within the call.
        js.weixin_onGetReportUri("http://sa.news.example/a/3", "http://sa.news.example/wxpage/report.php?id=3");
        assertEquals("http://sa.news.example/wxpage/report.php?id=3", UrlConfig.getCachedUrl("http://sa.news.example/a/3"));

        call(() -> js.finishPage(), null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callbacksReachThePage() throws Exception {
        // A reachable image answers status 1 with a result longer than 20 characters.
        JSONObject img = result(call(() -> js.weixin_loadImg("{\"url\":\"http://cdn.example/img/3366cc-1-0.png\",\"width\":48,\"height\":32}", "onImg"), "javascript:onImg"));
        assertEquals(1, img.getInt("status"));
        assertTrue(img.getString("result").length() > 20);
        // A missing image answers status 0.
        assertEquals(0, result(call(() -> js.weixin_loadImg("{\"url\":\"http://cdn.example/none/x.png\"}", "onImg2"), "javascript:onImg2")).getInt("status"));

        JSONObject valid = result(call(() -> js.checkPlatformValid("微信", "onValid"), "javascript:onValid"));
        // A known platform reports isSupport 1, and an unknown one 0.
        assertEquals(1, valid.getInt("isSupport"));
        assertEquals(0, result(call(() -> js.checkPlatformValid("nosuch", "onValid2"), "javascript:onValid2")).getInt("isSupport"));

        call(() -> js.openShareDialog("{\"url\":\"http://sa.news.example/a/1\",\"title\":\"t\",\"text\":\"x\",\"showCopyLink\":1}", "onShare"), null);
        // The share dialog must be showing after the looper runs.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Sharing to an unknown platform calls back with result 2.
        assertEquals(2, result(call(() -> js.shareToPlatform("{\"platformType\":\"nosuch\",\"url\":\"u\"}", "onShare2"), "javascript:onShare2")).getInt("result"));
    }

    @Test
    public void commentCallsOpenOnTheMainThreadOfTheReadingPage() throws Exception {
        ReadDetailActivity.gotoActivityWithNewTaskFlag(RuntimeEnvironment.getApplication(), NewsEntity.createFromJsonString(
                "{\"title\":\"t\",\"link\":\"http://sa.news.example/a/1\",\"openlink\":\"http://sa.news.example/wxpage/tc.php?id=1\",\"type\":1}"), 0, ReadEntrance.Channel);
        // The reading screen is built from the intent that gotoActivityWithNewTaskFlag recorded.
        ReadDetailActivity read = Robolectric.buildActivity(ReadDetailActivity.class, next()).setup().get();
        web = (WebView) read.findViewById(R.id.webview_read_detail);
        // web and js now point at the reading page, so call watches this WebView.
        js = (JSInvoker) shadowOf(web).getJavascriptInterface("JSInvoker");
        // Not signed in: writing, replying and praising first ask for the sign-in.
        call(() -> js.weixin_openSubmitComment("{\"sid\":\"x\"}"), null);
        // getNextStartedActivity is read from the reading activity this time, because the sign-in
        // screen is started from there.
        assertEquals(CommentLoginActivity.class.getName(), shadowOf(read).getNextStartedActivity().getComponent().getClassName());
        call(() -> js.weixin_replyComment("{\"topicId\":1,\"replyId\":2,\"replyNickname\":\"n\"}"), null);
        assertEquals(CommentLoginActivity.class.getName(), shadowOf(read).getNextStartedActivity().getComponent().getClassName());
        call(() -> js.weixin_praise("{\"topicId\":1,\"commentId\":2}"), null);
        // Praising while signed out shows a dialog rather than starting the sign-in screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        call(() -> js.weixin_openAllComment(""), null);
        // Opening all comments, even with an empty argument, moves the reading pager to page 1.
        assertEquals(1, ((android.support.v4.view.ViewPager) read.findViewById(R.id.vp_read_detail)).getCurrentItem());
    }
}

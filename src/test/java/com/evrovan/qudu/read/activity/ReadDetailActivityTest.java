/*
 * Tests ReadDetailActivity against NewsServer, with ReadHttpService created by Robolectric and its
 * binder registered so that the activity's bindService reaches it. setUp clears OfflineCache so
 * pages cached by earlier tests cannot satisfy loads. tearDown destroys the service, stops the
 * server and empties ReadItemCache. The static helpers idle, action, article, readIntent and get
 * are also used by the other activity tests. Both looper and real-time waits are needed because
 * the app's callbacks run on the main looper while the server and network work run on other
 * threads.
 */
package com.evrovan.qudu.read.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.AppPrefs;
import com.evrovan.qudu.base.widget.webview.ErrorPageWebView;
import com.evrovan.qudu.base.JSInvoker;
import com.evrovan.qudu.read.ReadItemCache;
import com.evrovan.qudu.base.database.ArticleDao;
import com.evrovan.qudu.base.database.DbManager;
import com.evrovan.qudu.offline.OfflineCache;
import com.evrovan.qudu.offline.ReadHttpService;
import com.evrovan.qudu.read.ReadEntrance;
import com.evrovan.qudu.read.model.NewsEntity;
import com.taltevel.common.util.UrlUtil;

import newsserver.NewsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ReadDetailActivityTest {
    /**
     * link identifies the article (its md5 keys the article table), and openlink is the page the
     * WebView loads through the local server. img_list holds a single image URL.
     */
    static final String ARTICLE = "{\"title\":\"新型电池充电十分钟可用一周\",\"link\":\"http://sa.news.example/a/1\","
            + "\"openlink\":\"http://sa.news.example/wxpage/tc.php?id=1\",\"type\":1,\"pub_source\":\"科技日报\","
            + "\"appendix\":\"art-1\",\"img_list\":[\"http://cdn.example/img/3366cc-1-0.png\"]}";
    /**
     * The controller is kept so that tearDown can destroy the same service instance that was
     * bound.
     */
    private ServiceController<ReadHttpService> service;

    @Before
    public void setUp() throws Exception {
        NewsServer.start();
        // Pages other tests' feeds preloaded stay in the cache across tests in one JVM.
        OfflineCache.clearAll();
        service = Robolectric.buildService(ReadHttpService.class).create();
        // Without this mapping, Robolectric's bindService would never connect the activity to the
        // created service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ReadHttpService.class),
                service.get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        service.destroy();
        NewsServer.stop();
        ReadItemCache.getInstance().clearItems();
    }

    /**
     * Each round advances the main looper's clock by 100 ms, running any tasks due, then sleeps 20
     * ms of real time so server and loader threads can progress. For example, idle(3) covers 300
     * ms of looper time and about 60 ms of wall time.
     */
    public static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Waits for the n-th user action (useract) the stand-in receives, and returns it. */
    public static JSONObject action(int n) throws InterruptedException {
        // n is 1-based. Polling stops after 150 rounds (15 s of looper time); if fewer than n
        // actions have arrived by then, get(n - 1) throws IndexOutOfBoundsException.
        for (int i = 0; i < 150 && NewsServer.actions().size() < n; i++) {
            idle(1);
        }
        return NewsServer.actions().get(n - 1);
    }

    public static NewsEntity article() {
        return NewsEntity.createFromJsonString(ARTICLE);
    }

    public static Intent readIntent(NewsEntity news) {
        // Launches with position 0 from the Channel entrance and returns the captured Intent
        // instead of running the activity.
        ReadDetailActivity.gotoActivityWithNewTaskFlag(RuntimeEnvironment.getApplication(), news, 0, ReadEntrance.Channel);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** GETs url on another thread while the main looper runs (the app's callbacks come through it). */
    public static String get(final String url, final String[] type) throws Exception {
        // Holds either the body String or the Exception thrown on the worker thread, which is
        // rethrown on the caller's thread.
        final Object[] result = new Object[1];
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setReadTimeout(20000);
                    // This is set before the body is read, for example "200 text/html;
                    // charset=utf-8". For error statuses getInputStream throws, so type[0] is
                    // filled in even when get() throws.
                    type[0] = conn.getResponseCode() + " " + conn.getContentType();
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    // read returns -1 at end of stream, which ends the loop.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    // ISO-8859-1 maps every byte to one char, so the raw bytes survive intact.
                    // They are decoded as UTF-8 only after the whole body is read, so multi-byte
                    // characters split across 4096-byte reads are not broken.
                    result[0] = out.toString("ISO-8859-1");
                } catch (Exception e) {
                    result[0] = e;
                }
            }
        });
        t.start();
        // This waits up to 300 rounds. If the thread is still running after that, result[0] is
        // still null and the decoding below throws a NullPointerException.
        for (int i = 0; i < 300 && t.isAlive(); i++) {
            idle(1);
        }
        if (result[0] instanceof Exception) {
            throw (Exception) result[0];
        }
        return new String(((String) result[0]).getBytes("ISO-8859-1"), "UTF-8");
    }

    /** Opens the article, returns the URL its WebView was given. */
    private String open(ActivityController<ReadDetailActivity> controller) throws Exception {
        // setup() runs create, start, resume and visible, which starts the page load.
        controller.setup();
        WebView web = (WebView) controller.get().findViewById(R.id.webview_read_detail);
        // String.valueOf turns a not-yet-set URL into "null", so the check cannot throw before the
        // first load. After 50 rounds the method returns whatever URL was loaded last.
        for (int i = 0; i < 50 && !String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("tc.php"); i++) {
            idle(1);
        }
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void articlePageComesThroughLocalServerThenFromOfflineCache() throws Exception {
        NewsEntity news = article();
        // Inserting the article into the database first gives the row whose state the open later
        // marks as read.
        ArticleDao.insertOrUpdate(news.getLink(), ARTICLE, ArticleDao.SourceType.NewsList);
        ActivityController<ReadDetailActivity> first = Robolectric.buildActivity(ReadDetailActivity.class, readIntent(news));
        String url = open(first);
        // The openlink host is replaced by the local server while its path and query are kept.
        assertTrue(url, url.startsWith("http://localhost:" ) && url.endsWith("/wxpage/tc.php?id=1"));
        String[] type = new String[1];
        String page = get(url, type);
        assertTrue(page, page.contains("研究团队公布了新的电极材料。"));
        assertEquals("200 text/html; charset=utf-8", type[0]);

        // The page's images go through the local server's image route.
        String img = page.substring(page.indexOf("data-src=\"") + 10);
        img = img.substring(0, img.indexOf('"'));
        assertTrue(img, img.contains("/dllocalimg"));
        get(img, type);
        assertTrue(type[0], type[0].startsWith("200"));

        // Marked read in qudu.db; the reading time reported (useract 8) when the page closes.
        idle(3);
        // The row is found by the md5 of the link, and state 1 marks it as read.
        Cursor c = DbManager.getDatabase().rawQuery("select state from article where md5=?", new String[] {UrlUtil.md5(news.getLink())});
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        c.close();
        // Closing through pause, stop and destroy is what sends useract 8 with the reading
        // duration.
        first.pause().stop().destroy();
        assertEquals(8, action(1).getInt("action"));
        assertTrue(action(1).has("duration"));

        // A second open is served from the offline cache: the stand-in sees no second page fetch.
        String again = open(Robolectric.buildActivity(ReadDetailActivity.class, readIntent(news)));
        assertTrue(get(again, type).contains("研究团队公布了新的电极材料。"));
        // Across both opens, NewsServer recorded only one request to wxpage/tc.php.
        assertEquals(1, NewsServer.requests("wxpage/tc.php").size());
    }

    @Test
    public void moreMenuFontPanelNotInterestedAndReportPage() throws Exception {
        NewsEntity news = article();
        ReadDetailActivity activity = Robolectric.buildActivity(ReadDetailActivity.class, readIntent(news)).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.webview_read_detail);
        // The article page tells its report URL through the bridge.
        ((JSInvoker) shadowOf(web).getJavascriptInterface("JSInvoker")).weixin_onGetReportUri(news.getLink(), "http://sa.news.example/wxpage/report.php?id=1");
        activity.findViewById(R.id.btn_read_detail_more).performClick();
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The menu has three items: 0 opens the font panel, 1 is "not interested" and 2 is report.
        assertEquals(3, menu.getChildCount());

        menu.getChildAt(0).performClick();
        SeekBar seek = (SeekBar) activity.findViewById(R.id.seekbar);
        assertTrue(seek.isShown());
        // Changing the progress alone is not enough; the font is applied on onStopTrackingTouch.
        // Progress 100 gives font size 5 and a text zoom of 130.
        seek.setProgress(100);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        idle(2);
        assertEquals(5, AppPrefs.getInstance().getArticleContentFontSize());
        assertEquals(130, web.getSettings().getTextZoom());

        menu.getChildAt(1).performClick();
        // The "not interested" action sends useract 4 and adds the article to ReadItemCache, which
        // tearDown clears.
        assertEquals(4, action(1).getInt("action"));
        assertTrue(ReadItemCache.getInstance().getItems().contains(news));

        menu.getChildAt(2).performClick();
        // The report activity must load the URL the page passed through the bridge above.
        Intent report = shadowOf(activity).getNextStartedActivity();
        ReportActivity page = Robolectric.buildActivity(ReportActivity.class, report).create().get();
        assertEquals("http://sa.news.example/wxpage/report.php?id=1",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void videoLinkOpensPlayerBuiltFromArticleIframe() throws Exception {
        // Uses a different article path and sets video_type 1, so that a video link is handled.
        NewsEntity news = NewsEntity.createFromJsonString(ARTICLE.replace("/a/1", "/a/5").replace("\"type\":1", "\"type\":1,\"video_type\":1"));
        ReadDetailActivity activity = Robolectric.buildActivity(ReadDetailActivity.class, readIntent(news)).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.webview_read_detail);
        // HitTestResult is built by reflection. SRC_ANCHOR_TYPE makes the tap count as a link tap.
        WebView.HitTestResult tap = ReflectionHelpers.callConstructor(WebView.HitTestResult.class);
        tap.setType(WebView.HitTestResult.SRC_ANCHOR_TYPE);
        shadowOf(web).setHitTestResult(tap);
        String link = "tenvideo2://?action=1&video_id=abc123&t=1";
        Intent player = null;
        // The link is retried every round because the player URL is built from the article page's
        // iframe, which may not be ready at first. If no player starts within 50 rounds, player
        // stays null and the next line throws.
        for (int i = 0; i < 50 && player == null; i++) {
            idle(1);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
            player = shadowOf(activity).getNextStartedActivity();
        }
        String url = player.getStringExtra(ReadCommonWebActivity.INTENT_KEY_URL);
        assertTrue(url, url.startsWith("http://static.example/player.html?vid=abc123&width="));
    }

    @Test
    public void failedTranscodeShowsErrorPageAndRefreshLoadsOriginalLink() throws Exception {
        // With id=999 the local server's transcode fails, and it answers with the redirect checked
        // below.
        NewsEntity news = NewsEntity.createFromJsonString(ARTICLE.replace("id=1", "id=999"));
        ActivityController<ReadDetailActivity> controller = Robolectric.buildActivity(ReadDetailActivity.class, readIntent(news));
        String url = open(controller);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 307 status and its Location header stay visible.
        conn.setInstanceFollowRedirects(false);
        final HttpURLConnection c = conn;
        final int[] code = new int[1];
        // The response is read off the main thread because the local server's replies depend on
        // the main looper being idled.
        Thread t = new Thread(() -> {
            try {
                code[0] = c.getResponseCode();
            } catch (Exception e) {
                code[0] = -1;
            }
        });
        t.start();
        for (int i = 0; i < 100 && t.isAlive(); i++) {
            idle(1);
        }
        assertEquals(307, code[0]);
        // Header fields are read after the worker has received the response, so this does not
        // start a new request.
        String redirect = conn.getHeaderField("Location");
        assertEquals("http://locahost/transcode-server-failed", redirect);

        ErrorPageWebView web = (ErrorPageWebView) controller.get().findViewById(R.id.webview_read_detail);
        // Passing the redirect target to the client is what switches the WebView to its error
        // page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        assertTrue(web.isShowErrorPage());
        // The error page's refresh: the page now comes from the article's original link.
        controller.get().findViewById(R.id.btn_net_error_refresh).performClick();
        assertEquals(news.getLink(), shadowOf(web).getLastLoadedUrl());

        // It fails again; a reload that fails too within the second keeps the error page up.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://locahost/404");
        web.reload();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://locahost/404");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(web.isShowErrorPage());
    }
}

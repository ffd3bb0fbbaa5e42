/*
 * Tests ReadCommonWebActivity and WebActivity by launching each through its
 * gotoActivityWithNewTaskFlag, taking the launched Intent from the application shadow, and
 * building the activity from it. Shadowed WebViews are then inspected for the last loaded URL,
 * reload count and registered JavaScript interface. Links and page events are fed in by calling
 * the WebViewClient and WebChromeClient directly. The tests cover the title and the "more" menu,
 * the feedback page with the JSInvoker bridge, outside links opening without the bridge, the
 * video-id rewrite of a player URL, and back navigation past about:blank entries. NewsServer runs
 * for each test so that pages can actually be fetched.
 */
package com.evrovan.qudu.read.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.evrovan.qudu.R;
import com.evrovan.qudu.base.JSInvoker;
import com.evrovan.qudu.base.UrlConfig;
import com.evrovan.qudu.base.WebActivity;
import com.evrovan.qudu.base.widget.TitleBar;

import newsserver.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReadCommonWebActivityTest {

    @Before
    public void setUp() throws Exception {
        NewsServer.start();
    }

    @After
    public void tearDown() {
        NewsServer.stop();
    }

    /**
     * Pops the next started-activity Intent from the application shadow, or null if none is
     * queued. Each call consumes one launch, so calls must follow the order in which activities
     * are started.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void originalPageMenuAndFeedbackPageWithBridge() throws Exception {
        ReadCommonWebActivity.gotoActivityWithNewTaskFlag(RuntimeEnvironment.getApplication(), "http://sa.news.example/a/1", 0);
        // Only create() is run. That is enough for the activity to hand its URL to the WebView,
        // whose shadow records it without loading anything.
        ReadCommonWebActivity page = Robolectric.buildActivity(ReadCommonWebActivity.class, next()).create().get();
        WebView web = (WebView) page.findViewById(R.id.webview_read_detail);
        assertEquals("http://sa.news.example/a/1", shadowOf(web).getLastLoadedUrl());
        // Calls the chrome client as the WebView would when the page reports its title; the
        // activity copies that title into the title bar's middle view.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "新型电池");
        TitleBar<?, ?, ?> bar = (TitleBar<?, ?, ?>) page.findViewById(R.id.titlebar);
        assertEquals("新型电池", ((TextView) bar.getViewMiddle()).getText().toString());

        // "more" opens Refresh and Share.
        bar.getViewRight().performClick();
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Exactly two entries: index 0 is Refresh and index 1 is Share, matching the comment
        // above.
        assertEquals(2, menu.getChildCount());
        menu.getChildAt(0).performClick();
        // Refresh reloads the same WebView once rather than starting a new page.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        menu.getChildAt(1).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The feedback page (MainActivity's menu) opens in WebActivity with the bridge; the stand-in serves it.
        WebActivity.gotoActivityWithNewTaskFlag(RuntimeEnvironment.getApplication(), UrlConfig.getFeedbackUrl(), 0);
        WebActivity feedback = Robolectric.buildActivity(WebActivity.class, next()).create().get();
        WebView fw = (WebView) feedback.findViewById(R.id.webview);
        // The bridge is registered under the name "JSInvoker" and must be a JSInvoker instance.
        assertTrue(shadowOf(fw).getJavascriptInterface("JSInvoker") instanceof JSInvoker);
        String[] type = new String[1];
        // get() fetches the URL over HTTP on a worker thread while idling the main looper. type
        // receives the status and content type but is not checked here.
        assertTrue(ReadDetailActivityTest.get(shadowOf(fw).getLastLoadedUrl(), type).contains("<title>feedback</title>"));
        // A link on it to an outside site opens in a page of its own, without the bridge.
        assertTrue(shadowOf(fw).getWebViewClient().shouldOverrideUrlLoading(fw, "http://outside.example/x"));
        assertEquals(ReadCommonWebActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void outsideLinkLeavesTheBridgedPageAndAVideoIdAtTheEndPlays() throws Exception {
        ReadCommonWebActivity.gotoActivityWithNewTaskFlag(RuntimeEnvironment.getApplication(), "http://sa.news.example/a/1", 0);
        WebView web = (WebView) Robolectric.buildActivity(ReadCommonWebActivity.class, next()).create().get()
                .findViewById(R.id.webview_read_detail);
        // Even from a ReadCommonWebActivity, an outside link goes to a new activity instead of
        // loading in place.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://outside.example/x"));
        WebView outside = (WebView) Robolectric.buildActivity(ReadCommonWebActivity.class, next()).create().get()
                .findViewById(R.id.webview_read_detail);
        assertEquals("http://outside.example/x", shadowOf(outside).getLastLoadedUrl());
        // The new page loads the outside URL but has no JSInvoker interface, so that site gets no
        // bridge.
        assertNull(shadowOf(outside).getJavascriptInterface("JSInvoker"));

        ReadCommonWebActivity.gotoActivityWithNewTaskFlag(RuntimeEnvironment.getApplication(),
                "http://static.example/player.html?vid=abc&width=1&", 0);
        WebView player = (WebView) Robolectric.buildActivity(ReadCommonWebActivity.class, next()).create().get()
                .findViewById(R.id.webview_read_detail);
        // The player page was opened with vid=abc and the link carries video_id=xyz. Only the vid
        // value is swapped, the other parameters (width=1& with its trailing &) are kept, and the
        // result is loaded in the same WebView.
        shadowOf(player).getWebViewClient().shouldOverrideUrlLoading(player, "tenvideo2://?action=1&video_id=xyz");
        assertEquals("http://static.example/player.html?vid=xyz&width=1&", shadowOf(player).getLastLoadedUrl());
    }

    @Test
    public void backFromABlankEntryLandsOnThePageBeforeIt() {
        ReadCommonWebActivity.gotoActivityWithNewTaskFlag(RuntimeEnvironment.getApplication(), "http://sa.news.example/a/1", 0);
        ReadCommonWebActivity page = Robolectric.buildActivity(ReadCommonWebActivity.class, next()).create().get();
        WebView web = (WebView) page.findViewById(R.id.webview_read_detail);
        // The history becomes blank, a/1, a/2, blank, with the last blank entry current.
        for (String url : new String[] {"about:blank", "http://sa.news.example/a/1", "http://sa.news.example/a/2", "about:blank"}) {
            shadowOf(web).pushEntryToHistory(url);
        }
        // One back press must skip the current blank entry and land on a/2 rather than stopping on
        // about:blank.
        page.onBackPressed();
        assertEquals("http://sa.news.example/a/2", web.getUrl());
    }
}

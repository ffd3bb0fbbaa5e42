/*
 * Tests sharing from the reading page. It covers the share dialog's platform list and tap rules,
 * copying a short or long link, and script-requested shares to each platform with the result sent
 * back to the page. It also covers the two-finger fling quick share with its first-use tip, and a
 * platform entry screen that is recreated. Each test starts NewsServer, rebuilds the share state a
 * new process would have, and drives touches, dialogs and started activities by hand. Waits
 * combine main-looper idling with real sleeps so work on other threads can finish. Other test
 * classes reuse helpers such as freshProcess and installQQ.
 */
package com.evrovan.qudu.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import com.evrovan.qudu.R;
import com.evrovan.qudu.SinaEntryActivity;
import com.evrovan.qudu.app.AppPrefs;
import com.evrovan.qudu.base.JSInvoker;
import com.evrovan.qudu.base.JSInvokerFactory;
import com.evrovan.qudu.read.activity.ReadDetailActivity;
import com.evrovan.qudu.read.model.NewsEntity;
import com.evrovan.qudu.share.core.WeiXinLoginManager;
import com.evrovan.qudu.utils.ViewUtils;
import com.evrovan.qudu.wxapi.WXEntryActivity;

import newsserver.NewsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    static final String LINK = "http://sa.news.example/a/1";
    static final String IMG = "http://cdn.example/img/3366cc-1-0.png";
    static final String TITLE = "新型电池充电十分钟可用一周";

    @Before
    public void setUp() throws Exception {
        NewsServer.start();
        freshProcess();
        // The fast-tap rule keeps the last tap time across tests while the clock starts again.
        ViewUtils.isFastClick();
        idle();
    }

    @After
    public void tearDown() {
        NewsServer.stop();
    }

    /**
     * Each test's app stands for a new process, but static state outlives it here: the share registry and the
     * sign-in manager's platform are built again for this test's app, as a new process would.
     */
    public static void freshProcess() throws Exception {
        // initShare rebuilds the platform registry for this test's application. Clearing mPlatform
        // by reflection makes the sign-in manager build its platform again instead of keeping one
        // made for an earlier application.
        ShareUtils.initShare(RuntimeEnvironment.getApplication());
        java.lang.reflect.Field platform = WeiXinLoginManager.class.getDeclaredField("mPlatform");
        platform.setAccessible(true);
        platform.set(WeiXinLoginManager.getInstance(), null);
    }

    /** The reading page of the stand-in's first article, opened as the feed opens it. */
    static ReadDetailActivity openReadingPage() throws Exception {
        // The entity carries a link, an open link and one image, so share paths have both a URL to
        // shorten and an image to load.
        NewsEntity entity = NewsEntity.PARSER.parse(new JSONObject().put("title", TITLE).put("link", LINK)
                .put("openlink", "http://sa.news.example/wxpage/tc.php?id=1").put("type", 1)
                .put("img_list", new org.json.JSONArray().put(IMG)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadDetailActivity.class)
                .putExtra(ReadDetailActivity.INTENT_KEY_NEWSENTITY, entity);
        ReadDetailActivity page = Robolectric.buildActivity(ReadDetailActivity.class, intent).setup().get();
        idle();
        return page;
    }

    static void idle() {
        // Runs main-looper work scheduled within the next 600 ms, which covers the steps posted
        // after pages and dialogs open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    static void await(Callable<Boolean> done) throws Exception {
        // Runs up to 100 rounds, each advancing the looper 100 ms and sleeping 20 ms of real time
        // for background threads. That is at most 10 s of looper time and about 2 s of wall time
        // before the final assert fails.
        for (int i = 0; i < 100 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    public static void installQQ() {
        // With this package installed, two more platforms become valid and appear in the share
        // dialog.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Taps a grid item the way a finger does: the items take touches, not clicks. */
    static void tap(GridView grid, int position) {
        // The 10 × 10 layout gives the item bounds, so a touch at (1, 1) lands inside and DOWN
        // followed by UP counts as a tap.
        View item = grid.getAdapter().getView(position, null, grid);
        item.layout(0, 0, 10, 10);
        item.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        item.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static GridView openShareDialog(Activity page) {
        page.findViewById(R.id.btn_read_detail_share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ShareDialog);
        return (GridView) dialog.findViewById(R.id.gridview_share_dlg);
    }

    static List<String> types(GridView grid) {
        List<String> types = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            types.add(((ShareIconItem) grid.getAdapter().getItem(i)).getType());
        }
        return types;
    }

    /**
     * Platforms are ordered by sort id, and the skill and copy entries stay last in both lists.
     * Installing the package inserts its two entries just before them.
     */
    @Test
    public void shareDialogListsValidPlatformsBySortIdThenSkillAndCopy() throws Exception {
        ReadDetailActivity page = openReadingPage();
        assertEquals("[朋友圈, 微信, 新浪微博, share_skill, copy_link]", types(openShareDialog(page)).toString());
        ShadowDialog.getLatestDialog().dismiss();
        installQQ();
        assertEquals("[朋友圈, 微信, 新浪微博, QQ, QQ空间, share_skill, copy_link]",
                types(openShareDialog(page)).toString());
    }

    @Test
    public void shareDialogOfflineToastsAndStaysThenRefusesFastTap() throws Exception {
        GridView grid = openShareDialog(openReadingPage());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the first tap toasts and leaves the dialog open. The second tap
        // comes at once and gets the fast-tap toast instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(grid, 0);
        assertEquals(str(R.string.network_no_alert), toast());
        assertTrue(dialog.isShowing());
        tap(grid, 1);
        assertEquals(str(R.string.click_too_frequently), toast());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void pressDraggedOffAnItemDoesNothingAndSkillTipShowsAgainAfterItsPageIsDestroyed() throws Exception {
        ActivityController<ReadDetailActivity> page = Robolectric.buildActivity(ReadDetailActivity.class,
                openReadingPage().getIntent()).setup();
        GridView grid = openShareDialog(page.get());
        View copy = grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid);
        copy.layout(0, 0, 10, 10);
        // The move to x = 40 leaves the 10 × 10 bounds, so the UP is not a tap and the dialog must
        // still be showing.
        copy.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        copy.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 40, 1, 0));
        copy.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, 1, 0));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The second-to-last entry is the skill entry, and tapping it opens the skill tip.
        tap(grid, grid.getAdapter().getCount() - 2);
        idle();
        Dialog old = ShadowDialog.getLatestDialog();
        assertTrue(old instanceof ShareGetSkillDialog);
        // A rotation while the tip shows: the system drops the destroyed page's windows without dismissing them.
        page.pause().stop().destroy();
        // Removing the decor view directly leaves the old dialog never dismissed. The check below
        // requires that a tap on a new page still gives a ShareGetSkillDialog that is showing.
        old.getWindow().getWindowManager().removeViewImmediate(old.getWindow().getDecorView());
        grid = openShareDialog(openReadingPage());
        tap(grid, grid.getAdapter().getCount() - 2);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof ShareGetSkillDialog && tip.isShowing());
    }

    @Test
    public void copyLinkPutsShortLinkOrLongOneOnClipboard() throws Exception {
        ReadDetailActivity page = openReadingPage();
        final ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        GridView grid = openShareDialog(page);
        tap(grid, grid.getAdapter().getCount() - 1);
        // Shortening goes through NewsServer, so the clipboard is polled until it is set.
        // NewsServer.tiny gives the expected short form.
        await(() -> clipboard.getText() != null);
        assertEquals(NewsServer.tiny(LINK), clipboard.getText().toString());
        assertEquals(str(R.string.copy_to_clipboard_succeed), toast());
        // An image link with its own query, as QQ and QZone shares shorten it: shortened whole.
        String img = IMG + "?w=200&h=100";
        // The whole image URL, its own query included, is shortened as one string.
        assertEquals(NewsServer.tiny(img), TinyUrlApi.getImageTinyUrl(page, img));

        NewsServer.stop();
        // "-" marks the clipboard so the await can see the copy land. With the server stopped, the
        // long link is what gets copied.
        clipboard.setText("-");
        idle();
        grid = openShareDialog(page);
        tap(grid, grid.getAdapter().getCount() - 1);
        await(() -> !"-".equals(clipboard.getText().toString()));
        assertEquals(LINK, clipboard.getText().toString());
    }

    /** A started activity of the given class, taken off the app's queue of started activities. */
    static Intent started(final Class<?> clazz) throws Exception {
        // getNextStartedActivity removes each intent it returns, so intents of other classes seen
        // while polling are dropped. The one-element array carries the match out of the lambda.
        final Intent[] found = new Intent[1];
        await(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(clazz.getName())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * For each platform the page is first reset to about:blank, so the callback URL with result 1
     * can only come from this share. The platform name is the assert message on the toast check.
     */
    @Test
    public void pageSharesToEachPlatformWithShortLinkAndGetsResultBack() throws Exception {
        installQQ();
        ReadDetailActivity page = openReadingPage();
        final WebView web = (WebView) page.findViewById(R.id.webview_read_detail);
        JSInvoker invoker = JSInvokerFactory.createInstance(page, web);
        final String success = "javascript:cb({\"result\":1})";
        for (String platform : new String[] {"微信", "朋友圈", "QQ", "QQ空间", "新浪微博"}) {
            web.loadUrl("about:blank");
            invoker.shareToPlatform(new JSONObject().put("platformType", platform).put("url", LINK)
                    .put("title", TITLE).put("text", "摘要").put("imgUrl", IMG).put("needTinyUrl", true).toString(), "cb");
            if (platform.equals("新浪微博")) {
                Intent share = started(SinaEntryActivity.class);
                // The text is the summary followed by the short link, and the image arrives as a
                // bitmap 200 px wide.
                assertEquals("摘要" + NewsServer.tiny(LINK), share.getStringExtra("text"));
                assertEquals(200, ((Bitmap) share.getParcelableExtra("bitmap")).getWidth());
                ActivityController<SinaEntryActivity> weibo = Robolectric.buildActivity(SinaEntryActivity.class, share).setup();
                // The entry screen starts a second intent of its own class, and delivering it
                // through newIntent must finish the screen.
                weibo.newIntent(started(SinaEntryActivity.class));
                assertTrue(weibo.get().isFinishing());
            } else if (!platform.startsWith("QQ")) {
                // For the two platforms handled by WXEntryActivity, setting up that activity with
                // its started intent is what lets the result come back. The QQ entries need no
                // extra step.
                Robolectric.buildActivity(WXEntryActivity.class, started(WXEntryActivity.class)).setup();
            }
            await(() -> success.equals(shadowOf(web).getLastLoadedUrl()));
            assertEquals(platform, str(R.string.share_success), toast());
        }
    }

    @Test
    public void weiboScreenRecreatedWhileWeiboIsOpenSendsTheShareOnce() throws Exception {
        Intent share = new Intent(RuntimeEnvironment.getApplication(), SinaEntryActivity.class).putExtra("text", TITLE);
        ActivityController<SinaEntryActivity> weibo = Robolectric.buildActivity(SinaEntryActivity.class, share).setup();
        Intent answer = started(SinaEntryActivity.class);
        // Recreating the screen while the other app is open must not send the share again. The
        // sleep and idle give a repeated start time to appear, and the null check shows none did.
        // The first answer intent then still finishes the screen.
        weibo.recreate();
        Thread.sleep(300);
        idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        weibo.newIntent(answer);
        assertTrue(weibo.get().isFinishing());
    }

    /** Two fingers put down on the view and flung upward together, as the user does on the reading page. */
    static void twoFingerFlingUp(View view) {
        // Two pointers with ids 0 and 1 are reused for every event of the gesture.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
        }
        view.dispatchTouchEvent(event(props, 0, MotionEvent.ACTION_DOWN, 1, 800));
        // 1 << 8 puts pointer index 1 into the action's index bits, so the second finger goes down
        // here and lifts at time 90.
        view.dispatchTouchEvent(event(props, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 2, 800));
        for (int t = 20; t <= 80; t += 10) {
            // y = 800 − 5 × (t − 10), which runs from 750 at t = 20 to 450 at t = 80. Both fingers
            // then lift at 400, a 400 px upward move within 100 ms.
            view.dispatchTouchEvent(event(props, t, MotionEvent.ACTION_MOVE, 2, 800 - 5 * (t - 10)));
        }
        view.dispatchTouchEvent(event(props, 90, MotionEvent.ACTION_POINTER_UP | (1 << 8), 2, 400));
        view.dispatchTouchEvent(event(props, 100, MotionEvent.ACTION_UP, 1, 400));
    }

    static MotionEvent event(MotionEvent.PointerProperties[] props, long t, int action, int count, float y) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            // The fingers sit at x 100 and 300 and share the same y.
            coords[i].x = 100 + 200 * i;
            coords[i].y = y;
        }
        return MotionEvent.obtain(0, t, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void twoFingerFlingQuickSharesToChosenPlatformAfterSkillTipOnFirstUse() throws Exception {
        // With first use flagged, the fling shows the tip, and its button carries on with the
        // share. A second fling starts the share at once, and the shown dialogs must hold only
        // that one tip.
        AppPrefs.getInstance().setShareSkillPlatform("微信");
        AppPrefs.getInstance().setShareFirstUseSkill(true);
        ReadDetailActivity page = openReadingPage();
        View web = page.findViewById(R.id.webview_read_detail);
        twoFingerFlingUp(web);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof ShareGetSkillDialog);
        tip.findViewById(R.id.btn_share_getskill_dlg).performClick();
        Robolectric.buildActivity(WXEntryActivity.class, started(WXEntryActivity.class)).setup();
        await(() -> str(R.string.share_success).equals(toast()));

        twoFingerFlingUp(web);
        assertNotNull(started(WXEntryActivity.class));
        int tips = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            tips += d instanceof ShareGetSkillDialog ? 1 : 0;
        }
        assertEquals(1, tips);
    }

    @Test
    public void pageShareFailsForUnknownPlatformAndStopsWithoutShortImageLinkForQQ() throws Exception {
        installQQ();
        ReadDetailActivity page = openReadingPage();
        final WebView web = (WebView) page.findViewById(R.id.webview_read_detail);
        JSInvoker invoker = JSInvokerFactory.createInstance(page, web);
        // An unknown platform type answers the callback with result 2 right away.
        invoker.shareToPlatform(new JSONObject().put("platformType", "邮件").put("url", LINK).toString(), "cb");
        idle();
        assertEquals("javascript:cb({\"result\":2})", shadowOf(web).getLastLoadedUrl());

        web.loadUrl("about:blank");
        // For "QQ" with an empty image URL and needTinyUrl set, the share fails with a toast and
        // no callback is loaded, so the page stays at about:blank.
        invoker.shareToPlatform(new JSONObject().put("platformType", "QQ").put("url", LINK).put("imgUrl", "")
                .put("needTinyUrl", true).toString(), "cb");
        await(() -> str(R.string.share_fail).equals(toast()));
        idle();
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    }
}

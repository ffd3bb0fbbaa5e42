/*
 * Drives the comment features from where they start in the app: the reader's count badge, writing
 * and replying, face codes, praise, the all-comments page and the user's own comment list. These
 * run against NewsServer and the CyanSdk. setUp resets process state, starts the server and
 * registers ReadHttpService's binder so the reader's bindService gets it. Comments are seeded and
 * read back through the SDK's own calls, sign-in goes through CommentLoginActivity, and idle()
 * advances the main looper in 100 ms steps.
 */
package com.evrovan.qudu.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.AppPrefs;
import com.evrovan.qudu.base.JSInvoker;
import com.evrovan.qudu.base.UrlConfig;
import com.evrovan.qudu.base.widget.CustomViewPager;
import com.evrovan.qudu.base.widget.ptr.PullToRefreshBase;
import com.evrovan.qudu.base.widget.ptr.PullToRefreshListView;
import com.evrovan.qudu.comment.CommentListActivity;
import com.evrovan.qudu.offline.ReadHttpService;
import com.evrovan.qudu.read.activity.CommentLoginActivity;
import com.evrovan.qudu.read.activity.CommentWriteActivity;
import com.evrovan.qudu.read.activity.ReadCommonWebActivity;
import com.evrovan.qudu.read.activity.ReadDetailActivity;
import com.evrovan.qudu.read.model.NewsEntity;
import com.evrovan.qudu.share.core.WeiXinLoginManager;
import com.evrovan.qudu.share.ShareTest;
import com.evrovan.qudu.share.WeixinLoginTest;
import com.evrovan.qudu.update.UpdateManagerTest;
import com.sohu.cyan.android.sdk.api.CallBack;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.entity.AccountInfo;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.CyanRequestListener;
import com.sohu.cyan.android.sdk.http.response.SubmitResp;
import com.sohu.cyan.android.sdk.http.response.TopicLoadResp;
import com.sohu.cyan.android.sdk.http.response.UserCommentResp;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;

/** Issue 8: the comment jobs from their starts in the app, against the comment service's and news server's stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    /**
     * Every test reads this article. UrlUtil.hash of the link is the comment topic's sid.
     */
    private static final String LINK = "http://sa.news.example/a/1";

    private ServiceController<ReadHttpService> service;

    @Before
    public void setUp() throws Exception {
        ShareTest.freshProcess();
        NewsServer.start();
        service = Robolectric.buildService(ReadHttpService.class).create();
        // Any bindService call for ReadHttpService in the app now receives this service's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ReadHttpService.class),
                service.get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        service.destroy();
        NewsServer.stop();
        WeiXinLoginManager.getInstance().logout(); // the stored sign-in outlives a test in the prefs singleton
    }

    @Test
    public void readerShowsCommentCountOfTheService() throws Exception {
        seed("第一条", "第二条");
        ReadDetailActivity reader = openReader();
        TextView badge = (TextView) reader.findViewById(R.id.tv_read_detail_comment_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Two comments were seeded before the reader opened, so the badge shows their count.
        assertEquals("2", badge.getText().toString());
    }

    @Test
    public void signedInWriteBindsAccountSendsAndCountGrows() throws Exception {
        signIn();
        ReadDetailActivity reader = openReader();
        // Nothing is seeded here, so the badge starts hidden.
        assertEquals(View.GONE, reader.findViewById(R.id.tv_read_detail_comment_count).getVisibility());

        reader.findViewById(R.id.write_comment_text).performClick();
        // The wait lets the click's account binding finish. The access token checked below proves
        // the account was bound before the writer opened.
        idle(500);
        ShadowActivity.IntentForResult write = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(CommentWriteActivity.class.getName(), write.intent.getComponent().getClassName());
        assertNotNull(CyanSdk.getInstance(reader).getAccessToken());

        CommentWriteActivity writer = Robolectric.buildActivity(CommentWriteActivity.class, write.intent).setup().get();
        ((EditText) writer.findViewById(R.id.et_comment_write)).setText("写得好");
        writer.findViewById(R.id.btn_comment_write_send).performClick();
        idle(500);
        assertTrue(writer.isFinishing());
        // Robolectric does not pass results between separately built activities, so the writer's
        // result is handed to the reader by hand.
        shadowOf(reader).receiveResult(write.intent, shadowOf(writer).getResultCode(), shadowOf(writer).getResultIntent());
        idle(1000);

        assertEquals(reader.getString(R.string.read_comment_submit_success), ShadowToast.getTextOfLatestToast());
        TextView badge = (TextView) reader.findViewById(R.id.tv_read_detail_comment_count);
        // After the submission the badge refreshes from the service and shows the new count.
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("写得好", userComments(reader).get(0).content);
    }

    @Test
    public void notSignedInWriteGoesThroughLoginAndKeepsTheSid() throws Exception {
        AppPrefs.getInstance().setWeixinLogin(false);
        ReadDetailActivity reader = openReader();
        reader.findViewById(R.id.write_comment_text).performClick();
        ShadowActivity.IntentForResult login = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(CommentLoginActivity.class.getName(), login.intent.getComponent().getClassName());

        CommentLoginActivity gate = Robolectric.buildActivity(CommentLoginActivity.class, login.intent).setup().get();
        signInAt(gate.findViewById(R.id.login_button));
        assertTrue(gate.isFinishing());
        // After the login result, the reader starts the writer itself, passing the article's sid
        // and the comment title.
        shadowOf(reader).receiveResult(login.intent, shadowOf(gate).getResultCode(), shadowOf(gate).getResultIntent());
        idle(500);

        Intent write = shadowOf(reader).getNextStartedActivity();
        assertEquals(CommentWriteActivity.class.getName(), write.getComponent().getClassName());
        assertEquals(UrlUtil.hash(LINK), write.getStringExtra("sid"));
        assertEquals(reader.getString(R.string.comment), write.getStringExtra("title"));
    }

    @Test
    public void bridgeReplyRefusesEmptyTextAndKeepsTheDraft() throws Exception {
        signIn();
        ReadDetailActivity reader = openReader();
        JSInvoker bridge = bridge(reader, R.id.webview_read_detail);
        // The bridge is called off the main thread, as page scripts would call it.
        onBridgeThread(() -> bridge.weixin_replyComment("{\"topicId\":7,\"replyId\":9,\"replyNickname\":\"小明\"}"));
        idle(500);
        ShadowActivity.IntentForResult reply = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(9, reply.intent.getLongExtra("replyid", 0));
        assertEquals(reader.getString(R.string.read_comment_reply_to, "小明"), reply.intent.getStringExtra("hint"));

        CommentWriteActivity writer = Robolectric.buildActivity(CommentWriteActivity.class, reply.intent).setup().get();
        writer.findViewById(R.id.btn_comment_write_send).performClick();
        idle(500);
        // An empty reply is refused: the writer stays open and shows the no-content toast.
        assertFalse(writer.isFinishing());
        assertEquals(reader.getString(R.string.read_comment_submit_failed_no_content), ShadowToast.getTextOfLatestToast());

        ((EditText) writer.findViewById(R.id.et_comment_write)).setText("还没写完");
        // Backing out with text returns result 1002 with the draft. The next write click must
        // reopen the writer carrying that draft.
        writer.onBackPressed();
        assertEquals(1002, shadowOf(writer).getResultCode());
        shadowOf(reader).receiveResult(reply.intent, 1002, shadowOf(writer).getResultIntent());
        idle(1000);
        reader.findViewById(R.id.write_comment_text).performClick();
        idle(500);
        Intent again = shadowOf(reader).getNextStartedActivity();
        assertEquals("还没写完", again.getCharSequenceExtra("draft").toString());
        CommentWriteActivity reopened = Robolectric.buildActivity(CommentWriteActivity.class, again).setup().get();
        assertEquals("还没写完", ((EditText) reopened.findViewById(R.id.et_comment_write)).getText().toString());
    }

    @Test
    public void faceCodesShowAsPicturesAndPanelInsertsAndDeletes() throws Exception {
        // Only the first bracket code is a known face. It becomes one image span over characters 0
        // to 4, and the second code stays plain text.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentWriteActivity.class)
                .putExtra("sid", "s").putExtra("draft", (CharSequence) "[微笑]好[没有]");
        CommentWriteActivity writer = Robolectric.buildActivity(CommentWriteActivity.class, intent).setup().get();
        EditText edit = (EditText) writer.findViewById(R.id.et_comment_write);
        ImageSpan[] spans = edit.getText().getSpans(0, edit.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, edit.getText().getSpanStart(spans[0]));
        assertEquals(4, edit.getText().getSpanEnd(spans[0]));

        writer.findViewById(R.id.btn_comment_write_face).performClick();
        GridView faces = (GridView) writer.findViewById(R.id.gv_comment_write_faces);
        assertEquals(View.VISIBLE, faces.getVisibility());
        // Position 1 inserts a face code at the cursor. Position 8 removes the whole last code as
        // one unit, so the text returns to the draft.
        assertEquals(9, faces.getAdapter().getCount());
        edit.setSelection(edit.length());
        faces.performItemClick(null, 1, 1);
        assertEquals("[微笑]好[没有][大笑]", edit.getText().toString());
        assertEquals(2, edit.getText().getSpans(0, edit.length(), ImageSpan.class).length);
        faces.performItemClick(null, 8, 8);
        assertEquals("[微笑]好[没有]", edit.getText().toString());
    }

    @Test
    public void praiseFromBridgeAfterDialogSignInBindsAccountAndCounts() throws Exception {
        long[] ids = seed("求点赞");
        // Logging out of both the SDK and the app's own sign-in makes praise ask for sign-in
        // through a dialog.
        CyanSdk.getInstance(RuntimeEnvironment.getApplication()).logOut();
        AppPrefs.getInstance().setWeixinLogin(false);
        ReadDetailActivity reader = openReader();
        JSInvoker bridge = bridge(reader, R.id.webview_read_detail);
        onBridgeThread(() -> bridge.weixin_praise("{\"topicId\":" + ids[0] + ",\"commentId\":" + ids[1] + "}"));
        idle(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        signInAt(dialog.findViewById(R.id.login_button));
        idle(1000);
        assertFalse(dialog.isShowing());
        // After signing in from the dialog, the praise is sent and the seeded comment's ding count
        // becomes 1.
        assertEquals(1, userComments(reader).get(0).ding);
    }

    @Test
    @Config(shadows = RecordingWebView.class)
    public void allCommentsPageFromServerWithBridgeAndBackReturns() throws Exception {
        ReadDetailActivity reader = openReader();
        // The comment button moves the pager to the all-comments page at index 1.
        reader.findViewById(R.id.btn_read_detail_comment).performClick();
        idle(500);
        CustomViewPager pager = (CustomViewPager) reader.findViewById(R.id.vp_read_detail);
        assertEquals(1, pager.getCurrentItem());

        android.webkit.WebView page = (android.webkit.WebView) reader.findViewById(R.id.webview_read_comment_all);
        String url = UrlConfig.getCommentsUrl(UrlUtil.hash(LINK));
        assertTrue(RecordingWebView.loaded.contains(url));
        assertNotNull(shadowOf(page).getJavascriptInterface("JSInvoker"));
        // Fetching the comments URL directly checks that the server answers with a page for this
        // article's sid.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains(UrlUtil.hash(LINK)));
        }

        // A link in a comment to an outside site opens in a page of its own, away from the bridge.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://outside.example/x"));
        assertEquals("http://outside.example/x", shadowOf(reader).getNextStartedActivity()
                .getStringExtra(ReadCommonWebActivity.INTENT_KEY_URL));

        // Back from the comments page returns the pager to the article without finishing the
        // reader.
        reader.onBackPressed();
        idle(500);
        assertEquals(0, pager.getCurrentItem());
        assertFalse(reader.isFinishing());
    }

    @Test
    public void myCommentsListsTheUsersCommentsAndPullRefreshes() throws Exception {
        seed("旧评论");
        signIn();
        Activity list = Robolectric.buildActivity(CommentListActivity.class).setup().get();
        idle(1000);
        PullToRefreshListView ptr = (PullToRefreshListView) list.findViewById(R.id.comments_list_listview);
        assertEquals("[旧评论]", contents(ptr.getRefreshableView()));

        seed("新评论");
        ptr.setRefreshing(false);
        // The header's progress bar is visible while the refresh runs and hidden once it ends.
        // Newer comments come first.
        assertEquals(View.VISIBLE, ptr.findViewById(R.id.pb_ptr_header).getVisibility());
        idle(1000);
        assertEquals("[新评论, 旧评论]", contents(ptr.getRefreshableView()));
        assertEquals(View.GONE, ptr.findViewById(R.id.pb_ptr_header).getVisibility());
    }

    @Test
    public void myCommentsAsksAFailedNextPageAgainAndSaysSo() throws Exception {
        String[] texts = new String[16];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = "评论" + i;
        }
        // Sixteen comments are seeded, so the oldest ones only arrive with the next page, as the
        // final assert shows.
        seed(texts);
        signIn();
        Activity list = Robolectric.buildActivity(CommentListActivity.class).setup().get();
        idle(1000);
        PullToRefreshListView ptr = (PullToRefreshListView) list.findViewById(R.id.comments_list_listview);
        java.lang.reflect.Field f = CyanSdk.class.getDeclaredField("data");
        f.setAccessible(true);
        // The SDK keeps its session token in the private data object. Swapping in "expired" makes
        // the next-page request fail, and restoring it lets the retry succeed.
        JSONObject data = (JSONObject) f.get(CyanSdk.getInstance(list));
        String token = data.getString("token");
        data.put("token", "expired"); // the service no longer knows the session

        reachEnd(ptr);
        idle(500);
        assertEquals(list.getString(R.string.network_refresh_fail), ShadowToast.getTextOfLatestToast());
        data.put("token", token);
        reachEnd(ptr);
        idle(500);
        // After the retry, the oldest two comments have been added at the end of the list.
        assertTrue(contents(ptr.getRefreshableView()).endsWith("评论1, 评论0]"));
    }

    @Test
    public void myCommentsEndReachedDuringAPullDoesNotDoubleTheList() throws Exception {
        seed("旧评论");
        signIn();
        Activity list = Robolectric.buildActivity(CommentListActivity.class).setup().get();
        idle(1000);
        PullToRefreshListView ptr = (PullToRefreshListView) list.findViewById(R.id.comments_list_listview);
        seed("新评论");
        ptr.setRefreshing(false);
        // The end is reached while a refresh is still running. The list must hold each comment
        // once afterwards.
        reachEnd(ptr);
        idle(1000);
        assertEquals("[新评论, 旧评论]", contents(ptr.getRefreshableView()));
    }

    // ---- helpers

    /** The list stops scrolling with its last row on screen. */
    private static void reachEnd(PullToRefreshListView ptr) throws Exception {
        // The private listener is called directly instead of scrolling the list.
        java.lang.reflect.Field f = PullToRefreshListView.class.getDeclaredField("mOnLastItemVisibleListener");
        f.setAccessible(true);
        ((PullToRefreshBase.OnLastItemVisibleListener) f.get(ptr)).onLastItemVisible();
    }

    /** A WeChat sign-in from the comment login screen, through WeChat's stand-ins. */
    private static void signIn() throws Exception {
        signInAt(Robolectric.buildActivity(CommentLoginActivity.class).setup().get().findViewById(R.id.login_button));
    }

    /** Taps a login button and answers as the WeChat app does, until the app has stored the user. */
    private static void signInAt(View loginButton) throws Exception {
        loginButton.performClick();
        WeixinLoginTest.answerSignIn(answer -> { });
        // The wait ends once the app has stored the signed-in user.
        assertTrue(UpdateManagerTest.await(() -> AppPrefs.getInstance().isWeixinLogin()));
    }

    private static ReadDetailActivity openReader() throws Exception {
        java.lang.reflect.Field last = com.evrovan.qudu.utils.ViewUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0); // the fast-click guard's time is static; each test's clock starts afresh
        // The NewsEntity is built through its own PARSER with type 1, LINK, and an openlink on the
        // news server.
        NewsEntity news = NewsEntity.PARSER.parse(new JSONObject().put("title", "新型电池充电十分钟可用一周").put("type", 1)
                .put("link", LINK).put("openlink", "http://sa.news.example/wxpage/tc.php?id=1"));
        ReadDetailActivity reader = Robolectric.buildActivity(ReadDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReadDetailActivity.class)
                        .putExtra(ReadDetailActivity.INTENT_KEY_NEWSENTITY, news)).setup().get();
        idle(1000);
        return reader;
    }

    /** Comments by the test user on the article's topic, through the service's own calls; returns {topicId, lastCommentId}. */
    private static long[] seed(String... texts) throws Exception {
        CyanSdk sdk = CyanSdk.getInstance(RuntimeEnvironment.getApplication());
        AccountInfo info = new AccountInfo();
        // The SDK account is set to WeixinLoginTest.openId(), so the seeded comments are posted as
        // that user.
        info.isv_refer_id = WeixinLoginTest.openId();
        sdk.setAccountInfo(info, new CallBack() {
            public void success() {
            }

            public void error(CyanException e) {
            }
        });
        long[] topic = new long[1];
        // Loading the topic by the link's hash creates or fetches it and records its id for the
        // submissions.
        sdk.loadTopic(UrlUtil.hash(LINK), null, "title", null, 0, 0, null, null, 1, 0, answer(r -> topic[0] = r.topic_id));
        idle(100);
        for (String text : texts) {
            sdk.submitComment(topic[0], text, 0, null, 43, 0, null, answer((SubmitResp r) -> { }));
        }
        idle(100);
        // get(0) is the newest comment, matching the newest-first order the list asserts show.
        return new long[] {topic[0], userComments(RuntimeEnvironment.getApplication()).get(0).comment_id};
    }

    private static List<UserCommentResp.Comment> userComments(android.content.Context ctx) throws Exception {
        Object[] out = new Object[1];
        // Reads the first 15 of the user's comments. The array lets the lambda hand the result
        // out.
        CyanSdk.getInstance(ctx).getUserComments(0, 15, answer(r -> out[0] = r.comments));
        idle(100);
        @SuppressWarnings("unchecked")
        List<UserCommentResp.Comment> list = (List<UserCommentResp.Comment>) out[0];
        return list;
    }

    private static String contents(ListView list) {
        List<String> texts = new java.util.ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof UserCommentResp.Comment) {
                texts.add(((UserCommentResp.Comment) item).content);
            }
        }
        return texts.toString();
    }

    private static JSInvoker bridge(Activity activity, int webViewId) {
        return (JSInvoker) shadowOf((android.webkit.WebView) activity.findViewById(webViewId)).getJavascriptInterface("JSInvoker");
    }

    /** Page scripts reach the bridge on the WebView's own thread, not the main one. */
    private static void onBridgeThread(Runnable call) throws InterruptedException {
        Thread t = new Thread(call);
        t.start();
        t.join();
    }

    /** Keeps every URL a WebView is told to load (a page's own resume script call comes after it). */
    @Implements(android.webkit.WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * The list is static and never cleared, so it collects across tests and is checked only
         * with contains.
         */
        static final List<String> loaded = new java.util.ArrayList<String>();

        @Implementation
        protected void loadUrl(String url) {
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    private interface Answer<T> {
        void on(T resp);
    }

    /**
     * A failed request is turned into an AssertionError thrown from the SDK's callback.
     */
    private static <T> CyanRequestListener<T> answer(Answer<T> a) {
        return new CyanRequestListener<T>() {
            public void onRequestSucceeded(T resp) {
                a.on(resp);
            }

            public void onRequestFailed(CyanException e) {
                throw new AssertionError(e);
            }
        };
    }

    private static void idle(long ms) throws InterruptedException {
        // Advances the main looper clock in 100 ms steps, sleeping 10 ms between steps so other
        // threads can post. The time rounds up to whole steps, so idle(150) runs two.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}

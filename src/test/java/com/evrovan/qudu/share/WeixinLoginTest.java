/*
 * Drives WeChat sign-in and sign-out through the app's real screens under Robolectric, with
 * NewsServer and WeixinServer answering the network calls. Each sign-in test starts signed out
 * through signedOut or openLoginScreen and clicks a sign-in control. answerSignIn then hands
 * WXEntryActivity the intent the app sent toward WeChat, optionally altered so the answer fails.
 * Outcomes are read from the finishing login activity's result code, the toast, the AppPrefs
 * singleton and WeiXinLoginManager. tearDown stops the server and logs out so one test's sign-in
 * never reaches the next.
 */
package com.evrovan.qudu.share;

import static com.evrovan.qudu.share.ShareTest.await;
import static com.evrovan.qudu.share.ShareTest.idle;
import static com.evrovan.qudu.share.ShareTest.started;
import static com.evrovan.qudu.share.ShareTest.str;
import static com.evrovan.qudu.share.ShareTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.MainActivity;
import com.evrovan.qudu.base.LoginStateFlag;
import com.evrovan.qudu.app.AppPrefs;
import com.evrovan.qudu.read.CyanSdkHelper;
import com.evrovan.qudu.read.activity.CommentLoginActivity;
import com.evrovan.qudu.setting.SettingActivity;
import com.evrovan.qudu.share.core.ShareSDK;
import com.evrovan.qudu.share.core.WeiXinLoginManager;
import com.evrovan.qudu.share.core.WeixinUserInfoEntity;
import com.evrovan.qudu.wxapi.WXEntryActivity;
import com.sohu.cyan.android.sdk.api.CallBack;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import newsserver.NewsServer;
import newsserver.WeixinServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class WeixinLoginTest {

    /** Before a sign-in: this test's app as a new process, the stand-ins up, nobody signed in. */
    static void signedOut() throws Exception {
        ShareTest.freshProcess();
        NewsServer.start();
        AppPrefs.getInstance().setWeixinLogin(false);
    }

    /**
     * Returns the comment login screen already through its full lifecycle, so its login button can
     * be clicked at once. Each call starts from a fresh signed-out state, which lets one test open
     * the screen more than once.
     */
    static CommentLoginActivity openLoginScreen() throws Exception {
        signedOut();
        return Robolectric.buildActivity(CommentLoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        NewsServer.stop();
        WeiXinLoginManager.getInstance().logout(); // the stored sign-in outlives a test in the prefs singleton
    }

    /** The WeChat app's answer to the sign-in just sent, delivered to the app as WeChat delivers it; change alters it first. */
    public static void answerSignIn(Consumer<Intent> change) throws Exception {
        // started returns the intent the app sent toward WXEntryActivity when the sign-in began,
        // so the answer carries whatever the request put in it.
        Intent answer = started(WXEntryActivity.class);
        change.accept(answer);
        // Building and setting up the activity with the answer is what delivers it, the way WeChat
        // launches the activity. The sign-in outcome then follows on the main looper.
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
    }

    /** The device user's openid at WeChat's sign-in service for this app. */
    public static String openId() throws Exception {
        // The openid depends on the app key configured for the WeChat platform in ShareSDK, so the
        // expected value follows whatever key the app is set up with.
        return WeixinServer.openId(ShareSDK.getPlatform("微信").getSettings().getAppKey());
    }

    @Test
    public void signInFromLoginScreenStoresTheServicesUser() throws Exception {
        final CommentLoginActivity login = openLoginScreen();
        login.findViewById(R.id.login_button).performClick();
        // An empty change sends the request's own answer back untouched, which is the successful
        // path.
        answerSignIn(answer -> { });
        // The sign-in completes across background work and the main looper, so the test polls
        // until the login screen closes rather than asserting straight away.
        await(login::isFinishing);
        assertEquals(CommentLoginActivity.RESPONSE_CODE_LOGIN_SUCCESS, shadowOf(login).getResultCode());
        assertTrue(AppPrefs.getInstance().isWeixinLogin());
        // The stored user is the raw JSON of the service's user info. Its openid must match the
        // one WeixinServer issues for this app key, and the in-memory entity must agree with it.
        JSONObject user = new JSONObject(AppPrefs.getInstance().getWeixinUserInfo());
        assertEquals(openId(), user.getString("openid"));
        assertEquals(user.getString("nickname"), WeiXinLoginManager.getInstance().getUserInfo().getNickname());
        assertTrue(user.getString("headimgurl").startsWith("http://cdn.example/img/"));
    }

    @Test
    public void signInFromTheDrawerShowsTheNickname() throws Exception {
        signedOut();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        main.findViewById(R.id.tv_main_nav_login_now).performClick();
        answerSignIn(answer -> { });
        // The drawer shows the name only once the fetched user arrives, so visibility is the
        // signal to wait for before comparing text.
        final TextView name = (TextView) main.findViewById(R.id.tv_main_nav_user_name);
        await(() -> name.getVisibility() == View.VISIBLE);
        assertEquals(WeiXinLoginManager.getInstance().getUserInfo().getNickname(), name.getText().toString());
        assertEquals(str(R.string.login_success), toast());
    }

    /** An auth code the service never issued, a sign-in the user denied (ERR_AUTH_DENIED, -4), and the token refresh down. */
    @Test
    public void unknownCodeOrDeniedSignInEndsInLoginFailed() throws Exception {
        // Each change breaks a different step: the code exchange, the answer itself, and the token
        // refresh that the sign-in also depends on.
        List<Consumer<Intent>> changes = Arrays.asList(
                answer -> answer.putExtra("_wxapi_auth_code", "no-such-code"),
                answer -> answer.putExtra("_wxapi_err_code", -4),
                answer -> WeixinServer.unavailable.add("/sns/oauth2/refresh_token"));
        for (Consumer<Intent> change : changes) {
            // Every round reopens the login screen from a signed-out state. Resetting the toast
            // shadow makes toast() report only this round's message.
            final CommentLoginActivity login = openLoginScreen();
            ShadowToast.reset();
            login.findViewById(R.id.login_button).performClick();
            answerSignIn(change);
            await(login::isFinishing);
            assertEquals(str(R.string.login_failed), toast());
            // A failed sign-in reports the cancel result code rather than a separate failure code;
            // only the toast tells failure apart from a user cancel.
            assertEquals(CommentLoginActivity.RESPONSE_CODE_LOGIN_CANCEL, shadowOf(login).getResultCode());
            assertFalse(AppPrefs.getInstance().isWeixinLogin());
        }
    }

    @Test
    public void cancelledAuthIsLoginCancelAndAnAnswerAsNewIntentIsHandled() throws Exception {
        CommentLoginActivity login = openLoginScreen();
        // Built with an empty intent and then handed the cancel response directly,
        // WXEntryActivity's onResp is exercised without any request having been sent.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get();
        SendAuth.Resp cancel = new SendAuth.Resp();
        cancel.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        cancel.state = "any";
        ShadowToast.reset();
        entry.onResp(cancel);
        // One idle pass runs the posted follow-up. A user cancel closes the login screen with no
        // toast at all, unlike the failures above.
        idle();
        assertTrue(login.isFinishing());
        assertNull(toast());

        final CommentLoginActivity again = openLoginScreen();
        // Here WXEntryActivity is already running before the click, so the answer arrives through
        // newIntent instead of a fresh launch and must still complete the sign-in.
        ActivityController<WXEntryActivity> running = Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup();
        again.findViewById(R.id.login_button).performClick();
        running.newIntent(started(WXEntryActivity.class));
        await(again::isFinishing);
        assertEquals(CommentLoginActivity.RESPONSE_CODE_LOGIN_SUCCESS, shadowOf(again).getResultCode());
    }

    @Test
    public void signOutFromSettingsClearsStoredUserAndCommentSession() throws Exception {
        // A signed-in user is seeded straight into the prefs without any sign-in flow. The comment
        // SDK account is set from the same JSON so there is a session to clear.
        String user = "{\"openid\":\"o1\",\"nickname\":\"读者\",\"headimgurl\":\"http://cdn.example/img/3366cc-9-0.png\"}";
        AppPrefs.getInstance().setWeixinLogin(true);
        AppPrefs.getInstance().setWeixinUserInfo(user);
        // The callbacks do nothing; the access-token assertion below is what shows the account was
        // set.
        new CyanSdkHelper(RuntimeEnvironment.getApplication()).setAccountInfo(
                WeixinUserInfoEntity.JSONCREATOR.fromJson(new JSONObject(user)), new CallBack() {
                    @Override
                    public void success() {
                    }

                    @Override
                    public void error(CyanException e) {
                    }
                });
        CyanSdk cyan = CyanSdk.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(cyan.getAccessToken() != null);

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_exit_account_ll).getVisibility());
        settings.findViewById(R.id.setting_exit_account).performClick();
        // Sign-out asks for confirmation, and only the confirm button in the latest dialog
        // performs it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_dialog_confirm).performClick();
        assertFalse(AppPrefs.getInstance().isWeixinLogin());
        assertNull(cyan.getAccessToken());
        assertEquals(View.GONE, settings.findViewById(R.id.setting_exit_account_ll).getVisibility());
        assertTrue(LoginStateFlag.isPending() && LoginStateFlag.isFlagSet());
        // The flag is static state, so it is cleared here to keep the pending change from reaching
        // later tests.
        LoginStateFlag.setChanged(false);
    }
}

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
import android.view.View;

import com.evrovan.qudu.R;
import com.evrovan.qudu.base.LoginStateFlag;
import com.evrovan.qudu.app.AppPrefs;
import com.evrovan.qudu.read.CyanSdkHelper;
import com.evrovan.qudu.read.activity.CommentLoginActivity;
import com.evrovan.qudu.setting.SettingActivity;
import com.evrovan.qudu.share.core.WeixinUserInfoEntity;
import com.evrovan.qudu.wxapi.WXEntryActivity;
import com.sohu.cyan.android.sdk.api.CallBack;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeixinLoginTest {

    static CommentLoginActivity openLoginScreen() throws Exception {
        ShareTest.freshProcess();
        AppPrefs.getInstance().setWeixinLogin(false);
        return Robolectric.buildActivity(CommentLoginActivity.class).setup().get();
    }

    /** WeChat's token service can't be had here: the code's request fails and the login takes its failure path. */
    @Test
    public void signInSendsAuthAndTheCodeRequestEndsInLoginFailed() throws Exception {
        final CommentLoginActivity login = openLoginScreen();
        login.findViewById(R.id.login_button).performClick();
        Robolectric.buildActivity(WXEntryActivity.class, started(WXEntryActivity.class)).setup();
        await(login::isFinishing);
        assertEquals(str(R.string.login_failed), toast());
        assertEquals(CommentLoginActivity.RESPONSE_CODE_LOGIN_CANCEL, shadowOf(login).getResultCode());
        assertFalse(AppPrefs.getInstance().isWeixinLogin());
    }

    @Test
    public void cancelledAuthIsLoginCancelAndAnAnswerAsNewIntentIsHandled() throws Exception {
        CommentLoginActivity login = openLoginScreen();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get();
        SendAuth.Resp cancel = new SendAuth.Resp();
        cancel.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        cancel.state = "any";
        ShadowToast.reset();
        entry.onResp(cancel);
        idle();
        assertTrue(login.isFinishing());
        assertNull(toast());

        final CommentLoginActivity again = openLoginScreen();
        ActivityController<WXEntryActivity> running = Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup();
        again.findViewById(R.id.login_button).performClick();
        running.newIntent(started(WXEntryActivity.class));
        await(again::isFinishing);
        assertEquals(str(R.string.login_failed), toast());
    }

    @Test
    public void signOutFromSettingsClearsStoredUserAndCommentSession() throws Exception {
        String user = "{\"openid\":\"o1\",\"nickname\":\"读者\",\"headimgurl\":\"http://cdn.example/img/3366cc-9-0.png\"}";
        AppPrefs.getInstance().setWeixinLogin(true);
        AppPrefs.getInstance().setWeixinUserInfo(user);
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
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_dialog_confirm).performClick();
        assertFalse(AppPrefs.getInstance().isWeixinLogin());
        assertNull(cyan.getAccessToken());
        assertEquals(View.GONE, settings.findViewById(R.id.setting_exit_account_ll).getVisibility());
        assertTrue(LoginStateFlag.isPending() && LoginStateFlag.isFlagSet());
        LoginStateFlag.setChanged(false);
    }
}

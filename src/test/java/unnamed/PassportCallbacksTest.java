/*
 * Tests the listeners, web client and soft-input tasks of this package against real Robolectric
 * activities built from the stubbed passport SDK. Each test starts a screen with start(), feeds a
 * success JSON or an error code to a listener, and checks what results. The checks cover the login
 * broadcast's "result" extra, whether the activity is finishing and its result, toasts, dialogs,
 * view visibility, Logcat lines and saved preferences. Tasks that the listeners post to the main
 * looper run only when idle() or idleFor is called, so checks on the hidden loading view and the
 * countdown text come after those calls. tearDown clears the static
 * LoginManagerFactory.userEntity, which findPasswordPage sets.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.WeiXinLoginManager;
import com.evrovan.passportsdk.WeiboLoginManager;
import com.evrovan.passportsdk.activity.BaseActivity;
import com.evrovan.passportsdk.activity.FindPasswordActivity;
import com.evrovan.passportsdk.activity.LoginActivity;
import com.evrovan.passportsdk.activity.RegistActivity;
import com.evrovan.passportsdk.activity.SSOActivity;
import com.evrovan.passportsdk.view.PassportDialogCheckCode;
import com.evrovan.qudu.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PassportCallbacksTest {

    @After
    public void tearDown() {
        LoginManagerFactory.userEntity = null;
    }

    /**
     * Every screen gets the extras "clientId" and "clientSecret", which the LoginActivity stub
     * reads in onCreate. setup() then runs it through create, start and resume.
     */
    private static <T extends Activity> T start(Class<T> type) {
        Intent intent = new Intent().putExtra("clientId", "cid").putExtra("clientSecret", "secret");
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static JSONObject json(String key, String value) throws Exception {
        return new JSONObject().put(key, value);
    }

    /**
     * NO_WRAP keeps the encoded text on one line, so the listeners under test can decode it as a
     * single token.
     */
    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Runs every task already due on the main looper, without advancing the simulated clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the "result" extra of the app's latest broadcast and fails if that broadcast's
     * action is not ACTION_LOGIN. If nothing was broadcast, sent.get(-1) throws instead.
     */
    private static String lastLoginBroadcast() {
        List<Intent> sent = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(WeiXinLoginManager.LoginNotifier.ACTION_LOGIN, last.getAction());
        return last.getStringExtra("result");
    }

    /**
     * Passes only when some line logged under the tag equals msg exactly. A substring is not
     * enough.
     */
    private static void assertLogged(String tag, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (msg.equals(item.msg)) {
                return;
            }
        }
        throw new AssertionError("not logged under " + tag + ": " + msg);
    }

    @Test
    public void loginListenersAndWeiboCallback() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        // A WeChat failure is expected to log its code and message under the LoginActivity tag and
        // to leave the screen open.
        new LoginWeixinListener(login).onFail(3, "denied");
        assertLogged("LoginActivity", "onFail.wxListener.errCode:3-errMsg:denied");
        assertFalse(login.isFinishing());
        new LoginWeixinListener(login).onSuccess(json("sgid", "s1"));
        // Success broadcasts the result with "provider":"WEIXIN" added after the server fields,
        // then finishes. The expected text relies on JSONObject keeping insertion order.
        assertEquals("{\"sgid\":\"s1\",\"provider\":\"WEIXIN\"}", lastLoginBroadcast());
        assertTrue(login.isFinishing());

        final List<Object> forwarded = new ArrayList<Object>();
        IResponseUIListener wrapped = new IResponseUIListener() {
            @Override
            public void onSuccess(JSONObject result) {
                forwarded.add(result);
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                forwarded.add(errCode + ":" + errMsg);
            }
        };
        Context app = RuntimeEnvironment.getApplication();
        // The callback wraps a Weibo manager and the listener above, which records everything
        // forwarded to it.
        WeiboLoginCallback callback = new WeiboLoginCallback(new WeiboLoginManager(app), wrapped);
        JSONObject result = new JSONObject("{\"sgid\":\"s2\",\"passport_id\":\"p\",\"nick\":\"n\"}");
        callback.onSuccess(result);
        SharedPreferences prefs = app.getSharedPreferences("passport", Context.MODE_PRIVATE);
        // The sgid is saved to the "passport" preferences. "userinfo" keeps only "nick", dropping
        // "sgid" and "passport_id".
        assertEquals("s2", prefs.getString("sgid", null));
        assertEquals("{\"nick\":\"n\"}", prefs.getString("userinfo", null));
        // The result passed in must not be modified: it still has its three original keys.
        assertEquals(3, result.length());
        // Without "sgid" nothing is stored and a format error is forwarded; failures are forwarded as they came.
        callback.onSuccess(json("nick", "m"));
        callback.onFail(7, "x");
        // The first entry is the same result object forwarded unchanged. The format error comes
        // next, with an empty message.
        assertEquals(Arrays.<Object>asList(result, PassportConstant.ERR_CODE_RESULT_FORMAT + ":", "7:x"), forwarded);
        // The answer without "sgid" left the earlier userinfo in place.
        assertEquals("{\"nick\":\"n\"}", prefs.getString("userinfo", null));
    }

    @Test
    public void ssoListeners() throws Exception {
        SSOActivity sso = start(SSOActivity.class);
        // The voucher text is split on "|". The first part, base64 "v-1", is decoded. The second
        // part, "ext", becomes the extra, and the third is ignored.
        new SsoVoucherListener(sso, "qq").onSuccess(json("voucher", b64("v-1") + "|ext|more"));
        assertLogged("SSOActivity", "loginWithVoucher.provider:qq-voucher:v-1-extra:ext");
        // A valid voucher does not close the screen, since the login continues.
        assertFalse(sso.isFinishing());
        // One part only: a format error with the default message.
        new SsoVoucherListener(sso, "qq").onSuccess(json("voucher", b64("v-1") + "|"));
        // Java's split drops the trailing empty string, so "v-1|" yields one part. The default
        // message is toasted and the screen finishes.
        assertEquals(PassportConstant.ERROR_MSG_DEFAULT, ShadowToast.getTextOfLatestToast());
        assertTrue(sso.isFinishing());

        SSOActivity failed = start(SSOActivity.class);
        new SsoVoucherListener(failed, "qq").onFail(500, "busy");
        // On failure, the server's own message is what gets toasted.
        assertEquals("busy", ShadowToast.getTextOfLatestToast());

        SSOActivity sgid = start(SSOActivity.class);
        // The new sgid is base64-decoded to "sg-9" and broadcast as the only key. The loading view
        // is hidden through a handler message, which is why idle() comes next.
        new SsoNewSgidListener(sgid, "key").onSuccess(json("newsgid", b64("sg-9")));
        idle();
        assertEquals("{\"sgid\":\"sg-9\"}", lastLoginBroadcast());
        assertEquals(View.GONE, BaseActivity.getAnimationView(sgid).getVisibility());
        assertTrue(sgid.isFinishing());

        SSOActivity badSgid = start(SSOActivity.class);
        // "%%" is not valid base64, so a format error with an empty message is expected to be
        // logged, and the screen finishes.
        new SsoNewSgidListener(badSgid, "key").onSuccess(json("newsgid", "%%"));
        assertLogged("SSOActivity", "handleError.errCode:" + PassportConstant.ERR_CODE_RESULT_FORMAT + "-errMsg:");
        assertTrue(badSgid.isFinishing());

        SSOActivity weibo = start(SSOActivity.class);
        // The Weibo result is broadcast as given, with no provider key added.
        new SsoWeiboListener(weibo).onSuccess(json("sgid", "w"));
        assertEquals("{\"sgid\":\"w\"}", lastLoginBroadcast());
        assertTrue(weibo.isFinishing());
    }

    @Test
    public void registrationListenersAndCountdown() throws Exception {
        RegistActivity reg = start(RegistActivity.class);
        RegistVerifyCodeListener verify = new RegistVerifyCodeListener(reg);
        verify.onSuccess(new JSONObject());
        // After success, idle() lets the first countdown tick and the view changes take effect.
        idle();
        Button button = RegistActivity.getVerifyCodeButton(reg);
        assertFalse(button.isEnabled());
        // One second has already been counted, so the label reads 59s while the button stays
        // disabled.
        assertEquals("获取验证码(59s)", button.getText().toString());
        assertEquals(View.GONE, reg.findViewById(R.id.passport_regist_page_verifycode).getVisibility());
        assertEquals(View.VISIBLE, reg.findViewById(R.id.passport_regist_page_psw).getVisibility());
        assertEquals(View.GONE, BaseActivity.getAnimationView(reg).getVisibility());
        // Sixty simulated seconds run the countdown to its end, which re-enables the button and
        // restores the plain label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(button.isEnabled());
        assertEquals("获取验证码", button.getText().toString());

        verify.onFail(20257, "check code");
        // Error code 20257 is expected to open the check-code dialog rather than show a toast.
        assertTrue(ShadowDialog.getLatestDialog() instanceof PassportDialogCheckCode);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        verify.onFail(1, "");
        // An empty message falls back to the default error text.
        assertEquals(PassportConstant.ERROR_MSG_DEFAULT, ShadowToast.getTextOfLatestToast());

        // Moving the screen back to step 0 lets the check below be seen to move it forward again.
        RegistActivity.setStep(reg, 0);
        new RegistCheckCodeListener(verify).onSuccess(new JSONObject());
        idle();
        // A passed check code restarts the countdown, which reads 59 after one tick, and shows the
        // password section.
        assertEquals(59, RegistActivity.getCountdown(reg));
        assertEquals(View.VISIBLE, reg.findViewById(R.id.passport_regist_page_psw).getVisibility());
        new RegistCheckCodeListener(verify).onFail(2, "wrong code");
        assertEquals("wrong code", ShadowToast.getTextOfLatestToast());

        new RegistResultListener(reg).onFail(3, "taken");
        assertEquals("taken", ShadowToast.getTextOfLatestToast());
        assertFalse(reg.isFinishing());
        // Success sets RESULT_OK with the result JSON in the "result" extra and finishes. The
        // failure before it only toasted.
        new RegistResultListener(reg).onSuccess(json("userid", "u1"));
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        assertEquals("{\"userid\":\"u1\"}", shadowOf(reg).getResultIntent().getStringExtra("result"));
        assertTrue(reg.isFinishing());
    }

    @Test
    public void findPasswordPage() {
        FindPasswordActivity page = start(FindPasswordActivity.class);
        FindPasswordWebViewClient client = new FindPasswordWebViewClient(page);
        WebView view = new WebView(page);
        // While a network is available, loading a resource shows no toast.
        client.onLoadResource(view, "http://passport.example/a.js");
        assertNull(ShadowToast.getLatestToast());
        ConnectivityManager cm = (ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the page look offline, so the next resource load
        // toasts the no-connection text.
        shadowOf(cm).setActiveNetworkInfo(null);
        client.onLoadResource(view, "http://passport.example/a.js");
        assertEquals("网络未连接，请检查网络设置", ShadowToast.getTextOfLatestToast());

        client.onPageStarted(view, "http://passport.example/done", null);
        // With userEntity still null, even a URL that matches the return URL does not close the
        // page.
        assertFalse(page.isFinishing());
        LoginManagerFactory.userEntity = new LoginManagerFactory.UserEntity(true, "http://passport.example/done");
        client.onPageStarted(view, "http://passport.example/other", null);
        assertFalse(page.isFinishing());
        // A URL that starts with the return URL and adds a query closes the page. The unrelated
        // URL above did not.
        client.onPageStarted(view, "http://passport.example/done?ok=1", null);
        assertTrue(page.isFinishing());
    }

    @Test
    public void softInputTasks() {
        RegistActivity reg = start(RegistActivity.class);
        EditText edit = new EditText(reg);
        InputMethodManager imm = (InputMethodManager) reg.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The task is expected to show the keyboard for the given field.
        new ShowSoftInputTask(reg, edit).run();
        assertTrue(shadowOf(imm).isSoftInputVisible());

        FindPasswordActivity page = start(FindPasswordActivity.class);
        InputMethodManager pageImm = (InputMethodManager) page.getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean before = shadowOf(pageImm).isSoftInputVisible();
        new SoftInputToggleTask(new FindPasswordWebViewClient(page)).run();
        // Each run flips the keyboard state. Two runs restore it, so the check holds whatever the
        // starting state was.
        assertEquals(!before, shadowOf(pageImm).isSoftInputVisible());
        new SoftInputToggleTask(new FindPasswordWebViewClient(page)).run();
        assertEquals(before, shadowOf(pageImm).isSoftInputVisible());
    }
}

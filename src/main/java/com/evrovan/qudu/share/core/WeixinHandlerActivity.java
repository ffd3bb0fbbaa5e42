/*
 * Receives every Weixin callback for both sharing and login and routes it. onCreate and
 * onNewIntent pass the intent to the API of whichever Weixin platform shared last, which calls
 * onResp. Share responses and unsuccessful logins go to handleError, which triggers the platform's
 * share listeners and, for cancels and failures, the login manager. A successful login with a
 * matching state runs handleAuth, which trades the auth code for tokens and user info over three
 * HTTP GETs in a background task and reports the result to WeiXinLoginManager. Each response path
 * ends by finishing the activity.
 */
package com.evrovan.qudu.share.core;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.evrovan.qudu.app.BaseActivity;
import com.evrovan.qudu.utils.Logger;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.taltevel.common.async.TaskRunner;
import com.taltevel.common.util.FileUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WeixinHandlerActivity extends BaseActivity implements IWXAPIEventHandler {
    // 获取用户信息
    private static final String GET_USER_INFO =
            "https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s";

    // 获取access_token
    private static final String GET_ACCESS_TOKEN =
            "https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code";

    // 刷新access_token
    private static final String REFRESH_ACCESS_TOKEN =
            "https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=%s&grant_type=refresh_token&refresh_token=%s";


    private AbsWeixinPlatform mPlatform;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug("devlog","weixin-> onCreate");
        super.onCreate(savedInstanceState);
        // The platform is chosen by latest share time, so its listeners receive share results.
        // Login results go through WeiXinLoginManager instead, and the auth requests read the app
        // key and secret from this same platform's settings.
        mPlatform = WeiXinPlatformHelper.getLastSharePlatform();
        mPlatform.getApi().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.debug("devlog","weixin-> onNewIntent");
        super.onNewIntent(intent);
        mPlatform.getApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        Logger.debug("devlog","weixin-> onReq req = ");
    }

    @Override
    public void onResp(BaseResp resp) {
        Logger.debug("devlog","weixin-> onResp resp = "+ resp.errCode+", "+resp.errStr);
        handleOnResp(resp);
    }

    private void handleOnResp(BaseResp resp){
        if (resp instanceof SendAuth.Resp) {
            Logger.debug("devlog","weixin-> handleOnResp 微信登录");
            String state = ((SendAuth.Resp) resp).state;
            // Order matters here. isValidState runs only for successful responses that carry a
            // state, because the && chain stops early, and a match consumes the stored state. A
            // mismatch, such as a response replayed after its state was used, fails the login,
            // while a match goes to handleAuth.
            if (state != null && resp.errCode == BaseResp.ErrCode.ERR_OK
                    && !WeiXinLoginManager.getInstance().isValidState(state)) {
                WeiXinLoginManager.getInstance().triggerOnLoginFailed();
                if (!isFinishing()) {
                    finish();
                }
            } else if (state != null && resp.errCode == BaseResp.ErrCode.ERR_OK) {
                // 登录授权成功
                handleAuth((SendAuth.Resp) resp);
            } else {
                // A cancelled or denied auth, or one without a state, is handled like a share
                // response.
                handleError(resp);
            }
        } else {
            handleError(resp);
        }
    }

    private void handleError(BaseResp resp) {
        switch (resp.errCode) {
            // ERR_OK here reports a completed share on the chosen platform, whatever the response
            // type.
            case BaseResp.ErrCode.ERR_OK :
                mPlatform.triggerOnComplete(PlatformActionListener.ACTION_SHARE, null);
                break;
            // The response type is not checked for a cancel, so both the share listeners and the
            // login callback hear it.
            case BaseResp.ErrCode.ERR_USER_CANCEL :
                mPlatform.triggerOnCancel(PlatformActionListener.ACTION_SHARE);
                WeiXinLoginManager.getInstance().triggerOnLoginCancel();
                break;
            default :
                mPlatform.triggerOnError(PlatformActionListener.ACTION_SHARE, resp.errCode,
                        resp.errStr);
                // A denied sign-in fails the login, as a cancel cancels it.
                if (resp instanceof SendAuth.Resp) {
                    WeiXinLoginManager.getInstance().triggerOnLoginFailed();
                }
                break;
        }
        // isFinishing prevents a second finish when the activity is already closing.
        if (!isFinishing()) {
            finish();
            Logger.debug("devlog","weixin-> onResp finish");
        }
    }

    // 登录授权成功,开始请求
    private void handleAuth(final SendAuth.Resp authResp) {
        Logger.debug("devlog","weixin-> handleAuth ");
        // The callback learns that the token and user requests have started before any network
        // work is queued.
        WeiXinLoginManager.getInstance().triggerOnStartGetUserInfo();
        TaskRunner.execute(new TaskRunner.BackgroundTask<String>() {

            @Override
            public String doInBackground() {
                String userInfo = null;
                try {
                    // Step one exchanges the auth code, together with the app key and secret, for
                    // a token response. Only its refresh_token is used.
                    String url = String.format(GET_ACCESS_TOKEN,
                            mPlatform.getSettings().getAppKey(),
                            mPlatform.getSettings().getAppSecret(),
                            authResp.code);
                    String response = simpleGetRequest(url);
                    // An empty first response leaves userInfo null, which onResult turns into a
                    // login failure.
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject json = new JSONObject(response);

                        // getString throws JSONException when the key is absent, as in an error
                        // reply, and the catch below then leaves the result null.
                        String refreshToken = json.getString("refresh_token");
                        Logger.debug("devlog","weixin-> GET_ACCESS_TOKEN ");
                        response = simpleGetRequest(String.format(
                                REFRESH_ACCESS_TOKEN, mPlatform.getSettings()
                                        .getAppKey(), refreshToken));
                        // A failed refresh request yields null, which fails the login.
                        if (TextUtils.isEmpty(response)) {
                            return null;
                        }
                        // The refreshed response supplies the openid and access token used for the
                        // user info request.
                        json = new JSONObject(response);
                        String openId = json.getString("openid");
                        String accessToken = json.getString("access_token");

                        Logger.debug("devlog","weixin-> REFRESH_ACCESS_TOKEN ");
                        Logger.log("REFRESH_ACCESS_TOKEN");

                        response = simpleGetRequest(String.format(
                                GET_USER_INFO, accessToken, openId));
                        Logger.debug("devlog","weixin-> userinfo "+response);
                        // The raw user info body is returned unparsed; WeiXinLoginManager parses
                        // it in triggerOnLoginSuccess.
                        userInfo = response;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.debug("devlog","weixin-> JSONException "+e.toString());
                }
                return userInfo;
            }

            @Override
            public void onResult(String info) {
                Logger.debug("devlog","weixin-> onResult "+info);
                // An empty or null result, from any failed step or exception, reports a login
                // failure. Anything else is passed on as the user JSON.
                if (TextUtils.isEmpty(info)) {
                    WeiXinLoginManager.getInstance().triggerOnLoginFailed();
                } else {
                    WeiXinLoginManager.getInstance().triggerOnLoginSuccess(info);
                }
                if (!isFinishing()) {
                    finish();
                    Logger.debug("devlog","weixin-> onResp finish");
                }
            }
        });
    }

    private static String simpleGetRequest(String url) {
        return simpleGetRequest(url, null);
    }

    /**
     * Returns the whole response body as a string, or null on any exception. That includes bad
     * URLs, I/O errors and HTTP error statuses, which make getInputStream throw.
     */
    private static String simpleGetRequest(String url, Map<String, String> headers) {
        String result = null;
        try {
            URL mURL = new URL(url);
            HttpURLConnection mHttpURLConnection = (HttpURLConnection) mURL.openConnection();
            if (headers != null) {
                for (String key : headers.keySet()) {
                    String value = headers.get(key);
                    // Headers with an empty key or value are skipped, not sent.
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        mHttpURLConnection.setRequestProperty(key, value);
                    }
                }
            }
            mHttpURLConnection.setRequestProperty("Content-type", "application/x-www-form-urlencode");
            mHttpURLConnection.setRequestMethod("GET");

            InputStream mInputStream = mHttpURLConnection.getInputStream();
            result = FileUtils.readStreamToString(mInputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}

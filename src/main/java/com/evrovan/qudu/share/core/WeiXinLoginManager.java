/*
 * Keeps the Weixin login flag and user, persisted through AppPrefs, and drives the auth flow.
 * startLogin sends an auth request with a fresh random state. WeixinHandlerActivity later checks
 * that state with isValidState and reports progress through the package-private trigger methods,
 * which forward to the LoginCallback from setLoginCallback when one is set. On success the flag
 * and the raw user JSON are stored, and the constructor rebuilds the user from them.
 */
package com.evrovan.qudu.share.core;

import com.evrovan.qudu.app.AppPrefs;
import com.evrovan.qudu.base.EventTracker;
import com.evrovan.qudu.utils.Logger;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.SecureRandom;

public class WeiXinLoginManager implements LoginManager<WeixinUserInfoEntity> {

    private WeixinUserInfoEntity mUser;
    private LoginCallback<WeixinUserInfoEntity> mCallback;
    private WeixinPlatform mPlatform;
    private final SecureRandom mRandom = new SecureRandom();
    /**
     * State of the latest startLogin. A new call replaces it and a match clears it, so each state
     * passes at most once.
     */
    private String mState;

    private static class SingletonHolder {
        private static final WeiXinLoginManager INSTANCE = new WeiXinLoginManager();
    }

    public static WeiXinLoginManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public WeiXinLoginManager() {
        if (isLogin()) {
            mUser = parseUser(AppPrefs.getInstance().getWeixinUserInfo());
        }
    }

    @Override
    public boolean isLogin() {
        return AppPrefs.getInstance().isWeixinLogin();
    }

    @Override
    public void startLogin() {
        EventTracker.trackEvent("login");
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_timeline";
        // 130 random bits written in base 32 give at most 26 characters, since each digit holds 5
        // bits.
        mState = new BigInteger(130, mRandom).toString(32);
        req.state = mState;
        if(mPlatform == null){
            mPlatform = (WeixinPlatform) ShareSDK.getPlatform("微信");
        }
        boolean res = mPlatform.getApi().sendReq(req);
        Logger.debug("devlog","weixin-> startLogin sendReq = "+res);
    }

    @Override
    public void logout() {
        EventTracker.trackEvent("logout");
        AppPrefs.getInstance().setWeixinLogin(false);
        mUser = null;
    }

    @Override
    public WeixinUserInfoEntity getUserInfo() {
        return mUser;
    }

    @Override
    public void setLoginCallback(LoginCallback<WeixinUserInfoEntity> callback) {
        mCallback = callback;
    }

    boolean isValidState(String state) {
        // Example: after startLogin stores s, isValidState(s) is true and clears mState, so a
        // second isValidState(s), or isValidState(null), is false.
        boolean valid = mState != null && mState.equals(state);
        if (valid) {
            mState = null;
        }
        return valid;
    }

    void triggerOnStartGetUserInfo() {
        if (mCallback != null) {
            mCallback.onStartGetUserInfo();
        }
    }

    void triggerOnLoginSuccess(String info) {
        mUser = parseUser(info);
        // Only a parsed user is persisted, as the same JSON string the constructor parses later.
        if (mUser != null) {
            AppPrefs.getInstance().setWeixinLogin(true);
            AppPrefs.getInstance().setWeixinUserInfo(info);
            if (mCallback != null) {
                mCallback.onLoginSuccessed(mUser);
            }
        } else {
            Logger.log("parse user json failed");
        }
    }

    void triggerOnLoginFailed() {
        if (mCallback != null) {
            mCallback.onLoginFailed();
        }
    }

    void triggerOnLoginCancel() {
        if (mCallback != null) {
            mCallback.onLoginCancel();
        }
    }

    /**
     * Returns null when info does not parse as a JSON object; the JSONException is only printed.
     */
    private WeixinUserInfoEntity parseUser(String info) {
        WeixinUserInfoEntity user = null;
        try {
            user = WeixinUserInfoEntity.JSONCREATOR
                    .fromJson(new JSONObject(info));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;
    }

    @Override
    public boolean isSupport() {
        if(mPlatform == null){
            mPlatform = (WeixinPlatform) ShareSDK.getPlatform("微信");
        }
        return mPlatform.isClientValid();
    }
}

/*
 * Contract for a platform login holding typed user info, reporting progress, cancel, failure or
 * success with that info through a LoginCallback.
 */
package com.evrovan.qudu.share.core;

public interface LoginManager<T> {

    public interface LoginCallback<T> {
        void onStartGetUserInfo();

        void onLoginCancel();

        void onLoginFailed();

        void onLoginSuccessed(T userinfo);
    }

    void setLoginCallback(LoginCallback<T> loginCallback);

    void startLogin();

    void logout();

    boolean isLogin();

    boolean isSupport();

    T getUserInfo();
}

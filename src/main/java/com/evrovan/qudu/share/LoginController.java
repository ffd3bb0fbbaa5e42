/*
 * Wraps a LoginManager: queries and startLogin are forwarded to it, and the controller registers
 * itself as its callback. While user info is being fetched it shows a loading dialog, and it
 * reports the result on the EventBus: the user info object on success, otherwise LoginFailedEvent
 * or LoginCancelEvent. logout also logs out the CyanSdkHelper session.
 */
package com.evrovan.qudu.share;

import android.os.Handler;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.BaseActivity;
import com.evrovan.qudu.base.widget.LoadingDialog;
import com.evrovan.qudu.read.CyanSdkHelper;
import com.evrovan.qudu.share.core.LoginManager;
import com.evrovan.qudu.utils.Logger;
import com.taltevel.common.util.ToastUtil;

public class LoginController<T> implements LoginManager<T>, LoginManager.LoginCallback<T> {

    private BaseActivity mActivity;
    private LoginManager<T> mLoginManager;
    private LoadingDialog mLoadingDlg;
    private CyanSdkHelper mCyManager;

    /**
     * Handler() binds to the looper of the constructing thread, so the controller must be created
     * on a thread that has a Looper, normally the main thread.
     */
    private Handler mHandler = new Handler();

    public LoginController(BaseActivity activity, LoginManager<T> loginMgr) {
        mActivity = activity;
        mLoginManager = loginMgr;
        // Registering here means the manager's login callbacks come to this controller.
        mLoginManager.setLoginCallback(this);
        mCyManager = new CyanSdkHelper(activity);

    }

    @Override
    public boolean isLogin() {
        return mLoginManager.isLogin();
    }

    @Override
    public void startLogin() {
        Logger.debug("lihua", "weixin-> startLogin");
        mLoginManager.startLogin();
    }

    @Override
    public void logout() {
        mLoginManager.logout() ;
        mCyManager.logOut() ;
    }

    @Override
    public boolean isSupport() {
        return mLoginManager.isSupport();
    }

    @Override
    public T getUserInfo() {
        return mLoginManager.getUserInfo();
    }

    @Override
    public void setLoginCallback(LoginManager.LoginCallback callback) {

    }

    @Override
    public void onStartGetUserInfo() {
        Logger.debug("lihua", "weixin-> onStartGetUserInfo");
        showLoginLoadingDlg();
    }

    @Override
    public void onLoginSuccessed(T userInfo) {
        Logger.debug("lihua", "weixin-> onLoginSuccessed");
        dismissLoginLoadingDlg();
        // Success posts the user info object itself, so subscribers have to register for type T
        // rather than for a wrapper event.
        de.greenrobot.event.EventBus.getDefault().post(userInfo);
    }

    @Override
    public void onLoginFailed() {
        Logger.debug("lihua", "weixin-> onLoginFailed");
        dismissLoginLoadingDlg();
        ToastUtil.show(mActivity, R.string.login_failed);
        de.greenrobot.event.EventBus.getDefault().post(new LoginFailedEvent());
    }

    @Override
    public void onLoginCancel() {
        dismissLoginLoadingDlg();
        de.greenrobot.event.EventBus.getDefault().post(new LoginCancelEvent());
    }

    /**
     * The dialog is reused while it exists; dismissLoginLoadingDlg sets it to null, so the next
     * login builds a new one.
     */
    private void showLoginLoadingDlg() {
        if(mLoadingDlg == null) {
            mLoadingDlg = new LoadingDialog(mActivity, mHandler);
        }
        mLoadingDlg.show();
    }

    private void dismissLoginLoadingDlg() {
        if(mLoadingDlg != null) {
            mLoadingDlg.dismiss();
            mLoadingDlg = null;
        }
    }
}

/*
 * Shows a dialog over a BaseActivity that offers WeiXin login for commenting, and tells a listener
 * when login succeeded. Only one static instance is kept: show replaces any open dialog, and
 * hideNow closes it. Login results arrive as EventBus events while the dialog is started. Each
 * result sets mIsLoginSuccess and dismisses, and the dismiss listener calls onLoginSuccess only
 * when that flag is true.
 */
package com.evrovan.qudu.read.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.BaseActivity;
import com.evrovan.qudu.base.EventTracker;
import com.evrovan.qudu.share.LoginController;
import com.evrovan.qudu.share.LoginFailedEvent;
import com.evrovan.qudu.share.core.LoginManager;
import com.evrovan.qudu.share.core.WeiXinLoginManager;
import com.evrovan.qudu.share.core.WeixinUserInfoEntity;
import com.taltevel.common.util.NetworkUtil2;
import com.taltevel.common.util.ToastUtil;

import de.greenrobot.event.EventBus;

public class CommentLoginDialog extends Dialog {

    private BaseActivity mContext = null;

    /**
     * Holds at most one dialog; show and hideNow clear it after dismissing, and show always builds
     * a fresh dialog.
     */
    private static CommentLoginDialog instance = null;
    private OnLoginSuccessListener mOnLoginSuccessListener = null;

    private LoginManager<WeixinUserInfoEntity> mLoginManager;
    /**
     * Stays false unless a WeixinUserInfoEntity event arrives, so closing through cancel or
     * hideNow does not trigger the listener.
     */
    private boolean mIsLoginSuccess;

    public CommentLoginDialog(BaseActivity context) {
        super(context, R.style.dialog);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_comment_login);
        initViews();
        // This can follow initViews because the click handlers read it only when a button is
        // tapped.
        mLoginManager = new LoginController<WeixinUserInfoEntity>(mContext, WeiXinLoginManager.getInstance());
    }

    /**
     * 显示评论登录对话框
     */
    public static void show(final BaseActivity context, final OnLoginSuccessListener listener) {
        if (null != instance) {
            if (instance.isShowing()) {
                instance.dismiss();
            }
            instance = null;
        }

        instance = new CommentLoginDialog(context);

        instance.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Reads the flag from the dialog being dismissed rather than from the static
                // field, which a later show may already have replaced.
                if (((CommentLoginDialog) dialog).mIsLoginSuccess && null != listener) {
                    listener.onLoginSuccess();
                }
            }
        });

        instance.show();
    }

    /**
     * 立刻隐藏掉评论登录对话框
     */
    public static void hideNow() {
        if (null != instance) {
            if (instance.isShowing()) {
                instance.dismiss();
            }
            instance = null;
        }
    }

    private void initViews() {
        this.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLogin();
            }
        });

        this.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialog.cancel dismisses without setting mIsLoginSuccess, so the success listener
                // is not called.
                cancel();
            }
        });
    }

    private void startLogin() {
        EventTracker.track("login_guide_yes");
        if (!mLoginManager.isSupport()) {
            ToastUtil.showToast(mContext, R.string.main_login_weixin_plz_install_app);
        } else if (!NetworkUtil2.isNetworkConnected(mContext)) {
            ToastUtil.showToast(mContext, R.string.network_no_alert);
        } else {
                 /* 开始登录逻辑 */
            mLoginManager.startLogin();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop of the dialog.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(WeixinUserInfoEntity userInfo) {
        mIsLoginSuccess = true;
        this.dismiss();
    }

    /**
     * Failure closes the dialog with the flag cleared, so no callback fires.
     */
    public void onEvent(LoginFailedEvent result) {
        mIsLoginSuccess = false;
        this.dismiss();
    }

    /**
     * 登录成功监听回调接口
     */
    public interface OnLoginSuccessListener {
        /**
         * Called from the dismiss listener after a successful login.
         */
        public void onLoginSuccess();
    }

}

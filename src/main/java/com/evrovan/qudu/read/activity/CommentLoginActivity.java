/*
 * Shows a screen that asks the user to log in through the WeiXin login manager before commenting,
 * and reports the outcome to the caller as an activity result. A caller starts it with one of the
 * gotoActivityForResult overloads. The login button checks for app support and a network before
 * handing off to the login manager, and the outcome arrives later as an EventBus event. Each
 * outcome finishes the screen with the success or the cancel code; success and failure hand the
 * launching intent back so its extras return to the caller.
 */
package com.evrovan.qudu.read.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.BaseActivity;
import com.evrovan.qudu.base.EventTracker;
import com.evrovan.qudu.share.LoginCancelEvent;
import com.evrovan.qudu.share.LoginController;
import com.evrovan.qudu.share.LoginFailedEvent;
import com.evrovan.qudu.share.core.LoginManager;
import com.evrovan.qudu.share.core.WeiXinLoginManager;
import com.evrovan.qudu.share.core.WeixinUserInfoEntity;
import com.taltevel.common.util.ActivityHelper;
import com.taltevel.common.util.NetworkUtil2;
import com.taltevel.common.util.ToastUtil;

import de.greenrobot.event.EventBus;

public class CommentLoginActivity extends BaseActivity {

    /**
     * These are the codes the caller sees in onActivityResult; login failure and an explicit
     * cancel both use 1002, so the code alone does not tell them apart.
     */
    public static final int RESPONSE_CODE_LOGIN_SUCCESS = 1001;
    public static final int RESPONSE_CODE_LOGIN_CANCEL = 1002;

    /**
     * Created in onCreate, wrapping the WeiXin singleton with this activity as its context.
     */
    private LoginManager<WeixinUserInfoEntity> mLoginManager;

    /**
     * The extras stored here come back unchanged on success, because the event handlers pass
     * getIntent() to setResult. overridePendingTransition(0, 0) switches screens without
     * animation.
     */
    public static void gotoActivityForResult(BaseActivity activity, String sid, long topicid, long replyid, String title, String hint, int requestcode) {
        Intent intent = new Intent(activity, CommentLoginActivity.class);
        intent.putExtra("sid", sid);
        intent.putExtra("topicid", topicid);
        intent.putExtra("replyid", replyid);
        intent.putExtra("title", title);
        intent.putExtra("hint", hint);
        activity.startActivityForResult(intent, requestcode);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Unlike the other overload, this one keeps the default transition animation.
     */
    public static void gotoActivityForResult(BaseActivity activity, int page_no, int page_size, int requestcode) {
        Intent intent = new Intent(activity, CommentLoginActivity.class);
        intent.putExtra("page_no", page_no);
        intent.putExtra("page_size", page_size);
        activity.startActivityForResult(intent, requestcode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_comment_login);
        mLoginManager = new LoginController<WeixinUserInfoEntity>(this, WeiXinLoginManager.getInstance());
        this.initViews();
    }

    private void initViews() {
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.track("login_guide_yes");
                // The checks run in order: a missing login app is reported before a missing
                // network, and startLogin is reached only when both pass.
                if (!mLoginManager.isSupport()) {
                    ToastUtil.showToast(CommentLoginActivity.this, R.string.main_login_weixin_plz_install_app);
                } else if (!NetworkUtil2.isNetworkConnected(CommentLoginActivity.this)) {
                    ToastUtil.showToast(CommentLoginActivity.this, R.string.network_no_alert);
                } else {
                    mLoginManager.startLogin();
                }
            }
        });
        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration lasts only from onStart to onStop, so a login result posted while the
        // screen is stopped does not reach the onEvent handlers below.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventTracker.track("login_guide_pv");
        // Posts one check about 1000 ms after every resume, so repeated resumes queue repeated
        // checks.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityHelper.checkActivity(CommentLoginActivity.this);
            }
        }, 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // Back is handled as cancel instead of the default finish, so the caller still receives
        // the cancel code.
        cancel();
    }

    private void cancel() {
        // Unlike the event handlers, this passes no data intent, so the caller gets null data with
        // the cancel code.
        setResult(RESPONSE_CODE_LOGIN_CANCEL);
        this.finish();
        this.overridePendingTransition(0, 0);
    }

    /**
     * EventBus picks this handler by parameter type when the login manager posts user info; the
     * received entity itself is not used.
     */
    public void onEvent(WeixinUserInfoEntity userInfo) {
        setResult(RESPONSE_CODE_LOGIN_SUCCESS, getIntent());
        this.finish();
        this.overridePendingTransition(0, 0);
    }

    /**
     * Failure is reported with the cancel code but, unlike the cancel button, returns the
     * launching intent.
     */
    public void onEvent(LoginFailedEvent result) {
        setResult(RESPONSE_CODE_LOGIN_CANCEL, getIntent());
        this.finish();
        this.overridePendingTransition(0, 0);
    }

    public void onEvent(LoginCancelEvent result) {
        setResult(RESPONSE_CODE_LOGIN_CANCEL, getIntent());
        this.finish();
        this.overridePendingTransition(0, 0);
    }
}

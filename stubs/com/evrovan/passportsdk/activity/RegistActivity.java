// Stand-in for the passport sign-in SDK (com.evrovan.passportsdk.activity.RegistActivity): the registration
// screen (layout passport_activity_regist), started with the extras "clientId" and
// "clientSecret". Step 0 is the account + verify-code page, step 1 the password page.
package com.evrovan.passportsdk.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evrovan.passportsdk.util.ResourceUtil;

import java.util.Timer;

import unnamed.RegistCountdownHandler;
import unnamed.ShowSoftInputTask;

public class RegistActivity extends BaseActivity {
    private String clientId;

    private String clientSecret;

    private Handler countdownHandler;

    private int countdown;

    private EditText accountText;

    private Button verifyCodeButton;

    private View[] steps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clientId = getIntent().getStringExtra("clientId");
        clientSecret = getIntent().getStringExtra("clientSecret");
        setContentView(ResourceUtil.getLayoutId(this, "passport_activity_regist"));
        accountText = (EditText) findViewById(ResourceUtil.getViewId(this, "passport_regist_account"));
        verifyCodeButton = (Button) findViewById(ResourceUtil.getViewId(this, "passport_regist_verifycode_btn"));
        steps = new View[] {
                findViewById(ResourceUtil.getViewId(this, "passport_regist_page_verifycode")),
                findViewById(ResourceUtil.getViewId(this, "passport_regist_page_psw")) };
        countdownHandler = new RegistCountdownHandler(this);
        setStep(this, 0);
    }

    public static String getLogTag() {
        return "RegistActivity";
    }

    public static String getClientId(RegistActivity activity) {
        return activity.clientId;
    }

    public static String getClientSecret(RegistActivity activity) {
        return activity.clientSecret;
    }

    public static String getAccount(RegistActivity activity) {
        return activity.accountText.getText().toString();
    }

    public static Handler getHandler(RegistActivity activity) {
        return activity.countdownHandler;
    }

    public static void setCountdown(RegistActivity activity, int seconds) {
        activity.countdown = seconds;
    }

    public static int getCountdown(RegistActivity activity) {
        return activity.countdown;
    }

    public static void decreaseCountdown(RegistActivity activity, int seconds) {
        activity.countdown -= seconds;
    }

    public static Button getVerifyCodeButton(RegistActivity activity) {
        return activity.verifyCodeButton;
    }

    public static void setStep(RegistActivity activity, int step) {
        for (int i = 0; i < activity.steps.length; i++) {
            activity.steps[i].setVisibility(i == step ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Asks for the keyboard on editText 300 ms from now, once a dialog's animation has run.
     */
    public static void showSoftInputDelayed(RegistActivity activity, EditText editText) {
        new Timer(true).schedule(new ShowSoftInputTask(activity, editText), 300);
    }

    public void showErrorMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}

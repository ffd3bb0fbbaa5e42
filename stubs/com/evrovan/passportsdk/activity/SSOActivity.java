// Stand-in for the passport sign-in SDK (com.evrovan.passportsdk.activity.SSOActivity): the single sign-on
// screen, started with the extras "clientId" and "clientSecret"; it shows its loading box.
// There is no passport server here: loginWithVoucher only logs the voucher login it would send.
package com.evrovan.passportsdk.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.SSOManager;
import com.evrovan.passportsdk.log.LogManager;

public class SSOActivity extends BaseActivity {
    private String clientId;

    private String clientSecret;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clientId = getIntent().getStringExtra("clientId");
        clientSecret = getIntent().getStringExtra("clientSecret");
        setContentView(getAnimationView(this));
    }

    public static String getLogTag() {
        return "SSOActivity";
    }

    public static String getClientId(SSOActivity activity) {
        return activity.clientId;
    }

    public static String getClientSecret(SSOActivity activity) {
        return activity.clientSecret;
    }

    public static SSOManager getSsoManager(SSOActivity activity) {
        return SSOManager.getInstance(activity, activity.clientId, activity.clientSecret);
    }

    /**
     * Ends the sign-on: hides the loading box, shows errMsg when it came from the server
     * (serverError) and is not empty, else the default message, and closes the screen.
     */
    public static void handleError(SSOActivity activity, int errCode, String errMsg, boolean serverError) {
        activity.hideLoading();
        LogManager.getInstance(activity).addProduct(getLogTag(), "handleError.errCode:" + errCode + "-errMsg:" + errMsg);
        String text = serverError && !TextUtils.isEmpty(errMsg) ? errMsg : PassportConstant.ERROR_MSG_DEFAULT;
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        activity.finish();
    }

    public static void loginWithVoucher(SSOActivity activity, String provider, String voucher, String extra) {
        LogManager.getInstance(activity).addProduct(getLogTag(),
                "loginWithVoucher.provider:" + provider + "-voucher:" + voucher + "-extra:" + extra);
    }
}

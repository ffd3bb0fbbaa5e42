/*
 * Receives the result of a Weixin login started from LoginActivity. On success it logs, passes the
 * JSON result, tagged as the WEIXIN provider, to the ProviderLoginManager obtained with the
 * activity's client id and secret, and then closes the activity. On failure it only logs the code
 * and message, so the activity stays open.
 */
package unnamed;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.activity.LoginActivity;
import com.evrovan.passportsdk.log.LogManager;

import org.json.JSONObject;

/**
 * 微信登陆回调
 */
public final class LoginWeixinListener implements IResponseUIListener {

    /**
     * LoginActivity
     */
    private LoginActivity activity;

    /**
     * 构造函数
     * 
     * @param aActivity
     *        LoginActivity
     */
    public LoginWeixinListener(LoginActivity aActivity) {
        this.activity = aActivity;
    }

    @Override
    public final void onSuccess(JSONObject result) {
        LogManager.getInstance(activity).addProduct(LoginActivity.getLogTag(), "onSuccess.wxListener.result");
        ProviderLoginManager.getInstance(activity, LoginActivity.getClientId(activity),
                LoginActivity.getClientSecret(activity)).onLoginSuccess(
                LoginManagerFactory.ProviderType.WEIXIN, result);
        // Finishing comes after the hand-off, so the result is delivered before the activity goes
        // away.
        activity.finish();
    }

    @Override
    public final void onFail(int errCode, String errMsg) {
        LogManager.getInstance(activity).addProduct(LoginActivity.getLogTag(),
                "onFail.wxListener.errCode:" + errCode + "-errMsg:" + errMsg);
    }

}

/*
 * Receives the result of a QQ login started from LoginActivity. On success it logs, passes the
 * JSON result, tagged as the QQ provider, to the ProviderLoginManager obtained with the activity's
 * client id and secret, and then closes the activity. On failure it only logs the code and
 * message, so the activity stays open.
 */
package unnamed;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.activity.LoginActivity;
import com.evrovan.passportsdk.log.LogManager;

import org.json.JSONObject;

/**
 * qq登陆回调
 */
public final class LoginQqListener implements IResponseUIListener {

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
    public LoginQqListener(LoginActivity aActivity) {
        this.activity = aActivity;
    }

    @Override
    public final void onSuccess(JSONObject result) {
        LogManager.getInstance(activity).addProduct(LoginActivity.getLogTag(), "onSuccess.qqListener.result");
        ProviderLoginManager.getInstance(activity, LoginActivity.getClientId(activity),
                LoginActivity.getClientSecret(activity)).onLoginSuccess(
                LoginManagerFactory.ProviderType.QQ, result);
        // Finishing comes after the hand-off, so the result is delivered before the activity goes
        // away.
        activity.finish();
    }

    @Override
    public final void onFail(int errCode, String errMsg) {
        LogManager.getInstance(activity).addProduct(LoginActivity.getLogTag(),
                "onFail.qqListener.errCode:" + errCode + "-errMsg:" + errMsg);
    }

}

/*
 * Receives the result of a QQ login started from SSOActivity. Success logs, passes the unchanged
 * JSON to the SSOManager obtained with the activity's client id and secret, and finishes the
 * activity. Failure only logs the code and message, leaving the activity open without calling
 * handleError.
 */
package unnamed;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.SSOManager;
import com.evrovan.passportsdk.activity.SSOActivity;
import com.evrovan.passportsdk.log.LogManager;

import org.json.JSONObject;

/**
 * SsoQqListener
 */
public final class SsoQqListener implements IResponseUIListener {

    /**
     * SSOActivity
     */
    private SSOActivity activity;

    /**
     * 构造函数
     * 
     * @param aActivity
     *        SSOActivity
     */
    public SsoQqListener(SSOActivity aActivity) {
        this.activity = aActivity;
    }

    @Override
    public final void onSuccess(JSONObject result) {
        LogManager.getInstance(activity).addProduct(SSOActivity.getLogTag(), "onSuccess.qqListener.result");
        SSOManager.getInstance(activity, SSOActivity.getClientId(activity), SSOActivity.getClientSecret(activity))
                .doListenerOnSucc(result);
        // The manager is called first, so the result is delivered before the activity closes.
        activity.finish();
    }

    @Override
    public final void onFail(int errCode, String errMsg) {
        LogManager.getInstance(activity).addProduct(SSOActivity.getLogTag(),
                "onFail.qqListener.errCode:" + errCode + "-errMsg:" + errMsg);
    }

}

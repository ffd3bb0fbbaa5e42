/*
 * Handles the response that carries a new sgid for SSOActivity. It reads the encrypted newsgid
 * field and decrypts it with the key given at construction. It then wraps the value under sgid,
 * hides the loading box, hands that JSON to the activity's SSO manager and finishes. Any exception
 * in that sequence becomes a format error that goes through onFail to SSOActivity.handleError with
 * its flag false.
 */
package unnamed;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.activity.SSOActivity;
import com.evrovan.passportsdk.util.EnOrDecryped;

import org.json.JSONObject;

/**
 * 获取新sgid回调
 */
public final class SsoNewSgidListener implements IResponseUIListener {

    /**
     * SSOActivity
     */
    private SSOActivity activity;

    /**
     * 解密newsgid所用的key
     */
    private String key;

    /**
     * 构造函数
     * 
     * @param aActivity
     *        SSOActivity
     * @param ssoKey
     *        解密newsgid所用的key
     */
    public SsoNewSgidListener(SSOActivity aActivity, String ssoKey) {
        this.activity = aActivity;
        this.key = ssoKey;
    }

    @Override
    public final void onSuccess(JSONObject result) {
        String sgid = result.optString("newsgid", "");
        try {
            String newsgid = EnOrDecryped.decryptSSO(sgid, key);
            JSONObject json = new JSONObject();
            json.put("sgid", newsgid);
            // 停止Loading框
            activity.hideLoading();
            SSOActivity.getSsoManager(activity).doListenerOnSucc(json);
            activity.finish();
        } catch (Exception e) {
            e.printStackTrace();
            // Only the format error code is passed on, with an empty message; the exception itself
            // is just printed.
            onFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "");
        }
    }

    @Override
    public final void onFail(int errCode, String errMsg) {
        SSOActivity.handleError(activity, errCode, errMsg, false);
    }
}

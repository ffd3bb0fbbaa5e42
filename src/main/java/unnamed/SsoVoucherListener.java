/*
 * Handles the voucher response in the SSO flow. The voucher field must hold two parts joined by a
 * vertical bar. The first part is decrypted with the activity's client secret, then passed to
 * SSOActivity.loginWithVoucher with the unchanged second part and the provider given at
 * construction. A missing field, fewer than two parts or a decryption exception each report a
 * format error with flag false; a server failure passes its own code and message with flag true.
 */
package unnamed;

import android.text.TextUtils;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.activity.SSOActivity;
import com.evrovan.passportsdk.util.EnOrDecryped;

import org.json.JSONObject;

/**
 * 获取凭证回调
 */
public final class SsoVoucherListener implements IResponseUIListener {

    /**
     * SSOActivity
     */
    private SSOActivity activity;

    /**
     * 当前正在使用的第三方平台
     */
    private String provider;

    /**
     * 构造函数
     * 
     * @param aActivity
     *        SSOActivity
     * @param useProvider
     *        当前正在使用的第三方平台
     */
    public SsoVoucherListener(SSOActivity aActivity, String useProvider) {
        this.activity = aActivity;
        this.provider = useProvider;
    }

    @Override
    public final void onSuccess(JSONObject result) {
        String encryptVoucher = result.optString("voucher", "");
        if (TextUtils.isEmpty(encryptVoucher)) {
            SSOActivity.handleError(activity, PassportConstant.ERR_CODE_RESULT_FORMAT, "", false);
        } else {
            // 按“|”切分：第一段为加密的凭证，第二段随凭证一起传递
            String[] vouchers = encryptVoucher.split("\\|");
            // Example: a|b gives parts a and b, and a|b|c ignores c. a| drops its trailing empty
            // part, so it has one part and fails here.
            if (vouchers == null || vouchers.length < 2) {
                SSOActivity.handleError(activity, PassportConstant.ERR_CODE_RESULT_FORMAT, "", false);
            } else {
                try {
                    String voucher = EnOrDecryped.decryptSSO(vouchers[0], SSOActivity.getClientSecret(activity));
                    SSOActivity.loginWithVoucher(activity, provider, voucher, vouchers[1]);
                } catch (Exception e) {
                    SSOActivity.handleError(activity, PassportConstant.ERR_CODE_RESULT_FORMAT, "", false);
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public final void onFail(int errCode, String errMsg) {
        SSOActivity.handleError(activity, errCode, errMsg, true);
    }
}

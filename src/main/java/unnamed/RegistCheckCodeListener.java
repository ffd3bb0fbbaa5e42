/*
 * Listener for the check-code dialog that RegistVerifyCodeListener opens on one particular failure
 * code. It reaches the RegistActivity through that listener's activity field. On success it
 * repeats that listener's success path, except for hiding the loading box: it restarts the
 * 60-second resend countdown and moves the activity to step 1.
 */
package unnamed;

import android.text.TextUtils;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.activity.RegistActivity;
import com.evrovan.passportsdk.log.LogManager;

import org.json.JSONObject;

/**
 * 验证码对话框回调
 */
final class RegistCheckCodeListener implements IResponseUIListener {
    private RegistVerifyCodeListener outer;

    RegistCheckCodeListener(RegistVerifyCodeListener outerListener) {
        this.outer = outerListener;
    }

    @Override
    public final void onSuccess(JSONObject result) {
        // With a null result nothing happens: no countdown restart and no step change.
        if (result != null) {
            LogManager.getInstance(outer.activity).addProduct(RegistActivity.getLogTag(),
                    "onSuccess.onSuccess.VerifyCodeListener.toPagePsw");
            // 清除倒计时
            RegistActivity.getHandler(outer.activity).removeMessages(0);
            // 倒计时60s
            RegistActivity.setCountdown(outer.activity, 60);
            RegistActivity.getHandler(outer.activity).sendEmptyMessage(0);
            // 到下一步——设置密码
            RegistActivity.setStep(outer.activity, 1);
        }
    }

    /**
     * 失败，给出错误提示
     * 
     * @param errCode
     *        错误码
     * @param errMsg
     *        错误信息
     */
    @Override
    public final void onFail(int errCode, String errMsg) {
        // A null or empty message falls back to the shared default text.
        if (!TextUtils.isEmpty(errMsg)) {
            outer.activity.showErrorMessage("" + errMsg);
        } else {
            outer.activity.showErrorMessage(PassportConstant.ERROR_MSG_DEFAULT);
        }
    }

}

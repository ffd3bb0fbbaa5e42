/*
 * Handles the response to a registration verification-code request from RegistActivity. Success
 * restarts the 60-second resend countdown, hides the loading box and advances to step 1. Failure
 * hides the loading box, then either opens a check-code dialog for error code 20257 or shows the
 * error text. The dialog reports to a RegistCheckCodeListener that reads this object's activity
 * field, which is why that field is package-visible.
 */
package unnamed;

import android.text.TextUtils;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.activity.RegistActivity;
import com.evrovan.passportsdk.log.LogManager;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.view.PassportDialogCheckCode;

import org.json.JSONObject;

/**
 * 获取验证码回调
 */
public final class RegistVerifyCodeListener implements IResponseUIListener {
    final RegistActivity activity;

    public RegistVerifyCodeListener(RegistActivity registActivity) {
        this.activity = registActivity;
    }

    @Override
    public final void onSuccess(JSONObject result) {
        LogManager.getInstance(activity).addProduct(RegistActivity.getLogTag(),
                "onSuccess.VerifyCodeListener.result");
        // 到下一步——设置密码
        LogManager.getInstance(activity).addProduct(RegistActivity.getLogTag(),
                "onSuccess().VerifyCodeListener.toPagePsw");
        // 清除倒计时
        RegistActivity.getHandler(activity).removeMessages(0);
        // 倒计时60s
        RegistActivity.setCountdown(activity, 60);
        // Pending what-0 ticks are removed just above, so only one countdown chain runs; otherwise
        // two chains would each decrement the counter every second.
        RegistActivity.getHandler(activity).sendEmptyMessage(0);
        // 停止Loading框
        activity.hideLoading();
        RegistActivity.setStep(activity, 1);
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
        // 停止Loading框
        activity.hideLoading();
        LogManager.getInstance(activity).addProduct(RegistActivity.getLogTag(),
                "onSuccess.VerifyCodeListener.errCode:" + errCode + "    errMsg:" + errMsg);
        // 判断是否弹出验证码对话框
        if (errCode == 20257) {
            /*
             * 验证码显示
             */
            // 生成验证码key——MD5当前时间String
            String checkcodeKey = CommonUtil.String2MD5("" + System.currentTimeMillis());
            // 弹出Dialog
            PassportDialogCheckCode dialog = new PassportDialogCheckCode(
                    activity, RegistActivity.getClientId(activity),
                    RegistActivity.getClientSecret(activity), RegistActivity.getAccount(activity), checkcodeKey,
                    new RegistCheckCodeListener(this));
            // The dialog receives a key hashed from the current time in milliseconds, so each
            // opening gets a fresh key together with the account and client credentials.
            dialog.show();
            // 延时弹出输入法，等待动画跑完毕
            RegistActivity.showSoftInputDelayed(activity, dialog.getEditText());
        } else {
            // 出现错误提示
            if (!TextUtils.isEmpty(errMsg)) {
                activity.showErrorMessage("" + errMsg);
            } else {
                activity.showErrorMessage(PassportConstant.ERROR_MSG_DEFAULT);
            }
        }
    }
}

/*
 * Drives the verify-code button countdown on RegistActivity, one message with what 0 per tick.
 * While the activity's countdown is above zero, each tick decrements it, disables the button,
 * shows the seconds left and posts the next tick a second later. Once the countdown reaches zero,
 * the tick re-enables the button and restores its plain label, which ends the chain.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.evrovan.passportsdk.activity.RegistActivity;
import com.evrovan.passportsdk.util.ResourceUtil;

/**
 * 注册页获取验证码按钮的倒计时
 */
public final class RegistCountdownHandler extends Handler {

    private RegistActivity activity;

    public RegistCountdownHandler(RegistActivity registActivity) {
        this.activity = registActivity;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // Example from 60: the ticks show 59s, 58s, down to 0s, each a second apart. The
                // tick after 0s finds zero and re-enables the button, so the button stays disabled
                // for about 60 seconds.
                if (RegistActivity.getCountdown(activity) > 0) {
                    RegistActivity.decreaseCountdown(activity, 1);
                    // 不可点击状态
                    RegistActivity.getVerifyCodeButton(activity).setEnabled(false);
                    RegistActivity.getVerifyCodeButton(activity).setText(
                            activity.getString(ResourceUtil.getStringId(
                                    activity,
                                    "passport_string_content_regist_retrieve_verifycode_btn"))
                                    + "(" + RegistActivity.getCountdown(activity) + "s)");
                    RegistActivity.getVerifyCodeButton(activity).setBackgroundResource(
                            ResourceUtil.getColorId(activity,
                                    "passport_color_activity_regist_page_psw_retrieve_btn_disable"));
                    // Re-posting through the activity's handler keeps the chain alive. Code that
                    // restarts the countdown must remove pending what-0 messages first, or two
                    // chains would each decrement the counter every second.
                    RegistActivity.getHandler(activity).sendEmptyMessageDelayed(0, 1000);
                } else {
                    // 可点击状态
                    RegistActivity.getVerifyCodeButton(activity).setEnabled(true);
                    RegistActivity.getVerifyCodeButton(activity).setText(
                            activity.getString(ResourceUtil.getStringId(
                                    activity,
                                    "passport_string_content_regist_retrieve_verifycode_btn")));
                    RegistActivity.getVerifyCodeButton(activity).setBackgroundResource(
                            ResourceUtil.getColorId(activity,
                                    "passport_color_activity_regist_page_psw_retrieve_btn_enable"));
                }
                break;
            default:
                break;
        }
    }

}

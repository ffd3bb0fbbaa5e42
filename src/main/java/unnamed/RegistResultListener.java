/*
 * Handles the server answer to the final registration request, and both paths first hide the
 * loading box. Success returns the JSON result with RESULT_OK to whoever started RegistActivity
 * and finishes it. Failure keeps the activity open and shows the server message, or the default
 * message when none is given.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.activity.RegistActivity;
import com.evrovan.passportsdk.log.LogManager;

import org.json.JSONObject;

/**
 * 注册回调
 */
public final class RegistResultListener implements IResponseUIListener {

    private RegistActivity activity;

    public RegistResultListener(RegistActivity registActivity) {
        this.activity = registActivity;
    }

    @Override
    public final void onSuccess(JSONObject result) {
        // 停止Loading框
        activity.hideLoading();
        LogManager.getInstance(activity).addProduct(RegistActivity.getLogTag(), "onSuccess.RegistListener.result");
        Intent intent = new Intent();
        // A JSONObject cannot go into an Intent directly, so it is sent as a string under the key
        // result, and the receiver must parse it back.
        intent.putExtra("result", result.toString());
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    @Override
    public final void onFail(int errCode, String errMsg) {
        // 停止Loading框
        activity.hideLoading();
        LogManager.getInstance(activity).addProduct(RegistActivity.getLogTag(),
                "onSuccess.RegistListener.errCode:" + errCode + "    errMsg:" + errMsg);
        // 出现错误提示
        if (!TextUtils.isEmpty(errMsg)) {
            activity.showErrorMessage(errMsg);
        } else {
            activity.showErrorMessage(PassportConstant.ERROR_MSG_DEFAULT);
        }
    }

}

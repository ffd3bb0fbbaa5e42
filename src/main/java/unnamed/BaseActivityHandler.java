/*
 * Handler bound to the looper of the thread that creates it; a message whose what is 1 calls
 * BaseActivity.onHandlerMessage for the held activity.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.evrovan.passportsdk.activity.BaseActivity;

/**
 * BaseActivityHandler: BaseActivity中Handler
 */
public final class BaseActivityHandler extends Handler {

    private BaseActivity activity;

    public BaseActivityHandler(BaseActivity baseActivity) {
        this.activity = baseActivity;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                BaseActivity.onHandlerMessage(activity);
                break;
            // Every other what value is dropped with no effect.
            default:
                break;
        }
    }

}

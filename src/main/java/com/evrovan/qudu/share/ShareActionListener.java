/*
 * Share callback bound to a given Context that shows a toast on completion, error and exception,
 * and logs each with the current thread id. For an exception, the message depends on network
 * availability; cancel and selection are ignored.
 */
package com.evrovan.qudu.share;

import android.content.Context;

import com.evrovan.qudu.R;
import com.evrovan.qudu.share.core.Platform;
import com.evrovan.qudu.share.core.PlatformActionListener;
import com.evrovan.qudu.utils.Logger;
import com.taltevel.common.util.NetworkUtil2;
import com.taltevel.common.util.ToastUtil;

import java.util.HashMap;

public class ShareActionListener implements PlatformActionListener {

    /**
     * Used for both toasts and string lookup, and held for as long as the listener lives.
     */
    private Context mContext;

    public ShareActionListener(Context context) {
        mContext = context;
    }

    @Override
    public void onSelected(Platform platform, int action) {
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> params) {
        ToastUtil.show(mContext, R.string.share_success);
        // The thread id is logged to show which thread delivered each callback.
        Logger.info(platform.getName() + " thread = " + Thread.currentThread().getId() + ", share complete");
    }

    @Override
    public void onError(Platform platform, int action, int errorCode, String errorMessage) {
        ToastUtil.show(mContext, R.string.share_fail);
        Logger.info(platform.getName() + " thread = " + Thread.currentThread().getId() + ", onError, errorCode = "
                + errorCode + " errorMessage = " + errorMessage);
    }

    @Override
    public void onException(Platform platform, int action, Throwable t) {
        Logger.info("thread = " + Thread.currentThread().getId() + ", onException, e : " + t);
        // With no network the user sees network_no_alert; with a network the message is
        // share_fail, the same as onError.
        if (!NetworkUtil2.isNetworkAvailable(mContext)) {
            ToastUtil.show(mContext, mContext.getString (R.string.network_no_alert));
        } else {
            ToastUtil.show(mContext, mContext.getString(R.string.share_fail));
        }
    }

    @Override
    public void onCancel(Platform platform, int action) {
    }
}

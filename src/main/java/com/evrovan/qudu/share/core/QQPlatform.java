/*
 * Shares a link to QQ through the Tencent SDK. The constructor builds a QQAuth from the platform's
 * app key and a QQShare on its token. doShare packs title, summary, target URL, image URL and app
 * name into a Bundle and hands it to QQShare with one ShareUIListener. That listener relays the
 * SDK's complete, cancel and error callbacks to the Platform trigger methods as share actions.
 */
package com.evrovan.qudu.share.core;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.evrovan.qudu.utils.Logger;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.taltevel.common.util.AppUtils;

public class QQPlatform extends Platform {
    private QQAuth mQQAuth;
    public QQShare mQQShare;
    private ShareUIListener mShareUIListener = new ShareUIListener();

    public QQPlatform(Context context) {
        super(context);
        mQQAuth = QQAuth.createInstance(getSettings().getAppKey(), getContext());
        mQQShare = new QQShare(getContext(), mQQAuth.getQQToken());
    }

    @Override
    public boolean needCheckClientValid() {
        return true;
    }

    @Override
    public boolean isClientValid() {
        // Checks only that the QQ package is installed, not its version.
        return AppUtils.isAppInstalled(getContext(), "com.tencent.mobileqq");
    }

    @Override
    public String getName() {
        return PlatformType.PLATFORM_QQ;
    }

    @Override
    protected void doShare(Activity activity, ShareParams params) {
        Bundle bundle = new Bundle();
        bundle.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        bundle.putString(QQShare.SHARE_TO_QQ_TITLE, params.getTitle());
        bundle.putString(QQShare.SHARE_TO_QQ_SUMMARY, params.getText());
        bundle.putString(QQShare.SHARE_TO_QQ_TARGET_URL, params.getUrl());
        // The image URL is passed as is, so QQ loads it itself; unlike Weixin there is no
        // preparation step.
        bundle.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, params.getImageUrl());
        bundle.putString(QQShare.SHARE_TO_QQ_APP_NAME, getSettings().getAppName());
        bundle.putInt(QQShare.SHARE_TO_QQ_EXT_INT, 2);
        mQQShare.shareToQQ(activity, bundle, mShareUIListener);
    }

    public class ShareUIListener implements IUiListener {
        @Override
        public void onComplete(Object o) {
            // No result map is forwarded; listeners get null.
            triggerOnComplete(PlatformActionListener.ACTION_SHARE, null);
        }

        @Override
        public void onCancel() {
            triggerOnCancel(PlatformActionListener.ACTION_SHARE);
        }

        @Override
        public void onError(UiError uiError) {
            Logger.e("shareQQ errorCode : "+uiError.errorCode+", msg = "+uiError.errorMessage+", detail : "+uiError.errorDetail);
            // The SDK's error code and message go through unchanged; the detail is only logged.
            triggerOnError(PlatformActionListener.ACTION_SHARE, uiError.errorCode, uiError.errorMessage);
        }
    }
}

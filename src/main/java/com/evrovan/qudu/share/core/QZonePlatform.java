/*
 * Shares a titled link with a summary and one image URL through the Tencent SDK's shareToQzone
 * call. The Tencent instance is created once per platform from the app key in the settings. A
 * single ShareUIListener passes the SDK's cancel, complete and error callbacks back through the
 * platform's trigger methods, each tagged as a share action. isClientValid is a package-installed
 * check, and needCheckClientValid answers false.
 */
package com.evrovan.qudu.share.core;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.evrovan.qudu.utils.Logger;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.taltevel.common.util.AppUtils;

import java.util.ArrayList;

public class QZonePlatform extends Platform {

    public Tencent mTencent;
    /**
     * One listener instance serves every share from this platform and keeps no per-share state of
     * its own.
     */
    private ShareUIListener mShareUIListener = new ShareUIListener();

    public QZonePlatform(Context context) {
        super(context);
        mTencent = Tencent.createInstance(getSettings().getAppKey(), context);
    }

    @Override
    public String getName() {
        return "QQ空间";
    }

    @Override
    public boolean needCheckClientValid() {
        return false;
    }

    @Override
    public boolean isClientValid() {
        return AppUtils.isAppInstalled(getContext(), "com.tencent.mobileqq");
    }

    @Override
    protected void doShare(Activity activity, ShareParams params) {
        Bundle bundle = new Bundle();
        ArrayList<String> imageList = new ArrayList<>();
        // The list holds exactly one entry even when getImageUrl returns null, because ArrayList
        // accepts null elements.
        imageList.add(params.getImageUrl());
        bundle.putInt("req_type", 0);
        bundle.putString("title", params.getTitle());
        bundle.putString("summary", params.getText());
        bundle.putString("targetUrl", params.getUrl());
        bundle.putStringArrayList("imageUrl", imageList);
        mTencent.shareToQzone(activity, bundle, mShareUIListener);
    }

    public class ShareUIListener implements IUiListener {

        @Override
        public void onCancel() {
            triggerOnCancel(PlatformActionListener.ACTION_SHARE);
        }

        @Override
        public void onComplete(Object value) {
            // The SDK's result object is ignored, and completion is reported with a null payload.
            triggerOnComplete(PlatformActionListener.ACTION_SHARE, null);
        }

        @Override
        public void onError(UiError uiError) {
            Logger.log("shareQZone errorCode : " + uiError.errorCode + ", msg = "
                      + uiError.errorMessage + ", detail : " + uiError.errorDetail);
            triggerOnError(PlatformActionListener.ACTION_SHARE, uiError.errorCode, uiError.errorMessage);
        }
    }
}

/*
 * Prepares share parameters in the background and then starts the platform share on the main
 * thread. share shows the caller's loading dialog, optionally shortens the link, appends it to the
 * text for one platform and shortens the image URL for two others. It then shows a failure toast
 * or attaches the listener and calls the platform's share. The loading dialog is dismissed after
 * preparation and again when the platform reports its own preparation done.
 */
package com.evrovan.qudu.share;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.BaseActivity;
import com.evrovan.qudu.base.widget.LoadingDialog;
import com.evrovan.qudu.share.core.Platform;
import com.evrovan.qudu.share.core.PlatformActionListener;
import com.evrovan.qudu.share.core.ShareParams;
import com.taltevel.common.util.NetworkUtil2;
import com.taltevel.common.util.ToastUtil;

/**
 * 调用share sdk 分享
 */
public class SharePlatformController {

    private SharePlatformController() {}

    public static void share(final BaseActivity activity, final LoadingDialog loadingDlg, final Platform platform,
            final ShareParams shareParams, final PlatformActionListener listener) {
        new AsyncTask<Void, Boolean, Boolean>() {
            @Override
            protected void onPreExecute() {
                loadingDlg.showLoading();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // The shortened URL replaces the long one; an empty result keeps the long URL, so
                // this branch never fails the share.
                if (shareParams.isNeedTinyUrl()) {
                    String url = TinyUrlApi.getTinyUrl(activity, shareParams.getUrl());
                    if (TextUtils.isEmpty(url)) {
                        url = shareParams.getUrl();
                    }
                    shareParams.setUrl(url);
                    if (isSinaWeibo(platform)) {
                        // The URL is appended with no separator, after shortening, so the text
                        // carries the same link as the URL field: text "Read this" with URL "u"
                        // becomes "Read thisu".
                        shareParams.setText(shareParams.getText() + url);
                    }
                } else {
                    if (isSinaWeibo(platform)) {
                        shareParams.setText(shareParams.getText() + shareParams.getUrl());
                    }
                }

                // For these platforms a null or empty image URL result fails the whole share;
                // getImageTinyUrl already falls back to the original when offline or on error, so
                // this happens when the original is empty or the reply line is empty or missing.
                if (isQQorQZone(platform)) {
                    String imgUrl = TinyUrlApi.getImageTinyUrl(activity, shareParams.getImageUrl());
                    if (TextUtils.isEmpty(imgUrl)) {
                        return false;
                    }
                    shareParams.setImageUrl(imgUrl);
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                loadingDlg.dismissLoading();
                // Failure toasts tell an offline device apart from other failures.
                if (!success) {
                    toastGetTinyUrlFailed(activity);
                } else {
                    // The listener is set before triggerOnSelected and share so it is in place for
                    // this share's callbacks.
                    platform.setPlatformActionListener(listener);
                    platform.triggerOnSelected(PlatformActionListener.ACTION_SHARE);
                    platform.share(activity, shareParams, new Platform.OnPrepareCompletedListener() {

                        @Override
                        public void onPrepareStart() {}

                        @Override
                        public void onPrepareCompleted(Throwable t) {
                            // The platform's own preparation can fail after this task has
                            // succeeded; that Throwable is printed and shown as a failure toast.
                            loadingDlg.dismissLoading();
                            if (t != null) {
                                t.printStackTrace();
                                toastParepareShareFailed(activity);
                            }
                        }
                    });
                }
            }
        }.execute();
    }

    /**
     * Compares against the same name literals that ShareUtils.initShare uses as map keys, so those
     * keys and these strings must stay identical.
     */
    private static boolean isQQorQZone(Platform platform) {
        return platform.getName().equals("QQ") || platform.getName().equals("QQ\u7a7a\u95f4");
    }

    private static boolean isSinaWeibo(Platform platform) {
        return platform.getName().equals("\u65b0\u6d6a\u5fae\u535a");
    }

    /**
     * Public counterpart of the private toast below, with the same offline check.
     */
    public static void toastGetTinyUrlFailed(Context ctx) {
        if (!NetworkUtil2.isNetworkAvailable(ctx)) {
            ToastUtil.show(ctx, ctx.getString(R.string.network_no_alert));
        } else {
            ToastUtil.show(ctx, ctx.getString(R.string.share_fail));
        }
    }

    private static void toastParepareShareFailed(Context ctx) {
        if (!NetworkUtil2.isNetworkAvailable(ctx)) {
            ToastUtil.show(ctx, ctx.getString(R.string.network_no_alert));
        } else {
            ToastUtil.show(ctx, ctx.getString(R.string.share_fail));
        }
    }
}

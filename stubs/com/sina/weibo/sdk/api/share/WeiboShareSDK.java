// Stand-in for the Weibo SDK's WeiboShareSDK and the installed Weibo app behind it: sendRequest accepts a share and
// answers it as the Weibo app would, by starting the activity that sent it again with the answer in the Intent
// (action ACTION_SDK_REQ_ACTIVITY); handleWeiboResponse reads it back and calls onResponse.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class WeiboShareSDK {
    private static final String ACTION_RESPONSE = "com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY";
    private static final String EXTRA_ERR_CODE = "_weibo_resp_errcode";

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                return true;
            }

            @Override
            public boolean isWeiboAppInstalled() {
                // Always true here; the real SDK checks whether the Weibo app is installed.
                return true;
            }

            @Override
            public boolean sendRequest(final Activity activity, SendMultiMessageToWeiboRequest request) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Ignores the request and always answers success (errCode 0); the real
                        // Weibo app returns the user's actual outcome.
                        activity.startActivity(new Intent(ACTION_RESPONSE).setClass(activity, activity.getClass())
                                .putExtra(EXTRA_ERR_CODE, 0));
                    }
                });
                return true;
            }

            @Override
            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
                if (intent == null || !ACTION_RESPONSE.equals(intent.getAction())) {
                    return false;
                }
                BaseResponse resp = new BaseResponse();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
                handler.onResponse(resp);
                return true;
            }
        };
    }
}

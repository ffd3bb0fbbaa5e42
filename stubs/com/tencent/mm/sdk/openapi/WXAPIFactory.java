// Stand-in for the WeChat SDK's WXAPIFactory and for the installed WeChat app behind it: sendReq accepts a share or
// sign-in request and answers it as the WeChat app would, by starting the app's callback activity
// <package>.wxapi.WXEntryActivity with the answer in the Intent; handleIntent reads it back and calls onResp.
// A sign-in is answered with a fresh authorization code from WeChat's sign-in stand-in (newsserver.WeixinServer).
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import newsserver.WeixinServer;

public class WXAPIFactory {
    private static final String EXTRA_ERR_CODE = "_wxapi_err_code";
    private static final String EXTRA_AUTH_CODE = "_wxapi_auth_code";
    private static final String EXTRA_AUTH_STATE = "_wxapi_auth_state";
    private static final String EXTRA_AUTH = "_wxapi_auth";

    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            @Override
            public boolean isWXAppSupportAPI() {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                String pkg = context.getPackageName();
                Intent answer = new Intent().setComponent(new ComponentName(pkg, pkg + ".wxapi.WXEntryActivity"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
                if (req instanceof SendAuth.Req) {
                    answer.putExtra(EXTRA_AUTH, true)
                            .putExtra(EXTRA_AUTH_CODE, WeixinServer.issueCode(appId))
                            .putExtra(EXTRA_AUTH_STATE, ((SendAuth.Req) req).state);
                }
                context.startActivity(answer);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                BaseResp resp;
                if (intent.getBooleanExtra(EXTRA_AUTH, false)) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra(EXTRA_AUTH_CODE);
                    auth.state = intent.getStringExtra(EXTRA_AUTH_STATE);
                    resp = auth;
                } else {
                    resp = new BaseResp();
                }
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
                handler.onResp(resp);
                return true;
            }
        };
    }
}

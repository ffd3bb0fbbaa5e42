// Stand-in for the passport sign-in SDK (com.evrovan.passportsdk.WeiXinLoginManager and its LoginNotifier).
// LoginNotifier tells the app of a finished sign-in with a broadcast to the app's own package:
// action ACTION_LOGIN, extra "result" = the result JSON.
package com.evrovan.passportsdk;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class WeiXinLoginManager {

    public static class LoginNotifier {
        public static final String ACTION_LOGIN = "com.evrovan.passportsdk.action.LOGIN";

        private final Context context;

        private LoginNotifier(Context context) {
            this.context = context.getApplicationContext();
        }

        public static LoginNotifier getInstance(Context context) {
            return new LoginNotifier(context);
        }

        public void notifyLogin(JSONObject result) {
            Intent intent = new Intent(ACTION_LOGIN);
            intent.setPackage(context.getPackageName());
            intent.putExtra("result", result.toString());
            context.sendBroadcast(intent);
        }
    }
}

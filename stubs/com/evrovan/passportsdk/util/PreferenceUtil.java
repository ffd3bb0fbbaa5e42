// Stand-in for the passport sign-in SDK (com.evrovan.passportsdk.util.PreferenceUtil): the signed-in user's sgid
// and user info, kept in the app's preferences "passport".
package com.evrovan.passportsdk.util;

import android.content.Context;

public class PreferenceUtil {
    private static void put(Context context, String key, String value) {
        context.getSharedPreferences("passport", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void setSgid(Context context, String sgid) {
        put(context, "sgid", sgid);
    }

    public static void setUserinfo(Context context, String userinfo) {
        put(context, "userinfo", userinfo);
    }
}

// Stand-in for the passport sign-in SDK (com.evrovan.passportsdk.WeiboLoginManager).
package com.evrovan.passportsdk;

import android.content.Context;

public class WeiboLoginManager {
    private final Context context;

    public WeiboLoginManager(Context context) {
        this.context = context;
    }

    public static Context getContext(WeiboLoginManager manager) {
        return manager.context;
    }
}

// Stand-in for the passport sign-in SDK (com.evrovan.passportsdk.log.LogManager): the SDK's log lines go to
// android.util.Log (product lines at INFO, common lines at DEBUG) under the caller's tag.
package com.evrovan.passportsdk.log;

import android.content.Context;
import android.util.Log;

public class LogManager {
    private static final LogManager instance = new LogManager();

    public static LogManager getInstance(Context context) {
        return instance;
    }

    public void addProduct(String tag, String msg) {
        Log.i(tag, msg);
    }

    public void addCommon(String tag, String msg) {
        Log.d(tag, msg);
    }
}

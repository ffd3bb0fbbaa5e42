/*
 * Measures launch time with the elapsed-realtime clock: onAppCreate stores the start and
 * onEnterMain logs the milliseconds since then. Both go through the one static instance, so
 * onAppCreate has to run first.
 */
package com.evrovan.qudu.app;

import android.os.SystemClock;

import com.evrovan.qudu.utils.Logger;

/**
 * 记录启动阶段：应用创建 → 进入首页。
 */
public class AppStartManager {
    private static final AppStartManager INSTANCE = new AppStartManager();

    private long mAppCreateTime = 0;

    public static AppStartManager getInstance() { return INSTANCE; }

    public void onAppCreate() {
        mAppCreateTime = SystemClock.elapsedRealtime();
    }

    public void onEnterMain() {
        // If onAppCreate never ran, the start is still 0, and the figure logged is the whole time
        // since boot.
        Logger.debug("AppStartManager enter main after " + (SystemClock.elapsedRealtime() - mAppCreateTime) + " ms");
    }
}

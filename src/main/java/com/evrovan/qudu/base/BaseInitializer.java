/*
 * One-time setup for the main process. init is synchronized and guarded by mInitialized, so only
 * the first call from any thread logs the package name, and every later call returns at once.
 */
package com.evrovan.qudu.base;

import android.content.Context;

import com.evrovan.qudu.utils.Logger;

/**
 * 主进程启动时的一次性初始化。
 */
public class BaseInitializer {
    private static final BaseInitializer INSTANCE = new BaseInitializer();

    private boolean mInitialized = false;

    public static BaseInitializer getInstance() { return INSTANCE; }

    public synchronized void init(Context context) {
        if (mInitialized) {
            return;
        }
        mInitialized = true;
        Logger.debug("BaseInitializer init : " + context.getPackageName());
    }
}

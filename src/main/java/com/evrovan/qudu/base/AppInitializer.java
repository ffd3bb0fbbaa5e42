/*
 * Holds the setup that runs after the first screen has started; init only logs the given
 * activity's simple class name.
 */
package com.evrovan.qudu.base;

import android.app.Activity;

import com.evrovan.qudu.utils.Logger;

/**
 * 首页启动后延迟执行的初始化。
 */
public class AppInitializer {
    private AppInitializer() {}

    public static void init(Activity activity) {
        Logger.debug("AppInitializer init : " + activity.getClass().getSimpleName());
    }
}

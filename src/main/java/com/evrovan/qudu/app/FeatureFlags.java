/*
 * Mutable global switches; introductionEnabled gates the introduction page in SplashActivity.
 */
package com.evrovan.qudu.app;

public class FeatureFlags {

    /* 一些常用的flag */

    public static boolean debugLogEnabled = true;

    public static boolean debugNetEnabled = true;

    public static boolean introductionEnabled = false;

}

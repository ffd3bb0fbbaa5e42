/*
 * Static registry that maps names to Platform classes and, on init, turns each class into one
 * instance. The static block fills the class map. init stores the settings map and builds every
 * class through its Context constructor, and marks initialization done only if all of them
 * succeed. Each lookup, and the sorted list, first calls ShareUtils.initShare with the application
 * instance while init has not succeeded, then reads the instance map. For the platforms shown
 * here, the registered names match their getName strings.
 */
package com.evrovan.qudu.share.core;

import android.content.Context;

import com.evrovan.qudu.app.QuduApplication;
import com.evrovan.qudu.share.ShareUtils;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ShareSDK {

    private static Map<String, Class<? extends Platform>> sPlatformClzz =
            new HashMap<String, Class<? extends Platform>>();

    private static Map<String, Platform> sPlatformMap =
            new HashMap<String, Platform>();
    private static Platform[] sSortedPlatforms = null;
    private static boolean sIsInit = false;

    static Map<String, PlatformSettings> sPlatformSettings = new HashMap<String, PlatformSettings>();

    static {
        registerPlatform("微信", WeixinPlatform.class);
        registerPlatform("朋友圈", WeixinFriendPlatform.class);

        registerPlatform("QQ", QQPlatform.class);
        registerPlatform("QQ空间", QZonePlatform.class);
        registerPlatform("新浪微博", SinaWeiboPlatform.class);
    }

    public static void init(Context context,
                            Map<String, PlatformSettings> platformSettings) {
        sPlatformSettings = platformSettings;

        // A PlatformRegistryException from any constructor is swallowed here, which leaves sIsInit
        // false, so the next lookup asks for initialization again.
        try {
            createInternalPlatforms(context);
            sIsInit = true;
        } catch (Exception e) {

        }
    }

    private static void createInternalPlatforms(Context context) {
        // Clearing both the instance map and the cached sorted array lets a repeated init rebuild
        // from scratch. Platforms built before a failing one stay in the map.
        sPlatformMap.clear();
        sSortedPlatforms = null;

        Platform platform;
        Class<? extends Platform> clzz;
        String name;
        Set<String> platforms = sPlatformClzz.keySet();
        for (Iterator<String> it = platforms.iterator(); it.hasNext(); ) {
            name = it.next();
            clzz = sPlatformClzz.get(name);
            Class<?>[] types = {Context.class};
            Object[] values = {context};
            try {
                // Each platform class needs a public constructor taking exactly one Context. Any
                // lookup or construction failure becomes a PlatformRegistryException that names
                // the platform.
                Constructor<? extends Platform> constructor =
                        clzz.getConstructor(types);
                platform = constructor.newInstance(values);
                sPlatformMap.put(name, platform);
            } catch (Exception e) {
                e.printStackTrace();
                throw new PlatformRegistryException(
                        "platform " + name + " initialization failure");
            }
        }
    }

    private static void registerPlatform(String name,
                                         Class<? extends Platform> clzz) {
        if (sPlatformMap.containsKey(name)) {
            throw new PlatformRegistryException("platform " + name
                    + " has allready registry");
        } else {
            sPlatformClzz.put(name, clzz);
        }
    }

    public static Platform getPlatform(String name) {
        if (!sIsInit) {
            ShareUtils.initShare(QuduApplication.getInstance());
        }
        // Unlike supportPlatform, an unknown name here throws PlatformRegistryException instead of
        // returning a value.
        Platform platform = sPlatformMap.get(name);
        if (platform == null) {
            throw new PlatformRegistryException(
                    "not found platform with name : " + name);
        }
        return platform;
    }

    public static boolean supportPlatform(String name) {
        if (!sIsInit) {
            ShareUtils.initShare(QuduApplication.getInstance());
        }
        Platform platform = sPlatformMap.get(name);
        return platform != null;
    }

    public static Platform[] getSortedPlatforms() {
        if (!sIsInit) {
            ShareUtils.initShare(QuduApplication.getInstance());
        }
        // The array is built once and cached, and callers get the same instance each time; only
        // createInternalPlatforms resets it.
        if (sSortedPlatforms == null) {
            sSortedPlatforms = getSortedPlatformsInternal();
        }
        return sSortedPlatforms;
    }

    private static Platform[] getSortedPlatformsInternal() {
        Platform[] platforms = new Platform[sPlatformMap.size()];
        sPlatformMap.values().toArray(platforms);
        // Arrays.sort uses Platform's natural ordering, so Platform must be Comparable or this
        // throws ClassCastException. The HashMap values come out in no defined order before
        // sorting.
        Arrays.sort(platforms);
        return platforms;
    }
}

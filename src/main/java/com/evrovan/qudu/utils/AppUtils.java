/*
 * Thin entry points for the channel lookup and APK install, delegating to ChannelUtils and
 * InstallUtils.
 */
package com.evrovan.qudu.utils;

import android.content.Context;

public class AppUtils {

    public static String getChannelId(Context context) {
        return ChannelUtils.getChannel(context);
    }

    public static void installApk(Context context, String apkPath) {
        InstallUtils.installApk(context, apkPath);
    }

    /**
     * Installs with "pm install -r", which only a privileged app may run; otherwise the system installer opens.
     */
    public static void installApkQuietly(Context context, String apkPath) {
        boolean installed = false;
        try {
            // -r replaces an already installed package, and stderr is merged into the same stream.
            Process process = new ProcessBuilder("pm", "install", "-r", apkPath).redirectErrorStream(true).start();
            // This blocks the calling thread until pm exits. Only exit code 0 counts as installed;
            // any exception also falls back to the installer.
            installed = process.waitFor() == 0;
        } catch (Exception e) {
            Logger.warn("AppUtils", "installApkQuietly: " + e);
        }
        if (!installed) {
            installApk(context, apkPath);
        }
    }
}

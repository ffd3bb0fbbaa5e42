/*
 * Keeps a flag in private preferences recording that the pin request was made. After that, start
 * returns at once and the launcher is asked only once.
 */
package com.evrovan.qudu.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.SplashActivity;

/**
 * Start-up work deferred until the main screen is up: once per install it asks the launcher for the desktop
 * shortcut whose launches SplashActivity counts (extra "from" = FROM_SHORTCUT).
 */
public class StartupHelper {

    private static final String PREFS_NAME = "startup_helper";
    private static final String KEY_SHORTCUT_REQUESTED = "shortcut_requested";

    public static void start(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // When the launcher cannot pin shortcuts, start returns without setting the flag, so the
        // check runs again on the next start.
        if (prefs.getBoolean(KEY_SHORTCUT_REQUESTED, false)
                || !ShortcutManagerCompat.isRequestPinShortcutSupported(activity)) {
            return;
        }
        Intent intent = new Intent(activity, SplashActivity.class);
        // An action is set because a shortcut's intent must carry one.
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra(SplashActivity.INTENT_KEY_FROM, SplashActivity.FROM_SHORTCUT);
        // The id "qudu_desktop" names this shortcut to the launcher.
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(activity, "qudu_desktop")
                .setShortLabel(activity.getString(R.string.app_name))
                .setIcon(IconCompat.createWithResource(activity, R.drawable.ic_launcher))
                .setIntent(intent)
                .build();
        // null means no callback is sent when the user accepts.
        ShortcutManagerCompat.requestPinShortcut(activity, shortcut, null);
        // The flag is set as soon as the request is sent, whatever the user chooses, so a declined
        // shortcut is never asked for again; apply writes in the background.
        prefs.edit().putBoolean(KEY_SHORTCUT_REQUESTED, true).apply();
    }
}

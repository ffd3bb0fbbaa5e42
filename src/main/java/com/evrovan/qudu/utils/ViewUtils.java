/*
 * Static view helpers: a process-wide double-tap guard, detaching a view from its parent, and
 * setting a view's click, focus and sound flags.
 */
package com.evrovan.qudu.utils;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class ViewUtils {

    private static final long FAST_CLICK_INTERVAL = 500;

    private static long lastClickTime;

    /**
     * True when the previous call came less than 500 ms ago, i.e. the tap repeats one just handled.
     */
    public static synchronized boolean isFastClick() {
        // Uses elapsedRealtime, so changes to the wall clock can't shift the interval. Every call
        // stores its time, even a fast one: calls at 1000, 1300 and 1900 ms give false, true,
        // false, and one shared timestamp serves every caller.
        long now = SystemClock.elapsedRealtime();
        boolean fast = lastClickTime != 0 && now - lastClickTime < FAST_CLICK_INTERVAL;
        lastClickTime = now;
        return fast;
    }

    /**
     * Removes the view from its parent ViewGroup, if it has one.
     */
    public static void removeFromParent(View view) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    /**
     * Makes a clickable row give press feedback: it takes focus and shows the pressed state while touched.
     */
    public static void setupView(View view, Activity activity) {
        if (view == null || activity == null) {
            return;
        }
        view.setClickable(true);
        view.setFocusable(true);
        view.setSoundEffectsEnabled(true);
    }
}

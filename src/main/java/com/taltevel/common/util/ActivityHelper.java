/*
 * Tracks the front activity through a weak reference that is itself never null, so the helper does
 * not keep an activity alive.
 */
package com.taltevel.common.util;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Keeps a weak reference to the activity last brought to the front.
 */
public class ActivityHelper {

	private static WeakReference<Activity> current = new WeakReference<Activity>(null);

	/**
	 * Records the activity as the current one.
	 */
	public static void initActivity(Activity activity) {
		current = new WeakReference<Activity>(activity);
	}

	/**
	 * Forgets the activity if it is the current one.
	 */
	public static void onFinish(Activity activity) {
		// Identity check, so finishing an older activity after a newer one took over leaves the
		// newer one current.
		if (current.get() == activity) {
			current = new WeakReference<Activity>(null);
		}
	}

	/**
	 * After returning from another app, makes the activity current again unless it is finishing.
	 */
	public static void checkActivity(Activity activity) {
		if (!activity.isFinishing()) {
			initActivity(activity);
		}
	}
}

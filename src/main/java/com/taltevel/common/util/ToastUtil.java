/*
 * Every public overload ends in the private showToast, which picks the duration and makes sure
 * Toast.makeText runs on the main thread. Resource ids are first turned into text with the given
 * context, and the fragment overloads use the fragment's activity as that context.
 */
package com.taltevel.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Toast;

/**
 * Toast 工具类：show/showToast/showText/showHint/showShort 显示短提示，showLong 显示长提示。
 */
public class ToastUtil {

	public static void show(Context context, String text) {
		showToast(context, text, Toast.LENGTH_SHORT);
	}

	public static void show(Context context, int resId) {
		// getString runs on the calling thread, before any hand-off to the main looper.
		show(context, context.getString(resId));
	}

	public static void showShort(Context context, String text) {
		showToast(context, text, Toast.LENGTH_SHORT);
	}

	public static void showLong(Context context, String text) {
		showToast(context, text, Toast.LENGTH_LONG);
	}

	public static void showToast(Context context, int resId) {
		show(context, resId);
	}

	public static void showText(Context context, String text) {
		show(context, text);
	}

	public static void showTextRes(Context context, int resId) {
		show(context, resId);
	}

	public static void showHint(Context context, int resId) {
		show(context, resId);
	}

	/**
	 * A fragment no longer attached to an activity shows nothing.
	 */
	public static void showToast(Fragment fragment, int resId) {
		if (fragment.getActivity() != null) {
			show(fragment.getActivity(), resId);
		}
	}

	public static void showToast(Fragment fragment, String text) {
		if (fragment.getActivity() != null) {
			show(fragment.getActivity(), text);
		}
	}

	/**
	 * Callable from any thread (e.g. a page's JS bridge): the toast is shown from the main looper.
	 */
	private static void showToast(final Context context, final String text, final int duration) {
		// A thread with no looper gets null from myLooper(), which also differs from the main
		// looper, so that thread posts as well.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, text, duration).show();
				}
			});
			// Returning here keeps the toast from being shown a second time from this thread.
			return;
		}
		Toast.makeText(context, text, duration).show();
	}
}

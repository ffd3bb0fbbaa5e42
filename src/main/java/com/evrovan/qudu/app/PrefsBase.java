/*
 * Wraps one private SharedPreferences file named by the subclass. Its typed getters return the
 * caller's default for missing keys, and its setters commit immediately.
 */
package com.evrovan.qudu.app;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PrefsBase {
	private SharedPreferences prefs = null;

	protected PrefsBase(Context context, String mark) {
		// The application context is used, so the stored preferences do not hold on to an Activity
		// passed in as context.
		prefs = context.getApplicationContext().getSharedPreferences(mark, Context.MODE_PRIVATE);
	}

	public SharedPreferences.Editor edit() {
		return prefs.edit();
	}

	/**
	 * These setters commit synchronously on the calling thread, one write per key. edit() lets
	 * callers batch several keys into a single write.
	 */
	public void putString(String key, String str) {
		prefs.edit().putString(key, str).commit();
	}

	public String getString(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	public void putInt(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	public int getInt(String key, int defaultValue) {
		return prefs.getInt(key, defaultValue);
	}

	public void putBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	public void putLong(String key, long value) {
		prefs.edit().putLong(key, value).commit();
	}

	/**
	 * Returns a boxed Long, which callers expecting a long unbox again.
	 */
	public Long getLong(String key, long defaultValue) {
		return prefs.getLong(key, defaultValue);
	}
}

/*
 * Reads the active network from the system ConnectivityManager and reports it as a connected flag,
 * a Wi-Fi flag, or one of the short type strings below. Every public method goes through
 * getActiveNetworkInfo, so each call queries the system afresh and nothing is cached between
 * calls.
 */
package com.taltevel.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 网络状态工具类
 */
public class NetworkUtil2 {

	/**
	 * These are the only values that getNetworkTypeName and getNetType return; TYPE_NONE comes
	 * only from getNetType.
	 */
	public static final String TYPE_WIFI = "wifi";
	public static final String TYPE_2G = "2g";
	public static final String TYPE_3G = "3g";
	public static final String TYPE_4G = "4g";
	public static final String TYPE_OTHER = "other";
	public static final String TYPE_NONE = "none";

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		// A missing connectivity service gives null, which every caller treats as no network.
		ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	/**
	 * 当前是否有已连接的网络
	 */
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// A network can be active but not yet connected, for example while it is still connecting,
		// and that counts as unavailable.
		return info != null && info.isConnected();
	}

	public static boolean isConnected(Context context) {
		return isNetworkAvailable(context);
	}

	public static boolean isNetworkConnected(Context context) {
		return isNetworkAvailable(context);
	}

	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * 网络类型名称："wifi"、"2g"、"3g"、"4g"，无网络或无法识别时为 "other"
	 */
	public static String getNetworkTypeName(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		if (info == null || !info.isConnected()) {
			return TYPE_OTHER;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return TYPE_WIFI;
		}
		// Mobile networks are graded by subtype: an LTE subtype gives "4g", while a subtype
		// missing from this switch falls through to "other".
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return TYPE_2G;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				return TYPE_3G;
			case TelephonyManager.NETWORK_TYPE_LTE:
				return TYPE_4G;
			}
		}
		// Also reached by connected types that are neither Wi-Fi nor mobile, such as Ethernet.
		return TYPE_OTHER;
	}

	/**
	 * 同 getNetworkTypeName，但无网络时为 "none"
	 */
	public static String getNetType(Context context) {
		if (!isNetworkAvailable(context)) {
			return TYPE_NONE;
		}
		return getNetworkTypeName(context);
	}
}

/*
 * Converts millisecond timestamps to a date string, a year and a local day number, all in the
 * default time zone.
 */
package com.taltevel.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 时间工具类，参数均为毫秒时间戳，按本地时区计算。
 */
public class TimeUtils {

	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	/**
	 * "yyyy-MM-dd"
	 */
	public static String formatTime(long timeMillis) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(timeMillis));
	}

	public static int getYear(long timeMillis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeMillis);
		return calendar.get(Calendar.YEAR);
	}

	/**
	 * Local days since the epoch, so a later day always gives a larger number.
	 */
	public static long getDay(long timeMillis) {
		long local = timeMillis + TimeZone.getDefault().getOffset(timeMillis);
		// floorDiv keeps days in order before the epoch: with zero offset, -1 ms gives day -1,
		// where plain division would give 0.
		return Math.floorDiv(local, DAY_MILLIS);
	}
}

/*
 * Every call makes a new SimpleDateFormat, so no formatter is shared between threads. The CHINA
 * locale fixes the digits and symbols, and the time zone is the device default.
 */
package com.drabelix.reader.internal.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts in the device's time zone: days as yyyy-MM-dd (also the key of the daily reading
 * times), moments as yyyy-MM-dd HH:mm, countdowns as mm:ss or H:mm:ss.
 */
public class DateUtil {

	public static String formatDate(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(millis));
	}

	/**
	 * Start of the given yyyy-MM-dd day in milliseconds, or 0 when the text is not such a day.
	 */
	public static long parseDate(String date) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(date).getTime();
		} catch (ParseException e) {
			// Only ParseException is caught; a null date reaches parse and throws.
			return 0;
		}
	}

	public static long parseToMillis(String date) {
		return parseDate(date);
	}

	public static String getTodayKey() {
		return formatDate(System.currentTimeMillis());
	}

	public static String formatTime(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(millis));
	}

	public static String formatTimestamp(long millis) {
		return formatTime(millis);
	}

	public static String formatDuration(long millis) {
		// Sub-second parts are dropped. 3,725,000 ms is 3725 s, which has 1 hour, so it gives
		// 1:02:05; 125,000 ms has no hour and gives 02:05.
		long seconds = millis / 1000;
		long hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.CHINA, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60);
	}
}

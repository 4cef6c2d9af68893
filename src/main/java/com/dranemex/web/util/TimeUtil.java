/*
 * Time helpers. Times are Unix seconds, the unit the server uses (start_time, end_time,
 * since_time and the request "time").
 */
package com.dranemex.web.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

	// Now, in seconds.
	public static long getCurrentTime() {
		return System.currentTimeMillis() / 1000;
	}

	// A time in seconds as "yyyy-MM-dd HH:mm:ss".
	public static String parseTime(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000));
	}
}

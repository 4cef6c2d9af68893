/*
 * android.util.Log behind one switch (setDebugAll); off until it is turned on. Null messages are
 * logged as "null".
 */
package com.dranemex.web.util;

import android.util.Log;

public class LogUtil {
	private static boolean debug = false;

	public static void setDebugAll(boolean isDebug) {
		debug = isDebug;
	}

	public static void i(String tag, String msg) {
		if (debug) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		if (debug) {
			Log.e(tag, String.valueOf(msg));
		}
	}
}

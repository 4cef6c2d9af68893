/*
 * Reads and writes one SharedPreferences file, the one named by setPreference_name
 * (by default "com.dranemex.web", the name guide sets).
 */
package com.dranemex.web.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPregerencesUtils {
	/**
	 * The one file name every accessor opens. It is static, so a change made through
	 * setPreference_name applies to all later reads and writes in the process.
	 */
	private static String preference_name = "com.dranemex.web";

	/**
	 * Only calls made after this one use the new name; values already written stay in the file
	 * they were written to.
	 */
	public static void setPreference_name(String name) {
		preference_name = name;
	}

	private static SharedPreferences get(Context context) {
		return context.getSharedPreferences(preference_name, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key, String defValue) {
		return get(context).getString(key, defValue);
	}

	/**
	 * A missing key reads as an empty string, so callers cannot tell a missing key from a stored
	 * empty value.
	 */
	public static String getString(Context context, String key) {
		return get(context).getString(key, "");
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return get(context).getBoolean(key, defValue);
	}

	public static long getLong(Context context, String key, long defValue) {
		return get(context).getLong(key, defValue);
	}

	/**
	 * commit writes synchronously, blocking the calling thread until the file is saved, and its
	 * success flag is dropped.
	 */
	public static void putString(Context context, String key, String value) {
		get(context).edit().putString(key, value).commit();
	}

	public static void putBoolean(Context context, String key, boolean value) {
		get(context).edit().putBoolean(key, value).commit();
	}

	public static void putLong(Context context, String key, long value) {
		get(context).edit().putLong(key, value).commit();
	}
}

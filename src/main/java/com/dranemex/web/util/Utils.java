/*
 * Misc helpers: the external storage root, the size of a file in the app's folder there, HTTP GET
 * streams, dp to px, and the "last updated" label of the pull-to-refresh lists.
 */
package com.dranemex.web.util;

import android.content.Context;
import android.os.Environment;
import android.text.format.DateUtils;

import com.dranemex.web.ApplicationEx;

import java.io.File;
import java.io.InputStream;

public class Utils {

	public static String getSDCardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	// Size in bytes of <sd card>/<package>/<fileName> (0 if absent).
	public static long getFileSize(String fileName) {
		return new File(getSDCardPath() + File.separator + ApplicationEx.getInstance().getPackageName(), fileName).length();
	}

	public static InputStream URL(String url) throws Exception {
		return StreamUtil.URL(url);
	}

	public static int dip2px(Context context, float dpValue) {
		return DipPx.dip2px(context, dpValue);
	}

	public static String getFormatDateTime(Context context) {
		return DateUtils.formatDateTime(context, System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	}
}

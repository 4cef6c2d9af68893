/*
 * Size and clearing of the app's private data folders by name ("databases", "cache"), and removal
 * of old downloaded APKs.
 */
package com.dranemex.web.util;

import android.content.Context;

import java.io.File;

public class Cache {

	public static long getSize(Context context, String name) {
		return size(new File(context.getFilesDir().getParentFile(), name));
	}

	// Deletes everything inside the folder; the folder itself stays.
	public static void deleteFile(Context context, String name) {
		File[] files = new File(context.getFilesDir().getParentFile(), name).listFiles();
		if (files != null) {
			for (File file : files) {
				delete(file);
			}
		}
	}

	public static void deleteApk(String dirPath) {
		File[] files = new File(dirPath).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.getName().endsWith(".apk")) {
					file.delete();
				}
			}
		}
	}

	private static long size(File file) {
		File[] files = file.listFiles();
		if (files == null) {
			return file.length();
		}
		long size = 0;
		for (File f : files) {
			size += size(f);
		}
		return size;
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				delete(f);
			}
		}
		file.delete();
	}
}

/*
 * The editors' in-memory cache of decoded local pictures, keyed by file path (an LRU cache using
 * an eighth of the heap), and the sampled decode that fills it.
 */
package com.dranemex.web.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

public class ImageLoaderUtil {
	private static ImageLoaderUtil instance;
	private LruCache<String, Bitmap> mMemoryCache;

	private ImageLoaderUtil() {
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	public static synchronized ImageLoaderUtil getInstance() {
		if (instance == null) {
			instance = new ImageLoaderUtil();
		}
		return instance;
	}

	// A recycled bitmap (the editors recycle what they show) counts as a miss.
	public Bitmap getBitmapFromMemoryCache(String key) {
		Bitmap bitmap = mMemoryCache.get(key);
		if (bitmap != null && bitmap.isRecycled()) {
			mMemoryCache.remove(key);
			return null;
		}
		return bitmap;
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (bitmap != null && getBitmapFromMemoryCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	// Decodes the picture file at filePath, sampled down so that its width is about reqWidth.
	public static Bitmap decodeSampledBitmapFromResource(String filePath, int reqWidth) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		options.inSampleSize = reqWidth > 0 && options.outWidth > reqWidth ? Math.round((float) options.outWidth / reqWidth) : 1;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}
}

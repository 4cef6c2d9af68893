/*
 * Bitmap helpers: a local picture decoded to fit a size, rotation, rounded corners, the default
 * avatar, the picture-file test by extension, and saving a downloaded picture to a file.
 */
package com.dranemex.web.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import com.dranemex.web.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils {
	// The same types the photo pickers ask MediaStore for.
	private static final String[] IMAGE_TYPES = { ".jpg", ".jpeg", ".png", ".gif", ".webp", ".ico", ".bmp", ".wbmp" };

	// Decodes the file sampled down to about max.widthPixels x max.heightPixels; null if it is no picture.
	public static Bitmap decodeBitmapFromFile(String path, DisplayMetrics max) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int widthRatio = (int) Math.ceil((double) options.outWidth / max.widthPixels);
		int heightRatio = (int) Math.ceil((double) options.outHeight / max.heightPixels);
		options.inSampleSize = Math.max(1, Math.max(widthRatio, heightRatio));
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap changeRotate(Bitmap bitmap, int degrees) {
		if (bitmap == null || degrees % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	public static Bitmap corner(Bitmap bitmap, int radius) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	public static Bitmap defaultPhoto(Context context) {
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_small);
	}

	public static boolean isImage(String name) {
		String lower = name.toLowerCase();
		for (String type : IMAGE_TYPES) {
			if (lower.endsWith(type)) {
				return true;
			}
		}
		return false;
	}

	// Downloads url into destPath on a thread of its own (callers are on the UI thread).
	public static void saveJPGEFromUrl(final String url, final String destPath) {
		new Thread() {
			public void run() {
				try {
					File file = new File(destPath);
					file.getParentFile().mkdirs();
					InputStream in = StreamUtil.URL(url);
					OutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[4096];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					out.close();
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}

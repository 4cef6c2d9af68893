/*
 * Test helper: the phone's pictures as the photo pickers find them. External storage is mounted,
 * picture files are small JPEGs under it, and MediaStore's "media" authority is a provider over an
 * SQLite table with one row per picture (the columns the pickers read).
 */
package com.dranemex.web.photo;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public class DevicePictures extends ContentProvider {

	private SQLiteDatabase db;

	/** Mounts external storage and registers the media provider (call in @Before). */
	public static void install() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(DevicePictures.class, "media");
	}

	/** Writes a w x h JPEG at <external storage>/<dir>/<name>, adds its MediaStore row and returns its path. */
	public static String add(String dir, String name, int w, int h, long modified) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), dir + "/" + name);
		jpeg(file, w, h);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, row(file, modified));
		return file.getPath();
	}

	/** The file behind a MediaStore Uri. */
	public static String path(Uri uri) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
				new String[] { ImageColumns.DATA }, "_id=?", new String[] { uri.getLastPathSegment() }, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	private static ContentValues row(File file, long modified) {
		ContentValues v = new ContentValues();
		v.put(ImageColumns.DATA, file.getPath());
		v.put(ImageColumns.DISPLAY_NAME, file.getName());
		v.put(ImageColumns.MIME_TYPE, "image/jpeg");
		v.put(ImageColumns.DATE_MODIFIED, modified);
		v.put(ImageColumns.BUCKET_ID, String.valueOf(file.getParent().toLowerCase().hashCode()));
		v.put(ImageColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
		return v;
	}

	/** Writes a w x h JPEG (as a camera would into its output file). */
	public static void jpeg(File file, int w, int h) throws IOException {
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				image.setRGB(x, y, x < w / 2 ? 0xC03020 : 0x2050C0);
		ImageIO.write(image, "jpg", file);
	}

	/** Width and height of a JPEG. */
	public static int[] size(byte[] jpeg) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
		return new int[] { image.getWidth(), image.getHeight() };
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, mime_type TEXT,"
				+ " date_modified INTEGER, bucket_id TEXT, bucket_display_name TEXT, latitude REAL, longitude REAL)");
		return true;
	}

	/** MediaStore.scanFile (arg: the path), which Intent runs on a camera's file:// output: the file gets a row and a content Uri. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, insert(Media.EXTERNAL_CONTENT_URI, row(new File(arg), System.currentTimeMillis() / 1000)));
		return out;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert("images", null, values));
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}

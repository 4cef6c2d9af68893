/*
 * ChangeTopic: a picture taken or picked, cropped and uploaded as the user's avatar (type 0) or a
 * group's logo (type 1); the caller reads the result. Type 2 (sign-up) runs in RegistrationTest.
 */
package com.dranemex.web.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import backend.Accounts;
import backend.Accounts.Account;
import backend.Backend;
import backend.Regist;

import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.TestServer;
import com.dranemex.web.entity.LoginInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(TestServer.Runner.class)
public class ChangeTopicTest {

	/** The media store: Android hands it the camera's output file (targetSdk 22) and passes the camera its content Uri. */
	public static class Media extends AddInvitefriendTest.PhoneContacts {
		/**
		 * The test treats this as the camera's output path and turns it into the crop source.
		 */
		String scanned;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			scanned = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}
	}

	/**
	 * These bytes are written as the crop output and must come back unchanged from the backend.
	 */
	private final byte[] picture = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 };

	@Before
	public void setUp() throws Exception {
		// The upload needs the server, and the camera and crop files need mounted storage.
		TestServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static ChangeTopic open(Intent extras) {
		// setClass keeps the caller's extras and points the intent at ChangeTopic.
		return Robolectric.buildActivity(ChangeTopic.class, extras.setClass(RuntimeEnvironment.getApplication(), ChangeTopic.class))
				.setup().get();
	}

	/** Picks a picture from the album. */
	private static void pick(ChangeTopic topic, Uri picked) {
		topic.findViewById(R.id.btn_photo_local).performClick();
		IntentForResult album = shadowOf(topic).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
		// The album answers RESULT_OK with the picked Uri as its data.
		shadowOf(topic).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
	}

	/** The crop screen crops source into the file it was given; then the upload runs to its end. */
	private void crop(ChangeTopic topic, Uri source) throws Exception {
		IntentForResult crop = shadowOf(topic).getNextStartedActivityForResult();
		// The crop must start from the given source.
		assertEquals(source, crop.intent.getData());
		// Writes the bytes to the EXTRA_OUTPUT path, as the crop screen would do.
		Files.write(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), picture);
		shadowOf(topic).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		// The screen finishes whether the upload succeeds or fails, so finishing marks the end of
		// the upload.
		TestServer.idleUntil(topic::isFinishing);
	}

	@Test
	public void aPhotoTakenBecomesTheAvatar() throws Exception {
		// The avatar upload belongs to the logged-in uid, so an account is created and logged in.
		Account me = Accounts.add("topic_user", "pw");
		LoginInfo info = new LoginInfo();
		info.setUid(me.uid);
		ApplicationEx.getInstance().getUserInfo().setLoginInfo(info);

		// Registering under MediaStore.AUTHORITY routes the media store's call to Media.
		Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);

		ChangeTopic topic = open(new Intent().putExtra("type", 0));
		topic.findViewById(R.id.btn_photo_graph).performClick();
		IntentForResult camera = shadowOf(topic).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera returns no data; the photo is in the file it was given.
		shadowOf(topic).receiveResult(camera.intent, Activity.RESULT_OK, null);
		crop(topic, Uri.fromFile(new File(media.scanned)));

		Intent result = shadowOf(topic).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(topic).getResultCode());
		assertTrue(result.getBooleanExtra("ChangeTopic", false));
		// The photo extra is the account's new avatar path, and the backend holds exactly the
		// cropped bytes.
		assertEquals(me.avatar, result.getStringExtra("photo"));
		assertArrayEquals(picture, Backend.file(me.avatar));
	}

	@Test
	public void anAlbumPictureBecomesTheGroupLogo() throws Exception {
		// A new group provides the gid to upload to and the logo field to check.
		Regist.Group group = Regist.addGroup("topic group", "tg", "", "");
		Uri picked = Uri.parse("content://media/external/images/media/7");
		ChangeTopic topic = open(new Intent().putExtra("type", 1).putExtra("gid", group.gid));
		pick(topic, picked);
		crop(topic, picked);
		assertEquals(Activity.RESULT_OK, shadowOf(topic).getResultCode());
		assertTrue(shadowOf(topic).getResultIntent().getBooleanExtra("ChangeTopic", false));
		assertArrayEquals(picture, Backend.file(group.logo));
		Regist.groups.remove(group.gid); // the server is shared: sign-up's test lists every group

		// A group the server does not know: a toast and no result.
		topic = open(new Intent().putExtra("type", 1).putExtra("gid", "0"));
		pick(topic, picked);
		crop(topic, picked);
		// A result code of 0 is RESULT_CANCELED; with no result intent and only a toast, the
		// caller gets nothing.
		assertEquals(0, shadowOf(topic).getResultCode());
		assertNull(shadowOf(topic).getResultIntent());
		assertEquals("上传头像失败!", ShadowToast.getTextOfLatestToast());
	}
}

/*
 * PublishPhoto as Browser opens it (request 39, Browser.albumId set from the link), over the
 * phone's pictures and the backend stand-in: picking, the camera tile, the folder chooser
 * (AlbumActivity), the album chooser (PhotoCategory), the preview (PhotoViewImage), and sending
 * through the upload host and mobileaddpic; plus the refusals.
 */
package com.dranemex.web.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import backend.Accounts;
import backend.Backend;
import backend.Photos;

import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.TestServer;
import com.dranemex.web.entity.ImageItem;
import com.dranemex.web.entity.PersonHeader;
import com.dranemex.web.ui.AlbumActivity;
import com.dranemex.web.ui.Browser;
import com.dranemex.web.ui.PhotoCategory;
import com.dranemex.web.ui.PhotoViewImage;
import com.dranemex.web.ui.PublishPhoto;
import com.zhy.imageloader.MyAdapter;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(TestServer.Runner.class)
public class PublishPhotoTest {

	private static int users;
	private String uid;
	private String a1, a2, a3, s1;
	private PublishPhoto screen;
	private GridView grid;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		DevicePictures.install();
		Accounts.Account a = Accounts.add("photo" + (++users), "pw-photo");
		uid = a.uid;
		TestServer.logIn(a);
		ApplicationEx.getInstance().getUserInfo().setPersonHeader(new PersonHeader());
		// oldest first: three camera shots and a screenshot (40 x 20 each)
		a1 = DevicePictures.add("DCIM/Camera", "a1.jpg", 40, 20, 100);
		a2 = DevicePictures.add("DCIM/Camera", "a2.jpg", 40, 20, 200);
		a3 = DevicePictures.add("DCIM/Camera", "a3.jpg", 40, 20, 300);
		s1 = DevicePictures.add("Pictures/Screenshots", "s1.jpg", 40, 20, 400);
	}

	/** Opens the screen as Browser does on its pic link with album id albumid. */
	private void open(String albumid) throws Exception {
		Browser.albumId = albumid;
		PublishPhoto.albums.clear();
		screen = Robolectric.buildActivity(PublishPhoto.class).setup().get();
		grid = (GridView) screen.findViewById(R.id.id_gridView);
		TestServer.idleUntil(() -> grid.getAdapter() != null && !PublishPhoto.albums.isEmpty());
	}

	/** Taps the picture (or tile) of the picker grid at position. */
	private void tap(int position) {
		grid.getAdapter().getView(position, null, grid).findViewById(R.id.id_item_image).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void touch(int action, float y) {
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, y, 0));
	}

	private int strip() {
		return ((GridView) screen.findViewById(R.id.gv_photo1)).getAdapter().getCount();
	}

	private String name() {
		return ((TextView) screen.findViewById(R.id.tv_photo_name)).getText().toString();
	}

	/** Presses send and waits for the screen to close or to re-enable send. */
	private void send() throws Exception {
		View send = screen.findViewById(R.id.tv_send);
		send.performClick();
		TestServer.idleUntil(() -> screen.isFinishing() || send.isClickable());
	}

	@Test
	public void publishesThePicksToTheAlbumOfTheLink() throws Exception {
		String trip = Photos.addAlbum(uid, "旅行", "仅自己可见");
		open(trip);
		assertEquals("旅行", name());
		// camera and folder tiles, then every picture, oldest first
		assertEquals(6, grid.getAdapter().getCount());
		assertEquals(a1, ((ImageItem) grid.getAdapter().getItem(2)).getPhotoPath());
		// a drag up on the grid pulls the picker panel along; let go short of a quarter, it goes back to half
		View panel = screen.findViewById(R.id.rl_menu_botton);
		float half = panel.getY();
		touch(MotionEvent.ACTION_DOWN, 300);
		touch(MotionEvent.ACTION_MOVE, 280);
		touch(MotionEvent.ACTION_MOVE, 200);
		assertEquals(half - 80, panel.getY(), 0.5f);
		touch(MotionEvent.ACTION_UP, 200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(half, panel.getY(), 0.5f);
		tap(2);
		tap(5);
		assertEquals(Arrays.asList(a1, s1), MyAdapter.mSelectedImage);
		assertEquals(2, strip());

		send();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(trip, shadowOf(screen).getResultIntent().getStringExtra("pic_id"));
		List<String> held = Photos.pictures(uid, trip);
		assertEquals(2, held.size());
		// the first is sent at the screen's size from the file itself
		assertEquals(40, DevicePictures.size(Backend.file(held.get(0)))[0]);
		assertTrue(MyAdapter.mSelectedImage.isEmpty());
	}

	@Test
	public void tileShowsNoPickOnACellItReuses() throws Exception {
		open("");
		View cell = grid.getAdapter().getView(2, null, grid);
		cell.findViewById(R.id.id_item_image).performClick();
		// scrolled back to the top, the picked picture's cell is bound to the camera tile
		ImageView image = (ImageView) grid.getAdapter().getView(0, cell, grid).findViewById(R.id.id_item_image);
		assertNull(image.getColorFilter());
		assertNull(image.getDrawable());
	}

	@Test
	public void addsTheCameraShot() throws Exception {
		open("");
		tap(0);
		IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(2, camera.requestCode);
		// the camera writes the shot where EXTRA_OUTPUT points (the file MediaStore gave a row)
		String shot = DevicePictures.path((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		assertTrue(shot.matches(".*/com.dranemex.web/image/[-0-9a-f]+\\.jpg"));
		DevicePictures.jpeg(new File(shot), 30, 30);
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);

		assertEquals(Arrays.asList(shot), MyAdapter.mSelectedImage);
		assertEquals(shot, MyAdapter.mImageItems.get(0).getPhotoPath());
		assertEquals(1, strip());
	}

	@Test
	public void showsTheFolderChosenInAlbumActivity() throws Exception {
		open("");
		tap(1);
		IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(AlbumActivity.class.getName(), chooser.intent.getComponent().getClassName());
		assertEquals(3, chooser.requestCode);
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, chooser.intent).setup().get();
		ListView list = (ListView) album.findViewById(R.id.id_list_dir);
		// the all-pictures entry, then one row per folder
		assertEquals(3, list.getAdapter().getCount());
		View all = list.getAdapter().getView(0, null, list);
		assertEquals("全部图片", ((TextView) all.findViewById(R.id.id_dir_item_name)).getText());
		assertEquals(View.VISIBLE, all.findViewById(R.id.iv_choice).getVisibility());
		View camera = list.getAdapter().getView(1, null, list);
		assertEquals("Camera", ((TextView) camera.findViewById(R.id.id_dir_item_name)).getText());
		assertEquals("3张", ((TextView) camera.findViewById(R.id.id_dir_item_count)).getText());

		shadowOf(list).performItemClick(1);
		assertTrue(album.isFinishing());
		shadowOf(screen).receiveResult(chooser.intent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
		assertEquals(2 + 3, grid.getAdapter().getCount());
		assertEquals(a3, ((ImageItem) grid.getAdapter().getItem(4)).getPhotoPath());

		// back in the chooser returns no folder: the grid stays
		tap(1);
		chooser = shadowOf(screen).getNextStartedActivityForResult();
		album = Robolectric.buildActivity(AlbumActivity.class, chooser.intent).setup().get();
		album.findViewById(R.id.tv_back).performClick();
		assertNull(shadowOf(album).getResultIntent());
		shadowOf(screen).receiveResult(chooser.intent, shadowOf(album).getResultCode(), null);
		assertEquals(5, grid.getAdapter().getCount());
	}

	@Test
	public void sendsToTheAlbumChosenInPhotoCategory() throws Exception {
		String trip = Photos.addAlbum(uid, "旅行", "仅自己可见");
		Photos.addAlbum(uid, "家", "仅好友可见");
		open(trip);
		screen.findViewById(R.id.ll_PhotoAlbum).performClick();
		IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(PhotoCategory.class.getName(), chooser.intent.getComponent().getClassName());
		PhotoCategory category = Robolectric.buildActivity(PhotoCategory.class, chooser.intent).setup().get();
		LinearLayout rows = (LinearLayout) category.findViewById(R.id.ll_PhotoAlbum);
		assertEquals(3, rows.getChildCount());
		View home = rows.getChildAt(0);
		assertEquals("默认相册", ((TextView) home.findViewById(R.id.tv_photo_title)).getText());
		assertEquals("全站用户可见", ((TextView) home.findViewById(R.id.tv_photo_quanxian)).getText());
		assertEquals("0张照片", ((TextView) home.findViewById(R.id.tv_photo_num)).getText());
		home.performClick();
		shadowOf(screen).receiveResult(chooser.intent, shadowOf(category).getResultCode(), shadowOf(category).getResultIntent());
		assertEquals("默认相册", name());

		tap(3);
		send();
		assertEquals("-1", shadowOf(screen).getResultIntent().getStringExtra("pic_id"));
		assertEquals(1, Photos.pictures(uid, "0").size());
		assertTrue(Photos.pictures(uid, trip).isEmpty());
	}

	@Test
	public void previewRotatesAndDeletesBeforeTheUpload() throws Exception {
		String trip = Photos.addAlbum(uid, "旅行", "仅自己可见");
		open(trip);
		tap(2);
		tap(3);
		tap(4);
		// the strip cell opens the viewer on that picture
		GridView stripView = (GridView) screen.findViewById(R.id.gv_photo1);
		stripView.getAdapter().getView(0, null, stripView).performClick();
		IntentForResult viewer = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(PhotoViewImage.class.getName(), viewer.intent.getComponent().getClassName());
		assertEquals(17, viewer.requestCode);
		PhotoViewImage view = Robolectric.buildActivity(PhotoViewImage.class, viewer.intent).setup().get();
		assertEquals("1/3", ((TextView) view.findViewById(R.id.tv_num)).getText().toString());
		view.findViewById(R.id.iv_delimg).performClick();
		view.findViewById(R.id.iv_rotation).performClick();
		view.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
		shadowOf(screen).receiveResult(viewer.intent, Activity.RESULT_OK, shadowOf(view).getResultIntent());
		assertEquals(Arrays.asList(a2, a3), MyAdapter.mSelectedImage);
		assertEquals(90, MyAdapter.mImageItems.get(0).getAngle());
		assertEquals(2, strip());

		send();
		List<String> held = Photos.pictures(uid, trip);
		assertEquals(2, held.size());
		// a2 went up turned a quarter: 20 x 40; a3 as it is
		assertEquals(Arrays.asList(20, 40), sizeOf(held.get(0)));
		assertEquals(Arrays.asList(40, 20), sizeOf(held.get(1)));
	}

	@Test
	public void backAsksBeforeDroppingThePicks() throws Exception {
		open("");
		tap(2);
		// down and up, as a gesture back sends them before the dialog has the focus
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(screen.isFinishing());
		assertEquals(Arrays.asList(a1), MyAdapter.mSelectedImage);
	}

	@Test
	public void failedUploadsGiveSendBack() throws Exception {
		open("");
		tap(2);
		// the upload host refuses the picture, then answers with an error page
		for (String reply : new String[] { "{\"state\":\"文件过大\"}", "<html><body>502 Bad Gateway</body></html>" }) {
			Backend.Handler upload = Backend.on("uploadImgForEdit.php", req -> reply);
			try {
				send();
			} finally {
				Backend.on("uploadImgForEdit.php", upload);
			}
			assertFalse(screen.isFinishing());
			assertTrue(screen.findViewById(R.id.tv_send).isClickable());
		}
		send();
		assertTrue(screen.isFinishing());
		assertEquals(1, Photos.pictures(uid, "0").size());
	}

	/** PhotoCategory, opened from the album row, returns this album. */
	private void choose(Intent album) {
		screen.findViewById(R.id.ll_PhotoAlbum).performClick();
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, album);
	}

	private static List<Integer> sizeOf(String url) throws Exception {
		int[] s = DevicePictures.size(Backend.file(url));
		return Arrays.asList(s[0], s[1]);
	}

	@Test
	public void refusesToSendNothingAndSendsAgainAfterAFailure() throws Exception {
		open("");
		send();
		assertFalse(screen.isFinishing());
		assertEquals("请选择图片", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.findViewById(R.id.tv_send).isClickable());

		// an album gone from the server meanwhile is refused by mobileaddpic; a second send goes to the default
		tap(2);
		tap(3);
		choose(new Intent().putExtra("albumid", "999999").putExtra("name", "已删除"));
		send();
		assertFalse(screen.isFinishing());
		assertEquals("相册不存在", ShadowToast.getTextOfLatestToast());
		choose(new Intent().putExtra("albumid", "-1").putExtra("name", "默认相册"));
		send();
		assertTrue(screen.isFinishing());
		assertEquals(2, Photos.pictures(uid, "0").size());
	}
}

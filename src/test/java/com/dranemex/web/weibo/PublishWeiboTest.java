/*
 * PublishWeibo as Browser opens it, over the phone's pictures and the backend stand-in: sending text
 * and pictures, the camera and folder tiles, the viewer (PhotoViewImageWeibo), the @ picker
 * (ChoiceWeiboChat) and its popup, the topic picker (ChoiceWeiboTopic); plus the tenth picture and
 * a picture stored turned, which the viewer shows upright and turns from there.
 */
package com.dranemex.web.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import backend.Accounts;
import backend.Backend;
import backend.Regist;
import backend.Weibo;

import com.dranemex.web.R;
import com.dranemex.web.TestServer;
import com.dranemex.web.entity.Contact;
import com.dranemex.web.entity.ImageItem;
import com.dranemex.web.photo.DevicePictures;
import com.dranemex.web.ui.AlbumActivity;
import com.dranemex.web.ui.ChoiceWeiboChat;
import com.dranemex.web.ui.ChoiceWeiboTopic;
import com.dranemex.web.ui.PhotoViewImageWeibo;
import com.dranemex.web.ui.PublishWeibo;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zhy.imageloader.WeiboMyAdapter;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(TestServer.Runner.class)
public class PublishWeiboTest {

	/**
	 * Static, so it keeps counting across the fresh instance JUnit makes for each test; each
	 * test's names therefore differ from those made earlier in the same run.
	 */
	private static int runs;
	/**
	 * uid is the logged-in account's id. n is this test's suffix, added to user names and topics
	 * so that lists and searches only match what this test created.
	 */
	private String uid, n;
	/** Device pictures, oldest first: p[0..9] in DCIM/Camera, the last in Pictures/Screenshots. */
	private final List<String> p = new ArrayList<String>();
	/**
	 * Both are set by open(), and replaced on each call, so after post() they point at the newest
	 * composer.
	 */
	private PublishWeibo screen;
	private GridView grid;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		DevicePictures.install();
		n = String.valueOf(++runs);
		// Every later backend check, such as Weibo.posts(uid), reads this account's data.
		uid = TestServer.logIn(Accounts.add("weibo" + n, "pw")).getUid();
		// p keeps the order in which pictures are added, so p.get(i) is device picture i and
		// p.get(10) is the screenshot. Every picture is 40 wide and 20 high, which the upload and
		// viewer checks rely on.
		for (int i = 0; i < 10; i++)
			p.add(DevicePictures.add("DCIM/Camera", "c" + i + ".jpg", 40, 20, 100 + i));
		p.add(DevicePictures.add("Pictures/Screenshots", "s.jpg", 40, 20, 200));
	}

	/** Opens the composer as Browser does (no extras) and waits for the pictures. */
	private void open() throws Exception {
		// No intent is passed, and setup() takes the activity through create, start and resume.
		screen = Robolectric.buildActivity(PublishWeibo.class).setup().get();
		grid = (GridView) screen.findViewById(R.id.id_gridView);
		// The grid always begins with the camera and folder tiles, so a count above 2 means the
		// pictures have been loaded.
		TestServer.idleUntil(() -> grid.getAdapter().getCount() > 2);
	}

	/** Grid position of device picture i (newest first behind the two tiles). */
	private void tap(int i) {
		// The two tiles come first, then the pictures newest first. With 11 pictures, picture 3
		// sits at 2 + 11 - 1 - 3 = 9, and the screenshot (10) sits at 2.
		int position = 2 + p.size() - 1 - i;
		// Checks that the cell really holds p[i], so a change in the grid order fails here instead
		// of quietly picking a different picture.
		assertEquals(p.get(i), ((ImageItem) grid.getAdapter().getItem(position)).getPhotoPath());
		tile(position);
	}

	private void tile(int position) {
		// getView with a null convertView builds a new cell whose click handler is wired to this
		// position. Clicking its image runs the same path as a tap on the screen.
		grid.getAdapter().getView(position, null, grid).findViewById(R.id.id_item_image).performClick();
		// Runs the main-looper tasks the click posted, so the strip, lists and badges are updated
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private LinearLayout strip() {
		return (LinearLayout) screen.findViewById(R.id.ll_post_image);
	}

	private EditText text() {
		return (EditText) screen.findViewById(R.id.et_weibo_content);
	}

	/**
	 * Turns picked items into file paths, so the lists can be compared with expected paths using
	 * equals.
	 */
	private List<String> paths(List<ImageItem> items) {
		List<String> list = new ArrayList<String>();
		for (ImageItem item : items)
			list.add(item.getPhotoPath());
		return list;
	}

	/** Types text, sends, and waits for the screen to close. */
	private void post(String content, int... pictures) throws Exception {
		// Each call opens a new composer, so a test can post several times in a row.
		open();
		text().setText(content);
		for (int i : pictures)
			tap(i);
		screen.findViewById(R.id.tv_send).performClick();
		// Sending finishes asynchronously, so the wait ends when the screen starts finishing. The
		// assert below fails if the screen is still open after the wait.
		TestServer.idleUntil(() -> screen.isFinishing());
		assertTrue(screen.isFinishing());
	}

	/** A camera shot taken from tile 0; returns its file. */
	private String shoot() throws Exception {
		tile(0);
		// The camera intent is only recorded, not run, so the test plays the camera's part itself.
		IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(2, camera.requestCode);
		// the camera writes the shot where EXTRA_OUTPUT points (the file MediaStore gave a row)
		String shot = DevicePictures.path((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// Writes a 30 x 30 picture at the target path before the result arrives, because the
		// composer reads the file it named itself.
		DevicePictures.jpeg(new File(shot), 30, 30);
		// The result data is null, so the composer has to find the shot through the path it put in
		// EXTRA_OUTPUT.
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
		return shot;
	}

	@Test
	public void sendsTextAndPictures() throws Exception {
		open();
		text().setText("你好 #旅行#");
		// The counter counts characters down from 140. "你好 #旅行#" has 7 characters (你, 好, a space,
		// #, 旅, 行, #), so it shows 133.
		assertEquals(String.valueOf(140 - 7), ((TextView) screen.findViewById(R.id.tv_textNum)).getText().toString());
		// Picture 3 comes from DCIM/Camera and picture 10 from Pictures/Screenshots, so one post
		// mixes both folders.
		tap(3);
		tap(10);
		assertEquals(2, strip().getChildCount());
		screen.findViewById(R.id.tv_send).performClick();
		TestServer.idleUntil(() -> screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

		List<Weibo.Post> posts = Weibo.posts(uid);
		assertEquals(1, posts.size());
		assertEquals("你好 #旅行#", posts.get(0).content);
		assertEquals(2, posts.get(0).pics.size());
		// Each uploaded file is still 40 wide, the width of the device pictures.
		for (String url : posts.get(0).pics)
			assertEquals(40, DevicePictures.size(Backend.file(url))[0]);
	}

	@Test
	public void cameraAndFolderTiles() throws Exception {
		open();
		String shot = shoot();
		assertTrue(shot.endsWith("myCamera5.jpg"));
		// TakePhotoNum is a static count of the camera shots among the picks.
		assertEquals(1, PublishWeibo.TakePhotoNum);
		// mImageItems is the static list of picked items in pick order; here it holds only the
		// shot.
		assertEquals(Arrays.asList(shot), paths(WeiboMyAdapter.mImageItems));
		assertEquals(1, strip().getChildCount());

		tile(1);
		IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(AlbumActivity.class.getName(), chooser.intent.getComponent().getClassName());
		assertEquals(3, chooser.requestCode);
		// The album is built from the exact intent the composer sent, so it sees the same extras.
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, chooser.intent).setup().get();
		ListView dirs = (ListView) album.findViewById(R.id.id_list_dir);
		// all pictures, then Camera and Screenshots (newest first)
		shadowOf(dirs).performItemClick(1);
		// receiveResult finds the request by the intent the composer started, so chooser.intent is
		// passed back. The grid then shows the two tiles plus the screenshot, the only picture of
		// the folder at row 1.
		shadowOf(screen).receiveResult(chooser.intent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
		assertEquals(2 + 1, grid.getAdapter().getCount());
		assertEquals(p.get(10), ((ImageItem) grid.getAdapter().getItem(2)).getPhotoPath());
	}

	@Test
	public void viewerRotatesAndDeletesInStepWithTheGrid() throws Exception {
		open();
		tap(0);
		tap(1);
		String shot = shoot();
		tap(2);
		// The shot joins the list between picks, in the order it was taken, so the list mixes
		// camera and grid pictures.
		assertEquals(Arrays.asList(p.get(0), p.get(1), shot, p.get(2)), paths(WeiboMyAdapter.mImageItems));

		// Strip child 1 is p1, the second pick, which opens the viewer at "2/4": its 1-based place
		// among the four picks.
		strip().getChildAt(1).performClick();
		IntentForResult viewer = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(PhotoViewImageWeibo.class.getName(), viewer.intent.getComponent().getClassName());
		assertEquals(17, viewer.requestCode);
		PhotoViewImageWeibo view = Robolectric.buildActivity(PhotoViewImageWeibo.class, viewer.intent).setup().get();
		TextView num = (TextView) view.findViewById(R.id.tv_num);
		assertEquals("2/4", num.getText().toString());
		view.findViewById(R.id.iv_rotation).performClick();
		// The turn is stored on the shared item itself, which is how the composer sees it after
		// the viewer closes.
		assertEquals(90, WeiboMyAdapter.mImageItems.get(1).getAngle());
		// p1 goes; the camera shot moves into view and goes too
		view.findViewById(R.id.iv_delimg).performClick();
		assertEquals("2/3", num.getText().toString());
		view.findViewById(R.id.iv_delimg).performClick();
		view.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
		// The viewer ran as its own activity, so its OK result is handed to the composer by hand,
		// as the device would.
		shadowOf(screen).receiveResult(viewer.intent, Activity.RESULT_OK, null);

		assertEquals(Arrays.asList(p.get(0), p.get(2)), paths(WeiboMyAdapter.mImageItems));
		assertEquals(Arrays.asList(p.get(0), p.get(2)), paths(WeiboMyAdapter.mSelectedImage));
		assertEquals(2, WeiboMyAdapter.numText.size());
		// Deleting the shot in the viewer also takes it out of the camera count.
		assertEquals(0, PublishWeibo.TakePhotoNum);
		assertEquals(2, strip().getChildCount());
		// the grid badges follow: p2 is now the second pick
		View cell = grid.getAdapter().getView(2 + p.size() - 1 - 2, null, grid);
		assertEquals("2", ((TextView) cell.findViewById(R.id.id_item_select)).getText().toString());
	}

	@Test
	public void viewerTurnsAPictureStoredTurnedFromWhereItStandsUpright() throws Exception {
		// Only the EXIF orientation is written, and the pixels stay 40 x 20. The tag is saved into
		// the file before open(), so the grid loads it already turned.
		ExifInterface exif = new ExifInterface(p.get(0));
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		open();
		tap(0);
		strip().getChildAt(0).performClick();
		PhotoViewImageWeibo view = Robolectric.buildActivity(PhotoViewImageWeibo.class,
				shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
		ImageView photo = (ImageView) view.findViewById(R.id.iv_photo_view);
		// 40 x 20 stored a quarter turn off: upright it stands 20 x 40, and a turn lays it 40 x 20
		assertEquals(40, ((BitmapDrawable) photo.getDrawable()).getBitmap().getHeight());
		view.findViewById(R.id.iv_rotation).performClick();
		assertEquals(20, ((BitmapDrawable) photo.getDrawable()).getBitmap().getHeight());
	}

	@Test
	public void refusesATenthPicture() throws Exception {
		open();
		// The shot counts as one of the nine pictures, so with it eight taps fill the list.
		shoot();
		for (int i = 0; i < 8; i++)
			tap(i);
		assertEquals(9, WeiboMyAdapter.mImageItems.size());
		// This tap would make a tenth picture.
		tap(8);
		assertEquals("图片不能超过9张", ShadowToast.getTextOfLatestToast());
		// The camera shot is in mImageItems but not in mSelectedImage, so mSelectedImage stays at
		// the 8 grid picks.
		assertEquals(8, WeiboMyAdapter.mSelectedImage.size());
		tile(0);
		// When the list is full, the camera tile starts nothing, so no camera intent is recorded.
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
	}

	@Test
	public void mentionsRecentSearchedAndFollowedUsers() throws Exception {
		Accounts.add("bob" + n, "pw");
		String carol = Accounts.add("carol" + n, "pw").uid;
		// carl is neither mentioned in a post nor followed, so the recent list and the search
		// below must leave him out.
		Accounts.add("carl" + n, "pw");
		// eleven followed users; the oldest edge a second before the other ten
		List<String> followed = new ArrayList<String>();
		for (int i = 0; i < 11; i++)
			followed.add(Accounts.add("f" + i + "_" + n, "pw").uid);
		// Follows are made one at a time, and followed[0] goes first and alone, so its follow is
		// the oldest by more than a second.
		Regist.follow(uid, followed.get(0), true);
		Thread.sleep(1100);
		for (int i = 1; i < 11; i++)
			Regist.follow(uid, followed.get(i), true);
		Thread.sleep(1100);
		// bob is mentioned once and carol twice, carol also in the later post; the recent list
		// below expects carol before bob.
		post("@bob" + n + " 和 @carol" + n);
		post("再见 @carol" + n);

		open();
		screen.findViewById(R.id.bt_at).performClick();
		IntentForResult at = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(25, at.requestCode);
		ChoiceWeiboChat chat = Robolectric.buildActivity(ChoiceWeiboChat.class, at.intent).setup().get();
		ListView list = ((PullToRefreshListView) chat.findViewById(R.id.contacts)).getRefreshableView();
		// rows() skips disabled header and footer rows, so the count is only real contacts.
		TestServer.idleUntil(() -> rows(list).size() == 2);
		assertEquals(Arrays.asList("carol" + n, "bob" + n), rows(list));

		// the followed users, newest first, ten a page; a pull-up brings the eleventh
		chat.findViewById(R.id.tv_at_other).performClick();
		PopupWindow popup = shadowOf(chat.getApplication()).getLatestPopupWindow();
		PullToRefreshListView others = (PullToRefreshListView) popup.getContentView().findViewById(R.id.other_contacts);
		TestServer.idleUntil(() -> rows(others.getRefreshableView()).size() == 10);
		assertEquals(Accounts.byUid(followed.get(10)).username, rows(others.getRefreshableView()).get(0));
		// Calls the pull-up handler directly instead of simulating the drag gesture.
		pullUp(others);
		TestServer.idleUntil(() -> rows(others.getRefreshableView()).size() == 11);
		assertEquals(Accounts.byUid(followed.get(0)).username, rows(others.getRefreshableView()).get(10));
		// closed by the back key, the popup leaves the search to the main list
		popup.getContentView().getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		popup.getContentView().getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(popup.isShowing());

		EditText filter = (EditText) chat.findViewById(R.id.filter);
		filter.setText("carol" + n);
		// The search runs on the editor action, not as the text changes, so the list stays as it
		// was until this call.
		filter.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TestServer.idleUntil(() -> rows(list).size() == 1);
		assertEquals(Arrays.asList("carol" + n), rows(list));
		// Position 0 of the refreshable list is its header, so position 1 is the first contact,
		// carol.
		shadowOf(list).performItemClick(1);
		Intent picked = shadowOf(chat).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(chat).getResultCode());
		assertEquals(carol, ((Contact) picked.getSerializableExtra("contact")).getUid());
		text().setText("看 ");
		// The cursor is placed after "看 ", so the returned name is inserted there, followed by a
		// space.
		text().setSelection(2);
		shadowOf(screen).receiveResult(at.intent, Activity.RESULT_OK, picked);
		assertEquals("看 @carol" + n + " ", text().getText().toString());
	}

	@Test
	public void insertsATopic() throws Exception {
		post("去 #海边" + n + "#");
		// Both topics now exist, and #海边 has been used twice; the picker below is expected to list
		// it before #山里.
		post("#海边" + n + "# 又去了 #山里" + n + "#");
		open();
		screen.findViewById(R.id.bt_ht).performClick();
		IntentForResult ht = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(24, ht.requestCode);
		ChoiceWeiboTopic topic = Robolectric.buildActivity(ChoiceWeiboTopic.class, ht.intent).setup().get();
		ListView list = ((PullToRefreshListView) topic.findViewById(R.id.contacts)).getRefreshableView();
		TestServer.idleUntil(() -> rows(list).contains("#山里" + n + "#"));
		List<String> rows = rows(list);
		assertTrue(rows.indexOf("#海边" + n + "#") < rows.indexOf("#山里" + n + "#"));
		// 1 + index skips the list's header row, which rows() leaves out.
		shadowOf(list).performItemClick(1 + rows.indexOf("#山里" + n + "#"));
		shadowOf(screen).receiveResult(ht.intent, shadowOf(topic).getResultCode(), shadowOf(topic).getResultIntent());
		// The composer was opened empty, so the whole text is the inserted topic.
		assertEquals("#山里" + n + "#", text().getText().toString());
	}

	/** What a pull-up released at the end of the list does: the list's OnRefreshListener2. */
	@SuppressWarnings("unchecked")
	private static void pullUp(PullToRefreshListView list) throws Exception {
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener2<ListView>) f.get(list)).onPullUpToRefresh(list);
	}

	/** The names (or texts) the list's rows show, header and footer left out. */
	private static List<String> rows(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (!list.getAdapter().isEnabled(i))
				continue;
			View row = list.getAdapter().getView(i, null, list);
			TextView name = (TextView) row.findViewById(R.id.name);
			names.add((name != null ? name : (TextView) row.findViewById(R.id.tv)).getText().toString());
		}
		return names;
	}
}

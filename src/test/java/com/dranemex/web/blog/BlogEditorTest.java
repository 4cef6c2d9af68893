/*
 * The blog editors with the backend stand-in: writing a post in PublishBlog (class, profession and
 * privacy picked in PublishListView, a picture from the picker, an emoticon), editing one in
 * EditBlog (pictures downloaded and rebuilt, then sent again; a picture that fails to download;
 * pictures put in at the cursor; leaving while a picture loads), the back key's discard question
 * in both, and the send refusals.
 */
package com.dranemex.web.blog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import backend.Accounts;
import backend.Backend;
import backend.Blog;

import com.dranemex.web.R;
import com.dranemex.web.TestServer;
import com.dranemex.web.entity.ImageItem;
import com.dranemex.web.ui.EditBlog;
import com.dranemex.web.ui.PublishBlog;
import com.dranemex.web.ui.PublishListView;
import com.dranemex.web.view.ScaleImageView;
import com.zhy.imageloader.BlogAdapter;
import com.zhy.imageloader.BlogPhotoAlbum;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Tests PublishBlog and EditBlog under the app's runner against the test backend, each signed in
 * as a new account made in setUp. Each test builds the editor with Robolectric. Screens the editor
 * starts (class, profession and privacy pickers, the photo album) are answered by running
 * PublishListView or filling BlogAdapter.mSelectedImage, then handing the result back with
 * receiveResult. TestServer.idleUntil waits for decodes and requests to reach the ll_content rows.
 * Checks then read the backend's Blog maps and stored files directly. Pictures are made in memory
 * as JPEG bytes, and the same arrays are compared with what was uploaded.
 */
@RunWith(TestServer.Runner.class)
public class BlogEditorTest {

	/**
	 * The account of the current test; lastPost filters Blog.posts by its uid, because the
	 * backend's classes sit outside the sandboxes and its store holds posts from every test.
	 */
	private Accounts.Account user;
	/**
	 * A field and not a local, because the lambda in chooseNewClass assigns it and a lambda can
	 * only read effectively final locals.
	 */
	private Intent started;

	@Before
	public void setUp() throws Exception {
		// Points the JVM's HTTP proxy at the backend and gives AppInfo a Device if it has none,
		// before any editor is built.
		TestServer.start();
		// The nanoTime suffix keeps user names from repeating across tests in the shared account
		// store.
		user = Accounts.add("blogger" + System.nanoTime(), "pw");
		// Puts the account into ApplicationEx as the logged-in user directly, without going
		// through the Login screen.
		TestServer.logIn(user);
	}

	@Test
	public void writesAPostWithAPictureAndAnEmoticon() throws Exception {
		// Made before the editor opens, so the picker's list holds exactly this class, as
		// chooseNewClass's returned rows are checked below.
		Blog.addClass(user.uid, "随笔");
		PublishBlog a = Robolectric.buildActivity(PublishBlog.class, new Intent()).setup().get();
		((EditText) a.findViewById(R.id.et_blog_title)).setText("春天");

		// Class: the user's list, plus one made in the picker and then chosen.
		assertEquals(Arrays.asList("随笔"), chooseNewClass(a, "旅行"));

		// The profession picker is run by choose and row 1 is tapped; the asserts tie row 1 to the
		// text "室内设计" and to proid "2" in the saved post.
		a.findViewById(R.id.tv_blog_zy).performClick();
		Intent professions = shadowOf(a).getNextStartedActivity();
		shadowOf(a).receiveResult(professions, Activity.RESULT_OK, choose(professions, 1));
		assertEquals("室内设计", ((TextView) a.findViewById(R.id.tv_blog_zy)).getText().toString());
		// Privacy row 1 is what later shows up as friend "1" in the post.
		a.findViewById(R.id.bt_ys).performClick();
		Intent privacy = shadowOf(a).getNextStartedActivity();
		shadowOf(a).receiveResult(privacy, Activity.RESULT_OK, choose(privacy, 1));

		// Body: a picture picked at the cursor splits the text; an emoticon goes at the end of the row.
		EditText first = a.findViewById(R.id.et_first);
		// Cursor at 5 in "hello world": the picture splits the text into "hello" in et_first and "
		// world", with its leading space, in the new row.
		first.setText("hello world");
		first.requestFocus();
		first.setSelection(5);
		// The album itself is never run; the chosen picture is put in BlogAdapter.mSelectedImage,
		// and an empty OK result is handed back for the editor to act on.
		a.findViewById(R.id.bt_pic).performClick();
		Intent album = shadowOf(a).getNextStartedActivity();
		assertEquals(BlogPhotoAlbum.class.getName(), album.getComponent().getClassName());
		// 40×20, kept as bytes so the uploaded file can be compared byte for byte at the end.
		byte[] photo = jpeg(40, 20);
		BlogAdapter.mSelectedImage.add(picked(photo));
		shadowOf(a).receiveResult(album, Activity.RESULT_OK, new Intent());
		LinearLayout content = a.findViewById(R.id.ll_content);
		// The picture decodes in the background, so the row appears before its bitmap does; both
		// are waited for.
		TestServer.idleUntil(() -> content.getChildCount() == 2 && bitmap(content, 1));
		EditText row = content.getChildAt(1).findViewById(R.id.et_text);
		assertEquals("hello", first.getText().toString());
		assertEquals(" world", row.getText().toString());
		// Focus and cursor go to the end of the new row, so the emoticon lands after " world", as
		// the message pattern expects.
		row.requestFocus();
		row.setSelection(row.length());
		a.findViewById(R.id.bt_face).performClick();
		// Gives the footer's work 100 ms of looper time, so its pager has its grid pages as
		// children before faces() looks for them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Position 3 in the small-face grid is what ends up as the {男-003} token at the end of the
		// message.
		faces(a).performItemClick(null, 3, 3);

		// Sending uploads the picture and then posts; finishing with RESULT_OK is the sign that
		// both steps went through.
		a.findViewById(R.id.bt_send).performClick();
		TestServer.idleUntil(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// This account has posted only once, so the last of its posts is the new one.
		Map<String, Object> post = lastPost();
		assertEquals("春天", post.get("title"));
		// The classid points to the class made in the picker, not to the "随笔" class that was there
		// first.
		assertEquals("旅行", Blog.classes.get(post.get("classid")).get("classname"));
		assertEquals("2", post.get("proid"));
		assertEquals("1", post.get("friend"));
		// Group 1 captures the uploaded picture's URL from the spaced tag form the editor writes.
		Matcher m = Pattern.compile("hello<img src = \"(.+)\"/> world\\{男-003\\}").matcher((String) post.get("message"));
		assertTrue((String) post.get("message"), m.matches());
		assertArrayEquals(photo, Backend.file(m.group(1)));
	}

	@Test
	public void editsAPostRebuildingItsPicturesInOrder() throws Exception {
		// External storage is reported mounted for editing with pictures, as in the forum editor
		// tests, where downloaded copies land there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Map<String, Object> kind = Blog.addClass(user.uid, "随笔");
		// One wide and one tall picture, so the shape of each rebuilt bitmap shows which file went
		// to which row.
		byte[] wide = jpeg(40, 20), tall = jpeg(20, 40);
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("title", "旧标题");
		fields.put("classid", (String) kind.get("classid"));
		fields.put("proid", "3");
		fields.put("friend", "2");
		// storeFile returns a URL on the backend, so EditBlog has real files to download.
		fields.put("message", "intro<img src = \"" + Backend.storeFile("a.jpg", wide) + "\"/>middle<img src = \""
				+ Backend.storeFile("b.jpg", tall) + "\"/>end");
		String blogid = (String) Blog.addPost(user.uid, user.username, fields).get("blogid");

		// EditBlog loads the post by the blogid extra and rebuilds one row per picture, holding
		// the text that follows it.
		EditBlog a = Robolectric.buildActivity(EditBlog.class, new Intent().putExtra("blogid", blogid)).setup().get();
		LinearLayout content = a.findViewById(R.id.ll_content);
		// Three children: et_first itself and two picture rows, each waited on until its bitmap is
		// decoded.
		TestServer.idleUntil(() -> content.getChildCount() == 3 && bitmap(content, 1) && bitmap(content, 2));
		EditText title = a.findViewById(R.id.et_blog_title);
		assertEquals("旧标题", title.getText().toString());
		assertEquals("随笔", ((TextView) a.findViewById(R.id.tv_blog_kind)).getText().toString());
		// Stored proid "3" is shown as "景观园林".
		assertEquals("景观园林", ((TextView) a.findViewById(R.id.tv_blog_zy)).getText().toString());
		// Child 0 is the first EditText; only later children are rows with an image and et_text.
		assertEquals("intro", ((EditText) content.getChildAt(0)).getText().toString());
		assertEquals("middle", text(content, 1));
		assertEquals("end", text(content, 2));
		assertTrue(image(content, 1).getBitmap().getWidth() > image(content, 1).getBitmap().getHeight());
		assertTrue(image(content, 2).getBitmap().getWidth() < image(content, 2).getBitmap().getHeight());

		// Also checks that the class picker, and making a class in it, work from EditBlog.
		chooseNewClass(a, "游记");

		title.setText("新标题");
		((EditText) content.getChildAt(2).findViewById(R.id.et_text)).setText("the end");
		a.findViewById(R.id.bt_send).performClick();
		TestServer.idleUntil(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Map<String, Object> post = Blog.posts.get(blogid);
		assertEquals("新标题", post.get("title"));
		assertEquals("游记", Blog.classes.get(post.get("classid")).get("classname"));
		// Same layout as before, with the edited last text.
		Matcher m = Pattern.compile("intro<img src = \"(.+)\"/>middle<img src = \"(.+)\"/>the end").matcher((String) post.get("message"));
		assertTrue((String) post.get("message"), m.matches());
		// The tags point to new uploads, so the message differs even though the pictures didn't
		// change; 389–390 show the bytes and order were kept.
		assertNotEquals(fields.get("message"), post.get("message"));
		assertArrayEquals(wide, Backend.file(m.group(1)));
		assertArrayEquals(tall, Backend.file(m.group(2)));
	}

	@Test
	public void editKeepsTheTextOfAPictureThatFailedToDownload() throws Exception {
		// The "gone" URL was never stored, so its download fails while the second picture still
		// downloads.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String gone = Backend.HOME + "/files/gone" + System.nanoTime() + ".jpg";
		EditBlog a = edit("intro<img src = \"" + gone + "\"/>middle<img src = \"" + Backend.storeFile("c.jpg", jpeg(40, 20)) + "\"/>end");
		LinearLayout content = a.findViewById(R.id.ll_content);
		// The last row holds the good picture, so its bitmap shows that both downloads have been
		// dealt with.
		TestServer.idleUntil(() -> content.getChildCount() > 1 && bitmap(content, content.getChildCount() - 1));
		String body = ((EditText) content.getChildAt(0)).getText().toString();
		// Which row keeps "middle" isn't fixed by the test, only that no text is lost or repeated
		// once the failed picture is dropped.
		for (int i = 1; i < content.getChildCount(); i++)
			body += text(content, i);
		assertEquals("intromiddleend", body);
		assertEquals("end", text(content, content.getChildCount() - 1));
	}

	@Test
	public void leavingWhileAPictureLoads() throws Exception {
		EditBlog a = edit("hello");
		// Waits for the post's text to load before picking, so the pick isn't overtaken by the
		// load.
		TestServer.idleUntil(() -> "hello".equals(((EditText) a.findViewById(R.id.et_first)).getText().toString()));
		List<Runnable> decodes = new ArrayList<Runnable>();
		// From here AsyncTasks are only collected, so the picked picture's decode is still pending
		// when the editor is left.
		ShadowPausedAsyncTask.overrideExecutor(decodes::add);
		pick(a, jpeg(40, 20));
		a.findViewById(R.id.bt_back).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick(); // 放弃
		// Runs the held decode after the editor has finished; the test fails if that late work
		// throws.
		decodes.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void backKeyAsksBeforeDiscardingTheEdits() throws Exception {
		EditBlog a = edit("hello");
		EditText first = a.findViewById(R.id.et_first);
		TestServer.idleUntil(() -> "hello".equals(first.getText().toString()));
		// Both down and up are sent, so whichever one the editor acts on, the question appears and
		// the screen stays.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(a.isFinishing());
	}

	@Test
	public void aPictureInAnEmptyFieldRepeatsNoEarlierText() throws Exception {
		EditBlog a = edit("hello world");
		EditText first = a.findViewById(R.id.et_first);
		TestServer.idleUntil(() -> "hello world".equals(first.getText().toString()));
		LinearLayout content = a.findViewById(R.id.ll_content);
		first.requestFocus();
		// Cursor at 0: after the first pick, et_first is empty and row 1 holds all of "hello
		// world".
		first.setSelection(0);
		pick(a, jpeg(40, 20));
		TestServer.idleUntil(() -> bitmap(content, 1));
		// Focusing the now-empty et_first puts the second picture before row 1, with an empty text
		// row of its own.
		first.requestFocus(); // now empty
		pick(a, jpeg(20, 40));
		// Waits for three rows and for the new picture at index 1 to decode; "hello world" has
		// moved to row 2 and was not copied into the new row.
		TestServer.idleUntil(() -> content.getChildCount() == 3 && bitmap(content, 1));
		assertEquals("", first.getText().toString());
		assertEquals("", text(content, 1));
		assertEquals("hello world", text(content, 2));
	}

	@Test
	public void refusesToSendWithoutTitleOrClass() throws Exception {
		PublishBlog a = Robolectric.buildActivity(PublishBlog.class, new Intent()).setup().get();
		((EditText) a.findViewById(R.id.et_first)).setText("text");
		// The title is checked before the class, so each toast names the first missing field.
		a.findViewById(R.id.bt_send).performClick();
		assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.et_blog_title)).setText("title");
		a.findViewById(R.id.bt_send).performClick();
		assertEquals("请选择分类", ShadowToast.getTextOfLatestToast());
		// 200 ms of looper time would let any send that started anyway show up as finishing or as
		// a stored post.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertFalse(a.isFinishing());
		assertEquals(null, lastPost());
	}

	@Test
	public void backAsksBeforeDiscardingWhileAPictureLoads() throws Exception {
		PublishBlog a = Robolectric.buildActivity(PublishBlog.class, new Intent()).setup().get();
		((EditText) a.findViewById(R.id.et_blog_title)).setText("草稿");
		a.findViewById(R.id.bt_pic).performClick();
		Intent album = shadowOf(a).getNextStartedActivity();
		BlogAdapter.mSelectedImage.add(picked(jpeg(40, 20)));
		shadowOf(a).receiveResult(album, Activity.RESULT_OK, new Intent());
		LinearLayout content = a.findViewById(R.id.ll_content);
		// Taken before decoding ends, so the same view can be watched after the editor has
		// finished.
		ScaleImageView image = content.getChildAt(1).findViewById(R.id.image);
		// down and up, as a gesture back sends them before the dialog has the focus
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		assertFalse(a.isFinishing());
		ask.findViewById(R.id.cancel).performClick(); // 放弃
		// The discard choice finishes the screen at once, without waiting for the decode.
		assertTrue(a.isFinishing());
		// the picture still decoding arrives after the rows are let go
		TestServer.idleUntil(() -> image.getBitmap() != null);
	}

	/**
	 * Opens the class picker (after getBlogHomeclass), creates a class there, chooses it and waits
	 * until the editor shows it; returns the rows the picker got.
	 */
	private List<String> chooseNewClass(Activity a, String name) throws InterruptedException {
		// The picker is only started after the class request returns, so the started intent is
		// polled rather than read once.
		a.findViewById(R.id.tv_blog_kind).performClick();
		started = null;
		TestServer.idleUntil(() -> (started = shadowOf(a).getNextStartedActivity()) != null);
		Intent kinds = started;
		// Copied, since it is returned for the caller to check and its size gives the new row's
		// index.
		List<String> rows = new ArrayList<String>(kinds.getStringArrayListExtra("item"));
		PublishListView picker = Robolectric.buildActivity(PublishListView.class, kinds).setup().get();
		((EditText) picker.findViewById(R.id.et_classify_add)).setText(name);
		picker.findViewById(R.id.tv_classify_add).performClick();
		ListView list = picker.findViewById(R.id.lv_listView);
		// The new class is added through the server and the list refreshed, so the wait is for one
		// row more than the editor sent.
		TestServer.idleUntil(() -> list.getCount() == rows.size() + 1);
		// The new class is expected last: with rows ["随笔"], size 1 is its index.
		shadowOf(a).receiveResult(kinds, Activity.RESULT_OK, choose(picker, rows.size()));
		TextView kind = a.findViewById(R.id.tv_blog_kind);
		// The editor shows the chosen class only after handling the result, which is why the text
		// is polled.
		TestServer.idleUntil(() -> name.equals(kind.getText().toString()));
		assertEquals(name, kind.getText().toString());
		return rows;
	}

	/** Opens PublishListView with the editor's intent, taps a row and returns its result. */
	private static Intent choose(Intent pickerIntent, int row) {
		// Builds the picker from the editor's own intent, so it gets the same extras the editor
		// put there.
		return choose(Robolectric.buildActivity(PublishListView.class, pickerIntent).setup().get(), row);
	}

	private static Intent choose(PublishListView picker, int row) {
		((ListView) picker.findViewById(R.id.lv_listView)).performItemClick(null, row, row);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		return shadowOf(picker).getResultIntent();
	}

	/** EditBlog on a new post of the user in a class of its own, with this body. */
	private EditBlog edit(String message) {
		// No "friend" field is set here, unlike the editing test above.
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("title", "旧标题");
		// A new "随笔" class for each post made by this helper.
		fields.put("classid", (String) Blog.addClass(user.uid, "随笔").get("classid"));
		fields.put("proid", "3");
		fields.put("message", message);
		String blogid = (String) Blog.addPost(user.uid, user.username, fields).get("blogid");
		return Robolectric.buildActivity(EditBlog.class, new Intent().putExtra("blogid", blogid)).setup().get();
	}

	/** Picks this picture in the album that bt_pic opens. */
	private static void pick(Activity a, byte[] photo) throws Exception {
		// Does not wait for the decode; callers wait on the row as they need.
		a.findViewById(R.id.bt_pic).performClick();
		Intent album = shadowOf(a).getNextStartedActivity();
		BlogAdapter.mSelectedImage.add(picked(photo));
		shadowOf(a).receiveResult(album, Activity.RESULT_OK, new Intent());
	}

	/** The emoticon page of small faces in the footer's pager. */
	private static GridView faces(Activity a) {
		// Only the pager's attached children are searched, so callers let the footer run first; a
		// grid of 37 items is the page wanted.
		ViewPager pager = a.findViewById(R.id.viewpager);
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i) instanceof GridView && ((GridView) pager.getChildAt(i)).getCount() == 37)
				return (GridView) pager.getChildAt(i);
		throw new AssertionError("no emoticon page");
	}

	private Map<String, Object> lastPost() {
		// Returns the last match in the map's iteration order, or null when this account has no
		// post.
		Map<String, Object> last = null;
		for (Map<String, Object> p : Blog.posts.values())
			if (p.get("uid").equals(user.uid))
				last = p;
		return last;
	}

	private static ScaleImageView image(LinearLayout content, int i) {
		return content.getChildAt(i).findViewById(R.id.image);
	}

	private static boolean bitmap(LinearLayout content, int i) {
		// Checks the child count first, so it can be polled before the row exists without
		// throwing.
		return content.getChildCount() > i && image(content, i).getBitmap() != null;
	}

	private static String text(LinearLayout content, int i) {
		return ((EditText) content.getChildAt(i).findViewById(R.id.et_text)).getText().toString();
	}

	/** A picture as the photo picker hands it over: a file on the device. */
	private static ImageItem picked(byte[] data) throws Exception {
		// A unique file under the app's cache dir; only the path is set, as the album hands over a
		// file on the device.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo" + System.nanoTime() + ".jpg");
		Files.write(f.toPath(), data);
		ImageItem item = new ImageItem();
		item.setPhotoPath(f.getAbsolutePath());
		return item;
	}

	private static byte[] jpeg(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An all-black w×h image from a new BufferedImage, encoded as JPEG; callers keep the array
		// to compare with what was uploaded.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}
}

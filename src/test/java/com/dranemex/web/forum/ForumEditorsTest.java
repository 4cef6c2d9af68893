/*
 * The forum editors as Browser starts them, with the backend stand-in: write a thread, edit it,
 * reply, edit a reply (also with a picture that fails to download, or a wide one); what each send
 * shows; the back key's discard question; leaving while a picture loads; the refusals.
 */
package com.dranemex.web.forum;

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
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import backend.Accounts;
import backend.Backend;
import backend.Forum;

import com.dranemex.web.R;
import com.dranemex.web.TestServer;
import com.dranemex.web.entity.ImageItem;
import com.dranemex.web.entity.LoginInfo;
import com.dranemex.web.ui.Browser;
import com.dranemex.web.ui.EditPost;
import com.dranemex.web.ui.EditReplyPost;
import com.dranemex.web.ui.PublishListView;
import com.dranemex.web.ui.PublishPost;
import com.dranemex.web.ui.ReplyPost;
import com.dranemex.web.util.Dialogs;
import com.dranemex.web.view.ScaleImageView;
import com.zhy.imageloader.BlogAdapter;
import com.zhy.imageloader.BlogPhotoAlbum;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Tests the forum editors — PublishPost, EditPost, ReplyPost and EditReplyPost — as Browser would
 * open them with a gid, tid or pid extra, against the test backend and a new account from setUp.
 * Each test fills the rows, picks pictures by filling BlogAdapter.mSelectedImage and answering the
 * album's request, and picks categories by running PublishListView. Results are read back from the
 * backend's Forum store with assertBody, which matches a body against texts and picture tags and
 * compares each tag's uploaded bytes. The back-key tests send down and up, then press the dialog's
 * ok or cancel. Held AsyncTasks show what happens when a decode ends after the screen is left.
 */
@RunWith(TestServer.Runner.class)
public class ForumEditorsTest {

	/**
	 * Group 1 is an uploaded picture's URL in the spaced tag form: a png under /files/ named f
	 * plus digits; assertBody builds its pattern from this one.
	 */
	private static final Pattern IMG = Pattern.compile("<img src = \"(http://[^\"]+/files/f\\d+\\.png)\"/>");
	/**
	 * Counts the accounts login makes, so each gets its own name.
	 */
	private static int users;
	private LoginInfo me;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		// EditPost's downloads are checked under external storage (see editThread), so it is
		// reported mounted for every test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// What Splash gives Dialogs at start.
		Dialogs.setDialogLayoutId(new ArrayList<Integer>(
				Arrays.asList(R.layout.dialog_r_okcancel, R.id.dialog_title, R.id.dialog_message, R.id.ok, R.id.cancel)));
		// login keeps the account's uid and name, which the tests compare with the stored thread
		// or reply.
		me = login();
		// Cleared so that each test's isRefresh check shows that its own send set it.
		Browser.isRefresh = false;
	}

	@Test
	public void writeThread() throws Exception {
		// Each test uses its own gid, so Forum.threads(gid) only counts threads the test made,
		// since the store is shared.
		PublishPost a = start(PublishPost.class, "gid", "71");
		((EditText) a.findViewById(R.id.et_blog_title)).setText("新帖");
		// Row 1 of the category list is "讨论", stored as genre "2".
		Intent kind = category(a, 1);
		// -1 since no category had been chosen before the list was opened.
		assertEquals(-1, kind.getIntExtra("selectItem", 0));
		assertEquals(Arrays.asList("提问", "讨论", "资料", "分享"), kind.getStringArrayListExtra("item"));
		assertEquals("讨论", text(a, R.id.tv_blog_kind));

		EditText first = a.findViewById(R.id.et_first);
		first.setText("开头");
		first.requestFocus();
		// Cursor at the end of "开头", so the picture goes after all of it and the new row starts
		// empty.
		first.setSelection(2);
		File pic = picture("new.png");
		pick(a, pic);
		LinearLayout rows = a.findViewById(R.id.ll_content);
		// Waits until the row exists and the picture is decoded, before typing into it.
		TestServer.idleUntil(() -> rows.getChildCount() == 2 && shown(rows.getChildAt(1)));
		((EditText) rows.getChildAt(1).findViewById(R.id.et_text)).setText("结尾");
		a.findViewById(R.id.bt_send).performClick();
		TestServer.idleUntil(a::isFinishing);

		assertTrue(a.isFinishing());
		assertEquals("发帖成功", ShadowToast.getTextOfLatestToast());
		assertTrue(Browser.isRefresh);
		assertEquals(1, Forum.threads("71").size());
		Forum.Thread t = Forum.threads("71").get(0);
		assertEquals("新帖", t.title);
		assertEquals("2", t.genre);
		assertEquals(me.getUid(), t.uid);
		assertEquals(me.getUsername(), t.username);
		// texts gives the body's pieces around one tag, whose file must match the picked file's
		// bytes.
		assertBody(t.message, texts("开头", "结尾"), Files.readAllBytes(pic.toPath()));
	}

	@Test
	public void editThread() throws Exception {
		// Two colours, so the two files differ and a swap in order would fail the byte check.
		String one = Backend.storeFile("one.png", png(0x3366CC)), two = Backend.storeFile("two.png", png(0x993399));
		// Genre "3" is the third row, shown as "资料".
		String tid = Forum.addThread("72", me.getUid(), me.getUsername(), "旧标题", "3",
				"开头<img src = \"" + one + "\"/>中间<img src = \"" + two + "\"/>结尾");
		EditPost a = start(EditPost.class, "tid", tid);
		// The column title tells the edit screen apart from the publish screen with the same
		// layout.
		assertEquals("编辑帖子", text(a, R.id.tv_column));
		LinearLayout rows = a.findViewById(R.id.ll_content);
		TestServer.idleUntil(() -> rows.getChildCount() == 3 && shown(rows.getChildAt(1)) && shown(rows.getChildAt(2)));
		assertEquals("旧标题", text(a, R.id.et_blog_title));
		assertEquals("资料", text(a, R.id.tv_blog_kind));
		assertEquals("开头", text(a, R.id.et_first));
		assertEquals("中间", ((EditText) rows.getChildAt(1).findViewById(R.id.et_text)).getText().toString());
		assertEquals("结尾", ((EditText) rows.getChildAt(2).findViewById(R.id.et_text)).getText().toString());
		// The download is kept under external storage in com.dranemex.web/, named by the last path
		// segment of the URL.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "com.dranemex.web/" + one.substring(one.lastIndexOf('/') + 1)).isFile());

		((EditText) a.findViewById(R.id.et_blog_title)).setText("新标题");
		((EditText) rows.getChildAt(2).findViewById(R.id.et_text)).setText("新结尾");
		a.findViewById(R.id.bt_send).performClick();
		TestServer.idleUntil(a::isFinishing);

		assertTrue(a.isFinishing());
		assertEquals("编辑发帖成功", ShadowToast.getTextOfLatestToast());
		assertTrue(Browser.isRefresh);
		Forum.Thread t = Forum.thread(tid);
		assertEquals("新标题", t.title);
		assertEquals("3", t.genre);
		// Both pictures were uploaded again, in their order.
		List<String> urls = assertBody(t.message, texts("开头", "中间", "新结尾"), Backend.file(one), Backend.file(two));
		assertFalse(urls.contains(one) || urls.contains(two));
	}

	@Test
	public void replyToThread() throws Exception {
		// Another user's thread ("1"), since anyone may reply.
		String tid = Forum.addThread("73", "1", "someone", "有问题", "1", "正文");
		ReplyPost a = start(ReplyPost.class, "tid", tid);
		EditText first = a.findViewById(R.id.et_first);
		first.setText("回复");
		first.requestFocus();
		first.setSelection(2);
		File pic = picture("reply.png");
		pick(a, pic);
		LinearLayout rows = a.findViewById(R.id.ll_content);
		TestServer.idleUntil(() -> rows.getChildCount() == 2 && shown(rows.getChildAt(1)));
		((EditText) rows.getChildAt(1).findViewById(R.id.et_text)).setText("图后");
		a.findViewById(R.id.bt_send).performClick();
		TestServer.idleUntil(a::isFinishing);

		assertTrue(a.isFinishing());
		assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
		assertTrue(Browser.isRefresh);
		assertEquals(1, Forum.posts(tid).size());
		Forum.Post p = Forum.posts(tid).get(0);
		assertEquals(me.getUid(), p.uid);
		assertEquals(me.getUsername(), p.username);
		assertBody(p.message, texts("回复", "图后"), Files.readAllBytes(pic.toPath()));
	}

	@Test
	public void editReply() throws Exception {
		String old = Backend.storeFile("oldreply.png", png(0xCC6633));
		String tid = Forum.addThread("74", "1", "someone", "有问题", "1", "正文");
		// The sent body is matched against IMG's spaced form, so the editor writes the tag in that
		// form whatever form it read.
		String pid = Forum.addPost(tid, me.getUid(), me.getUsername(), "前<img src=\"" + old + "\"/>后"); // the tag form without spaces
		EditReplyPost a = start(EditReplyPost.class, "pid", pid);
		assertEquals("编辑回复", text(a, R.id.tv_column));
		LinearLayout rows = a.findViewById(R.id.ll_content);
		// The text and the picture arrive separately, so the wait covers both.
		TestServer.idleUntil(() -> rows.getChildCount() == 2 && shown(rows.getChildAt(1)) && "前".equals(text(a, R.id.et_first)));
		assertEquals("前", text(a, R.id.et_first));
		assertEquals("后", ((EditText) rows.getChildAt(1).findViewById(R.id.et_text)).getText().toString());

		((EditText) a.findViewById(R.id.et_first)).setText("新前");
		a.findViewById(R.id.bt_send).performClick();
		TestServer.idleUntil(a::isFinishing);

		assertTrue(a.isFinishing());
		assertEquals("编辑回复成功", ShadowToast.getTextOfLatestToast());
		// Only the text was edited, yet the picture got a new URL, so it was uploaded again with
		// unchanged bytes.
		assertNotEquals(old, assertBody(Forum.post(pid).message, texts("新前", "后"), Backend.file(old)).get(0));
	}

	@Test
	public void editorsKeepTheTextOfAPictureThatFailedToDownload() throws Exception {
		// Never stored, so this picture's download fails.
		String gone = Backend.HOME + "/files/gone" + System.nanoTime() + ".png";
		String body = "开头<img src = \"" + gone + "\"/>中间<img src = \"" + Backend.storeFile("ok.png", png(0x336699)) + "\"/>结尾";
		String tid = Forum.addThread("78", me.getUid(), me.getUsername(), "有图", "1", body);
		String pid = Forum.addPost(tid, me.getUid(), me.getUsername(), body);
		// The same body is opened in both editors, which must each keep all three texts in order.
		for (Activity a : new Activity[] { start(EditPost.class, "tid", tid), start(EditReplyPost.class, "pid", pid) }) {
			LinearLayout rows = a.findViewById(R.id.ll_content);
			// The last row holds the good picture, so its bitmap shows that both downloads have
			// been dealt with.
			TestServer.idleUntil(() -> rows.getChildCount() > 1 && shown(rows.getChildAt(rows.getChildCount() - 1)));
			String texts = text(a, R.id.et_first);
			for (int i = 1; i < rows.getChildCount(); i++)
				texts += ((EditText) rows.getChildAt(i).findViewById(R.id.et_text)).getText().toString();
			assertEquals("开头中间结尾", texts);
		}
	}

	@Test
	public void leavingEditPostWhileAPictureLoads() throws Exception {
		EditPost a = start(EditPost.class, "tid", Forum.addThread("79", me.getUid(), me.getUsername(), "标题", "1", "正文"));
		// Waits for the thread's text, so the pick isn't overtaken by the load.
		TestServer.idleUntil(() -> "正文".equals(text(a, R.id.et_first)));
		List<Runnable> decodes = new ArrayList<Runnable>();
		// AsyncTasks are collected from here, so the picked picture is still decoding when the
		// screen is left.
		ShadowPausedAsyncTask.overrideExecutor(decodes::add);
		pick(a, picture("leave.png"));
		a.findViewById(R.id.bt_back).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick(); // 放弃
		// The late decode runs after the editor has finished; the test fails if that throws.
		decodes.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void editReplyKeepsTheShapeOfAWidePicture() throws Exception {
		// 200×100, a 2:1 picture.
		String wide = Backend.storeFile("wide.png", png(0x6699CC, 200, 100));
		String tid = Forum.addThread("80", "1", "someone", "有问题", "1", "正文");
		EditReplyPost a = start(EditReplyPost.class, "pid", Forum.addPost(tid, me.getUid(), me.getUsername(), "前<img src = \"" + wide + "\"/>后"));
		LinearLayout rows = a.findViewById(R.id.ll_content);
		TestServer.idleUntil(() -> rows.getChildCount() == 2 && shown(rows.getChildAt(1)));
		ScaleImageView image = rows.getChildAt(1).findViewById(R.id.image);
		image.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// Height must be half the width, within 1 px; for a measured width of 400 that is 200±1.
		assertEquals(image.getMeasuredWidth() / 2.0, image.getMeasuredHeight(), 1.0);
	}

	@Test
	public void sendOutcomes() throws Exception {
		// A thread with a sensitive word goes to review: the notice stays until its button closes the screen.
		Forum.sensitive.add("违禁");
		// The word is removed in finally, since the set is shared by every test that posts.
		try {
			PublishPost a = start(PublishPost.class, "gid", "75");
			((EditText) a.findViewById(R.id.et_blog_title)).setText("违禁的帖子");
			category(a, 0);
			((EditText) a.findViewById(R.id.et_first)).setText("正文");
			a.findViewById(R.id.bt_send).performClick();
			// The notice appears only after the server answers, so the wait is for a dialog with a
			// message view.
			TestServer.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message) != null);
			Dialog notice = ShadowDialog.getLatestDialog();
			assertTrue(notice.isShowing());
			assertEquals("发帖成功,该帖将进入审核", ((TextView) notice.findViewById(R.id.dialog_message)).getText().toString());
			assertFalse(a.isFinishing());
			// The thread is stored, with status 2, even though it went to review.
			assertEquals(2, Forum.threads("75").get(0).status);
			// Only the notice's ok button closes the screen and sets isRefresh.
			notice.findViewById(R.id.ok).performClick();
			assertTrue(a.isFinishing());
			assertTrue(Browser.isRefresh);
		} finally {
			Forum.sensitive.remove("违禁");
		}

		// Someone else's reply: the server's message is shown and the screen stays.
		String tid = Forum.addThread("75", "1", "someone", "有问题", "1", "正文");
		// Written by user "1", not by this test's account, so editing it is refused by the server.
		String pid = Forum.addPost(tid, "1", "someone", "别人的回复");
		EditReplyPost b = start(EditReplyPost.class, "pid", pid);
		TestServer.idleUntil(() -> "别人的回复".equals(text(b, R.id.et_first)));
		b.findViewById(R.id.bt_send).performClick();
		// The toast carries the server's refusal text, which arrives after the request returns.
		TestServer.idleUntil(() -> "无权编辑该回复".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("无权编辑该回复", ShadowToast.getTextOfLatestToast());
		assertFalse(b.isFinishing());
		// The stored reply is unchanged.
		assertEquals("别人的回复", Forum.post(pid).message);
	}

	@Test
	public void backKeyAsksBeforeDiscarding() throws Exception {
		PublishPost empty = start(PublishPost.class, "gid", "76");
		// With nothing typed, back leaves at once without a question.
		back(empty);
		assertTrue(empty.isFinishing());

		PublishPost a = start(PublishPost.class, "gid", "76");
		((EditText) a.findViewById(R.id.et_blog_title)).setText("写了一半");
		back(a);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		assertEquals("要放弃编辑的内容吗？", ((TextView) ask.findViewById(R.id.dialog_message)).getText().toString());
		ask.findViewById(R.id.ok).performClick(); // 取消
		assertFalse(ask.isShowing());
		assertFalse(a.isFinishing());
		// 放弃 while a picture is still being decoded: it arrives after the rows are let go
		pick(a, picture("late.png"));
		// Taken before the decode ends, so the same row can be watched after the screen has gone.
		View row = ((LinearLayout) a.findViewById(R.id.ll_content)).getChildAt(1);
		back(a);
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick(); // 放弃
		assertTrue(a.isFinishing());
		// The decode still completes into the detached row; the test only waits for it.
		TestServer.idleUntil(() -> shown(row));
		// A discarded draft leaves no thread behind.
		assertTrue(Forum.threads("76").isEmpty());
	}

	@Test
	public void backKeyAsksBeforeLeavingAnEditedThreadOrReply() throws Exception {
		String tid = Forum.addThread("81", me.getUid(), me.getUsername(), "标题", "1", "正文");
		String pid = Forum.addPost(tid, me.getUid(), me.getUsername(), "回复");
		for (Activity a : new Activity[] { start(EditPost.class, "tid", tid), start(EditReplyPost.class, "pid", pid) }) {
			TestServer.idleUntil(() -> !"".equals(text(a, R.id.et_first)));
			back(a);
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			assertFalse(a.isFinishing());
		}
	}

	@Test
	public void replyBackKeyAsksBeforeDiscarding() throws Exception {
		String tid = Forum.addThread("76", "1", "someone", "有问题", "1", "正文");
		ReplyPost lead = start(ReplyPost.class, "tid", tid);
		// Only a picture, with no text typed.
		pick(lead, picture("lead.png"));
		back(lead); // a reply that starts with a picture asks too
		assertFalse(lead.isFinishing());

		ReplyPost a = start(ReplyPost.class, "tid", tid);
		EditText first = a.findViewById(R.id.et_first);
		first.setText("回了一半");
		first.requestFocus();
		// Cursor at the end, so the picture goes after the typed text.
		first.setSelection(first.length());
		pick(a, picture("leaving.png"));
		View row = ((LinearLayout) a.findViewById(R.id.ll_content)).getChildAt(1);
		back(a);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(a.isFinishing());
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick(); // 放弃
		assertTrue(a.isFinishing());
		// The picture still decoding reaches its row after the screen has finished.
		TestServer.idleUntil(() -> shown(row));
	}

	@Test
	public void aPictureAddedWhenNoFieldHasFocusGoesLast() throws Exception {
		String tid = Forum.addThread("78", me.getUid(), me.getUsername(), "有问题", "1", "正文");
		EditPost edit = start(EditPost.class, "tid", tid);
		EditReplyPost editReply = start(EditReplyPost.class, "pid", Forum.addPost(tid, me.getUid(), me.getUsername(), "回复"));
		// The two edit screens load their text first, so the picks below aren't overtaken by the
		// load.
		TestServer.idleUntil(() -> !"".equals(text(edit, R.id.et_first)) && !"".equals(text(editReply, R.id.et_first)));
		Activity[] screens = { start(PublishPost.class, "gid", "78"), start(ReplyPost.class, "tid", tid), edit, editReply };
		for (Activity a : screens) {
			LinearLayout rows = a.findViewById(R.id.ll_content);
			// The screen's name in the file name keeps the four screens' files apart.
			pick(a, picture(a.getLocalClassName() + "1.png"));
			TestServer.idleUntil(() -> rows.getChildCount() == 2 && shown(rows.getChildAt(1)));
			View first = rows.getChildAt(1);
			// Showing the picture rebuilt the rows, which took the focus from them.
			pick(a, picture(a.getLocalClassName() + "2.png"));
			TestServer.idleUntil(() -> rows.getChildCount() == 3 && shown(rows.getChildAt(2)));
			// The first picture's row is still at index 1, so the second one was added after it,
			// at the end.
			assertEquals(first, rows.getChildAt(1));
		}
	}

	@Test
	public void aWideReplyPictureKeepsItsShape() throws Exception {
		ReplyPost a = start(ReplyPost.class, "tid", Forum.addThread("79", "1", "someone", "有问题", "1", "正文"));
		// Written straight into external storage and picked, with no download involved.
		File wide = new File(Environment.getExternalStorageDirectory(), "wide.png");
		Files.write(wide.toPath(), png(0x44AA66, 200, 100));
		pick(a, wide);
		ScaleImageView image = ((LinearLayout) a.findViewById(R.id.ll_content)).getChildAt(1).findViewById(R.id.image);
		image.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// Measured right after the pick; the row's image must keep 2:1, so a measured width of 400
		// gives a height of 200±1.
		assertEquals(image.getMeasuredWidth() / 2.0, image.getMeasuredHeight(), 1);
	}

	@Test
	public void refusesEmptyTitleCategoryOrBody() throws Exception {
		PublishPost a = start(PublishPost.class, "gid", "77");
		// Refusals come in a fixed order: title, then category, then content.
		a.findViewById(R.id.bt_send).performClick();
		assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.et_blog_title)).setText("标题");
		a.findViewById(R.id.bt_send).performClick();
		assertEquals("请选择分类", ShadowToast.getTextOfLatestToast());
		// Row 3, "分享", so only the missing content remains.
		category(a, 3);
		a.findViewById(R.id.bt_send).performClick();
		assertEquals("请添加内容", ShadowToast.getTextOfLatestToast());

		String tid = Forum.addThread("77", "1", "someone", "有问题", "1", "正文");
		// A reply has no title or category, so the only refusal is for empty content.
		ReplyPost r = start(ReplyPost.class, "tid", tid);
		r.findViewById(R.id.bt_send).performClick();
		assertEquals("请添加内容", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing() || r.isFinishing());
		// Only the thread added at 960 is there; the refused send stored nothing.
		assertEquals(1, Forum.threads("77").size());
		assertTrue(Forum.posts(tid).isEmpty());
	}

	private LoginInfo login() {
		// Numbered names, such as forum1 and forum2, keep accounts apart within a run.
		return TestServer.logIn(Accounts.add("forum" + (++users), "pw"));
	}

	private static <T extends Activity> T start(Class<T> screen, String key, String value) {
		// Gives the intent its component and a single extra, which is all these screens are
		// started with here.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(key, value);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Opens the category list as tv_blog_kind does, taps row index there and hands its result back; returns the list's intent. */
	private static Intent category(Activity a, int index) {
		a.findViewById(R.id.tv_blog_kind).performClick();
		// The category list is started for a result with request code 34, which the screen expects
		// back.
		ShadowActivity.IntentForResult list = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(34, list.requestCode);
		PublishListView chooser = Robolectric.buildActivity(PublishListView.class, list.intent).setup().get();
		assertEquals("帖子分类", text(chooser, R.id.tv_list_title));
		ListView rows = chooser.findViewById(R.id.lv_listView);
		// Taps a real row view from the adapter, not null, at the same index used for position and
		// id.
		rows.performItemClick(rows.getAdapter().getView(index, null, rows), index, index);
		assertTrue(chooser.isFinishing());
		// Hands back whatever result code and intent the list set, not a fixed RESULT_OK.
		shadowOf(a).receiveResult(list.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		return list.intent;
	}

	/** Opens the picker as bt_pic does and hands back its result as BlogPhotoAlbum gives it. */
	private static void pick(Activity a, File file) {
		a.findViewById(R.id.bt_pic).performClick();
		ShadowActivity.IntentForResult album = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(BlogPhotoAlbum.class.getName(), album.intent.getComponent().getClassName());
		// The album is started with request code 1.
		assertEquals(1, album.requestCode);
		ImageItem item = new ImageItem();
		item.setPhotoPath(file.getAbsolutePath());
		BlogAdapter.mSelectedImage.add(item);
		shadowOf(a).receiveResult(album.intent, Activity.RESULT_OK, new Intent());
	}

	/** Down and up, as a gesture back sends them: both reach the screen before a dialog it opens has the focus. */
	private static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static boolean shown(View row) {
		// True once the row's picture has a decoded bitmap.
		return ((ScaleImageView) row.findViewById(R.id.image)).getBitmap() != null;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String[] texts(String... texts) {
		// Lets call sites list the expected texts inline, next to the varargs pictures.
		return texts;
	}

	/** Checks that body is texts[0], a picture tag, texts[1], ... with the tags' files holding pics; returns their URLs. */
	private static List<String> assertBody(String body, String[] texts, byte[]... pics) {
		// Texts are quoted, so their characters match as written; between each pair comes IMG's
		// pattern with its URL group.
		StringBuilder re = new StringBuilder(Pattern.quote(texts[0]));
		for (int i = 1; i < texts.length; i++)
			re.append(IMG.pattern()).append(Pattern.quote(texts[i]));
		// For texts("开头", "结尾") the pattern is the quoted 开头, one tag and the quoted 结尾, giving
		// one group.
		Matcher m = Pattern.compile(re.toString()).matcher(body);
		assertTrue(body, m.matches());
		List<String> urls = new ArrayList<String>();
		// Group i is the i-th tag, so pics must list one byte array per tag, in body order.
		for (int i = 1; i <= m.groupCount(); i++) {
			assertArrayEquals(pics[i - 1], Backend.file(m.group(i)));
			urls.add(m.group(i));
		}
		return urls;
	}

	private static File picture(String name) throws Exception {
		// Each name is a separate file in the external storage root; every such picture has the
		// same colour.
		File file = new File(Environment.getExternalStorageDirectory(), name);
		Files.write(file.toPath(), png(0x44AA66));
		return file;
	}

	private static byte[] png(int rgb) throws Exception {
		// 40×30 unless a size is given.
		return png(rgb, 40, 30);
	}

	private static byte[] png(int rgb, int w, int h) throws Exception {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// Fills every pixel with rgb, so different colours give different files to compare.
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}

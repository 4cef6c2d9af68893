/*
 * The design-work screens as Browser opens them, with the backend stand-in: choosing a kind
 * (PublishWorkChoice), publishing a work (PublishWork, its pickers run through PublishListView),
 * picking the place (WorkLocalCity, home and abroad), editing a work (EditWork, also saved on a
 * second try and loaded without proj_type), the discard question, and the refusals of the form.
 */
package com.dranemex.web.works;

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
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import backend.Accounts;
import backend.Backend;
import backend.Works;

import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.TestServer;
import com.dranemex.web.entity.ImageItem;
import com.dranemex.web.entity.PersonHeader;
import com.dranemex.web.photo.DevicePictures;
import com.dranemex.web.ui.EditWork;
import com.dranemex.web.ui.PublishListView;
import com.dranemex.web.ui.PublishWork;
import com.dranemex.web.ui.PublishWorkChoice;
import com.dranemex.web.ui.WorkLocalCity;
import com.dranemex.web.util.Dialogs;
import com.zhy.imageloader.BlogAdapter;
import com.zhy.imageloader.BlogPhotoAlbum;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(TestServer.Runner.class)
public class WorksTest {

	/**
	 * Static, so it keeps counting across the fresh instance JUnit makes for each test, and each
	 * test logs in as a new account.
	 */
	private static int users;
	private String uid;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		// Pictures are written under the external storage directory, which must report as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// What Splash gives Dialogs at start.
		Dialogs.setDialogLayoutId(new ArrayList<Integer>(
				Arrays.asList(R.layout.dialog_r_okcancel, R.id.dialog_title, R.id.dialog_message, R.id.ok, R.id.cancel)));
		uid = TestServer.logIn(Accounts.add("works" + (++users), "pw")).getUid();
		PersonHeader header = new PersonHeader();
		header.setRealName("王设计");
		// publishWork expects this real name as the stored designperson.
		ApplicationEx.getInstance().getUserInfo().setPersonHeader(header);
	}

	@Test
	public void chooseKind() {
		PublishWorkChoice c = Robolectric.buildActivity(PublishWorkChoice.class).setup().get();
		int[] buttons = { R.id.iv_work_choice_zhuzhai, R.id.iv_work_choice_gongzuhang, R.id.iv_work_choice_jianzhu, R.id.iv_work_choice_yuanlin };
		String[][] kinds = { { "住宅装修", "202010" }, { "公共装修", "2" }, { "建筑设计", "1" }, { "园林景观", "3" } };
		IntentForResult next = null;
		for (int i = 0; i < buttons.length; i++) {
			// Each button must start PublishWork with request code 100 and the kind's name and id
			// as extras.
			c.findViewById(buttons[i]).performClick();
			next = next(c, PublishWork.class, 100);
			assertEquals(kinds[i][0], next.intent.getStringExtra("type"));
			assertEquals(kinds[i][1], next.intent.getStringExtra("id"));
		}
		// Only the last start is answered. A cancelled publish leaves the chooser open to pick
		// again.
		shadowOf(c).receiveResult(next.intent, Activity.RESULT_CANCELED, null);
		assertFalse(c.isFinishing());
		c.findViewById(R.id.iv_work_choice_jianzhu).performClick();
		// An OK from PublishWork closes the chooser and passes OK on to its own caller.
		shadowOf(c).receiveResult(next(c, PublishWork.class, 100).intent, Activity.RESULT_OK, null);
		assertTrue(c.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
	}

	@Test
	public void publishWork() throws Exception {
		PublishWork a = publish("2");
		File[] pics = { picture("w1.jpg"), picture("w2.jpg") };
		pick(a, pics);
		caption(a, 0, "大堂");
		caption(a, 1, "客房");
		type(a, R.id.et_workTitle, "海滨酒店");
		type(a, R.id.et_workIntro, "面朝大海");
		place(a, new Intent().putExtra("inout", "1").putExtra("cityName", "上海 徐汇区"));
		a.findViewById(R.id.rl_workClass).performClick();
		// The category picker is PublishListView, opened with request code and flag 20.
		PublishListView list = open(a, 20);
		assertEquals("工程分类", text(list, R.id.tv_list_title));
		ListView rows = list.findViewById(R.id.lv_listView);
		// Categories come from the backend, so the list fills asynchronously.
		TestServer.idleUntil(() -> rows.getAdapter().getCount() > 0);
		assertEquals(Arrays.asList("办公空间", "酒店设计", "餐饮空间", "商业空间"), items(rows));
		choose(a, list, 1);
		assertEquals("酒店设计", text(a, R.id.tv_workClass));
		type(a, R.id.et_work_style, "现代");
		type(a, R.id.et_money, "120");
		type(a, R.id.et_area, "3000");
		// The caption typed before the place and category pickers ran is still in its row.
		assertEquals("大堂", ((EditText) row(a, 0).findViewById(R.id.et_describe)).getText().toString());
		submit(a);

		assertEquals("作品发布成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Works.Work w = Works.of(uid).get(0);
		// Compares as a Map, so entry order does not matter. projectbuild comes from et_money and
		// scaleindex from et_area. proj_design and proj_type are stored without being set on
		// screen, and designperson comes from the profile set in setUp.
		assertEquals(map("subject", "海滨酒店", "message", "面朝大海", "wtype", "2", "ptype", "202030", "residecity", "上海 徐汇区", "inout", "1",
				"proj_design", "", "designperson", "王设计", "unit", "平方米", "scaleindex", "3000", "design_stylename", "现代",
				"proj_type", "1", "projectbuild", "120"), w.fields);
		assertPics(w, new String[] { "大堂", "客房" }, pics);
	}

	@Test
	public void publishIndoorWorkAbroad() throws Exception {
		PublishWork a = publish("202010");
		// For kind 202010 the category row is hidden, so no category is chosen here.
		assertEquals(View.GONE, a.findViewById(R.id.rl_workClass).getVisibility());
		File pic = picture("w3.jpg");
		pick(a, pic);
		type(a, R.id.et_workTitle, "东京公寓");
		type(a, R.id.et_workIntro, "小户型");
		place(a, new Intent().putExtra("inout", "2").putExtra("countryName", "日本"));
		a.findViewById(R.id.tv_work_style).performClick();
		PublishListView styles = open(a, 32);
		assertEquals("中式", items(styles.findViewById(R.id.lv_listView)).get(2));
		choose(a, styles, 2);
		// Each picture row of an indoor work has its own room-class picker; it opens with request
		// 33 and the row's index as indoorIndex.
		row(a, 0).findViewById(R.id.tv_indoor_class).performClick();
		PublishListView kinds = open(a, 33);
		assertEquals(0, kinds.getIntent().getIntExtra("indoorIndex", -1));
		choose(a, kinds, 6);
		assertEquals("书房", ((TextView) row(a, 0).findViewById(R.id.tv_indoor_class)).getText().toString());
		submit(a);

		Works.Work w = Works.of(uid).get(0);
		assertEquals("2", w.fields.get("wtype"));
		assertEquals("202010", w.fields.get("ptype"));
		assertEquals("中式", w.fields.get("design_stylename"));
		// For a work abroad (inout 2), the country name fills ocountry, ocity and residecity.
		assertEquals(Arrays.asList("2", "日本", "日本", "日本"),
				Arrays.asList(w.fields.get("inout"), w.fields.get("ocountry"), w.fields.get("ocity"), w.fields.get("residecity")));
		// The room class chosen for the row becomes the picture's stored title; no caption is
		// typed.
		assertPics(w, new String[] { "书房" }, pic);
	}

	@Test
	public void pickThePlace() throws Exception {
		PublishWork a = publish("1");
		a.findViewById(R.id.ll_city).performClick();
		WorkLocalCity place = open(a, WorkLocalCity.class, 19);
		// countryIndex 0 is the home tab, which is what a first open shows.
		assertEquals(0, place.getIntent().getIntExtra("countryIndex", -1));
		place.findViewById(R.id.tv_china).performClick();
		PublishListView list = open(place, 19);
		ListView rows = list.findViewById(R.id.lv_listView);
		// The first list is the R.array.city resource, taken as is.
		assertEquals(Arrays.asList(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.city)), items(rows));
		rows.performItemClick(null, 0, 0);
		rows.performItemClick(null, 1, 1); // a tap before the cities come is not taken as the second pick
		assertFalse(list.isFinishing());
		// Picking a province loads its districts from the backend, replacing the rows.
		TestServer.idleUntil(() -> "东城区".equals(rows.getAdapter().getItem(0)));
		assertEquals(Arrays.asList("东城区", "西城区", "朝阳区", "海淀区"), items(rows));
		rows.performItemClick(null, 3, 3);
		// Each picker's result goes one level up: the list to the place screen, then the place
		// screen to PublishWork.
		back(place, list);
		back(a, place);
		assertEquals("北京 海淀区", text(a, R.id.tv_city));

		a.findViewById(R.id.ll_city).performClick();
		place = open(a, WorkLocalCity.class, 19);
		place.findViewById(R.id.tv_abroad).performClick();
		list = open(place, 35);
		assertEquals("所在地", text(list, R.id.tv_list_title));
		int japan = items(list.findViewById(R.id.lv_listView)).indexOf("日本");
		((ListView) list.findViewById(R.id.lv_listView)).performItemClick(null, japan, japan);
		back(place, list);
		back(a, place);
		assertEquals("日本", text(a, R.id.tv_city));
		a.findViewById(R.id.ll_city).performClick();
		// After a foreign place, the place screen opens on countryIndex 1, the abroad tab.
		assertEquals(1, next(a, WorkLocalCity.class, 19).intent.getIntExtra("countryIndex", -1));
	}

	@Test
	public void editWork() throws Exception {
		String kept = Backend.storeFile("k.jpg", Files.readAllBytes(picture("k.jpg").toPath()));
		String dropped = Backend.storeFile("d.jpg", Files.readAllBytes(picture("d.jpg").toPath()));
		// The work starts with two stored pictures, each given as [file url, caption].
		String worksid = Works.add(uid, map("subject", "旧作品", "message", "旧介绍", "wtype", "2", "ptype", "202020", "residecity", "北京 东城区",
				"inout", "1", "designperson", "李四", "design_stylename", "简约", "scaleindex", "80", "projectbuild", "50", "proj_type", "2"),
				new String[] { kept, "前台" }, new String[] { dropped, "会议室" });
		EditWork e = Robolectric.buildActivity(EditWork.class,
				new Intent(RuntimeEnvironment.getApplication(), EditWork.class).putExtra("worksid", worksid)).setup().get();
		LinearLayout rows = e.findViewById(R.id.ll_uploadImag);
		TestServer.idleUntil(() -> rows.getChildCount() == 2);
		assertEquals("旧作品", text(e, R.id.et_workTitle));
		// The category name shown is looked up from the stored ptype 202020.
		assertEquals("办公空间", text(e, R.id.tv_workClass));
		assertEquals("北京 东城区", text(e, R.id.tv_city));
		assertEquals("李四", text(e, R.id.et_designer));
		// proj_type 2 shows as the plan box being checked.
		assertTrue(((CheckBox) e.findViewById(R.id.cb_plan)).isChecked());
		assertEquals("会议室", ((EditText) row(e, 1).findViewById(R.id.et_describe)).getText().toString());

		// Removing row 1 drops the second stored picture, so the added picture takes its row.
		row(e, 1).findViewById(R.id.iv_remove).performClick();
		File added = picture("n.jpg");
		pick(e, added);
		caption(e, 1, "茶水间");
		type(e, R.id.et_workTitle, "新作品");
		e.findViewById(R.id.rl_workClass).performClick();
		PublishListView list = open(e, 20);
		TestServer.idleUntil(() -> ((ListView) list.findViewById(R.id.lv_listView)).getAdapter().getCount() > 0);
		choose(e, list, 3);
		submit(e);

		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		Works.Work w = Works.get(worksid);
		// Still one work, so saving updated it rather than adding a copy.
		assertEquals(1, Works.of(uid).size());
		assertEquals("新作品", w.fields.get("subject"));
		assertEquals("202050", w.fields.get("ptype"));
		assertEquals("2", w.fields.get("proj_type"));
		assertEquals("李四", w.fields.get("designperson"));
		// The kept picture keeps its url, so it is not uploaded again.
		assertEquals(kept, w.pics.get(0)[0]);
		assertEquals("前台", w.pics.get(0)[1]);
		assertEquals("茶水间", w.pics.get(1)[1]);
		// The added picture gets a new url, whose file holds the new bytes.
		assertNotEquals(dropped, w.pics.get(1)[0]);
		assertArrayEquals(Files.readAllBytes(added.toPath()), Backend.file(w.pics.get(1)[0]));
		assertEquals(2, w.pics.size());
	}

	@Test
	public void editWorkSavedOnTheSecondTry() throws Exception {
		String kept = Backend.storeFile("s.jpg", Files.readAllBytes(picture("s.jpg").toPath()));
		// The category no longer belongs to the kind: the server refuses the first save.
		String worksid = Works.add(uid, map("subject", "旧作品", "message", "旧介绍", "wtype", "1", "ptype", "202020", "residecity", "北京 东城区",
				"proj_type", "1"), new String[] { kept, "前台" });
		// edit returns only once the stored picture's row is shown.
		EditWork e = edit(worksid);
		e.findViewById(R.id.tv_submit).performClick();
		// The refusal comes back as a toast, and the screen stays open for another try.
		TestServer.idleUntil(() -> "工程分类不存在".equals(ShadowToast.getTextOfLatestToast()));
		e.findViewById(R.id.rl_workClass).performClick();
		PublishListView list = open(e, 20);
		TestServer.idleUntil(() -> ((ListView) list.findViewById(R.id.lv_listView)).getAdapter().getCount() > 0);
		choose(e, list, 0);
		submit(e);

		Works.Work w = Works.get(worksid);
		// The stored work now has the category chosen at index 0, and its picture is unchanged.
		assertEquals("101010", w.fields.get("ptype"));
		assertEquals(1, w.pics.size());
		assertEquals(kept, w.pics.get(0)[0]);
	}

	@Test
	public void editWorkWithoutProjType() throws Exception {
		String kept = Backend.storeFile("p.jpg", Files.readAllBytes(picture("p.jpg").toPath()));
		EditWork e = edit(Works.add(uid, map("subject", "旧作品", "wtype", "2", "ptype", "202020"), new String[] { kept, "前台" }));
		// With no proj_type stored, the photo box is the one checked.
		assertTrue(((CheckBox) e.findViewById(R.id.cb_photo)).isChecked());
		assertFalse(((CheckBox) e.findViewById(R.id.cb_plan)).isChecked());
	}

	@Test
	public void backKeyAsksBeforeLeavingAnEditedWork() throws Exception {
		String kept = Backend.storeFile("b.jpg", Files.readAllBytes(picture("b.jpg").toPath()));
		EditWork e = edit(Works.add(uid, map("subject", "旧作品", "wtype", "2", "ptype", "202020", "proj_type", "1"), new String[] { kept, "前台" }));
		// The work was only loaded, with nothing changed, and back still shows the prompt instead
		// of closing.
		e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(e.isFinishing());
	}

	@Test
	public void leavingWithChangesAsks() {
		PublishWork untouched = publish("3");
		// With nothing typed, a single key-down closes PublishWork without a prompt.
		untouched.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(untouched.isFinishing());

		PublishWork a = publish("3");
		type(a, R.id.et_workTitle, "写了一半");
		a.findViewById(R.id.tv_back).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("要放弃编辑的内容吗？", ((TextView) ask.findViewById(R.id.dialog_message)).getText().toString());
		// In this dialog ok is the 取消 button: it closes the dialog and keeps the form.
		ask.findViewById(R.id.ok).performClick(); // 取消
		assertFalse(ask.isShowing());
		assertFalse(a.isFinishing());
		// down and up, as a gesture back sends them before the dialog has the focus
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(a.isFinishing());
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick(); // 放弃
		assertTrue(a.isFinishing());
		// Nothing was submitted, so discarding leaves no work stored.
		assertTrue(Works.of(uid).isEmpty());
	}

	@Test
	public void sendsEachPictureOnceAfterARefusedPublish() throws Exception {
		File[] pics = { picture("t1.jpg"), picture("t2.jpg") };
		PublishWork a = filled(pics);
		// Backend.on returns the handler it replaces, so the finally block can put the normal one
		// back for the second submit and later tests.
		Backend.Handler add = Backend.on("addWorksForMobile", req -> Backend.fail(9, "系统繁忙"));
		try {
			a.findViewById(R.id.tv_submit).performClick();
			TestServer.idleUntil(() -> "系统繁忙".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			Backend.on("addWorksForMobile", add);
		}
		submit(a);
		// Exactly two stored pictures, each matching its file, after one refused and one accepted
		// publish. The titles are empty because no captions were typed.
		assertPics(Works.of(uid).get(0), new String[] { "", "" }, pics);
	}

	@Test
	public void anUploadAnsweredWithAPageFailsThatPicture() throws Exception {
		PublishWork a = filled(picture("p1.jpg"));
		// The upload gets an HTML error page instead of the expected reply.
		Backend.Handler upload = Backend.on("uploadImgForEdit.php", req -> "<html><body>502 Bad Gateway</body></html>");
		try {
			a.findViewById(R.id.tv_submit).performClick();
			TestServer.idleUntil(() -> "图片上传不成功,请重试".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			Backend.on("uploadImgForEdit.php", upload);
		}
		// The failed upload must close the progress dialog and leave the form open with nothing
		// stored.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(a.isFinishing());
		assertTrue(Works.of(uid).isEmpty());
	}

	@Test
	public void refusesNoPictureTitleCityOrCategory() throws Exception {
		// Each submit is refused for the first empty field, in this order: picture, title, place,
		// category. The intro is never typed and is not checked.
		PublishWork a = publish("3");
		a.findViewById(R.id.tv_submit).performClick();
		assertEquals("你还没有增加图片", ShadowToast.getTextOfLatestToast());
		pick(a, picture("r.jpg"));
		a.findViewById(R.id.tv_submit).performClick();
		assertEquals("作品名称不能为空", ShadowToast.getTextOfLatestToast());
		type(a, R.id.et_workTitle, "花园");
		a.findViewById(R.id.tv_submit).performClick();
		assertEquals("所在地不能为空", ShadowToast.getTextOfLatestToast());
		place(a, new Intent().putExtra("inout", "1").putExtra("cityName", "天津 和平区"));
		a.findViewById(R.id.tv_submit).performClick();
		assertEquals("工程分类不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// No submit reached the point of showing a progress dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(Works.of(uid).isEmpty());
	}

	/** PublishWork as PublishWorkChoice starts it for the kind with this id. */
	private static PublishWork publish(String id) {
		// The kind name is the same for every id here; only id decides the kind's fields.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublishWork.class).putExtra("type", "作品").putExtra("id", id);
		return Robolectric.buildActivity(PublishWork.class, intent).setup().get();
	}

	/** EditWork on this work, once its pictures are shown. */
	private static EditWork edit(String worksid) throws InterruptedException {
		EditWork e = Robolectric.buildActivity(EditWork.class,
				new Intent(RuntimeEnvironment.getApplication(), EditWork.class).putExtra("worksid", worksid)).setup().get();
		LinearLayout rows = e.findViewById(R.id.ll_uploadImag);
		// Waits until the screen shows one row for each picture the backend holds for this work.
		TestServer.idleUntil(() -> rows.getChildCount() == Works.get(worksid).pics.size());
		return e;
	}

	/** A landscape work with these pictures and every field submit asks for. */
	private static PublishWork filled(File... pics) throws Exception {
		// Kind 3 is used, and it needs a category, so the first one is chosen once the list loads.
		PublishWork a = publish("3");
		pick(a, pics);
		type(a, R.id.et_workTitle, "庭院");
		type(a, R.id.et_workIntro, "小庭院");
		place(a, new Intent().putExtra("inout", "1").putExtra("cityName", "天津 和平区"));
		a.findViewById(R.id.rl_workClass).performClick();
		PublishListView list = open(a, 20);
		TestServer.idleUntil(() -> ((ListView) list.findViewById(R.id.lv_listView)).getAdapter().getCount() > 0);
		choose(a, list, 0);
		return a;
	}

	private static IntentForResult next(Activity a, Class<?> screen, int requestCode) {
		// Returns the oldest start not yet taken, so starts are consumed in the order the screen
		// made them.
		IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(screen.getName(), next.intent.getComponent().getClassName());
		assertEquals(requestCode, next.requestCode);
		return next;
	}

	private static <T extends Activity> T open(Activity a, Class<T> screen, int requestCode) {
		// The picker is built from the very intent that started it, so it sees the same extras.
		return Robolectric.buildActivity(screen, next(a, screen, requestCode).intent).setup().get();
	}

	/** The PublishListView a opened with request code and flag requestCode. */
	private static PublishListView open(Activity a, int requestCode) {
		PublishListView list = open(a, PublishListView.class, requestCode);
		// PublishListView reads its mode from the flag extra, which these screens set equal to the
		// request code.
		assertEquals(requestCode, list.getIntent().getIntExtra("flag", 0));
		return list;
	}

	/** Opens the place picker as ll_city does and hands back its result as WorkLocalCity gives it. */
	private static void place(Activity a, Intent result) {
		a.findViewById(R.id.ll_city).performClick();
		// WorkLocalCity is never built; the given intent stands as its result.
		shadowOf(a).receiveResult(next(a, WorkLocalCity.class, 19).intent, Activity.RESULT_OK, result);
	}

	/** Taps row index of the list and hands its result to a. */
	private static void choose(Activity a, PublishListView list, int index) {
		((ListView) list.findViewById(R.id.lv_listView)).performItemClick(null, index, index);
		back(a, list);
	}

	/** Hands the finished screen's result to the one that started it. */
	private static void back(Activity a, Activity done) {
		assertTrue(done.isFinishing());
		// receiveResult finds the request code by the intent that started done, so done's own
		// intent is passed back.
		shadowOf(a).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	/** Opens the picker as iv_add_img does and hands back its result as BlogPhotoAlbum gives it. */
	private static void pick(Activity a, File... files) {
		// Only the album start is checked; the album is never built.
		a.findViewById(R.id.iv_add_img).performClick();
		IntentForResult album = next(a, BlogPhotoAlbum.class, 1);
		for (File f : files) {
			ImageItem item = new ImageItem();
			item.setPhotoPath(f.getAbsolutePath());
			// The screen reads the picks from this shared selection list, since the result intent
			// below is empty.
			BlogAdapter.mSelectedImage.add(item);
		}
		shadowOf(a).receiveResult(album.intent, Activity.RESULT_OK, new Intent());
	}

	private static void submit(Activity a) throws InterruptedException {
		a.findViewById(R.id.tv_submit).performClick();
		TestServer.idleUntil(a::isFinishing);
		// The latest toast is the failure message, so a server refusal shows in the test output.
		assertTrue(ShadowToast.getTextOfLatestToast(), a.isFinishing());
	}

	private static void assertPics(Works.Work w, String[] titles, File... files) throws Exception {
		assertEquals(files.length, w.pics.size());
		for (int i = 0; i < files.length; i++) {
			// Each stored picture is [url, title]; Backend.file(url) gives the stored bytes.
			assertEquals(titles[i], w.pics.get(i)[1]);
			assertArrayEquals(Files.readAllBytes(files[i].toPath()), Backend.file(w.pics.get(i)[0]));
		}
	}

	/**
	 * Row i of the picture list, in the order the pictures were added.
	 */
	private static View row(Activity a, int i) {
		return ((LinearLayout) a.findViewById(R.id.ll_uploadImag)).getChildAt(i);
	}

	private static void caption(Activity a, int i, String text) {
		((EditText) row(a, i).findViewById(R.id.et_describe)).setText(text);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static List<Object> items(ListView list) {
		List<Object> out = new ArrayList<Object>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(list.getAdapter().getItem(i));
		return out;
	}

	/**
	 * Reads keys and values in pairs, in order; an odd count fails at kv[i + 1]. LinkedHashMap
	 * keeps insertion order.
	 */
	private static Map<String, String> map(String... kv) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	private static File picture(String name) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "works/" + name);
		// The width depends on the first letter of the name: "w1.jpg" starts with 'w' (119), and
		// 119 % 7 = 0, so 40 x 30; "n.jpg" (110 % 7 = 5) is 45 x 30.
		DevicePictures.jpeg(file, 40 + name.charAt(0) % 7, 30);
		return file;
	}
}

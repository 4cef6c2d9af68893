/*
 * Setting as Browser's zlw://setting link opens it: the cache size and clearing, FeedBack (the
 * text stored by the stand-in; an empty one refused), About with the installed version, and the
 * page reports to StatService on resume and pause.
 */
package com.dranemex.web.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import backend.Settings;

import com.baidu.mobstat.StatService;
import com.dranemex.web.R;
import com.dranemex.web.TestServer;
import com.dranemex.web.ui.About;
import com.dranemex.web.ui.FeedBack;
import com.dranemex.web.ui.Setting;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(TestServer.Runner.class)
public class SettingTest {

	@Before
	public void setUp() throws Exception {
		TestServer.start();
	}

	@Test
	public void showsAndClearsTheCacheAndReportsResumeAndPause() throws Exception {
		// The app's data directory is the parent of its files directory; the database and page
		// cache are placed under it.
		File data = RuntimeEnvironment.getApplication().getFilesDir().getParentFile();
		File db = new File(data, "databases/web.db"), cached = new File(data, "cache/page/p.html");
		cached.getParentFile().mkdirs();
		db.getParentFile().mkdirs();
		// 3072 + 2048 bytes is 5120 bytes, which the screen shows as "5KB".
		Files.write(db.toPath(), new byte[3072]);
		Files.write(cached.toPath(), new byte[2048]);

		// Cleared first so the resume and pause checks see only this activity's reports.
		StatService.events.clear();
		ActivityController<Setting> controller = Robolectric.buildActivity(Setting.class).setup();
		Setting setting = controller.get();
		TextView size = (TextView) setting.findViewById(R.id.tv_cache_size);
		assertEquals("5KB", size.getText().toString());
		setting.findViewById(R.id.rl_cache).performClick();
		// Clearing is waited for by running the looper, since the size label may update after the
		// click returns.
		Steps.until(() -> "0KB".equals(size.getText().toString()));
		assertFalse(db.exists() || cached.exists());
		// The confirmation toast uses a custom view holding an image.
		assertTrue(ShadowToast.getLatestToast().getView().findViewById(R.id.imageView1) != null);

		// setup() has already resumed the activity, so after this pause both reports must be
		// present.
		controller.pause();
		assertTrue(StatService.events.contains("onResume " + Setting.class.getName()));
		assertTrue(StatService.events.contains("onPause " + Setting.class.getName()));
	}

	@Test
	public void feedbackIsStoredAndAnEmptyOneRefused() throws Exception {
		String uid = Steps.signIn(Steps.name("feed"), "pw-feed");
		Setting setting = Steps.open(Setting.class);
		setting.findViewById(R.id.rl_feed).performClick();
		FeedBack feedback = Steps.open(Steps.next());

		// Sending with no text shows a toast and keeps the screen open.
		feedback.findViewById(R.id.send).performClick();
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());

		// The stored list's size before sending is the index the new opinion should land at.
		int before = Settings.opinions.size();
		((EditText) feedback.findViewById(R.id.input)).setText("页面加载太慢");
		feedback.findViewById(R.id.send).performClick();
		Steps.until(feedback::isFinishing);
		assertTrue(feedback.isFinishing());
		Map<String, Object> opinion = Settings.opinions.get(before);
		assertEquals(uid, opinion.get("uid"));
		assertEquals("页面加载太慢", opinion.get("message"));
	}

	@Test
	public void aboutShowsTheInstalledVersion() throws Exception {
		Setting setting = Steps.open(Setting.class);
		setting.findViewById(R.id.rl_about).performClick();
		Intent intent = Steps.next();
		assertEquals(About.class.getName(), intent.getComponent().getClassName());
		About about = Steps.open(intent);
		// The About screen shows the installed version name after a fixed label.
		assertEquals("当前版本：1.3", ((TextView) about.findViewById(R.id.tv_version_name)).getText().toString());
	}
}

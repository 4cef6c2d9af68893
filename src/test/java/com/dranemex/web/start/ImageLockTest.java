/*
 * The gesture lock, started as a host would start it after a login (nothing in the app does): two
 * matching drawings of at least four points set it and open Browser on the user's page, fewer points
 * or two different drawings are refused; with one set, a match opens that page, each miss counts
 * down the chances and the last one opens Login; forget and change clear it and open Login.
 */
package com.dranemex.web.start;

import com.dranemex.web.TestServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.dranemex.web.R;
import com.dranemex.web.ui.Browser;
import com.dranemex.web.ui.ImageLock;
import com.dranemex.web.ui.Login;
import com.dranemex.web.util.MD5;
import com.dranemex.web.util.SharedPregerencesUtils;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.dranemex.web.view.SudokoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(TestServer.Runner.class)
public class ImageLockTest {

	/**
	 * Application context used to read the shared preferences the lock writes and the base url
	 * string.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each test starts with the server up.
		TestServer.start();
	}

	/** The next activity is Browser, and it loads the page of the user with this uid. */
	private void opensHomeOf(String uid) throws Exception {
		// Takes the next activity the app started and fails unless it is Browser loading the
		// user's page, which is the url string plus "u" plus the uid; uid "7" gives that url
		// followed by "u7".
		Intent main = Steps.next();
		assertEquals(Browser.class.getName(), main.getComponent().getClassName());
		Browser browser = Steps.open(main);
		PullToRefreshWebView page = (PullToRefreshWebView) browser.findViewById(R.id.browser);
		assertEquals(app.getString(R.string.url) + "u" + uid, shadowOf(page.getRefreshableView()).getLastLoadedUrl());
	}

	/** Drags a finger over the given points (0-8, row by row) of the lock's pad. */
	private static void draw(ImageLock lock, int... points) {
		// The pad's touch area is the largest centred square; point p sits in column p % 3 and row
		// p / 3, touched at its cell centre, so point 5 is pressed at left + 2.5 cells, top + 1.5
		// cells.
		SudokoView pad = (SudokoView) lock.findViewById(R.id.imageLock);
		float size = Math.min(pad.getWidth(), pad.getHeight()), cell = size / 3;
		float left = (pad.getWidth() - size) / 2, top = (pad.getHeight() - size) / 2;
		long t = SystemClock.uptimeMillis();
		// The loop runs one step past the last point: step 0 is DOWN on the first point, the
		// middle steps are MOVEs, and the extra step is UP on the clamped last point, so every
		// drawing ends with a lift.
		for (int i = 0; i <= points.length; i++) {
			int p = points[Math.min(i, points.length - 1)];
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t, action, left + (p % 3 + 0.5f) * cell, top + (p / 3 + 0.5f) * cell, 0));
		}
	}

	private static String hint(ImageLock lock) {
		return ((TextView) lock.findViewById(R.id.tv_hint)).getText().toString();
	}

	/**
	 * Two identical drawings set the lock; the Browser start they cause is consumed here so later
	 * checks see only newer activities.
	 */
	private void setLock(int... points) throws Exception {
		ImageLock lock = Steps.open(ImageLock.class);
		draw(lock, points);
		draw(lock, points);
		assertEquals(Browser.class.getName(), Steps.next().getComponent().getClassName());
	}

	@Test
	public void setUpNeedsTwoMatchingDrawingsOfFourPoints() throws Exception {
		String uid = Steps.signIn(Steps.name("lock"), "pw-lock");
		ImageLock lock = Steps.open(ImageLock.class);
		// Three points are too few and are refused before any second drawing is asked for.
		draw(lock, 0, 1, 2);
		assertEquals("至少连接4个点，请重试", hint(lock));
		draw(lock, 0, 1, 2, 5);
		assertEquals("再绘制一次设置密码图形", hint(lock));
		draw(lock, 0, 1, 2, 4);
		assertEquals("两次图形密码不一致", hint(lock));
		// After two different drawings nothing is stored; the lock key still reads as empty.
		assertEquals("", SharedPregerencesUtils.getString(app, "lockString"));

		draw(lock, 0, 3, 6, 7);
		draw(lock, 0, 3, 6, 7);
		// The stored value is MD5 applied to the MD5 hex of the point digits "0367", taken from
		// index 8 on.
		assertEquals(MD5.hexdigest(MD5.hexdigest("0367").substring(8)), SharedPregerencesUtils.getString(app, "lockString"));
		opensHomeOf(uid);
		assertTrue(lock.isFinishing());
	}

	@Test
	public void unlockOpensBrowserAndTheLastMissOpensLogin() throws Exception {
		String uid = Steps.signIn(Steps.name("lock"), "pw-lock");
		setLock(4, 5, 8, 7);
		ImageLock lock = Steps.open(ImageLock.class);
		draw(lock, 4, 5, 8, 7);
		opensHomeOf(uid);

		// Set to true so the test can see the last miss clear it.
		SharedPregerencesUtils.putBoolean(app, "autologin", true);
		lock = Steps.open(ImageLock.class);
		draw(lock, 0, 1);
		// Two-point drawings count as misses; the hint after the first one reports the chances
		// left.
		assertEquals("你还有3次解锁机会", hint(lock));
		draw(lock, 0, 1);
		draw(lock, 0, 1);
		// After three misses nothing has been started yet; the fourth is the last chance and opens
		// Login.
		assertNull(shadowOf(lock).getNextStartedActivity());
		draw(lock, 0, 1);
		assertEquals(Login.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", SharedPregerencesUtils.getString(app, "lockString"));
		// The default is true, so a false reading means autologin was stored as false.
		assertFalse(SharedPregerencesUtils.getBoolean(app, "autologin", true));
	}

	@Test
	public void forgetAndChangeClearTheLockAndOpenLogin() throws Exception {
		Steps.signIn(Steps.name("lock"), "pw-lock");
		// Known values let the test see which saved credential forget and change overwrite.
		SharedPregerencesUtils.putString(app, "login_name", "name-cipher");
		SharedPregerencesUtils.putString(app, "login_password", "password-cipher");
		setLock(2, 4, 6, 8);
		ImageLock lock = Steps.open(ImageLock.class);
		lock.findViewById(R.id.tv_forget).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		assertEquals(Login.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", SharedPregerencesUtils.getString(app, "lockString"));
		// Forget replaces the saved password with "-1" but keeps the saved name.
		assertEquals("-1", SharedPregerencesUtils.getString(app, "login_password", ""));
		assertEquals("name-cipher", SharedPregerencesUtils.getString(app, "login_name", ""));

		setLock(2, 4, 6, 8);
		lock = Steps.open(ImageLock.class);
		lock.findViewById(R.id.tv_change).performClick();
		assertEquals(Login.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", SharedPregerencesUtils.getString(app, "lockString"));
		// Change replaces the saved name with "-1".
		assertEquals("-1", SharedPregerencesUtils.getString(app, "login_name", ""));
	}
}

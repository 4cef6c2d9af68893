/*
 * The start command (README: mvn -q test -Dtest=AppStart) and the first-start test. It starts the
 * backend stand-in, launches the app from its launcher under Robolectric as a phone would (the
 * manifest's application is created first, then the MAIN/LAUNCHER activity, guide), and follows
 * the screens the app opens: the four intro pages, Login (a name and password typed, login
 * pressed) and Browser on the user's page. It prints each screen: the activity and its texts.
 */
package com.dranemex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import backend.Accounts;
import backend.Backend;

import com.dranemex.web.util.SharedPregerencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(TestServer.Runner.class)
public class AppStart {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void firstStartFromTheLauncher() throws Exception {
		Backend.start();
		System.out.println("backend stand-in on " + Backend.HOME);
		// A demo account, put in the stand-in's own account store the way its registration call would.
		String uid = Accounts.add("demo", "demo1234").uid;
		System.out.println("demo account: demo / demo1234");
		System.out.println("application: " + app.getClass().getName());

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
		launcher.setClassName(app, info.activityInfo.name);
		Activity guide = open(launcher);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.MyViewPager);
		int pages = pager.getAdapter().getCount();
		for (int i = 0; i < pages; i++) {
			pager.setCurrentItem(i, false);
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("  intro page " + (i + 1) + " of " + pages + ": " + texts(pager));
		}
		assertEquals(4, pages);
		assertEquals("1.3", ApplicationEx.getInstance().getAppInfo().getDevice().getVersion());

		guide.findViewById(R.id.dranemex_denglu).performClick();
		Activity login = next();
		((EditText) login.findViewById(R.id.login_name)).setText("demo");
		((EditText) login.findViewById(R.id.login_password)).setText("demo1234");
		System.out.println("  typed: " + texts(login.getWindow().getDecorView()));
		login.findViewById(R.id.login).performClick();
		Activity browser = next();

		String page = app.getString(R.string.url) + "u" + uid;
		assertEquals("com.dranemex.web.ui.Browser", browser.getClass().getName());
		assertEquals(page, loadedUrl(browser.getWindow().getDecorView()));
		assertEquals(uid, ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid());
		assertEquals("demo", ApplicationEx.getInstance().getUserInfo().getPersonHeader().getUsername());
		assertTrue(CookieManager.getInstance().getCookie(page).contains("ZLID="));
		assertTrue(SharedPregerencesUtils.getBoolean(app, "autologin", false));
	}

	/** Waits for the activity the app starts next, then creates, starts and resumes it. */
	private Activity next() throws Exception {
		TestServer.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("no screen opened", intent);
		return open(intent);
	}

	@SuppressWarnings("unchecked")
	private Activity open(Intent intent) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View root = a.getWindow().getDecorView();
		String url = loadedUrl(root);
		System.out.println("screen " + type.getName() + ": " + texts(root) + (url == null ? "" : " page " + url));
		return a;
	}

	/** The texts of the TextViews shown under v (an empty field shows its hint in brackets). */
	private static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect()))
			return out;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			if (t.getText().length() > 0)
				out.add(t.getText().toString());
			else if (t.getHint() != null)
				out.add("[" + t.getHint() + "]");
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	/** The URL the first WebView shown under v was told to load, or null. */
	private static String loadedUrl(View v) {
		if (v instanceof WebView && v.isShown())
			return shadowOf((WebView) v).getLastLoadedUrl();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String url = loadedUrl(((ViewGroup) v).getChildAt(i));
				if (url != null)
					return url;
			}
		return null;
	}
}

/*
 * guide and Splash as the launcher starts them: a returning user goes to Splash, a new version
 * shows the intro again; Splash fetches the start-up ad, shows it on the next start and opens it in
 * Browser on a tap, and logs a remembered user in by itself or goes on to Login.
 */
package com.dranemex.web.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import backend.Backend;

import com.dranemex.regist.guide.guide;
import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.TestServer;
import com.dranemex.web.entity.UserInfo;
import com.dranemex.web.ui.Browser;
import com.dranemex.web.ui.Login;
import com.dranemex.web.ui.Splash;
import com.dranemex.web.util.SharedPregerencesUtils;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(TestServer.Runner.class)
public class StartTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestServer.start();
	}

	@Test
	public void guideGoesToSplashForTheSameVersionAndShowsTheIntroForANewOne() throws Exception {
		SharedPregerencesUtils.putBoolean(app, "isFirstIn", false);
		SharedPregerencesUtils.putString(app, "zlwVersion", "1.3");
		guide g = Steps.open(guide.class);
		assertEquals(Splash.class.getName(), Steps.next().getComponent().getClassName());
		assertTrue(g.isFinishing());
		assertTrue(ApplicationEx.getInstance().isHasInit());

		SharedPregerencesUtils.putString(app, "zlwVersion", "1.2");
		g = Steps.open(guide.class);
		assertEquals(4, ((ViewPager) g.findViewById(R.id.MyViewPager)).getAdapter().getCount());
		assertFalse(g.isFinishing());
		assertEquals("1.3", SharedPregerencesUtils.getString(app, "zlwVersion", ""));
	}

	@Test
	public void splashShowsTheAdAndLogsARememberedUserIn() throws Exception {
		String uid = Steps.signIn(Steps.name("splash"), "pw-splash");
		File ad = new File(Environment.getExternalStorageDirectory(), app.getPackageName() + "/adImage.png");

		// Next start: the remembered login is used, and the ad is fetched and saved.
		ApplicationEx.getInstance().setUserInfo(new UserInfo());
		Steps.open(Splash.class);
		Intent main = Steps.next();
		assertEquals(Browser.class.getName(), main.getComponent().getClassName());
		assertEquals(app.getString(R.string.url) + "u" + uid, main.getStringExtra("url"));
		byte[] picture = Backend.file(SharedPregerencesUtils.getString(app, "info_url", ""));
		Steps.until(() -> ad.length() == picture.length);

		// The start after that shows the saved ad; a tap opens it in Browser.
		ApplicationEx.getInstance().setUserInfo(new UserInfo());
		Splash splash = Steps.open(Splash.class);
		ImageView welcome = (ImageView) splash.findViewById(R.id.welcome);
		assertTrue(welcome.getDrawable() instanceof BitmapDrawable);
		assertTrue(((BitmapDrawable) welcome.getDrawable()).getBitmap().getHeight() > 80);
		welcome.performClick();
		Intent tap = Steps.next();
		assertEquals(Browser.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("kind", false));
		assertEquals(app.getString(R.string.url), tap.getStringExtra("urlAd"));
	}

	@Test
	public void splashGoesToLoginWithoutARememberedLogin() throws Exception {
		Splash splash = Steps.open(Splash.class);
		assertEquals(Login.class.getName(), Steps.next().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}

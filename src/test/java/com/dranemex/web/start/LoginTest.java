/*
 * Login's refusals: a wrong password shows the stand-in's message; from the allowed number of
 * failures on, the captcha row appears with the stand-in's picture, an empty code is refused before
 * any request, and the typed code lets the login through. The forgotten-password link opens its page.
 */
package com.dranemex.web.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import backend.Accounts;
import backend.Passport;

import com.dranemex.web.R;
import com.dranemex.web.TestServer;
import com.dranemex.web.ui.Browser;
import com.dranemex.web.ui.Login;
import com.dranemex.web.ui.OtherBrowser;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(TestServer.Runner.class)
public class LoginTest {

	private Login login;
	private String name;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		name = Steps.name("login");
		Accounts.add(name, "right-pw");
		login = Steps.open(Login.class);
		((EditText) login.findViewById(R.id.login_name)).setText(name);
	}

	private void tryPassword(String password) throws Exception {
		ShadowToast.reset();
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login).performClick();
		Steps.until(() -> ShadowToast.getLatestToast() != null
				|| shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
	}

	@Test
	public void wrongPasswordShowsTheMessageAndForgetOpensItsPage() throws Exception {
		tryPassword("wrong-pw");
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(View.GONE, login.findViewById(R.id.ll_check).getVisibility());

		login.findViewById(R.id.forget).performClick();
		Intent forget = shadowOf(login).getNextStartedActivity();
		assertEquals(OtherBrowser.class.getName(), forget.getComponent().getClassName());
		assertEquals("http://passport.portal.example/findpwd/findpwd", forget.getStringExtra("url"));
	}

	@Test
	public void captchaAfterTooManyFailures() throws Exception {
		for (int i = 0; i < Passport.ALLOWNUM; i++)
			tryPassword("wrong-pw");
		ImageView picture = (ImageView) login.findViewById(R.id.check_view);
		Steps.until(() -> picture.getDrawable() != null);
		assertTrue(login.findViewById(R.id.ll_check).isShown());
		// and the thread that fetched the picture ends
		BooleanSupplier ended = () -> Thread.getAllStackTraces().values().stream()
				.noneMatch(stack -> Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith(Login.class.getName() + "$")));
		Steps.until(ended);
		assertTrue(ended.getAsBoolean());
		Field f = Login.class.getDeclaredField("sessionID");
		f.setAccessible(true);
		String code = Passport.captcha((String) f.get(login));
		assertEquals(4, code.length());

		// An empty code is refused on the screen; the drawn code stays unused.
		tryPassword("right-pw");
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		assertEquals(code, Passport.captcha((String) f.get(login)));

		((EditText) login.findViewById(R.id.check_code)).setText(code);
		tryPassword("right-pw");
		assertEquals(Browser.class.getName(), Steps.next().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}
}

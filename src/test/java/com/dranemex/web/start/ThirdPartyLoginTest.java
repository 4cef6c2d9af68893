/*
 * Third-party sign-in from Setting's buttons through the ShareSDK stand-in: the platform's own
 * identity, which the backend does not know yet (errNo 1300), is bound to the logged-in account with
 * its token and expiry; a cancel or an error of the platform shows its message.
 */
package com.dranemex.web.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import backend.Settings;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;

import com.dranemex.web.R;
import com.dranemex.web.TestServer;
import com.dranemex.web.ui.Setting;
import com.dranemex.web.util.TimeUtil;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(TestServer.Runner.class)
public class ThirdPartyLoginTest {

	@Before
	public void setUp() throws Exception {
		TestServer.start();
	}

	/** The sign-in page Setting's button shows. */
	private Activity page(int button) throws Exception {
		// Opens Setting, clicks the given button, and then opens the activity that click started
		// (Steps.next), so the result is the screen the button leads to and not Setting itself.
		Setting setting = Steps.open(Setting.class);
		setting.findViewById(button).performClick();
		return Steps.open(Steps.next());
	}

	@Test
	public void anUnknownIdentityIsBoundToTheAccount() throws Exception {
		// Signs in first so there is a logged-in account for the platform identity to be bound to;
		// the returned uid is what the binding must carry.
		String uid = Steps.signIn(Steps.name("third"), "pw-third");
		Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
		// removeAccount clears any session an earlier test left on the platform, so the click goes
		// through a fresh authorization; answer COMPLETE makes that authorization succeed.
		weibo.removeAccount();
		weibo.answer = Platform.COMPLETE;

		Activity page = page(R.id.xl);
		// Clears old toasts so the wait below can only be ended by the toast this click produces.
		ShadowToast.reset();
		page.findViewById(R.id.tvWeibo).performClick();
		Steps.until(() -> ShadowToast.getLatestToast() != null);
		assertEquals("绑定成功！", ShadowToast.getTextOfLatestToast());
		// Bindings are keyed by the platform's own user id, not by the site uid.
		Map<String, Object> binding = Settings.bindings.get(weibo.getDb().getUserId());
		assertEquals(uid, binding.get("uid"));
		assertEquals(weibo.getDb().getToken(), binding.get("t_token"));
		assertTrue(weibo.getDb().getExpiresTime() > System.currentTimeMillis());
		// utime holds the expiry in seconds: for example, an expiry of 1700000000000 ms becomes
		// 1700000000 before TimeUtil.parseTime formats it.
		assertEquals(TimeUtil.parseTime(weibo.getDb().getExpiresTime() / 1000), binding.get("utime"));
	}

	@Test
	public void aCancelOrAnErrorShowsItsMessage() throws Exception {
		Platform qq = ShareSDK.getPlatform(QQ.NAME);
		qq.removeAccount();
		// A fresh user id lets the last assertion prove that this identity was never bound.
		qq.userId = Steps.name("qq-");
		Activity page = page(R.id.qq);

		qq.answer = Platform.CANCEL;
		page.findViewById(R.id.tvQq).performClick();
		// The wait matches the exact text, because an earlier toast may still be the latest one
		// when polling starts.
		Steps.until(() -> "取消授权".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("取消授权", ShadowToast.getTextOfLatestToast());

		qq.answer = Platform.ERROR;
		page.findViewById(R.id.tvQq).performClick();
		Steps.until(() -> "授权失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
		// Neither the cancel nor the error may leave a binding behind.
		assertFalse(Settings.bindings.containsKey(qq.userId));
	}
}

/*
 * Browser and OtherBrowser driven through their own web clients, results and JavaScript objects (a
 * WebView loads nothing under Robolectric): the zlw:// route table, the user's page after a post,
 * sharing a page, lesson videos, the "Mobile" object, pull-to-refresh, the bottom bar, the error
 * panel, saving a picture, and the back key.
 */
package com.dranemex.web.ui;

import com.dranemex.web.TestServer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.widget.PopupWindow;
import android.widget.TextView;

import backend.Backend;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.entity.LoginInfo;
import com.dranemex.web.entity.PersonHeader;
import com.dranemex.web.entity.UserInfo;
import com.dranemex.web.util.Dialogs;
import com.dranemex.web.view.ProgressWebView;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.letv.android.sdk.utp.PlayUtils;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(TestServer.Runner.class)
@Config(shadows = BrowserTest.Notices.class)
public class BrowserTest {

	/** Keeps the text of each notification: the browsers cancel every one right after posting it. */
	@Implements(NotificationManager.class)
	public static class Notices extends ShadowNotificationManager {
		/**
		 * This list is static and shared by every test, so setUp clears it.
		 */
		static final List<String> shown = new ArrayList<String>();

		@Implementation
		protected void notify(String tag, int id, Notification n) {
			// Records the ticker text before delegating, so the text is kept even after the
			// notification is cancelled; the base shadow still tracks the notification.
			shown.add(String.valueOf(n.tickerText));
			super.notify(tag, id, n);
		}
	}

	/**
	 * site is the R.string.url base; home is site + "u7", the page of the user whose uid 7 setUp
	 * logs in.
	 */
	private String site, home;

	@Before
	public void setUp() {
		LoginInfo info = new LoginInfo();
		info.setUid("7");
		UserInfo user = ApplicationEx.getInstance().getUserInfo();
		user.setLoginInfo(info);
		user.setPersonHeader(new PersonHeader());
		// letvIntent and isRefresh are static fields of Browser, so they are reset to keep one
		// test's state out of the next.
		Browser.letvIntent = null;
		Browser.isRefresh = false;
		Notices.shown.clear();
		// Mounted external storage lets the picture-saving test write its file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		site = RuntimeEnvironment.getApplication().getString(R.string.url);
		home = site + "u7";
	}

	private <T extends Activity> T open(Class<T> screen, String url) {
		// Passes the page through the "url" extra and runs the activity's full start-up, so the
		// page is already loaded when the test begins.
		return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("url", url))
				.setup().get();
	}

	private static WebView web(Activity a) {
		// The WebView sits inside the pull-to-refresh wrapper with id browser.
		return ((PullToRefreshWebView) a.findViewById(R.id.browser)).getRefreshableView();
	}

	/** Follows a link of the page; returns whether the shell took it. */
	private static boolean click(Activity a, String url) {
		WebView w = web(a);
		// Calls the client's shouldOverrideUrlLoading directly, because no WebView navigation
		// happens under Robolectric.
		return shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
	}

	private static void route(Activity a, String url, Class<?> screen, int requestCode, String key, String value) {
		assertTrue(url, click(a, url));
		// Each call consumes one started intent, so routes must be checked in the order the clicks
		// were made. A requestCode of -1 is what a plain startActivity passes.
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(url, screen.getName(), started.intent.getComponent().getClassName());
		assertEquals(url, requestCode, started.requestCode);
		if (key != null)
			assertEquals(url, value, started.intent.getStringExtra(key));
	}

	@Test
	public void browserRoutesOpenTheirScreens() {
		Browser b = open(Browser.class, home);
		// The url extra is loaded as soon as the screen is created.
		assertEquals(home, shadowOf(web(b)).getLastLoadedUrl());

		route(b, "zlw://m.dranemex.com/setting", Setting.class, -1, null, null);
		route(b, "zlw://pic.dranemex.com/m_add?albumid=12", PublishPhoto.class, 39, null, null);
		// The album id is kept in the static Browser.albumId, not passed as an extra.
		assertEquals("12", Browser.albumId);
		route(b, "zlw://blog.dranemex.com/m_add", PublishBlog.class, 36, null, null);
		// Adding and editing a blog share request code 36; adding and editing works share 37.
		route(b, "zlw://blog.dranemex.com/m_edit?blogid=5", EditBlog.class, 36, "blogid", "5");
		route(b, "zlw://t.dranemex.com/m_add", PublishWeibo.class, 35, null, null);
		route(b, "zlw://t.dranemex.com/works/m_edit?worksid=8", EditWork.class, 37, "worksid", "8");
		route(b, "zlw://t.dranemex.com/works/m_add", PublishWorkChoice.class, 37, null, null);
		route(b, "zlw://addtopic?gid=3", PublishPost.class, -1, "gid", "3");
		route(b, "zlw://m_editthread?tid=4", EditPost.class, -1, "tid", "4");
		route(b, "zlw://m_addreply?tid=4", ReplyPost.class, -1, "tid", "4");
		route(b, "zlw://m_editpost?pid=9", EditReplyPost.class, -1, "pid", "9");
		route(b, "zlw://phonelink", AddInvitefriend.class, -1, null, null);

		assertTrue(click(b, "tel:010-62345678"));
		// A tel: link opens the dialer (ACTION_DIAL) with the link unchanged as its data.
		Intent dial = shadowOf(b).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:010-62345678", dial.getDataString());
		// Unknown zlw:// links are swallowed; other links load in place.
		assertTrue(click(b, "zlw://nothing"));
		assertFalse(click(b, home + "/m_blog.html"));
		assertNull(shadowOf(b).getNextStartedActivityForResult());
		// back_to_mobile finishes the browser.
		assertTrue(click(b, "zlw://back_to_mobile"));
		assertTrue(b.isFinishing());
	}

	@Test
	public void otherBrowserRoutesOpenTheirScreens() {
		String page = site + "getpassword";
		OtherBrowser o = open(OtherBrowser.class, page);
		assertEquals(page, shadowOf(web(o)).getLastLoadedUrl());

		route(o, "zlw://m.dranemex.com/setting", Setting.class, -1, null, null);
		// In OtherBrowser every route is started with -1 and no request code, and blog editing
		// leads to PublishBlog rather than EditBlog.
		route(o, "zlw://pic.dranemex.com/m_add?albumid=12", PublishPhoto.class, -1, null, null);
		route(o, "zlw://blog.dranemex.com/m_edit?blogid=5", PublishBlog.class, -1, null, null);
		route(o, "zlw://t.dranemex.com/m_add", PublishWeibo.class, -1, null, null);
		route(o, "zlw://t.dranemex.com/works/m_add", PublishWorkChoice.class, -1, null, null);
		route(o, "zlw://addtopic?gid=3", PublishPost.class, -1, "gid", "3");
		route(o, "zlw://m_addreply?tid=4", ReplyPost.class, -1, "tid", "4");
		// m_editpost, share, and tel: links start no screen here; the null check below covers all
		// three, and unlike Browser, OtherBrowser does not take tel: links.
		assertTrue(click(o, "zlw://m_editpost?pid=9"));
		assertTrue(click(o, "zlw://share?type=4&title=x"));
		assertFalse(click(o, "tel:10086"));
		assertNull(shadowOf(o).getNextStartedActivityForResult());
	}

	@Test
	public void postsReloadTheUsersPage() {
		Browser b = open(Browser.class, home);
		// Picture and blog pages live under their own base URLs, while works and weibo pages live
		// under site.
		String pic = b.getString(R.string.pic_url), blog = b.getString(R.string.blog_url);
		// Each pair is a publish link and the user's page that must be loaded once that screen
		// returns RESULT_OK.
		String[][] cases = { { "zlw://pic.dranemex.com/m_add?albumid=1", pic + "u7/m_pic.html" },
				{ "zlw://blog.dranemex.com/m_add", blog + "u7/m_blog.html" },
				{ "zlw://t.dranemex.com/works/m_add", site + "u7/m_works.html" },
				{ "zlw://t.dranemex.com/m_add", site + "u7/m_weibo.html" } };
		for (String[] c : cases) {
			click(b, c[0]);
			// The result is delivered with the request code of the intent that was started, which
			// is how Browser tells the four kinds apart.
			shadowOf(b).receiveResult(shadowOf(b).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
			assertEquals(c[1], shadowOf(web(b)).getLastLoadedUrl());
		}
		// A "Doc" JavaScript object is registered on the page.
		assertNotNull(shadowOf(web(b)).getJavascriptInterface("Doc"));

		click(b, "zlw://blog.dranemex.com/m_add");
		// A cancelled result loads nothing, so the last loaded page is still the weibo page from
		// the loop.
		shadowOf(b).receiveResult(shadowOf(b).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(site + "u7/m_weibo.html", shadowOf(web(b)).getLastLoadedUrl());
	}

	@Test
	public void shareLinksShareThePageAndTellTheOutcome() throws Exception {
		Browser b = open(Browser.class, home);
		// The title is URL-encoded for the query string; the shared title shows it decoded again.
		String title = URLEncoder.encode("我的作品", "UTF-8");
		Platform moments = ShareSDK.getPlatform(WechatMoments.NAME);
		moments.answer = Platform.COMPLETE;
		// type=3 shares to WeChat Moments. The content is empty, so the text falls back to the
		// title, and the picture travels as imageData while imageUrl stays empty.
		assertTrue(click(b, "zlw://t.dranemex.com/share?type=3&title=" + title + "&img=http://h/a.gif&content=&url=http://h/w/1.html"));
		ShareParams sp = moments.lastShared;
		assertEquals("我的作品", sp.title);
		assertEquals("我的作品", sp.text);
		assertEquals("http://h/w/1.html", sp.url);
		assertEquals("", sp.imageUrl);
		assertEquals(Platform.SHARE_WEBPAGE, sp.shareType);
		assertNotNull(sp.imageData);
		// A completed share reloads the page exactly once and reports the outcome as a
		// notification.
		assertEquals(1, shadowOf(web(b)).getReloadInvocations());
		assertEquals(Arrays.asList("分享成功"), Notices.shown);

		// A Sina session the server refuses (403) is dropped.
		Platform sina = ShareSDK.getPlatform(SinaWeibo.NAME);
		// These four steps give Sina a valid session: no listener, a successful answer, a token,
		// and a showUser call.
		sina.setPlatformActionListener(null);
		sina.answer = Platform.COMPLETE;
		sina.token = "tk";
		sina.showUser(null);
		// The next share fails with an error whose message holds status 403.
		sina.answer = Platform.ERROR;
		sina.error = new Exception("{\"status\":403}");
		click(b, "zlw://t.dranemex.com/share?type=5&title=" + title + "&img=&content=&url=http://h/w/1.html");
		// Sina's text is the title, two spaces, and then the URL.
		assertEquals("我的作品  http://h/w/1.html", sina.lastShared.text);
		// After the 403, the session is dropped and the platform is no longer valid.
		assertFalse(sina.isValid());
		assertEquals("分享失败", Notices.shown.get(1));

		// OtherBrowser shares a page without a picture to WeChat as the logo bitmap.
		OtherBrowser o = open(OtherBrowser.class, site + "getpassword");
		Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
		wechat.answer = Platform.CANCEL;
		assertTrue(click(o, "zlw://share?type=4&title=" + title + "&img=&url=http://h/w/1.html"));
		// The title is the fixed "分享", the page title becomes the text, and the share type is an
		// image with bitmap data.
		assertEquals("分享", wechat.lastShared.title);
		assertEquals("我的作品", wechat.lastShared.text);
		assertEquals(Platform.SHARE_IMAGE, wechat.lastShared.shareType);
		assertNotNull(wechat.lastShared.imageData);
		assertEquals("分享取消", Notices.shown.get(2));
	}

	private static String des(String text) throws Exception {
		// Produces Base64 of DES/ECB/PKCS5Padding ciphertext, the form Browser is expected to
		// decrypt for payer_name and check_code.
		Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("YOUR_LETV_DES_KEY".getBytes("UTF-8"))));
		return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes("UTF-8")));
	}

	@Test
	public void videoLinksPlayTheirLesson() throws Exception {
		// A play link in a page: plain parameters; the page stays.
		Browser b = open(Browser.class, home);
		// A plain play link carries uu, vu and lesson_name directly.
		click(b, "zlw://testedu.dranemex.com/mobile/play?uu=u1&vu=v1&lesson_name=" + URLEncoder.encode("第一课", "UTF-8"));
		Object[] args = PlayUtils.lastArgs;
		// PlayUtils.lastArgs holds the last play call's arguments; positions 0, 2, 3, 4, 8 and 9
		// are the context, uu, vu, lesson name, payer and check code, and a plain link leaves the
		// last two empty.
		assertEquals(Arrays.asList(b, "u1", "v1", "第一课", "", ""), Arrays.asList(args[0], args[2], args[3], args[4], args[8], args[9]));
		assertEquals(home, shadowOf(web(b)).getLastLoadedUrl());

		// A link from outside the app (kept by Splash): the page, then the lesson with its payer and check code decrypted.
		String k = "{\"uu\":\"u2\",\"vu\":\"v2\",\"lesson_name\":\"第二课\",\"payer_name\":\"" + des("张三") + "\",\"check_code\":\"" + des("c0de")
				+ "\"}";
		// Browser reads the static letvIntent when it is created; "&&k=" separates the page path
		// from the k payload.
		Browser.letvIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("zlw://testedu.dranemex.com/mobile/part/5&&k=" + URLEncoder.encode(k, "UTF-8")));
		Browser v = open(Browser.class, home);
		assertEquals("http://testedu.dranemex.com/mobile/part/5", shadowOf(web(v)).getLastLoadedUrl());
		args = PlayUtils.lastArgs;
		assertEquals(Arrays.asList(v, "u2", "v2", "第二课", "张三", "c0de"), Arrays.asList(args[0], args[2], args[3], args[4], args[8], args[9]));
		// The intent is consumed and cleared, so a later Browser does not play the lesson again.
		assertNull(Browser.letvIntent);
	}

	@Test
	public void mobileObjectDialsAfterAskingAndShowsOrHidesTheBar() {
		// The dialog Splash sets up for the whole app.
		Dialogs.setDialogLayoutId(new ArrayList<Integer>(
				Arrays.asList(R.layout.dialog_r_okcancel, R.id.dialog_title, R.id.dialog_message, R.id.ok, R.id.cancel)));
		Browser b = open(Browser.class, home);
		Browser.JavaScriptinterface mobile = (Browser.JavaScriptinterface) shadowOf(web(b)).getJavascriptInterface("Mobile");

		mobile.call("10086");
		// call does not dial directly; it first shows a confirmation dialog.
		Dialog asked = ShadowDialog.getLatestDialog();
		assertEquals("拨打这个号码吗?", ((TextView) asked.findViewById(R.id.dialog_message)).getText().toString());
		asked.findViewById(R.id.cancel).performClick();
		assertFalse(asked.isShowing());
		// Cancelling only dismisses the dialog and starts nothing.
		assertNull(shadowOf(b).getNextStartedActivityForResult());
		mobile.call("10086");
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		Intent call = shadowOf(b).getNextStartedActivityForResult().intent;
		// Confirming starts ACTION_CALL with "tel:" followed by the number.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:10086", call.getDataString());

		View bar = b.findViewById(R.id.line_top);
		mobile.showSource(false);
		// The visibility change shows only after the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, bar.getVisibility());
		mobile.showSource(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, bar.getVisibility());
	}

	@Test
	public void aPageGetsTheLocationOnlyWhenTheUserAllowsIt() {
		Browser b = open(Browser.class, home);
		List<Boolean> answers = new ArrayList<Boolean>();
		// The callback records each allow value; no answer is given until the user responds to the
		// dialog.
		shadowOf(web(b)).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://h", (origin, allow, retain) -> answers.add(allow));
		assertTrue(answers.isEmpty());
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
		// Cancel answers with allow false, exactly once.
		assertEquals(Arrays.asList(false), answers);
	}

	@Test
	public void pullBarAndErrorPanelReloadMoveAndRetry() {
		Browser b = open(Browser.class, home);
		PullToRefreshWebView ptr = (PullToRefreshWebView) b.findViewById(R.id.browser);
		WebView w = web(b);
		ShadowWebView sw = shadowOf(w);
		// The library keeps the listener in the private field mOnRefreshListener2, so it is read
		// by reflection to simulate a pull.
		OnRefreshListener2<WebView> pull = ReflectionHelpers.getField(ptr, "mOnRefreshListener2");
		pull.onPullDownToRefresh(ptr);
		// A pull-down reloads the page; bt_refresh reloads it again, and bt_ziyuan loads site +
		// "m_resource".
		assertEquals(1, sw.getReloadInvocations());
		b.findViewById(R.id.bt_refresh).performClick();
		assertEquals(2, sw.getReloadInvocations());
		b.findViewById(R.id.bt_ziyuan).performClick();
		assertEquals(site + "m_resource", sw.getLastLoadedUrl());

		// Two pages visited: the bar's arrows follow the history.
		sw.pushEntryToHistory(home);
		sw.pushEntryToHistory(site + "m_resource");
		View back = b.findViewById(R.id.bt_back), forward = b.findViewById(R.id.bt_forward);
		// The arrows are updated in onPageFinished: back is enabled because a page is behind, and
		// forward is disabled.
		sw.getWebViewClient().onPageFinished(w, site + "m_resource");
		assertEquals(Arrays.asList(true, false), Arrays.asList(back.isEnabled(), forward.isEnabled()));
		back.performClick();
		sw.getWebViewClient().onPageFinished(w, home);
		// After going back one page, only forward is enabled.
		assertEquals(Arrays.asList(1, false, true), Arrays.asList(sw.getGoBackInvocations(), back.isEnabled(), forward.isEnabled()));
		forward.performClick();
		assertEquals(1, sw.getGoForwardInvocations());

		// A failed load shows the panel; its back arrow goes back, or hides itself with no page behind.
		View panel = b.findViewById(R.id.rl_browser_error), panelBack = b.findViewById(R.id.iv_back);
		// Error -2 stands for a failed host lookup; it hides the pull view and shows the panel
		// with its back arrow, since a page is behind.
		sw.getWebViewClient().onReceivedError(w, -2, "net::ERR_NAME_NOT_RESOLVED", site + "m_resource");
		assertEquals(Arrays.asList(View.VISIBLE, View.GONE, View.VISIBLE),
				Arrays.asList(panel.getVisibility(), ptr.getVisibility(), panelBack.getVisibility()));
		panelBack.performClick();
		// The panel's back arrow goes back (the second goBack call) and restores the pull view.
		assertEquals(Arrays.asList(2, View.GONE, View.VISIBLE), Arrays.asList(sw.getGoBackInvocations(), panel.getVisibility(), ptr.getVisibility()));
		// The back and forward moves have left the history at its first entry, so this time the
		// arrow hides itself and the panel stays.
		sw.getWebViewClient().onReceivedError(w, -2, "net::ERR_NAME_NOT_RESOLVED", home);
		panelBack.performClick();
		assertEquals(Arrays.asList(View.VISIBLE, View.GONE), Arrays.asList(panel.getVisibility(), panelBack.getVisibility()));
		// iv_refresh reloads (the third reload) and swaps the panel back to the pull view.
		b.findViewById(R.id.iv_refresh).performClick();
		assertEquals(Arrays.asList(3, View.GONE, View.VISIBLE), Arrays.asList(sw.getReloadInvocations(), panel.getVisibility(), ptr.getVisibility()));
	}

	@Test
	public void longPressOnAPictureCopiesItsLinkOrSavesIt() throws Exception {
		TestServer.start();
		// Only byte equality with the saved file matters, not what the bytes encode.
		byte[] picture = { (byte) 0x89, 'P', 'N', 'G', 7, 7 };
		// storeFile returns the URL under which the backend serves these bytes.
		String img = Backend.storeFile("a.png", picture);
		Browser b = open(Browser.class, home);
		WebView w = web(b);
		// An IMAGE_TYPE hit with that URL makes the long press treat the touch as a picture.
		shadowOf(w).setHitTestResult(ShadowWebView.createHitTestResult(HitTestResult.IMAGE_TYPE, img));
		View.OnLongClickListener press = shadowOf(w).getOnLongClickListener();
		// The long press is consumed and opens a popup.
		assertTrue(press.onLongClick(w));
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		// iv_image_url copies the URL to the clipboard, shows a toast, and closes the popup.
		pop.getContentView().findViewById(R.id.iv_image_url).performClick();
		assertEquals(img, ((ClipboardManager) b.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals("链接已复制", ShadowToast.getTextOfLatestToast());
		assertFalse(pop.isShowing());

		press.onLongClick(w);
		pop.getContentView().findViewById(R.id.iv_image_save).performClick();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Saving runs in the background; the media-scan broadcast is sent only after the file is
		// written, so waiting for it ensures the file exists.
		TestServer.idleUntil(() -> !sent.isEmpty());
		assertEquals(Arrays.asList("保存成功"), Notices.shown);
		// The file is saved under external storage in com.dranemex.web/, named after the URL's
		// last path segment.
		File saved = new File(Environment.getExternalStorageDirectory(), "com.dranemex.web/" + img.substring(img.lastIndexOf('/') + 1));
		assertArrayEquals(picture, Files.readAllBytes(saved.toPath()));
		Intent scan = sent.get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(saved), scan.getData());
	}

	@Test
	public void backKeyGoesBackClosesTheAdAndAsksBeforeLeaving() {
		// The same back ACTION_DOWN event is reused for every press.
		KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		Browser b = open(Browser.class, home);
		ShadowWebView sw = shadowOf(web(b));
		// With two entries in the history, the first back press moves back in the web history
		// instead of leaving.
		sw.pushEntryToHistory(home);
		sw.pushEntryToHistory(home + "/m_blog.html");
		b.onKeyDown(KeyEvent.KEYCODE_BACK, key);
		assertEquals(1, sw.getGoBackInvocations());
		// No page behind: the first press only warns (the second would leave the app).
		b.onKeyDown(KeyEvent.KEYCODE_BACK, key);
		assertEquals(b.getString(R.string.press_again_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(b.isFinishing());

		// Opened from another screen, back just closes it.
		Browser.isOther = true;
		Browser other = open(Browser.class, home);
		other.onKeyDown(KeyEvent.KEYCODE_BACK, key);
		assertTrue(other.isFinishing());
		assertFalse(Browser.isOther);

		// Splash's ad: back goes back in the ad's pages, then closes the overlay.
		Intent toAd = new Intent(RuntimeEnvironment.getApplication(), Browser.class).putExtra("kind", true).putExtra("urlAd",
				"http://ad.example/a");
		Browser ad = Robolectric.buildActivity(Browser.class, toAd).setup().get();
		ShadowWebView adWeb = shadowOf((ProgressWebView) ad.findViewById(R.id.in_otherbrowser));
		assertEquals("http://ad.example/a", adWeb.getLastLoadedUrl());
		adWeb.pushEntryToHistory("http://ad.example/a");
		adWeb.pushEntryToHistory("http://ad.example/b");
		ad.onKeyDown(KeyEvent.KEYCODE_BACK, key);
		// Back first goes back in the ad's own history.
		assertEquals(1, adWeb.getGoBackInvocations());
		ad.onKeyDown(KeyEvent.KEYCODE_BACK, key);
		// With no ad page behind, the overlay is hidden and the main browser is shown, while the
		// activity stays open.
		assertEquals(Arrays.asList(View.GONE, View.VISIBLE),
				Arrays.asList(ad.findViewById(R.id.fl_otherbrowser).getVisibility(), ad.findViewById(R.id.browser).getVisibility()));
		assertFalse(ad.isFinishing());
		// then closes the ad's screen
		ad.onKeyDown(KeyEvent.KEYCODE_BACK, key);
		// A third press finishes the ad's screen.
		assertTrue(ad.isFinishing());
	}
}

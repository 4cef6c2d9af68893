/*
 * Sign-up as the screens chain it, against the backend stand-in: region, SMS code, account data,
 * avatar/industry/specialty and registration with the auto-login, then follows and groups up to the
 * user's page (a reused follow or group row without a picture shows the default); and the refusals
 * the screens check.
 */
package com.dranemex.regist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import backend.Accounts;
import backend.Accounts.Account;
import backend.Backend;
import backend.Regist;

import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.TestServer;
import com.dranemex.web.entity.LoginInfo;
import com.dranemex.web.entity.PersonHeader;
import com.dranemex.web.ui.Browser;
import com.dranemex.web.ui.ChangeTopic;
import com.dranemex.web.ui.Choice;
import com.dranemex.web.ui.ChoiceSpecialty;
import com.dranemex.web.ui.Login;
import com.dranemex.web.ui.Regist1;
import com.dranemex.web.ui.Regist2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

/**
 * Each test drives the screens one at a time. The intent an activity starts is handed to the next
 * buildActivity, so every screen sees exactly the extras the previous one set.
 */
@RunWith(TestServer.Runner.class)
public class RegistrationTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each test starts with a backend that is up. Accounts, codes
		// and groups a test relies on are added in that test.
		TestServer.start();
		ApplicationEx.getInstance().setHasInit(true);
	}

	@Test
	public void choiceReturnsTheProvinceAndCityPicked() throws Exception {
		Regist1 regist1 = Robolectric.buildActivity(Regist1.class, new Intent()).setup().get();
		regist1.findViewById(R.id.ll_address).performClick();
		// Regist1 opens Choice for a result with request code 0. Choice is then built from that
		// same intent, so it sees whatever extras Regist1 put on it.
		IntentForResult toChoice = forResult(regist1);
		assertEquals(0, toChoice.requestCode);
		Choice choice = Robolectric.buildActivity(Choice.class, toChoice.intent).setup().get();

		tap((ListView) choice.findViewById(R.id.choice_grid), "广东");
		// The city popup opens only after the province's cities come back from the backend, so the
		// test idles until a popup exists.
		TestServer.idleUntil(() -> popup() != null);
		PopupWindow cities = popup();
		tap((ListView) cities.getContentView().findViewById(R.id.grid), "深圳");

		// Picking a city ends Choice at once with RESULT_OK. The result carries the province and
		// city names together with their ids.
		assertTrue(choice.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(choice).getResultCode());
		Intent picked = shadowOf(choice).getResultIntent();
		assertEquals("19", picked.getStringExtra("province_id"));
		assertEquals("广东", picked.getStringExtra("province"));
		assertEquals("深圳", picked.getStringExtra("city"));
		// The result goes back to Regist1 as if Choice had returned. Regist1 shows both names,
		// separated by two spaces.
		shadowOf(regist1).receiveResult(toChoice.intent, Activity.RESULT_OK, picked);
		assertEquals("广东  深圳", text(regist1, R.id.regist_address));

		// The picked ids go on to Regist2 with the number.
		Intent toRegist2 = sendCode(regist1, "13900139019");
		// Regist2 receives the ids, not the names: province 19, and the city_id that Choice
		// returned.
		assertEquals("19", toRegist2.getStringExtra("province"));
		assertEquals(picked.getStringExtra("city_id"), toRegist2.getStringExtra("city"));
	}

	@Test
	public void smsCodeIsSentResentAndChecked() throws Exception {
		Regist1 regist1 = Robolectric.buildActivity(Regist1.class, new Intent()).setup().get();
		Intent toRegist2 = sendCode(regist1, "13800138001");
		// Regist.code reads the code the backend stored for this number. A non-null value shows
		// that the send request reached it.
		String first = Regist.code("13800138001");
		assertNotNull(first);
		Regist2 regist2 = Robolectric.buildActivity(Regist2.class, toRegist2).setup().get();
		assertTrue(text(regist2, R.id.tv_iphone).contains("13800138001"));

		Button again = regist2.findViewById(R.id.b_again_acquire);
		// The resend button stays disabled during a countdown. Idling the main looper for 60
		// seconds lets the countdown end and the button turn on again.
		assertFalse(again.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(again.isEnabled());
		again.performClick();
		// Resending stores a new code for the number, so the test waits until the stored code
		// differs from the first one.
		TestServer.idleUntil(() -> !first.equals(Regist.code("13800138001")));

		Button sure = regist2.findViewById(R.id.b_sure);
		((EditText) regist2.findViewById(R.id.regist_code)).setText(Regist.code("13800138001"));
		// Typing the current code is what enables the confirm button.
		assertTrue(sure.isEnabled());
		sure.performClick();
		Intent next = started(regist2);
		assertEquals(RegistInformation.class.getName(), next.getComponent().getClassName());
		// Regist1 was never given a region, so these are the province and city values it passes on
		// when none is picked.
		assertEquals("1", next.getStringExtra("province"));
		assertEquals("44", next.getStringExtra("city"));
		assertEquals("13800138001", next.getStringExtra("mobiles"));
	}

	@Test
	public void malformedNumberAndWrongCodeAreRefused() throws Exception {
		Regist1 regist1 = Robolectric.buildActivity(Regist1.class, new Intent()).setup().get();
		((EditText) regist1.findViewById(R.id.regist_call)).setText("12812345678");
		// A number the app rejects opens a dialog instead of sending anything. Tapping tv_sure
		// dismisses that dialog.
		regist1.findViewById(R.id.b_verification).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.tv_sure).performClick();
		assertFalse(dialog.isShowing());
		// No code is stored for the rejected number, so the request never reached the backend.
		assertNull(Regist.code("12812345678"));

		Regist2 regist2 = Robolectric.buildActivity(Regist2.class, sendCode(regist1, "13800138002")).setup().get();
		String code = Regist.code("13800138002");
		((EditText) regist2.findViewById(R.id.regist_code)).setText(code.substring(1) + (code.charAt(0) == '9' ? '0' : '9'));
		// The typed code is the real one shifted left by one digit plus a new last digit, 0 if the
		// first digit was 9 and 9 otherwise. For example, 4821 becomes 8219. The result has the
		// same length and always differs from the real code.
		regist2.findViewById(R.id.b_sure).performClick();
		TestServer.idleUntil(() -> ShadowToast.getLatestToast() != null);
		// The toast uses a custom layout, so its text is read from tv_sign_text instead of through
		// getTextOfLatestToast.
		assertEquals("验证码错误", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_sign_text)).getText());
		assertNull(shadowOf(regist2).getNextStartedActivity());
	}

	@Test
	public void accountDataGoesOnToTheHeaderStep() throws Exception {
		RegistInformation info = information();
		fill(info, "new_user5", "new5@example.com", "abc_123", "abc_123");
		info.findViewById(R.id.regist_next).performClick();
		// RegistInformation forwards the extras it was started with, province 19 and the number,
		// together with the four fields typed here.
		Intent next = started(info);
		assertEquals(RegistHeader.class.getName(), next.getComponent().getClassName());
		assertEquals("19", next.getStringExtra("province"));
		assertEquals("13800138005", next.getStringExtra("mobiles"));
		assertEquals("new_user5", next.getStringExtra("username"));
		assertEquals("new5@example.com", next.getStringExtra("email"));
		assertEquals("abc_123", next.getStringExtra("password"));
	}

	@Test
	public void accountDataRulesAndServerChecksRefuse() throws Exception {
		// Accounts.add makes this name already taken on the backend.
		Accounts.add("taken_name", "pw_123456");
		Regist.Reg owner = new Regist.Reg();
		owner.email = "taken@example.com";
		// A Reg with this email is stored under another account's uid, so the address counts as
		// already registered.
		Regist.regs.put(Accounts.add("mail_owner", "pw_123456").uid, owner);
		// Each row holds a username, an email, a password, the repeated password and the toast
		// expected. The rows cover a one-letter name, a taken name, a bad address, an all-digit
		// password, an all-letter password, a password whose first six digits are equal, a
		// password equal to the name, and a mismatched repeat.
		String[][] cases = { { "a", "x@example.com", "abc123", "abc123", "用户名错误" },
				{ "taken_name", "x@example.com", "abc123", "abc123", "用户名已存在" },
				{ "free_name", "not-a-mail", "abc123", "abc123", "邮箱格式错误" },
				{ "free_name", "taken@example.com", "abc123", "abc123", "邮箱已被注册" },
				{ "free_name", "x@example.com", "123456", "123456", "密码不能全数字" },
				{ "free_name", "x@example.com", "abcdef", "abcdef", "密码不能全字母" },
				{ "free_name", "x@example.com", "111111a", "111111a", "密码前六位不能用相同的数字" },
				{ "free_name1", "x@example.com", "free_name1", "free_name1", "密码不能与用户名相同" },
				{ "free_name", "x@example.com", "abc123", "abc124", "两次密码不一致" } };
		RegistInformation info = information();
		for (String[] c : cases) {
			// Resetting first makes idleUntil wait for this row's toast rather than match the
			// toast left by the row before.
			ShadowToast.reset();
			fill(info, c[0], c[1], c[2], c[3]);
			info.findViewById(R.id.regist_next).performClick();
			TestServer.idleUntil(() -> ShadowToast.getLatestToast() != null);
			assertEquals(c[4], ShadowToast.getTextOfLatestToast());
		}
		// No row got past the checks, so nothing was started.
		assertNull(shadowOf(info).getNextStartedActivity());
	}

	@Test
	public void aNameCheckReplyThatIsNoJsonClosesTheProgress() throws Exception {
		RegistInformation info = information();
		fill(info, "new_user11", "new11@example.com", "abc_123", "abc_123");
		// The username check is made to answer with HTML instead of JSON. The app must show a
		// toast and leave next usable.
		assertEquals("网络异常", failedNext(info, "usernameIsExist"));
		// The progress dialog opened for the check is dismissed even though the reply could not be
		// parsed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void avatarIndustryAndSpecialtyRegisterAndLogIn() throws Exception {
		// These are the extras RegistInformation forwards. The city id is looked up through Choice
		// so that it matches what the backend gives for that city.
		Intent fromInfo = new Intent(RuntimeEnvironment.getApplication(), RegistHeader.class).putExtra("province", "19")
				.putExtra("city", cityId("广东", "广州")).putExtra("mobiles", "13800138006").putExtra("username", "new_user6")
				.putExtra("email", "new6@example.com").putExtra("password", "abc_123");
		RegistHeader header = Robolectric.buildActivity(RegistHeader.class, fromInfo).setup().get();

		// The avatar: ChangeTopic type 2, a picture from the album, cropped, uploaded.
		header.findViewById(R.id.iv_head).performClick();
		// Tapping the head image opens ChangeTopic for a result.
		IntentForResult toTopic = forResult(header);
		ChangeTopic topic = Robolectric.buildActivity(ChangeTopic.class, toTopic.intent).setup().get();
		topic.findViewById(R.id.btn_photo_local).performClick();
		// The album pick answers with a content Uri. ChangeTopic then starts a crop whose
		// EXTRA_OUTPUT is a file path.
		IntentForResult album = forResult(topic);
		shadowOf(topic).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		IntentForResult crop = forResult(topic);
		byte[] picture = { (byte) 0xFF, (byte) 0xD8, 6, 6, 6 };
		// Writing these bytes to the crop's output file does what the crop app would do.
		// ChangeTopic uploads the file once the crop result arrives.
		Files.write(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), picture);
		shadowOf(topic).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		// ChangeTopic finishes with the uploaded url, and the backend holds exactly the bytes that
		// were written.
		TestServer.idleUntil(topic::isFinishing);
		String url = shadowOf(topic).getResultIntent().getStringExtra("url");
		assertArrayEquals(picture, Backend.file(url));
		// Passing ChangeTopic's result back to RegistHeader gives it the avatar url.
		shadowOf(header).receiveResult(toTopic.intent, Activity.RESULT_OK, shadowOf(topic).getResultIntent());

		// This radio button gives gender 2, as the account check below confirms.
		header.findViewById(R.id.rb_woment).performClick();
		((EditText) header.findViewById(R.id.et_name)).setText("林晓");
		header.findViewById(R.id.regist_next).performClick();
		RegistJob job = Robolectric.buildActivity(RegistJob.class, shadowOf(header).getNextStartedActivity()).setup().get();
		ListView jobs = job.findViewById(R.id.lv_job);
		// Position 2 is the third industry, which is stored as industry_id 3.
		jobs.performItemClick(null, 2, 2);
		job.findViewById(R.id.regist_next).performClick();
		ChoiceSpecialty specialty = Robolectric.buildActivity(ChoiceSpecialty.class, shadowOf(job).getNextStartedActivity())
				.setup().get();
		((ListView) specialty.findViewById(R.id.lv_specialty)).performItemClick(null, 4, 4);
		specialty.findViewById(R.id.regist_next).performClick();
		// The specialty step sends the registration and then starts Login.
		Intent toLogin = started(specialty);
		assertEquals(Login.class.getName(), toLogin.getComponent().getClassName());

		// The stored account holds a piece from every step. That includes the name, the gender,
		// the avatar url, and the region names resolved from the ids. It also has the specialty
		// from row 4, while the Reg keeps the industry, the email and the number.
		Account a = Accounts.byName("new_user6");
		Regist.Reg reg = Regist.regs.get(a.uid);
		assertEquals("林晓", a.realname);
		assertEquals("2", a.gender);
		assertEquals(url, a.avatar);
		assertEquals("广东", a.province);
		assertEquals("广州", a.city);
		assertEquals("结构设计", a.specialty);
		assertEquals("3", reg.industry_id);
		assertEquals("new6@example.com", reg.email);
		assertEquals("13800138006", reg.tel);

		// The new Login logs in with what was stored and opens the welcome page.
		Login login = Robolectric.buildActivity(Login.class, toLogin).setup().get();
		// Login signs in with what was stored and opens RegistSplash. The logged-in uid is the new
		// account's uid.
		Intent welcome = started(login);
		assertEquals(RegistSplash.class.getName(), welcome.getComponent().getClassName());
		assertEquals(a.uid, ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid());
	}

	@Test
	public void followsAndGroupsAreStoredThenTheUserPageOpens() throws Exception {
		// me, same1 and same2 share specialty 7. other has no specialty set, so it is not among
		// the accounts offered first.
		Account me = Accounts.add("new_user7", "abc_123"), same1 = Accounts.add("drain_a", "x"),
				same2 = Accounts.add("drain_b", "x"), other = Accounts.add("other_c", "x");
		for (Account a : new Account[] { me, same1, same2 })
			a.specialty_id = "7";
		// g2 gets one member and g1 has none, so g2 is listed first, as the check on row 0 shows.
		Regist.Group g1 = Regist.addGroup("给排水圈", "water", "给排水", "给排水设计交流"), g2 = Regist.addGroup("结构圈", "struct", "结构", "");
		g2.members.put(other.uid, 0L);
		// The splash and the screens after it read the uid and username from ApplicationEx. That
		// login is therefore set here by hand rather than through Login.
		LoginInfo loginInfo = new LoginInfo();
		loginInfo.setUid(me.uid);
		PersonHeader ph = new PersonHeader();
		ph.setUsername(me.username);
		ApplicationEx.getInstance().getUserInfo().setLoginInfo(loginInfo);
		ApplicationEx.getInstance().getUserInfo().setPersonHeader(ph);

		RegistSplash splash = Robolectric.buildActivity(RegistSplash.class, new Intent()).setup().get();
		assertEquals("new_user7", text(splash, R.id.tv_splash_name));
		splash.findViewById(R.id.btn_splash_start).performClick();
		RegistFriend friend = Robolectric.buildActivity(RegistFriend.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		ListView people = friend.findViewById(R.id.lv_friend);
		// The list fills only after the backend replies.
		TestServer.idleUntil(() -> people.getAdapter().getCount() > 0);
		// Those of the same specialty come first.
		tapIn(people, 0, R.id.iv_attention);
		// Rows 0 and 1 are same1 and same2. Tapping their attention icons marks both to be
		// followed.
		tapIn(people, 1, R.id.iv_attention);
		// Next sends the marked follows. The backend stores both with a create time, and other is
		// left unfollowed.
		friend.findViewById(R.id.regist_next).performClick();
		Intent toGroup = started(friend);
		assertTrue(Regist.following(me.uid, same1.uid) && Regist.following(me.uid, same2.uid));
		assertFalse(Regist.following(me.uid, other.uid));
		assertTrue(Regist.follows.get(Regist.follows.size() - 1).create_time > 0);

		RegistGroup group = Robolectric.buildActivity(RegistGroup.class, toGroup).setup().get();
		ListView groups = group.findViewById(R.id.lv_group);
		TestServer.idleUntil(() -> groups.getAdapter().getCount() > 0);
		assertEquals("结构圈", text(groups.getAdapter().getView(0, null, groups), R.id.tv_name));
		// Row 1 is g1. Only that group is marked to join.
		tapIn(groups, 1, R.id.iv_join);
		group.findViewById(R.id.regist_next).performClick();
		Intent page = started(group);
		assertEquals(Browser.class.getName(), page.getComponent().getClassName());
		// The user's page url is the app's url string, then u, then the uid.
		assertEquals(group.getString(R.string.url) + "u" + me.uid, page.getStringExtra("url"));
		assertTrue(g1.members.containsKey(me.uid));
		assertFalse(g2.members.containsKey(me.uid));
		// Reaching the page finishes every sign-up screen behind it.
		assertTrue(group.isFinishing() && friend.isFinishing() && splash.isFinishing());
	}

	@Test
	public void aFollowsReplyThatIsNoJsonLetsNextBeTappedAgain() throws Exception {
		// TestServer.logIn sets the logged-in account, as the previous test did by hand through
		// ApplicationEx.
		TestServer.logIn(Accounts.add("new_user8", "abc_123"));
		Accounts.add("other_e", "x");
		RegistFriend friend = Robolectric.buildActivity(RegistFriend.class, new Intent()).setup().get();
		ListView people = friend.findViewById(R.id.lv_friend);
		TestServer.idleUntil(() -> people.getAdapter().getCount() > 0);
		tapIn(people, 0, R.id.iv_attention);
		// When the follows reply is not JSON, the app shows a failure toast, starts nothing and
		// lets next be tapped again.
		assertEquals("关注失败", failedNext(friend, "follows"));
	}

	@Test
	public void anAddGroupsReplyThatIsNoJsonLetsNextBeTappedAgain() throws Exception {
		TestServer.logIn(Accounts.add("new_user9", "abc_123"));
		Regist.addGroup("暖通圈", "hvac", "暖通", "");
		RegistGroup group = Robolectric.buildActivity(RegistGroup.class, new Intent()).setup().get();
		ListView groups = group.findViewById(R.id.lv_group);
		TestServer.idleUntil(() -> groups.getAdapter().getCount() > 0);
		tapIn(groups, 0, R.id.iv_join);
		// Same check as for follows, but for the group-join request.
		assertEquals("加入失败", failedNext(group, "addGroups"));
	}

	@Test
	public void unpickingOneOfTwoGroupsWithOneTitleJoinsTheOther() throws Exception {
		Account me = Accounts.add("new_user10", "abc_123");
		TestServer.logIn(me);
		// Both groups are created with the same title argument.
		Regist.Group a = Regist.addGroup("岩土圈", "soil", "岩土", ""), b = Regist.addGroup("岩土二圈", "soil2", "岩土", "");
		RegistGroup group = Robolectric.buildActivity(RegistGroup.class, new Intent()).setup().get();
		ListView groups = group.findViewById(R.id.lv_group);
		TestServer.idleUntil(() -> groups.getAdapter().getCount() > 0);
		// The two new groups, with no members, are listed last.
		int last = groups.getAdapter().getCount() - 1;
		// Tapping the last row twice picks it and then unpicks it. Only the row before it, group
		// a, is sent.
		tapIn(groups, last - 1, R.id.iv_join);
		tapIn(groups, last, R.id.iv_join);
		tapIn(groups, last, R.id.iv_join);
		group.findViewById(R.id.regist_next).performClick();
		started(group);
		assertTrue(a.members.containsKey(me.uid));
		assertFalse(b.members.containsKey(me.uid));
	}

	/** Taps next while the stand-in answers call with a page that is no JSON; returns the toast, with next clickable again. */
	private static String failedNext(Activity a, String call) throws Exception {
		android.view.View next = a.findViewById(R.id.regist_next);
		// Backend.on swaps the handler for this call and returns the previous one. The finally
		// puts it back so later requests are answered normally again.
		Backend.Handler real = Backend.on(call, req -> "<html>busy</html>");
		try {
			next.performClick();
			TestServer.idleUntil(() -> ShadowToast.getLatestToast() != null);
		} finally {
			Backend.on(call, real);
		}
		// After the failure the app must make next clickable again, so the user can retry.
		assertTrue(next.isClickable());
		assertNull(shadowOf(a).getNextStartedActivity());
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void aRowReusedForOneWithoutAPictureShowsTheDefault() throws Exception {
		Account me = Accounts.add("pic_me", "x"), shown = Accounts.add("pic_shown", "x"), none = Accounts.add("pic_none", "x");
		me.specialty_id = shown.specialty_id = none.specialty_id = "pic";
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A 40x20 JPEG lets the loaded drawable be recognised by its width of 40.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		// storeFile returns the url that both the avatar and the group logo point at.
		shown.avatar = Backend.storeFile("a.jpg", jpeg.toByteArray());
		// The two groups lead the list by members, and leave it again after.
		Regist.Group logo = Regist.addGroup("有图圈", "pic1", "", ""), plain = Regist.addGroup("无图圈", "pic2", "", "");
		logo.logo = shown.avatar;
		// Both groups get nine members, and plain then loses one. With 9 and 8 members, logo comes
		// first and plain second.
		for (int i = 0; i < 9; i++) {
			logo.members.put("m" + i, 0L);
			plain.members.put("m" + i, 0L);
		}
		plain.members.remove("m0");
		TestServer.logIn(me);

		ListView people = Robolectric.buildActivity(RegistFriend.class).setup().get().findViewById(R.id.lv_friend);
		TestServer.idleUntil(() -> people.getAdapter().getCount() > 0);
		// Row 0 is pic_shown with the picture, and row 1 is pic_none, which
		// reusedRowShowsTheDefault rebinds row 0's view for.
		assertEquals("pic_none", text(people.getAdapter().getView(1, null, people), R.id.tv_name));
		reusedRowShowsTheDefault(people);
		ListView groups = Robolectric.buildActivity(RegistGroup.class).setup().get().findViewById(R.id.lv_group);
		TestServer.idleUntil(() -> groups.getAdapter().getCount() > 0);
		// The list is already loaded, so removing both groups from the backend here leaves these
		// rows in place but keeps them out of other tests' lists.
		Regist.groups.remove(logo.gid);
		Regist.groups.remove(plain.gid);
		assertEquals("无图圈", text(groups.getAdapter().getView(1, null, groups), R.id.tv_name));
		reusedRowShowsTheDefault(groups);
	}

	/** Types the number into Regist1, asks for the code and returns the Regist2 intent. */
	private static Intent sendCode(Regist1 regist1, String mobile) throws Exception {
		((EditText) regist1.findViewById(R.id.regist_call)).setText(mobile);
		Button send = regist1.findViewById(R.id.b_verification);
		// The send button must be enabled for the typed number before it is clicked.
		assertTrue(send.isEnabled());
		send.performClick();
		Intent next = started(regist1);
		assertEquals(Regist2.class.getName(), next.getComponent().getClassName());
		return next;
	}

	/** RegistInformation as Regist2 starts it. */
	private static RegistInformation information() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegistInformation.class).putExtra("province", "19")
				.putExtra("city", "100").putExtra("mobiles", "13800138005");
		return Robolectric.buildActivity(RegistInformation.class, intent).setup().get();
	}

	private static void fill(Activity a, String username, String email, String password, String again) {
		((EditText) a.findViewById(R.id.et_username)).setText(username);
		((EditText) a.findViewById(R.id.et_email1)).setText(email);
		((EditText) a.findViewById(R.id.et_password)).setText(password);
		((EditText) a.findViewById(R.id.et_sure_password)).setText(again);
	}

	/** The city id getphonecity gives for a name, read back from the stand-in as Choice does. */
	private static String cityId(String province, String city) throws Exception {
		// The area type is the extra this lookup gives Choice. Only the city_id of the result is
		// used.
		Choice choice = Robolectric.buildActivity(Choice.class, new Intent().putExtra("type", "area")).setup().get();
		tap((ListView) choice.findViewById(R.id.choice_grid), province);
		TestServer.idleUntil(() -> popup() != null);
		tap((ListView) popup().getContentView().findViewById(R.id.grid), city);
		return shadowOf(choice).getResultIntent().getStringExtra("city_id");
	}

	/** The activity's last start for a result; taken off the list of started intents too. */
	private static IntentForResult forResult(Activity a) {
		// Robolectric also records startActivityForResult in the list of plain starts. Popping it
		// there keeps a later started() from returning this same intent.
		IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).getNextStartedActivity();
		return next;
	}

	/** Waits for the activity to start the next one and returns its intent. */
	private static Intent started(Activity a) throws Exception {
		// A start can come after a backend reply, so this idles until one is queued before taking
		// it.
		TestServer.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}

	/** Taps the RegisterAdapter row showing value. */
	private static void tap(ListView list, String value) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built fresh and clicked on the row view itself, not through
			// performItemClick. The row must therefore handle its own click.
			android.view.View row = adapter.getView(i, null, list);
			if (value.equals(text(row, R.id.text))) {
				row.performClick();
				return;
			}
		}
		// Fails the test when no row shows the value.
		throw new AssertionError("no row " + value);
	}

	/** Row 0's picture loads; the row, reused for row 1 that has none, shows the default again. */
	private static void reusedRowShowsTheDefault(ListView list) throws Exception {
		android.view.View row = list.getAdapter().getView(0, null, list);
		ImageView head = row.findViewById(R.id.iv_head);
		// Waits until the loaded picture replaces the avatar resource. The 40-pixel width then
		// shows it is the stored JPEG.
		TestServer.idleUntil(() -> shadowOf(head.getDrawable()).getCreatedFromResId() != R.drawable.avatar);
		assertEquals(40, head.getDrawable().getIntrinsicWidth());
		// Rebinds the same view for row 1, which has no picture. After 200 ms of idling, the
		// default avatar must be back, not row 0's picture.
		list.getAdapter().getView(1, row, list);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(R.drawable.avatar, shadowOf(head.getDrawable()).getCreatedFromResId());
	}

	private static void tapIn(ListView list, int position, int id) {
		// A fresh row for each call, so the tap reaches the listener the adapter set for that
		// position.
		list.getAdapter().getView(position, null, list).findViewById(id).performClick();
	}

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(android.view.View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}

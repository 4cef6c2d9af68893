/*
 * AddInvitefriend (Browser's zlw://phonelink): the phone's contacts are matched by the backend
 * against its users; a site user can be followed and unfollowed, the other contacts are invited by SMS.
 */
package com.dranemex.web.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import backend.Accounts;
import backend.Accounts.Account;
import backend.Friends;
import backend.Regist;

import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.TestServer;
import com.dranemex.web.entity.LoginInfo;
import com.dranemex.web.entity.PersonHeader;
import com.dranemex.web.entity.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(TestServer.Runner.class)
public class AddInvitefriendTest {

	/** The phone's contacts as ContactsContract.Data rows, kept in raw_contact_id order. */
	public static class PhoneContacts extends ContentProvider {
		/**
		 * Rows stay in insertion order, and query never sorts or filters them, so each contact's
		 * rows must be added together.
		 */
		private final List<Object[]> rows = new ArrayList<Object[]>();

		void add(int rawContactId, String mimetype, String data1) {
			// Fills the seven cursor columns in order: the mimetype gets the
			// "vnd.android.cursor.item/" prefix (add(1, "name", …) gives
			// vnd.android.cursor.item/name), data2 is always 2, and data4, data5 and data15 are
			// null.
			rows.add(new Object[] { rawContactId, "vnd.android.cursor.item/" + mimetype, data1, 2, null, null, null });
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The uri, projection, selection, args and sortOrder are all ignored: every query
			// returns every row under the same seven columns.
			MatrixCursor c = new MatrixCursor(new String[] { "raw_contact_id", "mimetype", "data1", "data2", "data4", "data5", "data15" });
			for (Object[] row : rows)
				c.addRow(row);
			return c;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports a successful start to the provider framework.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			// The type and write methods are inert; the tests only query this provider.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void listsTheSiteUsersAmongTheContactsAndFollowsThem() throws Exception {
		// The server is started here, not in a @Before method, because this is the class's only
		// test.
		TestServer.start();
		Account me = Accounts.add("inv_me", "pw"), friend = Accounts.add("inv_friend", "pw");
		friend.realname = "李四";
		// The backend matches contacts against these uid-to-mobile entries; only the friend's
		// number also appears among the contacts.
		Friends.mobiles.put(me.uid, "13900000001");
		Friends.mobiles.put(friend.uid, "13900000002");
		LoginInfo info = new LoginInfo();
		info.setUid(me.uid);
		// The screen takes the logged-in uid from the shared UserInfo, which also gets a
		// PersonHeader.
		UserInfo user = ApplicationEx.getInstance().getUserInfo();
		user.setLoginInfo(info);
		user.setPersonHeader(new PersonHeader());
		// Registering under the "com.android.contacts" authority routes the screen's contact
		// queries to this provider.
		PhoneContacts contacts = Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
		contacts.add(1, "name", "李四");
		// The number is stored with a space and a dash, yet it matches the friend's registered
		// digits, so the match must ignore that formatting.
		contacts.add(1, "phone_v2", "139 0000-0002");
		contacts.add(2, "name", "王五");
		contacts.add(2, "phone_v2", "137-1111-2222");
		// A row of a third mimetype, for the contact who is not a user.
		contacts.add(2, "email_v2", "ww@mail.example");

		AddInvitefriend screen = Robolectric.buildActivity(AddInvitefriend.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.lv_yes_contact);
		ListAdapter rows = list.getAdapter();
		// Matching runs against the backend asynchronously; wait until more than the header row is
		// listed.
		TestServer.idleUntil(() -> rows.getCount() > 1);

		// header, the site user, the "可邀请" marker, the contact to invite
		assertEquals(4, rows.getCount());
		// A site user's row shows the real name followed by the login name in parentheses.
		assertEquals("李四(inv_friend)", ((TextView) rows.getView(1, null, list).findViewById(R.id.tv_name)).getText().toString());
		assertEquals("可邀请", ((TextView) rows.getView(2, null, list).findViewById(R.id.tv_yes_contact)).getText().toString());
		assertEquals("王五", ((TextView) rows.getView(3, null, list).findViewById(R.id.tv_name)).getText().toString());
		// The address book is read without writing it to the system log.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertFalse(item.msg, item.msg.contains("13711112222"));

		// The same iv_attention view toggles: the first click follows, and the backend's
		// Regist.following confirms it after the toast.
		rows.getView(1, null, list).findViewById(R.id.iv_attention).performClick();
		TestServer.idleUntil(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Regist.following(me.uid, friend.uid));
		// The view is fetched again so the click sees the row's current follow state.
		rows.getView(1, null, list).findViewById(R.id.iv_attention).performClick();
		TestServer.idleUntil(() -> "取消关注成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(Regist.following(me.uid, friend.uid));

		// The contact who is not a user gets the invitation in the SMS composer.
		rows.getView(3, null, list).findViewById(R.id.iv_attention).performClick();
		Intent sms = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		// The address carries only digits, with the contact's spaces and dashes removed.
		assertEquals("13711112222", sms.getStringExtra("address"));
		// The message body is the app's sms_text string resource.
		assertEquals(screen.getString(R.string.sms_text), sms.getStringExtra("sms_body"));
	}
}

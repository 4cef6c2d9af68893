/*
 * Stand-in user store: accounts by uid and login name, and the sign-in sessions (ZLID cookie value -> uid).
 * Registration and tests add accounts with add(); the header counts come from the areas that keep
 * the relations and posts, through counts.
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToIntFunction;

public class Accounts {

	public static class Account {
		public final String uid;
		public String username, password;
		public String is_crop = "0", avatar = "", city = "", province = "", gender = "", specialty = "", specialty_id = "",
				tag = "", star = "", is_vip = "0", realname = "", is_sina = "0", is_tx = "0", sina_utime = "";
		public int coin, is_sign;

		Account(String uid) {
			this.uid = uid;
		}
	}

	private static final Map<String, Account> byUid = new LinkedHashMap<String, Account>();
	private static final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	/** Header counts by name (fansnum, friendnum, idolnum, weibonum); a name with no function counts 0. */
	public static final Map<String, ToIntFunction<Account>> counts = new ConcurrentHashMap<String, ToIntFunction<Account>>();
	private static int lastUid = 10000;

	/** A new account with the next uid. */
	public static synchronized Account add(String username, String password) {
		Account a = new Account(String.valueOf(++lastUid));
		a.username = username;
		a.password = password;
		byUid.put(a.uid, a);
		return a;
	}

	public static synchronized Account byUid(String uid) {
		return byUid.get(uid);
	}

	public static synchronized Account byName(String username) {
		for (Account a : byUid.values())
			if (a.username.equals(username))
				return a;
		return null;
	}

	public static synchronized List<Account> all() {
		return new ArrayList<Account>(byUid.values());
	}

	/** Opens a session for the account and returns its ZLID. */
	public static String signIn(Account a) {
		String zlid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(zlid, a.uid);
		return zlid;
	}

	/** The account signed in with this ZLID, or null. */
	public static Account bySession(String zlid) {
		String uid = zlid == null ? null : sessions.get(zlid);
		return uid == null ? null : byUid(uid);
	}

	static int count(String name, Account a) {
		ToIntFunction<Account> f = counts.get(name);
		return f == null ? 0 : f.applyAsInt(a);
	}
}

/*
 * Stand-in for the friend calls on weibo4a_api: follow (type 1 adds the edge uid->fuid, 0 removes it)
 * and getContactFriend, which finds the site users among the phone contacts the app uploads (its
 * "contacts" JSON, matched on the "telphone" numbers against the mobiles kept here), leaving out
 * the caller, each with is_frind 1 when the caller follows them. The edges are sign-up's
 * (Regist.follows); they also give the header's idolnum and fansnum. Also the picture uploads of
 * ChangeTopic: uploadAvatarForMoblile (the account's new avatar, whose URL it returns) and
 * updateGroupLogoForMobile (a group's new logo).
 */
package backend;

import backend.Accounts.Account;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Friends {

	/** uid -> mobile number, as signed up with. */
	public static final Map<String, String> mobiles = new ConcurrentHashMap<String, String>();

	static void install() {
		Backend.on("follow", req -> {
			if (Accounts.byUid(req.param("uid")) == null || Accounts.byUid(req.param("fuid")) == null)
				return Backend.fail(1, "用户不存在");
			Regist.follow(req.param("uid"), req.param("fuid"), "1".equals(req.param("type")));
			return Backend.ok("");
		});
		Backend.on("getContactFriend", Friends::contactFriends);
		Backend.on("uploadAvatarForMoblile", req -> {
			Account a = Accounts.byUid(req.param("uid"));
			if (a == null || !req.files.containsKey("file"))
				return Backend.fail(1, "上传失败");
			a.avatar = Backend.storeFile(req.files.get("file").fileName, req.files.get("file").data);
			return Backend.ok(a.avatar);
		});
		Backend.on("updateGroupLogoForMobile", req -> {
			Regist.Group g = Regist.groups.get(req.param("gid"));
			if (g == null || !req.files.containsKey("file"))
				return Backend.fail(1, "上传失败");
			g.logo = Backend.storeFile(req.files.get("file").fileName, req.files.get("file").data);
			return Backend.ok("");
		});
		Accounts.counts.put("idolnum", a -> (int) Regist.follows.stream().filter(f -> f.uid.equals(a.uid)).count());
		Accounts.counts.put("fansnum", a -> (int) Regist.follows.stream().filter(f -> f.fuid.equals(a.uid)).count());
	}

	private static Object contactFriends(Backend.Request req) {
		Set<String> numbers = new LinkedHashSet<String>();
		Matcher lists = Pattern.compile("\"telphone\":\\[([^\\]]*)\\]").matcher(req.param("contacts"));
		while (lists.find()) {
			Matcher n = Pattern.compile("\"([^\"]*)\"").matcher(lists.group(1));
			while (n.find())
				numbers.add(n.group(1));
		}
		String uid = req.param("uid");
		List<Object> users = new ArrayList<Object>();
		for (Account a : Accounts.all()) {
			String mobile = mobiles.get(a.uid);
			if (!a.uid.equals(uid) && mobile != null && numbers.contains(mobile))
				users.add(Json.obj("uid", a.uid, "username", a.username, "avatar", a.avatar, "specialty", a.specialty,
						"is_frind", Regist.following(uid, a.uid) ? 1 : 0, "mobile", mobile, "name", a.realname, "province", a.province,
						"city", a.city));
		}
		return Backend.ok(users);
	}
}

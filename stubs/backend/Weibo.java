/*
 * Stand-in for the short-post ("weibo") calls: addWeiboForMobile keeps each post (text and picture
 * URLs) for its user and takes the @names and #topics# out of its text; getAtForMobile lists the
 * users a user @-mentioned, newest first; getTopicForNameMobile the most used topics;
 * getUserByConditionForMobile a name search over the accounts; getFollowingListForMobile the
 * users zuid follows (sign-up's Regist.follows), newest first, older than since_time. Posts give
 * the header's weibonum. Times are in seconds.
 */
package backend;

import backend.Accounts.Account;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Weibo {

	public static class Post {
		public final String id, uid, content;
		public final List<String> pics;
		public final long create_time = Backend.now();
		/** The @names in the order they stand in the text. */
		final List<String> ats = new ArrayList<String>();

		Post(String id, String uid, String content, List<String> pics) {
			this.id = id;
			this.uid = uid;
			this.content = content;
			this.pics = pics;
		}
	}

	static class Topic {
		final String topic_id, name;
		int uses;
		long last;

		Topic(String topic_id, String name) {
			this.topic_id = topic_id;
			this.name = name;
		}
	}

	/** All posts, oldest first. */
	private static final List<Post> posts = new CopyOnWriteArrayList<Post>();
	/** name -> topic */
	private static final Map<String, Topic> topics = new LinkedHashMap<String, Topic>();
	private static final Pattern AT = Pattern.compile("@([^\\s@#:：,，]+)"), TOPIC = Pattern.compile("#([^#]+)#");

	static void install() {
		Backend.on("addWeiboForMobile", Weibo::add);
		Backend.on("getAtForMobile", req -> {
			Set<Account> ats = new LinkedHashSet<Account>();
			for (Post p : posts(req.param("uid")))
				for (String name : p.ats)
					if (Accounts.byName(name) != null)
						ats.add(Accounts.byName(name));
			List<Object> list = new ArrayList<Object>();
			for (Account a : ats)
				list.add(Json.obj("avatar", a.avatar, "username", a.username, "uid", a.uid));
			return Backend.ok(list);
		});
		Backend.on("getUserByConditionForMobile", req -> {
			List<Object> list = new ArrayList<Object>();
			for (Account a : Accounts.all())
				if (a.username.contains(req.param("username")) && list.size() < num(req))
					list.add(row(a, req.param("currentuid"), 0));
			return Backend.ok(Json.obj("list", list));
		});
		Backend.on("getFollowingListForMobile", req -> {
			long since = Long.parseLong(req.param("since_time"));
			List<Object> list = new ArrayList<Object>();
			for (int i = Regist.follows.size() - 1; i >= 0 && list.size() < num(req); i--) {
				Regist.Follow f = Regist.follows.get(i);
				if (f.uid.equals(req.param("zuid")) && f.create_time < since && Accounts.byUid(f.fuid) != null)
					list.add(row(Accounts.byUid(f.fuid), req.param("currentuid"), f.create_time));
			}
			return Backend.ok(Json.obj("list", list));
		});
		Backend.on("getTopicForNameMobile", req -> {
			List<Topic> top = new ArrayList<Topic>(topics.values());
			top.sort(Comparator.comparing((Topic t) -> -t.uses).thenComparing(t -> -t.last));
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			for (Topic t : top.subList(0, Math.min(num(req), top.size())))
				result.put(String.valueOf(result.size()), Json.obj("topic_id", t.topic_id, "name", t.name));
			return Backend.ok(result);
		});
		Accounts.counts.put("weibonum", a -> posts(a.uid).size());
	}

	/** The user's posts, newest first. */
	public static List<Post> posts(String uid) {
		List<Post> list = new ArrayList<Post>();
		for (Post p : posts)
			if (p.uid.equals(uid))
				list.add(0, p);
		return list;
	}

	private static Object add(Backend.Request req) {
		if (Accounts.byUid(req.param("uid")) == null)
			return Backend.fail(1, "用户不存在");
		String content = req.param("content");
		List<String> pics = req.param("pics").isEmpty() ? new ArrayList<String>() : Arrays.asList(req.param("pics").split(","));
		if (content.trim().isEmpty() && pics.isEmpty())
			return Backend.fail(2, "内容不能为空");
		Post p = new Post(String.valueOf(posts.size() + 1), req.param("uid"), content, pics);
		Matcher m = AT.matcher(content);
		while (m.find())
			p.ats.add(m.group(1));
		m = TOPIC.matcher(content);
		while (m.find()) {
			Topic t = topics.computeIfAbsent(m.group(1), name -> new Topic(String.valueOf(topics.size() + 1), name));
			t.uses++;
			t.last = p.create_time;
		}
		posts.add(p);
		return Backend.ok(Json.obj("id", p.id));
	}

	/** A user as the contact lists show it, is_idol / is_fans / is_friend seen from currentuid. */
	private static Map<String, Object> row(Account a, String currentuid, long create_time) {
		boolean idol = Regist.following(currentuid, a.uid), fans = Regist.following(a.uid, currentuid);
		return Json.obj("avatar", a.avatar, "city", a.city, "create_time", create_time, "fansnum", Accounts.count("fansnum", a),
				"friendnum", Accounts.count("friendnum", a), "idolnum", Accounts.count("idolnum", a), "is_fans", fans ? "1" : "0",
				"is_friend", idol && fans ? "1" : "0", "is_idol", idol ? "1" : "0", "province", a.province, "specialty", a.specialty,
				"star", a.star, "username", a.username, "uid", a.uid, "weibonum", Accounts.count("weibonum", a));
	}

	private static int num(Backend.Request req) {
		return Integer.parseInt(req.param("num"));
	}
}

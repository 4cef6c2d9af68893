/*
 * Stand-in for the forum calls on group_api: threads per group (insertThreadForMobile,
 * getThreadForEditNew, editThreadForMobileNew) and replies per thread (addpost, getPostForEditNew,
 * editPostForMobileNew). Bodies are kept verbatim, with the <img src = "url"/> tags of the
 * uploaded pictures as the editors write them. A thread or reply whose text holds one of the
 * sensitive words gets status 2 (to be reviewed), else 0; only its author may edit it.
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class Forum {

	public static class Thread {
		public String tid, gid, uid, username, title, genre, message;
		public int status;
	}

	public static class Post {
		public String pid, tid, uid, username, message;
		public int status;
	}

	/** Words that send a thread or reply to review. */
	public static final Set<String> sensitive = new CopyOnWriteArraySet<String>();
	private static final Map<String, Thread> threads = new LinkedHashMap<String, Thread>();
	private static final Map<String, Post> posts = new LinkedHashMap<String, Post>();
	private static int lastId = 100;

	static void install() {
		Backend.on("insertThreadForMobile", req -> {
			Thread t = new Thread();
			t.tid = String.valueOf(++lastId);
			t.gid = req.param("gid");
			t.uid = req.param("uid");
			t.username = req.param("username");
			setThread(t, req);
			threads.put(t.tid, t);
			return sent(t.status, Json.obj("tid", t.tid));
		});
		Backend.on("getThreadForEditNew", req -> {
			Thread t = threads.get(req.param("tid"));
			if (t == null)
				return Backend.fail(1, "帖子不存在");
			return Backend.ok(Json.obj("tid", t.tid, "gid", t.gid, "title", t.title, "genre", t.genre, "message", t.message));
		});
		Backend.on("editThreadForMobileNew", req -> {
			Thread t = threads.get(req.param("tid"));
			if (t == null)
				return Backend.fail(1, "帖子不存在");
			if (!t.uid.equals(req.param("uid")))
				return Backend.fail(2, "无权编辑该帖");
			setThread(t, req);
			return sent(t.status, Json.obj("tid", t.tid));
		});
		Backend.on("addpost", req -> {
			if (!threads.containsKey(req.param("tid")))
				return Backend.fail(1, "帖子不存在");
			Post p = new Post();
			p.pid = String.valueOf(++lastId);
			p.tid = req.param("tid");
			p.uid = req.param("uid");
			p.username = req.param("username");
			p.message = req.param("content");
			p.status = status(p.message);
			posts.put(p.pid, p);
			return sent(p.status, Json.obj("pid", p.pid));
		});
		Backend.on("getPostForEditNew", req -> {
			Post p = posts.get(req.param("pid"));
			if (p == null)
				return Backend.fail(1, "回复不存在");
			return Backend.ok(Json.obj("pid", p.pid, "tid", p.tid, "message", p.message));
		});
		Backend.on("editPostForMobileNew", req -> {
			Post p = posts.get(req.param("pid"));
			if (p == null)
				return Backend.fail(1, "回复不存在");
			if (!p.uid.equals(req.param("uid")))
				return Backend.fail(2, "无权编辑该回复");
			p.message = req.param("message");
			p.status = status(p.message);
			return sent(p.status, Json.obj("pid", p.pid));
		});
	}

	/** Stores a thread as if its author had posted it; returns the new tid. */
	public static synchronized String addThread(String gid, String uid, String username, String title, String genre, String message) {
		Thread t = new Thread();
		t.tid = String.valueOf(++lastId);
		t.gid = gid;
		t.uid = uid;
		t.username = username;
		t.title = title;
		t.genre = genre;
		t.message = message;
		threads.put(t.tid, t);
		return t.tid;
	}

	/** Stores a reply as if its author had posted it; returns the new pid. */
	public static synchronized String addPost(String tid, String uid, String username, String message) {
		Post p = new Post();
		p.pid = String.valueOf(++lastId);
		p.tid = tid;
		p.uid = uid;
		p.username = username;
		p.message = message;
		posts.put(p.pid, p);
		return p.pid;
	}

	public static synchronized Thread thread(String tid) {
		return threads.get(tid);
	}

	/** The threads of a group, oldest first. */
	public static synchronized List<Thread> threads(String gid) {
		List<Thread> list = new ArrayList<Thread>();
		for (Thread t : threads.values())
			if (t.gid.equals(gid))
				list.add(t);
		return list;
	}

	public static synchronized Post post(String pid) {
		return posts.get(pid);
	}

	/** The replies of a thread, oldest first. */
	public static synchronized List<Post> posts(String tid) {
		List<Post> list = new ArrayList<Post>();
		for (Post p : posts.values())
			if (p.tid.equals(tid))
				list.add(p);
		return list;
	}

	private static void setThread(Thread t, Backend.Request req) {
		t.title = req.param("title");
		t.genre = req.param("genre");
		t.message = req.param("content");
		t.status = status(t.title + t.message);
	}

	private static int status(String text) {
		for (String w : sensitive)
			if (text.contains(w))
				return 2;
		return 0;
	}

	private static String sent(int status, Object result) {
		return Json.of(Json.obj("errNo", 0, "msg", "", "status", status, "result", result));
	}
}

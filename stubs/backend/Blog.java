/*
 * Stand-in for the blog server: blog classes per user (getBlogHomeclass, createHomeclass) and blog
 * posts (mobileaddblog, mobileEditBlog, and getInfoByIdForMobile on blog_open_url). A post's
 * message is kept byte for byte, with its <img src = "..."/> tags.
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Blog {

	/** classid -> {classid, classname, uid, dateline} */
	public static final Map<String, Map<String, Object>> classes = new LinkedHashMap<String, Map<String, Object>>();
	/** blogid -> {blogid, uid, username, title, classid, proid, friend, message, noreply, catid, type, dateline} */
	public static final Map<String, Map<String, Object>> posts = new LinkedHashMap<String, Map<String, Object>>();
	private static final String[] FIELDS = { "title", "classid", "proid", "friend", "message", "noreply", "catid", "type" };
	private static int lastClassid, lastBlogid;

	static void install() {
		Backend.on("getBlogHomeclass", req -> {
			List<Object> list = new ArrayList<Object>();
			for (Map<String, Object> c : classes.values())
				if (c.get("uid").equals(req.param("uid"))) {
					Map<String, Object> row = new LinkedHashMap<String, Object>(c);
					row.put("count", String.valueOf(count(c.get("classid"))));
					list.add(row);
				}
			return Backend.ok(list);
		});
		Backend.on("createHomeclass", req -> {
			if (req.param("classname").trim().isEmpty())
				return Backend.fail(1, "分类名称不能为空");
			return Backend.ok(addClass(req.param("uid"), req.param("classname")));
		});
		Backend.on("mobileaddblog", req -> {
			String refused = refused(req);
			if (refused != null)
				return Backend.fail(1, refused);
			return Backend.ok(Json.obj("blogid", addPost(req.param("uid"), req.param("username"), req.params).get("blogid")));
		});
		Backend.on("mobileEditBlog", req -> {
			Map<String, Object> post = posts.get(req.param("blogid"));
			if (post == null || !post.get("uid").equals(req.param("uid")))
				return Backend.fail(1, "博文不存在");
			String refused = refused(req);
			if (refused != null)
				return Backend.fail(1, refused);
			for (String f : FIELDS)
				post.put(f, req.param(f));
			return Backend.ok(Json.obj("blogid", post.get("blogid")));
		});
		Backend.on("getInfoByIdForMobile", req -> {
			Map<String, Object> post = posts.get(req.param("blogId"));
			if (post == null)
				return Backend.fail(1, "博文不存在");
			Map<String, Object> c = classes.get(post.get("classid"));
			return Backend.ok(Json.obj("blogid", post.get("blogid"), "title", post.get("title"), "classid", post.get("classid"),
					"classname", c == null ? "" : c.get("classname"), "proid", post.get("proid"), "friend", post.get("friend"),
					"content", post.get("message")));
		});
	}

	/** A new class of the user; returns its row. */
	public static synchronized Map<String, Object> addClass(String uid, String classname) {
		Map<String, Object> c = Json.obj("classid", String.valueOf(++lastClassid), "classname", classname, "uid", uid,
				"dateline", String.valueOf(Backend.now()));
		classes.put((String) c.get("classid"), c);
		return c;
	}

	/** Stores a new post of the user with the FIELDS found in params; returns its row. */
	public static synchronized Map<String, Object> addPost(String uid, String username, Map<String, String> params) {
		Map<String, Object> post = Json.obj("blogid", String.valueOf(++lastBlogid), "uid", uid, "username", username);
		for (String f : FIELDS)
			post.put(f, params.getOrDefault(f, ""));
		post.put("dateline", String.valueOf(Backend.now()));
		posts.put((String) post.get("blogid"), post);
		return post;
	}

	/** Why a post from this request can't be stored, or null: it needs a title and one of the user's classes. */
	private static String refused(Backend.Request req) {
		Map<String, Object> c = classes.get(req.param("classid"));
		if (req.param("title").trim().isEmpty())
			return "标题不能为空";
		if (c == null || !c.get("uid").equals(req.param("uid")))
			return "分类不存在";
		return null;
	}

	private static int count(Object classid) {
		int n = 0;
		for (Map<String, Object> p : posts.values())
			if (p.get("classid").equals(classid))
				n++;
		return n;
	}
}

/*
 * Stand-in for the design-work calls: getCategory (the children of a work kind, "1" building, "2"
 * interior, "3" landscape, as {name: id} in order), addWorksForMobile (a work per user with its
 * fields and pictures), getWorksInfoForMobile and updateWorksForMobile (the owner's edit in place).
 * Pictures come as the JSON text [{"pic_url","title"}] and go back as pic_array [{imgurl,title}].
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Works {

	public static class Work {
		public String worksid, uid;
		/** The posted fields (subject, message, wtype, ptype, residecity, inout, ...). */
		public final Map<String, String> fields = new LinkedHashMap<String, String>();
		/** {url, title} per picture, in order. */
		public final List<String[]> pics = new ArrayList<String[]>();
	}

	/** The fields a work keeps. */
	static final String[] FIELDS = { "subject", "message", "wtype", "ptype", "residecity", "inout", "ocountry", "ocity", "proj_design",
			"designperson", "scaleindex", "unit", "design_stylename", "proj_type", "projectbuild", "buildheight" };
	/** kind -> {child name: id} */
	static final Map<String, Map<String, String>> categories = new LinkedHashMap<String, Map<String, String>>();
	private static final Map<String, Work> works = new LinkedHashMap<String, Work>();
	private static final Pattern OBJECT = Pattern.compile("\\{([^{}]*)\\}");
	private static int lastId = 500;

	static {
		kind("1", "住宅建筑:101010", "公共建筑:101020", "商业建筑:101030", "规划设计:101040");
		kind("2", "住宅装修:202010", "办公空间:202020", "酒店设计:202030", "餐饮空间:202040", "商业空间:202050");
		kind("3", "公园景观:303010", "居住区景观:303020", "道路景观:303030");
	}

	static void install() {
		Backend.on("getCategory", req -> {
			Map<String, String> children = categories.get(req.param("id"));
			return children == null ? Backend.fail(1, "分类不存在") : Backend.ok(Json.obj("id", req.param("id"), "children", children));
		});
		Backend.on("addWorksForMobile", req -> {
			if (Accounts.byUid(req.param("uid")) == null)
				return Backend.fail(1, "用户不存在");
			Work w = new Work();
			w.uid = req.param("uid");
			String refused = set(w, req);
			if (refused != null)
				return Backend.fail(2, refused);
			w.worksid = String.valueOf(++lastId);
			works.put(w.worksid, w);
			return Backend.ok(Json.obj("worksid", w.worksid));
		});
		Backend.on("getWorksInfoForMobile", req -> {
			Work w = works.get(req.param("worksid"));
			if (w == null)
				return Backend.fail(1, "作品不存在");
			Map<String, Object> result = Json.obj("worksid", w.worksid, "uid", w.uid);
			result.putAll(w.fields);
			result.put("ptype_name", name(w.fields.get("wtype"), w.fields.get("ptype")));
			List<Object> pics = new ArrayList<Object>();
			for (String[] p : w.pics)
				pics.add(Json.obj("imgurl", p[0], "title", p[1]));
			result.put("pic_array", pics);
			return Backend.ok(result);
		});
		Backend.on("updateWorksForMobile", req -> {
			Work w = works.get(req.param("worksid"));
			if (w == null)
				return Backend.fail(1, "作品不存在");
			if (!w.uid.equals(req.param("uid")))
				return Backend.fail(3, "无权编辑该作品");
			Work edited = new Work();
			String refused = set(edited, req);
			if (refused != null)
				return Backend.fail(2, refused);
			w.fields.putAll(edited.fields);
			w.pics.clear();
			w.pics.addAll(edited.pics);
			return Backend.ok(Json.obj("worksid", w.worksid));
		});
	}

	/** The user's works, oldest first. */
	public static synchronized List<Work> of(String uid) {
		List<Work> list = new ArrayList<Work>();
		for (Work w : works.values())
			if (w.uid.equals(uid))
				list.add(w);
		return list;
	}

	public static synchronized Work get(String worksid) {
		return works.get(worksid);
	}

	/** Stores a work of uid with these fields and {url, title} pictures; returns its worksid. */
	public static synchronized String add(String uid, Map<String, String> fields, String[]... pics) {
		Work w = new Work();
		w.worksid = String.valueOf(++lastId);
		w.uid = uid;
		w.fields.putAll(fields);
		for (String[] p : pics)
			w.pics.add(p);
		works.put(w.worksid, w);
		return w.worksid;
	}

	/** Fills w from the request; returns why it is refused, or null. */
	private static String set(Work w, Backend.Request req) {
		for (String f : FIELDS)
			if (req.params.containsKey(f))
				w.fields.put(f, req.param(f));
		if (req.param("subject").isEmpty())
			return "作品名称不能为空";
		if (name(req.param("wtype"), req.param("ptype")) == null)
			return "工程分类不存在";
		Matcher m = OBJECT.matcher(req.param("pics"));
		while (m.find())
			w.pics.add(new String[] { value(m.group(1), "pic_url"), value(m.group(1), "title") });
		return w.pics.isEmpty() ? "没有图片" : null;
	}

	/** The name of category ptype under kind wtype, or null. */
	private static String name(String wtype, String ptype) {
		for (Map.Entry<String, String> e : categories.getOrDefault(wtype, new LinkedHashMap<String, String>()).entrySet())
			if (e.getValue().equals(ptype))
				return e.getKey();
		return null;
	}

	/** A string member of a flat JSON object's body, unescaped; "" when absent. */
	private static String value(String object, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(object);
		if (!m.find())
			return "";
		StringBuilder sb = new StringBuilder();
		String s = m.group(1);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\\')
				sb.append(c);
			else {
				c = s.charAt(++i);
				if (c == 'u') {
					sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
					i += 4;
				} else
					sb.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c);
			}
		}
		return sb.toString();
	}

	private static void kind(String id, String... children) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String c : children)
			m.put(c.split(":")[0], c.split(":")[1]);
		categories.put(id, m);
	}
}

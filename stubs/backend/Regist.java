/*
 * Stand-in for the sign-up calls: SMS codes per mobile number (sendMobileCode, checkMobileCode), the
 * province/city table (getphonecity), the name and e-mail checks, the registration avatar upload,
 * mobileUserReg (an account in Accounts plus what sign-up keeps beside it), and the follow edges
 * and group memberships behind the suggestion steps (mobileRegFollow, follows, mobileRegGroup,
 * addGroups). Times are in seconds.
 */
package backend;

import backend.Accounts.Account;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Regist {

	/** uid follows fuid since create_time. */
	public static class Follow {
		public final String uid, fuid;
		public final long create_time;

		Follow(String uid, String fuid) {
			this.uid = uid;
			this.fuid = fuid;
			create_time = Backend.now();
		}
	}

	/** What mobileUserReg keeps beside the account. */
	public static class Reg {
		public String email, tel, province_id, city_id, industry_id, unit_id, sex;
	}

	public static class Group {
		public final String gid;
		public String group_name, code, title, introduce, logo = "";
		/** member uid -> join time */
		public final Map<String, Long> members = new ConcurrentHashMap<String, Long>();

		Group(String gid) {
			this.gid = gid;
		}
	}

	/** Follow edges, oldest first. */
	public static final List<Follow> follows = new CopyOnWriteArrayList<Follow>();
	/** uid -> sign-up data */
	public static final Map<String, Reg> regs = new ConcurrentHashMap<String, Reg>();
	/** gid -> group */
	public static final Map<String, Group> groups = new ConcurrentHashMap<String, Group>();

	static final int CODE_SECONDS = 30 * 60, SUGGESTIONS = 20;
	/** Province i+1 (the order of the app's area.json and R.array.city): "name:city,city,...". City ids count on from 44. */
	static final String[] PROVINCES = { "北京:东城区,西城区,朝阳区,海淀区", "天津:和平区,河西区,南开区", "河北:石家庄,唐山,保定",
			"山西:太原,大同", "内蒙古:呼和浩特,包头", "辽宁:沈阳,大连", "吉林:长春,吉林", "黑龙江:哈尔滨,齐齐哈尔", "上海:黄浦区,徐汇区,浦东新区",
			"江苏:南京,苏州,无锡", "浙江:杭州,宁波,温州", "安徽:合肥,芜湖", "福建:福州,厦门", "江西:南昌,九江", "山东:济南,青岛,烟台", "河南:郑州,洛阳",
			"湖北:武汉,宜昌", "湖南:长沙,株洲", "广东:广州,深圳,珠海,佛山", "广西:南宁,桂林", "海南:海口,三亚", "重庆:渝中区,江北区", "四川:成都,绵阳",
			"贵州:贵阳,遵义", "云南:昆明,大理", "西藏:拉萨", "陕西:西安,宝鸡", "甘肃:兰州,天水", "青海:西宁", "宁夏:银川", "新疆:乌鲁木齐,喀什",
			"台湾:台北,高雄", "香港:", "澳门:" };
	/** city id -> {name, province id} */
	private static final Map<String, String[]> cities = new LinkedHashMap<String, String[]>();
	/** specialty id -> name, from the app's assets/resource/specialty.json */
	private static final Map<String, String> specialties = new ConcurrentHashMap<String, String>();
	/** mobile -> {code, expiry} */
	private static final Map<String, String[]> codes = new ConcurrentHashMap<String, String[]>();
	private static final SecureRandom random = new SecureRandom();
	private static int lastGid = 100;

	static void install() throws IOException {
		int id = 44;
		for (int p = 0; p < PROVINCES.length; p++)
			for (String c : PROVINCES[p].split(":", 2)[1].split(","))
				if (!c.isEmpty())
					cities.put(String.valueOf(id++), new String[] { c, String.valueOf(p + 1) });
		Matcher m = Pattern.compile("\"id\":\"([^\"]*)\",\"group\":\"[^\"]*\",\"name\":\"([^\"]*)\"").matcher(
				new String(Files.readAllBytes(Paths.get("assets/resource/specialty.json")), StandardCharsets.UTF_8));
		while (m.find())
			specialties.put(m.group(1), m.group(2));

		Backend.on("sendMobileCode", req -> {
			String mobile = req.param("mobile");
			if (!mobile.matches("1\\d{10}"))
				return Backend.fail(1, "手机号码格式不正确");
			// The code is only stored, for checkMobileCode and code() to read; this stub sends no
			// text message to the number.
			codes.put(mobile, new String[] { String.format("%06d", random.nextInt(1000000)), String.valueOf(Backend.now() + CODE_SECONDS) });
			return Backend.ok("");
		});
		Backend.on("checkMobileCode", req -> {
			String[] c = codes.get(req.param("mobile"));
			if (c == null || Backend.now() > Long.parseLong(c[1]))
				return Backend.fail(1, "验证码已失效，请重新获取");
			return c[0].equals(req.param("code")) ? Backend.ok("") : Backend.fail(2, "验证码错误");
		});
		Backend.on("getphonecity", req -> {
			List<Object> list = new ArrayList<Object>();
			for (Map.Entry<String, String[]> e : cities.entrySet())
				if (e.getValue()[1].equals(req.param("id")))
					list.add(Json.obj("id", e.getKey(), "name", e.getValue()[0]));
			return list.isEmpty() ? Backend.fail(1, "没有下级城市") : Backend.ok(list);
		});
		Backend.on("usernameIsExist", req -> Accounts.byName(req.param("username")) != null ? Backend.fail(1, "用户名已存在")
				: Backend.ok(""));
		Backend.on("emailIsExist", req -> emailTaken(req.param("email")) ? Backend.fail(1, "邮箱已被注册") : Backend.ok(""));
		Backend.on("uploadAvatarForMoblileReg", req -> {
			if (req.files.isEmpty())
				return Backend.fail(1, "没有文件");
			Backend.Part part = req.files.values().iterator().next();
			return Backend.ok(Json.obj("result", Json.obj("url", Backend.storeFile(part.fileName, part.data))));
		});
		Backend.on("mobileUserReg", Regist::register);
		Backend.on("mobileRegFollow", Regist::suggestPeople);
		Backend.on("follows", req -> {
			for (String fuid : req.param("fuids").split(","))
				if (Accounts.byUid(fuid) != null)
					follow(req.param("uid"), fuid, true);
			return Backend.ok("");
		});
		Backend.on("mobileRegGroup", Regist::suggestGroups);
		Backend.on("addGroups", req -> {
			for (String gid : req.param("group_ids").split(","))
				if (!groups.containsKey(gid))
					return Backend.fail(1, "小组不存在");
			for (String gid : req.param("group_ids").split(","))
				groups.get(gid).members.putIfAbsent(req.param("uid"), Backend.now());
			return Backend.ok("");
		});
	}

	/** The code last sent to mobile, or null. */
	public static String code(String mobile) {
		String[] c = codes.get(mobile);
		return c == null ? null : c[0];
	}

	public static boolean following(String uid, String fuid) {
		for (Follow f : follows)
			if (f.uid.equals(uid) && f.fuid.equals(fuid))
				return true;
		return false;
	}

	public static synchronized Group addGroup(String name, String code, String title, String introduce) {
		Group g = new Group(String.valueOf(++lastGid));
		g.group_name = name;
		g.code = code;
		g.title = title;
		g.introduce = introduce;
		groups.put(g.gid, g);
		return g;
	}

	private static Object register(Backend.Request req) {
		if (Accounts.byName(req.param("username")) != null)
			return Backend.fail(1, "用户名已存在");
		if (emailTaken(req.param("email")))
			return Backend.fail(2, "邮箱已被注册");
		Account a = Accounts.add(req.param("username"), req.param("password"));
		Reg r = new Reg();
		r.email = req.param("email");
		r.tel = req.param("tel");
		r.province_id = req.param("province_id");
		r.city_id = req.param("city_id");
		r.industry_id = req.param("industry_id");
		r.unit_id = req.param("unit_id");
		r.sex = req.param("sex");
		regs.put(a.uid, r);
		Friends.mobiles.put(a.uid, r.tel);
		a.realname = req.param("realname");
		a.gender = r.sex;
		a.avatar = req.param("avatar_url");
		int p = r.province_id.matches("\\d+") ? Integer.parseInt(r.province_id) : 0;
		a.province = p >= 1 && p <= PROVINCES.length ? PROVINCES[p - 1].split(":")[0] : "";
		a.city = cities.containsKey(r.city_id) ? cities.get(r.city_id)[0] : "";
		a.specialty_id = req.param("specialty_id");
		a.specialty = specialties.getOrDefault(a.specialty_id, "");
		return Backend.ok(Json.obj("uid", a.uid));
	}

	/** Up to SUGGESTIONS other users, those of the asker's specialty first. */
	private static Object suggestPeople(Backend.Request req) {
		Account me = Accounts.byUid(req.param("uid"));
		if (me == null)
			return Backend.fail(1, "用户不存在");
		List<Account> others = Accounts.all();
		others.removeIf(a -> a.uid.equals(me.uid));
		others.sort(Comparator.comparing(a -> !a.specialty_id.equals(me.specialty_id) || me.specialty_id.isEmpty()));
		List<Object> list = new ArrayList<Object>();
		for (Account a : others.subList(0, Math.min(SUGGESTIONS, others.size())))
			list.add(Json.obj("uid", a.uid, "username", a.username, "headimg", a.avatar, "district", (a.province + " " + a.city).trim(),
					"specialty", a.specialty, "follow", following(me.uid, a.uid) ? 1 : 0));
		return Backend.ok(list);
	}

	/** The groups, most members first, with follow 1 for those the asker belongs to. */
	private static Object suggestGroups(Backend.Request req) {
		if (Accounts.byUid(req.param("uid")) == null)
			return Backend.fail(1, "用户不存在");
		List<Group> all = new ArrayList<Group>(groups.values());
		all.sort(Comparator.comparing((Group g) -> -g.members.size()).thenComparing(g -> Integer.valueOf(g.gid)));
		List<Object> list = new ArrayList<Object>();
		for (Group g : all)
			list.add(Json.obj("gid", g.gid, "group_name", g.group_name, "introduce", g.introduce, "member_num",
					String.valueOf(g.members.size()), "logo", g.logo, "code", g.code, "title", g.title, "follow",
					g.members.containsKey(req.param("uid")) ? 1 : 0));
		return Backend.ok(list);
	}

	/** Adds (on) or removes the edge uid -> fuid. */
	public static void follow(String uid, String fuid, boolean on) {
		if (!on)
			follows.removeIf(f -> f.uid.equals(uid) && f.fuid.equals(fuid));
		else if (!uid.equals(fuid) && !following(uid, fuid))
			follows.add(new Follow(uid, fuid));
	}

	private static boolean emailTaken(String email) {
		for (Reg r : regs.values())
			if (r.email.equalsIgnoreCase(email))
				return true;
		return false;
	}
}

/*
 * Stand-in for the passport server's sign-in calls: userLoginAuth (password check, a failure
 * counter per login name and, from ALLOWNUM failures on, a captcha), setUserOnline, getsessionid,
 * the captcha image (at authcode_url) and getUserHeaderForMobile.
 */
package backend;

import backend.Accounts.Account;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class Passport {

	public static final int ALLOWNUM = 3;
	private static final SecureRandom random = new SecureRandom();
	private static final Map<String, Integer> failures = new ConcurrentHashMap<String, Integer>();
	/** captcha session id -> the code drawn last for it, "" when none is pending */
	private static final Map<String, String> captchas = new ConcurrentHashMap<String, String>();
	/** uid -> time (s) of its last setUserOnline */
	public static final Map<String, Long> online = new ConcurrentHashMap<String, Long>();
	/** 3x5 pixel digits 0-9, row by row */
	private static final String[] DIGITS = { "111101101101111", "010110010010111", "111001111100111", "111001111001111",
			"101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111" };

	static void install() {
		Backend.on("userLoginAuth", Passport::login);
		Backend.on("setUserOnline", req -> {
			if (Accounts.byUid(req.param("uid")) == null)
				return Backend.fail(1, "用户不存在");
			online.put(req.param("uid"), Backend.now());
			return Backend.ok("");
		});
		Backend.on("getsessionid", req -> {
			String id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
			captchas.put(id, "");
			return Backend.ok(id);
		});
		Backend.on("authcode", Passport::captchaImage);
		Backend.on("getUserHeaderForMobile", Passport::header);
	}

	/** The code last drawn for a captcha session ("" when none is pending), or null for an unknown session. */
	public static String captcha(String sessionId) {
		return captchas.get(sessionId);
	}

	private static Object login(Backend.Request req) {
		String name = req.param("loginName");
		int num = failures.getOrDefault(name, 0);
		if (num >= ALLOWNUM) {
			// The code is used up by this try, right or wrong.
			String code = captchas.replace(req.param("ZLSessionID"), "");
			if (code == null || code.isEmpty() || !code.equalsIgnoreCase(req.param("seccode")))
				return refused(num, "验证码错误");
		}
		Account a = Accounts.byName(name);
		if (a == null || !a.password.equals(req.param("passwd"))) {
			failures.put(name, num + 1);
			return refused(num + 1, "用户名或密码错误");
		}
		failures.remove(name);
		String zlid = Accounts.signIn(a);
		req.setCookie("ZLID", zlid);
		return Backend.ok(Json.obj("uid", a.uid, "zlid", zlid, "is_crop", a.is_crop, "username", a.username));
	}

	private static String refused(int num, String msg) {
		return Json.of(Json.obj("errNo", 1, "msg", msg, "debug", Json.obj("allownum", ALLOWNUM, "num", num)));
	}

	/** Draws a new 4-digit code for the session as a PNG. */
	private static Object captchaImage(Backend.Request req) throws Exception {
		String id = req.param("ZLSessionID");
		if (!captchas.containsKey(id))
			return Backend.fail(1, "无效的会话");
		String code = String.format("%04d", random.nextInt(10000));
		captchas.put(id, code);
		int scale = 4;
		BufferedImage image = new BufferedImage(4 * 4 * scale + 2 * scale, 7 * scale, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				image.setRGB(x, y, 0xF0F0E0);
		for (int i = 0; i < 4; i++) {
			String glyph = DIGITS[code.charAt(i) - '0'];
			for (int p = 0; p < 15; p++)
				if (glyph.charAt(p) == '1')
					for (int dx = 0; dx < scale; dx++)
						for (int dy = 0; dy < scale; dy++)
							image.setRGB((1 + i * 4 + p % 3) * scale + dx, (1 + p / 3) * scale + dy, 0x203080);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		req.type = "image/png";
		return out.toByteArray();
	}

	private static Object header(Backend.Request req) {
		Account a = Accounts.byUid(req.param("zuid"));
		if (a == null)
			return Backend.fail(1, "用户不存在");
		Map<String, Object> h = Json.obj("uid", a.uid, "username", a.username, "realname", a.realname, "avatar", a.avatar,
				"gender", a.gender, "province", a.province, "city", a.city, "specialty", a.specialty, "specialty_id",
				a.specialty_id, "tag", a.tag, "star", a.star, "is_vip", a.is_vip, "is_sina", a.is_sina, "is_tx", a.is_tx,
				"sina_utime", a.sina_utime, "coin", a.coin, "is_sign", a.is_sign);
		for (String c : new String[] { "fansnum", "friendnum", "idolnum", "weibonum" })
			h.put(c, String.valueOf(Accounts.count(c, a)));
		return Backend.ok(h);
	}
}

/*
 * Stand-in for the passport calls of the settings screens: createOpinionForMobile keeps the
 * feedback, thirdlogin answers whether a third-party identity (openid) is linked to an account
 * (errNo 1300 when not), and thirdbind links one to the signed-in account.
 */
package backend;

import backend.Accounts.Account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Settings {

	/** Feedback rows {uid, message, time (s)}, oldest first. */
	public static final List<Map<String, Object>> opinions = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
	/** openid -> {uid, t_token, utime} */
	public static final Map<String, Map<String, Object>> bindings = new ConcurrentHashMap<String, Map<String, Object>>();

	static void install() {
		Backend.on("createOpinionForMobile", req -> {
			opinions.add(Json.obj("uid", req.param("uid"), "message", req.param("message"), "time", Backend.now()));
			return Backend.ok("");
		});
		Backend.on("thirdlogin", req -> {
			Map<String, Object> b = bindings.get(req.param("openid"));
			Account a = b == null ? null : Accounts.byUid((String) b.get("uid"));
			if (a == null)
				return Backend.fail(1300, "尚未绑定");
			return Backend.ok(Json.obj("uid", a.uid, "username", a.username));
		});
		// The account is the one whose uid signed the call; its username and password must come with it.
		Backend.on("thirdbind", req -> {
			Account a = Accounts.byUid(req.param("uid"));
			if (a == null)
				return Backend.fail(1, "请先登录");
			if (!a.username.equals(req.param("username")) || !a.password.equals(req.param("password")))
				return Backend.fail(3, "用户名或密码错误");
			if (req.param("openid").isEmpty())
				return Backend.fail(2, "缺少第三方帐号");
			bindings.put(req.param("openid"), Json.obj("uid", a.uid, "t_token", req.param("t_token"), "utime",
					req.param("utime")));
			return Backend.ok("");
		});
	}
}

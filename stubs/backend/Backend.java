/*
 * Stand-in for the app's servers: one HTTP server on 127.0.0.1:18765 keeping its data in memory,
 * JDK only. At start it reads the app's res/values/server.xml (or -Dbackend.strings=<file>) for
 * the base URLs, the app id and the signing keys. A request is routed by the last segment of its
 * path to the handler registered with on(name, handler), or else to the one registered as
 * "<base name>/*". The function name is the URL after the base it came in on; every POST must carry
 * token = md5(appid + key + time + function + uid) with a key of that base. The upload hosts
 * written in the app reach it through the JVM's proxy settings as absolute-URI requests.
 * Stored files are served by GET under /files/.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {

	public static final int PORT = 18765;
	public static final String HOME = "http://127.0.0.1:" + PORT;
	/** Upload hosts written in the app; each takes uploadImgForEdit.php signed with secrectKey_passport and no function name. */
	static final String[] UPLOAD_HOSTS = { "upload.example", "img-upload.example", "aup.example", "aup.upload.example" };

	/** One call. It returns the reply: a String (JSON text) or a byte[] sent as Request.type. */
	public interface Handler {
		Object handle(Request req) throws Exception;
	}

	/** An uploaded file part. */
	public static class Part {
		public final String fileName;
		public final byte[] data;

		Part(String fileName, byte[] data) {
			this.fileName = fileName;
			this.data = data;
		}
	}

	public static class Request {
		public final String method;
		/** The string name of the base it came in on (e.g. "passport_api"), or the upload host; null when none matched. */
		public String base;
		/** The URL after the base: the function name the token is made with. */
		public String function;
		/** Query and body parameters; a repeated key keeps its last value. */
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		/** File parts by field name. */
		public final Map<String, Part> files = new LinkedHashMap<String, Part>();
		/** Content type of the reply. */
		public String type = "application/json; charset=utf-8";
		final List<String> setCookies = new ArrayList<String>();
		final String cookieHeader;

		Request(String method, String cookieHeader) {
			this.method = method;
			this.cookieHeader = cookieHeader;
		}

		/** The parameter's value, "" when absent. */
		public String param(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		public String cookie(String name) {
			if (cookieHeader != null)
				for (String c : cookieHeader.split(";")) {
					String[] kv = c.trim().split("=", 2);
					if (kv[0].equals(name) && kv.length == 2)
						return kv[1];
				}
			return null;
		}

		public void setCookie(String name, String value) {
			setCookies.add(name + "=" + value + "; Path=/");
		}
	}

	private static HttpServer server;
	private static final Map<String, String> strings = new HashMap<String, String>();
	/** base URL -> base name */
	private static final Map<String, String> bases = new HashMap<String, String>();
	/** base name -> names of the keys its POSTs may be signed with */
	private static final Map<String, List<String>> keys = new HashMap<String, List<String>>();
	private static final Map<String, Handler> calls = new ConcurrentHashMap<String, Handler>();
	private static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private static final AtomicInteger fileCount = new AtomicInteger();

	/** Starts the server once per class loader; later calls do nothing. */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		String xml = new String(Files.readAllBytes(Paths.get(System.getProperty("backend.strings", "res/values/server.xml"))),
				StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("<string name=\"([^\"]+)\">([^<]*)</string>").matcher(xml);
		while (m.find()) {
			strings.put(m.group(1), m.group(2));
			if (m.group(2).startsWith("http://"))
				bases.put(m.group(2), m.group(1));
		}
		// The key each base is signed with in HttpTaskManager and its callers.
		key("passport_api", "secrectKey_passport");
		key("passport_openapi_user", "secrectKey_passport");
		key("url_getclass", "secrectKey_passport");
		key("works_openapi", "secrectKey_passport");
		key("pic2_api", "secrectKey");
		key("blog2_api", "secrectKey");
		key("weibo4a_api", "secrectKey_weibo4a");
		key("exists_username", "secrectKey_posting");
		key("group_api", "secrectKey_posting");
		key("group_api_comment", "secrectKey_posting");
		for (String host : UPLOAD_HOSTS) {
			bases.put("http://" + host + "/uploadImgForEdit.php", host);
			key(host, "secrectKey_passport");
		}
		Passport.install();
		Ads.install();
		Uploads.install();
		Photos.install();
		Regist.install();
		Friends.install();
		Forum.install();
		Settings.install();
		Blog.install();
		Works.install();
		Weibo.install();

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", Backend::exchange);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("backend on " + HOME);
	}

	/** Routes the call name to handler; returns the handler it replaces, or null. */
	public static Handler on(String name, Handler handler) {
		return calls.put(name, handler);
	}

	/** Lets POSTs on base be signed with the key of that string name. */
	public static void key(String base, String keyName) {
		keys.computeIfAbsent(base, k -> new ArrayList<String>()).add(keyName);
	}

	/** A string of server.xml. */
	public static String string(String name) {
		return strings.get(name);
	}

	public static String ok(Object result) {
		return Json.of(Json.obj("errNo", 0, "msg", "", "result", result));
	}

	public static String fail(int errNo, String msg) {
		return Json.of(Json.obj("errNo", errNo, "msg", msg));
	}

	/** Stores data under a new name with fileName's extension and returns the URL that serves it. */
	public static String storeFile(String fileName, byte[] data) {
		Matcher m = Pattern.compile("\\.[A-Za-z0-9]+$").matcher(fileName == null ? "" : fileName);
		String path = "/files/f" + fileCount.incrementAndGet() + (m.find() ? m.group() : ".jpg");
		files.put(path, data);
		return HOME + path;
	}

	/** The bytes stored at url, or null. */
	public static byte[] file(String url) {
		return files.get(url.substring(url.indexOf("/files/")));
	}

	/** The time in seconds: the unit of TimeUtil.getCurrentTime() in the app. */
	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	public static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void exchange(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.startsWith("/files/") && files.containsKey(path)) {
				send(ex, 200, files.get(path), URLConnection.guessContentTypeFromName(path), null);
				return;
			}
			Request req = new Request(ex.getRequestMethod(), ex.getRequestHeaders().getFirst("Cookie"));
			form(ex.getRequestURI().getRawQuery(), req.params);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
			if (type != null && type.startsWith("multipart/") && b.find())
				multipart(body, b.group(1), req);
			else
				form(new String(body, StandardCharsets.UTF_8), req.params);

			String full = "http://" + ex.getRequestHeaders().getFirst("Host") + path;
			String baseUrl = "";
			for (String u : bases.keySet())
				if (full.startsWith(u) && u.length() > baseUrl.length())
					baseUrl = u;
			req.base = bases.get(baseUrl);
			req.function = full.substring(baseUrl.length());
			Handler h = calls.get(path.substring(path.lastIndexOf('/') + 1));
			if (h == null && req.base != null)
				h = calls.get(req.base + "/*");
			if (h == null) {
				send(ex, 404, new byte[0], null, null);
				return;
			}
			Object reply;
			if ("POST".equals(req.method) && !signed(req))
				reply = fail(401, "token error");
			else
				synchronized (Backend.class) {
					reply = h.handle(req);
				}
			send(ex, 200, reply instanceof byte[] ? (byte[]) reply : String.valueOf(reply).getBytes(StandardCharsets.UTF_8), req.type,
					req.setCookies);
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, new byte[0], null, null);
		}
	}

	private static boolean signed(Request req) {
		for (String k : keys.getOrDefault(req.base, new ArrayList<String>()))
			if (md5(string("appid") + string(k) + req.param("time") + req.function + req.param("uid")).equals(req.param("token")))
				return true;
		return false;
	}

	private static void form(String text, Map<String, String> params) throws IOException {
		if (text == null || text.isEmpty())
			return;
		for (String pair : text.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
	}

	private static void multipart(byte[] body, String boundary, Request req) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0 && pos + delim.length + 2 <= body.length && body[pos + delim.length] != '-') {
			int start = pos + delim.length + 2;
			int next = indexOf(body, delim, start);
			int headEnd = indexOf(body, blank, start);
			if (next < 0 || headEnd < 0)
				return;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
			String name = attribute(head, "name"), fileName = attribute(head, "filename");
			if (fileName == null)
				req.params.put(name, new String(data, StandardCharsets.UTF_8));
			else
				req.files.put(name, new Part(fileName, data));
			pos = next;
		}
	}

	private static String attribute(String head, String name) {
		Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		outer: for (int i = from; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++)
				if (data[i + j] != part[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static void send(HttpExchange ex, int code, byte[] data, String type, List<String> cookies) throws IOException {
		if (type != null)
			ex.getResponseHeaders().set("Content-Type", type);
		if (cookies != null)
			for (String c : cookies)
				ex.getResponseHeaders().add("Set-Cookie", c);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}
}

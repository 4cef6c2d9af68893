/*
 * Makes one HTTP call synchronously on the caller's thread and returns the body as UTF-8 text.
 * GET sends the parameters in the query, POST as a form, or as multipart when a file is given (its
 * bytes, or the given streams instead, under the field named by fileParameter). All calls share one
 * cookie store; after each call its cookies become the user's cookies, which the browsers copy into
 * the WebView. HttpURLConnection honours the JVM's http.proxyHost/http.proxyPort.
 */
package com.dranemex.web.net;

import android.text.TextUtils;

import com.dranemex.web.ApplicationEx;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpManager {

	/**
	 * A CookieManager created with no arguments keeps its cookies in memory with the
	 * ACCEPT_ORIGINAL_SERVER policy, so the session lasts only as long as the process.
	 */
	private static final CookieManager cookieManager = new CookieManager();

	public static String openUrl(String url, String method, Parameters params, String file, String fileParameter) throws Exception {
		// With no contents given, open reads the bytes from the file path.
		return open(url, method, params, file, fileParameter, null);
	}

	public static String openUrl(String url, String method, Parameters params, String file, String fileParameter,
			ByteArrayOutputStream baos) throws Exception {
		// A single stream becomes a one-element array; a null stream behaves like the first
		// overload.
		return open(url, method, params, file, fileParameter, baos == null ? null : new byte[][] { baos.toByteArray() });
	}

	public static String openUrl(String url, String method, Parameters params, String file, String fileParameter,
			ByteArrayOutputStream[] baos) throws Exception {
		// Each stream becomes its own part with the same field and filename; three streams give
		// three file parts.
		byte[][] contents = null;
		if (baos != null) {
			contents = new byte[baos.length][];
			for (int i = 0; i < baos.length; i++)
				contents[i] = baos[i].toByteArray();
		}
		return open(url, method, params, file, fileParameter, contents);
	}

	/** contents, when given, are sent in place of the file's bytes. */
	private static String open(String url, String method, Parameters params, String file, String fileParameter,
			byte[][] contents) throws Exception {
		StringBuilder query = new StringBuilder();
		// Null values are sent empty and everything is URL-encoded; for example, a="x y" and
		// b=null give "a=x+y&b=".
		for (Map.Entry<String, String> e : params.map().entrySet()) {
			query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
		}
		// The query goes into the URL only for GET, joined with "&" when the URL already contains
		// a "?".
		if ("GET".equals(method) && query.length() > 0)
			url = url + (url.contains("?") ? "&" : "?") + query;
		URI uri = URI.create(url);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Asks the store for the cookies that match this URI and sends them as a single header
		// joined with "; ".
		List<String> sent = cookieManager.get(uri, new HashMap<String, List<String>>()).get("Cookie");
		if (sent != null && !sent.isEmpty())
			conn.setRequestProperty("Cookie", TextUtils.join("; ", sent));
		// Every method except GET sends a body; GET keeps HttpURLConnection's default method.
		if (!"GET".equals(method)) {
			byte[] body;
			// Without a file, the body is the same encoded string that GET would put in the URL.
			if (TextUtils.isEmpty(file)) {
				body = query.toString().getBytes("UTF-8");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			} else {
				// The whole file is read into memory before sending.
				if (contents == null)
					contents = new byte[][] { read(new FileInputStream(file)) };
				// nanoTime makes the boundary differ from one call to the next.
				String boundary = "----DranemexBoundary" + System.nanoTime();
				// An empty fileParameter falls back to "file"; the filename always comes from the
				// path, even when the bytes come from streams.
				body = multipart(params, boundary, TextUtils.isEmpty(fileParameter) ? "file" : fileParameter,
						new File(file).getName(), contents);
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			}
			// The headers and method are set before getOutputStream, because that call connects
			// and no request property can be changed afterwards.
			conn.setRequestMethod(method);
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
		}
		// getResponseCode sends the request here for GET, and reads the status line for the other
		// methods.
		int status = conn.getResponseCode();
		// Set-Cookie headers are stored before the status check, so the cookies from an error
		// response are kept too.
		cookieManager.put(uri, conn.getHeaderFields());
		List<Cookie> cookies = new ArrayList<Cookie>();
		// The whole store, across all domains, is copied into Apache cookies, and each call
		// replaces the user's cookie list with this copy.
		for (HttpCookie c : cookieManager.getCookieStore().getCookies()) {
			BasicClientCookie cookie = new BasicClientCookie(c.getName(), c.getValue());
			cookie.setDomain(c.getDomain());
			cookie.setPath(c.getPath());
			cookies.add(cookie);
		}
		ApplicationEx.getInstance().getUserInfo().setCookies(cookies);
		// Any status outside 200–299 throws without reading the body, for example "HTTP 404 "
		// followed by the URL, which includes the query for GET.
		if (status < 200 || status >= 300)
			throw new HttpException("HTTP " + status + " " + url);
		// The body is always decoded as UTF-8, whatever charset the response declares.
		return new String(read(conn.getInputStream()), "UTF-8");
	}

	/** A multipart/form-data body: the text fields (without the local "file" directives), then the file parts. */
	private static byte[] multipart(Parameters params, String boundary, String field, String fileName, byte[][] contents) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, String> e : params.map().entrySet()) {
			if ("file".equals(e.getKey()) || "fileParameter".equals(e.getKey()))
				continue;
			String value = e.getValue() == null ? "" : e.getValue();
			// Text values are written raw, not URL-encoded, with each one as its own part.
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n" + value + "\r\n")
					.getBytes("UTF-8"));
		}
		for (byte[] content : contents) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			out.write(content);
			out.write("\r\n".getBytes("UTF-8"));
		}
		// The closing boundary ends with "--"; without it the server cannot tell where the last
		// part ends.
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}

	/**
	 * Reads in 8 KB chunks until end of stream, and the finally block closes the stream even when
	 * the read fails.
	 */
	private static byte[] read(InputStream in) throws Exception {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}

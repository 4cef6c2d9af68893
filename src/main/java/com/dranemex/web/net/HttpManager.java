/*
 * Makes one HTTP call synchronously on the caller's thread and returns the body as UTF-8 text.
 * GET sends the parameters in the query, POST as a form, or as multipart when a file is given (its
 * bytes, or the given streams instead, under the field named by fileParameter). All calls share one
 * cookie store; after each call its cookies become the user's cookies, which the browsers copy into
 * the WebView. The JVM's proxy settings (http.proxyHost/http.proxyPort) apply.
 */
package com.dranemex.web.net;

import android.text.TextUtils;

import com.dranemex.web.ApplicationEx;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpManager {

	private static final BasicCookieStore cookieStore = new BasicCookieStore();
	private static final CloseableHttpClient client = HttpClients.custom().useSystemProperties()
			.setDefaultCookieStore(cookieStore).build();

	public static String openUrl(String url, String method, Parameters params, String file, String fileParameter) throws Exception {
		return open(url, method, params, file, fileParameter, null);
	}

	public static String openUrl(String url, String method, Parameters params, String file, String fileParameter,
			ByteArrayOutputStream baos) throws Exception {
		return open(url, method, params, file, fileParameter, baos == null ? null : new byte[][] { baos.toByteArray() });
	}

	public static String openUrl(String url, String method, Parameters params, String file, String fileParameter,
			ByteArrayOutputStream[] baos) throws Exception {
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
		HttpUriRequest request;
		if ("GET".equals(method)) {
			String query = URLEncodedUtils.format(pairs(params), StandardCharsets.UTF_8);
			request = new HttpGet(query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query);
		} else {
			HttpPost post = new HttpPost(url);
			if (TextUtils.isEmpty(file)) {
				post.setEntity(new UrlEncodedFormEntity(pairs(params), StandardCharsets.UTF_8));
			} else {
				if (contents == null)
					contents = new byte[][] { Files.readAllBytes(new File(file).toPath()) };
				post.setEntity(multipart(params, TextUtils.isEmpty(fileParameter) ? "file" : fileParameter,
						new File(file).getName(), contents));
			}
			request = post;
		}
		HttpResponse response = client.execute(request);
		try {
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			int status = response.getStatusLine().getStatusCode();
			if (status < 200 || status >= 300)
				throw new HttpException("HTTP " + status + " " + url);
			return body;
		} finally {
			ApplicationEx.getInstance().getUserInfo().setCookies(cookieStore.getCookies());
		}
	}

	private static List<NameValuePair> pairs(Parameters params) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> e : params.map().entrySet())
			pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		return pairs;
	}

	/** A multipart/form-data body: the text fields (without the local "file" directives), then the file parts. */
	private static ByteArrayEntity multipart(Parameters params, String field, String fileName, byte[][] contents) throws Exception {
		String boundary = "----DranemexBoundary" + System.nanoTime();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, String> e : params.map().entrySet()) {
			if ("file".equals(e.getKey()) || "fileParameter".equals(e.getKey()))
				continue;
			String value = e.getValue() == null ? "" : e.getValue();
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n" + value + "\r\n")
					.getBytes(StandardCharsets.UTF_8));
		}
		for (byte[] content : contents) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(content);
			out.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		ByteArrayEntity entity = new ByteArrayEntity(out.toByteArray());
		entity.setContentType("multipart/form-data; boundary=" + boundary);
		return entity;
	}
}

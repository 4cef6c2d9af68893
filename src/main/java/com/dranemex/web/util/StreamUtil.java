/*
 * Opens an HTTP GET and returns the response body as a stream.
 */
package com.dranemex.web.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class StreamUtil {

	public static InputStream URL(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		return conn.getInputStream();
	}
}

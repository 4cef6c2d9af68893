/*
 * Parses a query string "k=v&k2=v2" into a Bundle of URL-decoded strings.
 */
package com.dranemex.web.util;

import android.os.Bundle;

import java.net.URLDecoder;

public class Utility {

	public static Bundle decodeUrl(String s) throws Exception {
		Bundle params = new Bundle();
		for (String parameter : s.split("&")) {
			String[] v = parameter.split("=", 2);
			params.putString(URLDecoder.decode(v[0], "UTF-8"), v.length > 1 ? URLDecoder.decode(v[1], "UTF-8") : "");
		}
		return params;
	}
}

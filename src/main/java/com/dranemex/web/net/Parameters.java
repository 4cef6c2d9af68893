/*
 * Request parameters in insertion order. Adding a key again replaces its value in place; numbers
 * are kept as decimal text and null values are allowed.
 */
package com.dranemex.web.net;

import java.util.LinkedHashMap;
import java.util.Map;

public class Parameters {

	private final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();

	public void add(String key, String value) {
		values.put(key, value);
	}

	public void add(String key, int value) {
		values.put(key, String.valueOf(value));
	}

	public void add(String key, long value) {
		values.put(key, String.valueOf(value));
	}

	/** The value of key, or null when it was never added. */
	public String getValue(String key) {
		return values.get(key);
	}

	/** The pairs in insertion order, for HttpManager. */
	Map<String, String> map() {
		return values;
	}
}

/*
 * Stand-in for Baidu Mobile Statistics (com.baidu.mobstat.StatService): sends nothing; it keeps
 * each page report as "onResume <activity class>" / "onPause <activity class>" in events.
 */
package com.baidu.mobstat;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatService {

	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	public static void onResume(Context context) {
		events.add("onResume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		events.add("onPause " + context.getClass().getName());
	}
}

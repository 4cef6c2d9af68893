/*
 * Shared state of the sign-up flow: login is set to 1 when the flow starts from Login,
 * is_recommend marks a freshly registered account whose first login shows RegistSplash, and
 * mActivities holds the sign-up screens so that the last step can finish them all.
 */
package com.dranemex.web.constant;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class RegistMark {
	public static int login;
	public static boolean is_recommend;
	public static List<Activity> mActivities = new ArrayList<Activity>();
	private static RegistMark instance = new RegistMark();

	public static RegistMark getInstance() {
		return instance;
	}

	public void add(Activity activity) {
		mActivities.add(activity);
	}
}

/*
 * Stand-in for the activity ShareSDK hosts a FakeActivity in: it takes the page last shown and
 * runs its onCreate() with itself as the page's activity.
 */
package cn.sharesdk.framework;

import android.app.Activity;
import android.os.Bundle;

public class FakeActivityHost extends Activity {

	static FakeActivity pending;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FakeActivity page = pending;
		pending = null;
		page.activity = this;
		page.onCreate();
	}
}

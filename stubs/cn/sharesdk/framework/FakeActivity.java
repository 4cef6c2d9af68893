/*
 * Stand-in for ShareSDK's FakeActivity (cn.sharesdk.framework.FakeActivity): a page object that
 * runs inside FakeActivityHost, which sets activity and calls onCreate().
 */
package cn.sharesdk.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class FakeActivity {

	protected Activity activity;

	public void onCreate() {
	}

	/** Starts the host for this page from an Activity; extras of i (may be null) go along. */
	public void show(Context context, Intent i) {
		Intent intent = i == null ? new Intent() : new Intent(i);
		intent.setClass(context, FakeActivityHost.class);
		FakeActivityHost.pending = this;
		context.startActivity(intent);
	}

	public void startActivity(Intent intent) {
		activity.startActivity(intent);
	}
}

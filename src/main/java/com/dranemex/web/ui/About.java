/*
 * About page, opened from Setting's about row: shows the app's name and the installed versionName;
 * the back row finishes it.
 */
package com.dranemex.web.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.ui.base.BaseActivity;

/**
 * Opens the About page and sets the version line when the activity is created.
 */
public class About extends BaseActivity {

	private RelativeLayout rl_back;
	private TextView tv_version_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApplicationEx.getInstance().addActivity(this);
		setContentView(R.layout.activity_about);
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		tv_version_name = (TextView) findViewById(R.id.tv_version_name);
		try {
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			// The label string is joined straight to the version with no separator, so about_level
			// followed by 1.2 reads as the label then 1.2; any space must be in the resource.
			tv_version_name.setText(getString(R.string.about_level) + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// On failure the version view keeps whatever text the layout gives it.
			e.printStackTrace();
		}
		rl_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only closes this page; no result is set for the caller.
				finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with StatService.onPause below so the Baidu statistics service can time each
		// visit to this page.
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}

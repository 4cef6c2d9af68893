/*
 * Settings screen: on creation it binds the views, shows the combined size of the "databases" and
 * "cache" areas reported by Cache, and routes every click through one onClick. Clearing the cache
 * deletes those two areas, then sends message 0 to myHandle, which resets the size label, shows a
 * centred custom toast and hides the progress bar. The feedback and about rows open FeedBack and
 * About, both the xl and qq buttons open the ThirdPartyLogin dialog, and StatService is told of
 * each resume and pause.
 */
package com.dranemex.web.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.dranemex.web.R;
import com.dranemex.web.otherLogin.OnLoginListener;
import com.dranemex.web.otherLogin.ThirdPartyLogin;
import com.dranemex.web.otherLogin.UserInfo;
import com.dranemex.web.ui.base.BaseActivity;
import com.dranemex.web.util.Cache;

import java.io.File;
import java.util.HashMap;

public class Setting extends BaseActivity implements OnClickListener {
	private static final String APP_CACHE_DIRNAME = "/webcache";
	private RelativeLayout rl_cache, rl_feed, rl_about;
	private TextView tv_cache_size, tv_back;
	private ProgressBar pb;
	private Button xl, qq;
	private File appCacheDir;
	private File webviewCacheDir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// Order matters: initData and bindEvent use the views that initUI looks up, so running
		// them first would hit null fields.
		initUI();
		initData();
		bindEvent();
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this); // 在正在显示的界面调用此函数
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);// 失去焦点时调用
	}

	private void initUI() {
		rl_cache = (RelativeLayout) findViewById(R.id.rl_cache);
		tv_cache_size = (TextView) findViewById(R.id.tv_cache_size);
		rl_feed = (RelativeLayout) findViewById(R.id.rl_feed);
		rl_about = (RelativeLayout) findViewById(R.id.rl_about);
		tv_back = (TextView) findViewById(R.id.tv_back);
		pb = (ProgressBar) findViewById(R.id.pb);
		xl = (Button) findViewById(R.id.xl);
		qq = (Button) findViewById(R.id.qq);
		xl.setOnClickListener(this);
		qq.setOnClickListener(this);
	}

	private void initData() {
		appCacheDir = new File(getFilesDir().getAbsolutePath() + APP_CACHE_DIRNAME);
		webviewCacheDir = new File(getCacheDir().getAbsolutePath() + "/webviewCache");
		// The label is computed once here from the same two names that the cache click deletes, so
		// the shown size covers exactly what a clear removes.
		tv_cache_size.setText(trans(Cache.getSize(this, "databases") + Cache.getSize(this, "cache")));
	}

	/**
	 * 转换单位
	 */
	String trans(long s) {
		String tmp = "0KB";
		if (s == 0) {
		} else {
			if (s < 1024) {
				tmp = "<1KB";
			} else {
				if (s < 1048576) {
					tmp = s / 1024 + "KB";
				} else {
					if (s < 1024 * 1024 * 1024) {
						tmp = s / 1024 / 1024 + "MB";
					} else {
						tmp = s / 1024 / 1024 / 1024 + "GB";
					}
				}
			}
		}

		return tmp;
	}

	private Handler myHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only what 0, sent after both deletions, is handled; it writes "0KB" directly rather
			// than measuring the areas again.
			if (msg.what == 0) {
				tv_cache_size.setText("0KB");
				Toast toast = new Toast(Setting.this);
				View view = LayoutInflater.from(Setting.this).inflate(R.layout.toast_cache, null);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setView(view);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.show();
				pb.setVisibility(View.GONE);
			}
		}
	};

	private void bindEvent() {
		rl_cache.setOnClickListener(this);
		rl_feed.setOnClickListener(this);
		rl_about.setOnClickListener(this);
		tv_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.rl_cache:

			// The bar stays visible until handleMessage hides it after the deletions.
			pb.setVisibility(View.VISIBLE);
			new Thread() {
				public void run() {
					Cache.deleteFile(Setting.this, "databases");
					Cache.deleteFile(Setting.this, "cache");
					myHandle.sendEmptyMessage(0);
				};
			}.start();
			break;
		case R.id.rl_feed:
			Intent intentFeed = new Intent(this, FeedBack.class);
			startActivity(intentFeed);
			break;
		case R.id.rl_about:
			Intent intentAbout = new Intent(this, About.class);
			startActivity(intentAbout);
			break;
		case R.id.xl:
			showThirdPartyLogin();
			break;
		case R.id.qq:
			showThirdPartyLogin();
			break;
		default:
			break;
		}
	}

	/**
	 * The listener accepts every sign-in and sign-up by returning true, and keeps nothing from res
	 * or info.
	 */
	private void showThirdPartyLogin() {
		ThirdPartyLogin tpl = new ThirdPartyLogin();
		tpl.setOnLoginListener(new OnLoginListener() {

			public boolean onSignin(String plat, HashMap<String, Object> res) {
				return true;
			}

			public boolean onSignUp(UserInfo info) {
				return true;
			}

		});
		tpl.show(Setting.this);
	}
}

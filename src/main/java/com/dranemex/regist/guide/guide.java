/*
 * Decides at launch whether to show the intro pages or skip ahead, and first fills the shared
 * ApplicationEx state with device and environment details. onCreate always runs initAppInfo before
 * reading the stored "isFirstIn" flag and "zlwVersion" string. If the flag is unset or true, the
 * guide is shown. If it is false, the app moves on to Splash only when the stored version matches
 * the installed version name. Otherwise it saves the new version and shows the guide again. The
 * guide is a ViewPager over a list of four inflated pages: three image pages and a last page whose
 * button opens Login.
 */
package com.dranemex.regist.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.entity.Device;
import com.dranemex.web.manager.NetStateManager;
import com.dranemex.web.ui.Login;
import com.dranemex.web.ui.Splash;
import com.dranemex.web.util.SharedPregerencesUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 引导页
 */
public class guide extends Activity {

	/**
	 * Built by init(). It stays unset when onCreate goes straight to Splash.
	 */
	private ViewPager MyViewPager; // 滚动图片
	/**
	 * Pages in display order. It is filled only by init() and is read by ViewPagerAdapter through
	 * its outer instance.
	 */
	private ArrayList<View> list = new ArrayList<View>();
	private LayoutInflater inflater;
	private int[] imageName = { R.drawable.one, R.drawable.two, R.drawable.three };
	private View view;
	private ImageView imageView;
	private TextView denglu;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加载布局文件
		setContentView(R.layout.dranemex_guide);
		inflater = LayoutInflater.from(this);
		// An empty string if the package lookup fails.
		String version =this.getAppVersionName();
		ApplicationEx.getInstance().addActivity(this);
		// Runs before the branch below, so the shared app info is filled even when this activity
		// finishes at once.
		initAppInfo();
		SharedPregerencesUtils.setPreference_name("com.dranemex.web");
		if (!SharedPregerencesUtils.getBoolean(guide.this, "isFirstIn", true)) {
			
			// When no version is stored, "1.2" is used. For example, with nothing stored and
			// version "1.3" installed, this test fails and the next branch saves "1.3" and shows
			// the guide.
			if (SharedPregerencesUtils.getString(guide.this, "zlwVersion", "1.2").equals(version)) { //验证当前的版本号与当前存储的版本号是否一至
				Intent intent = new Intent(getApplicationContext(), Splash.class);
				startActivity(intent);
				finish();
			}else if (!SharedPregerencesUtils.getString(guide.this, "zlwVersion", "1.2").equals(version)) {
				// Stores the installed version, so the next launch with the same version matches
				// at the test above and goes to Splash.
				SharedPregerencesUtils.putBoolean(guide.this, "isFirstIn", false);
				SharedPregerencesUtils.putString(guide.this, "zlwVersion", version);
				Log.i("gongzuo", SharedPregerencesUtils.getString(guide.this, "zlwVersion", "1.2")+"---!!!!");
				Log.i("gongzuo", SharedPregerencesUtils.getBoolean(guide.this, "isFirstIn", true)+"---.......");
				init();
			} else {
				Intent intent = new Intent(getApplicationContext(), Splash.class);
				startActivity(intent);
				finish();
			}
		} else {
			// 初始化视图
			init();
		}
	}
	
	/**
	 * Collects the screen size, model, OS release, app version and device ID into a Device. It
	 * stores that Device in the shared AppInfo together with the WebView user agent, the local IP
	 * and a cache path of the form <external storage>/<package>/cache/. It then marks the
	 * application as initialised.
	 */
	private void initAppInfo(){
		//以下获取手机相关信息
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		Device device = new Device();
		Display display = getWindowManager().getDefaultDisplay();
		device.setScreenWidth(display.getWidth());
		device.setScreenHeight(display.getHeight());
		device.setDevices(Build.MODEL);
		device.setSystem("android" + "," + Build.VERSION.RELEASE);
		device.setVersion(getAppVersionName());
		device.setDeviceId(tm.getDeviceId()); // 设备ID号
		ApplicationEx.getInstance().getAppInfo().setDevice(device);
		ApplicationEx.getInstance().getAppInfo().setUser_agent(getUserAgent());
		ApplicationEx.getInstance().getAppInfo().setIp(NetStateManager.getLocalIpAddress());
		// Same relative folder that ApplicationEx.initImageLoader uses for its disc cache.
		ApplicationEx.getInstance().getAppInfo().setCachePath(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getPackageName() + File.separator + "cache" + File.separator);
		// 已经初始化
		ApplicationEx.getInstance().setHasInit(true);
	}
	
	/**
	 * Creates a temporary WebView only to read its default user agent, then destroys it. This is
	 * called from onCreate on the main thread.
	 */
	private String getUserAgent() {
		WebView wv = new WebView(this);
		WebSettings settings = wv.getSettings();
		String user_agent = settings.getUserAgentString();
		wv.destroy();
		return user_agent;
	}
	
	// 获得版本号
		private String getAppVersionName() {
			// Returns the manifest versionName. It returns "" when the name is null or empty, or
			// when the lookup throws.
			String versionName = "";
			try {
				PackageManager pm = this.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
				versionName = pi.versionName;
				if (versionName == null || versionName.length() <= 0) {
					return "";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return versionName;
		}

	/**
	 * 初始化视图
	 */
	private void init() {
		// 添加图片至视图控件
		for (int i = 0; i < 3; i++) {
			// Each inflated page gets one drawable from imageName as its background. The loop
			// bound 3 matches that array's length.
			view = inflater.inflate(R.layout.viewpager_image, null);
			view.setBackgroundResource(imageName[i]);
			list.add(view);
		}
		// The fourth and last page is where the login entry lives.
		View view4 = inflater.inflate(R.layout.denglu, null);
		list.add(view4);

		MyViewPager = (ViewPager) findViewById(R.id.MyViewPager);
		// 设置ViewPager的适配器
		MyViewPager.setAdapter(new ViewPagerAdapter());
		// Looked up in view4 rather than the activity layout, because the button belongs to that
		// inflated page.
		denglu = (TextView) view4.findViewById(R.id.dranemex_denglu);
		// 登录
		denglu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens Login and closes the guide, so Back does not return to it.
				Intent intent = new Intent(getApplicationContext(), Login.class);
				startActivity(intent);
				finish();
				denglu.setClickable(false);
			}
		});
	}

	/************************************
	 * 显示页面时的适配器类
	 **********************************************************/
	class ViewPagerAdapter extends PagerAdapter {
		// 获取视图控件的数量
		public int getCount() {
			// Always equals the size of list, which is 4 after init().
			return list.size();
		}

		// 视图控件的出现
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so a reference comparison
			// is enough.
			return view == object;
		}

		// 移除视图控件
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only detaches the view. It stays in list, so the same instance is added again when
			// the page comes back.
			container.removeView(list.get(position));
		}

		// 设置视图控件
		public Object instantiateItem(ViewGroup container, int position) {
			View view = list.get(position);
			container.addView(view);

			return view;
		}
	}

}

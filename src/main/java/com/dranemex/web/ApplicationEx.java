/*
 * Process-wide state shared by every screen: device/app info, the logged-in user, update flags and
 * the activities that have registered. The Android framework runs onCreate before any activity,
 * and that is where the static instance is set. That is why getInstance() called from an activity,
 * as guide.initAppInfo does, returns a ready object. Activities add themselves through addActivity, so
 * exitApp and restartApp can finish all of them. onCreate also sets up the global Universal Image
 * Loader that adapters use through ImageLoader.getInstance().
 */
package com.dranemex.web;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.dranemex.web.entity.AppInfo;
import com.dranemex.web.entity.UserInfo;
import com.dranemex.web.ui.Login;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class ApplicationEx extends Application {

	/**
	 * Set once in onCreate. getInstance() returns null if called before that.
	 */
	private static ApplicationEx applicationEx;
	/**
	 * Set to true by the guide activity after it has filled in appInfo.
	 */
	private boolean hasInit = false;
	/**
	 * Every activity passed to addActivity since the last restartApp, in call order.
	 */
	private List<Activity> activityList;
	private AppInfo appInfo;
	private String updateMessage;
	private UserInfo userInfo;
	private String downAppUrl;
	private boolean needUpdate = false;
	// 换了登录账号
	private boolean hasLoginChange = false;
	// 换了群成员
	private boolean hasGidChange = false;

	public static ApplicationEx getInstance() {
		return applicationEx;
	}

	public void onCreate() {
		super.onCreate();
		// Assigned before the other fields, so getInstance() works as soon as onCreate returns.
		applicationEx = this;
		appInfo = new AppInfo();
		userInfo = new UserInfo();
		activityList = new LinkedList<Activity>();
		initImageLoader();
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * Finishes every registered activity, then ends the whole process, so all state held here is
	 * lost.
	 */
	public void exitApp() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		System.exit(0);
	}

	/**
	 * Finishes every registered activity, forgets them, and opens Login as a fresh start.
	 * FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context, not
	 * from an activity.
	 */
	public void restartApp() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
		Intent intent = new Intent(this, Login.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);

	}

	// 初始化UIL
	private void initImageLoader() {

		// Resolves the same <package>/cache/ folder that the guide records as cachePath.
		File cacheDir = StorageUtils.getOwnCacheDirectory(this, getPackageName() + File.separator + "cache" + File.separator);
		// 显示的图片的设置
		DisplayImageOptions mOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		// 图片显示的配置参数
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).threadPoolSize(10).threadPriority(4).memoryCache(new WeakMemoryCache()).discCache(new UnlimitedDiscCache(cacheDir, new Md5FileNameGenerator())).denyCacheImageMultipleSizesInMemory().defaultDisplayImageOptions(mOptions).writeDebugLogs().build();
		// 初始化ImageLoader
		ImageLoader.getInstance().init(config);

	}
	/**
	 * Counts as logged in only when both the login info and the personal header are present.
	 */
	public boolean isLogin() {
		return userInfo.getLoginInfo() != null && userInfo.getPersonHeader() != null;
	}

	public String getDownAppUrl() {
		return downAppUrl;
	}

	public void setDownAppUrl(String downAppUrl) {
		this.downAppUrl = downAppUrl;
	}

	public boolean isNeedUpdate() {
		return needUpdate;
	}

	public void setNeedUpdate(boolean needUpdate) {
		this.needUpdate = needUpdate;
	}

	public AppInfo getAppInfo() {
		return appInfo;
	}

	public void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public boolean isHasInit() {
		return hasInit;
	}

	public void setHasInit(boolean hasInit) {
		this.hasInit = hasInit;
	}

	public boolean isHasLoginChange() {
		return hasLoginChange;
	}

	public void setHasLoginChange(boolean hasLoginChange) {
		this.hasLoginChange = hasLoginChange;
	}

	public boolean isHasGidChange() {
		return hasGidChange;
	}

	public void setHasGidChange(boolean hasGidChange) {
		this.hasGidChange = hasGidChange;
	}

	public String getUpdateMessage() {
		return updateMessage;
	}

	public void setUpdateMessage(String updateMessage) {
		this.updateMessage = updateMessage;
	}
}

/*
 * Test helper: starts the backend stand-in once, sends the upload hosts to it through the JVM's
 * proxy settings, gives the app the Device that guide.initAppInfo fills, and runs the main looper until a
 * background request has reported back.
 */
package com.dranemex.web;

import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import backend.Accounts.Account;
import backend.Backend;

import com.dranemex.web.entity.AppInfo;
import com.dranemex.web.entity.Device;
import com.dranemex.web.entity.LoginInfo;

import java.util.function.BooleanSupplier;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class TestServer {

	/** The app's test runner: the backend's classes stay outside the sandboxes, so tests with other configs share one server. */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> test) throws InitializationError {
			super(test);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("backend.").build();
		}
	}

	public static void start() throws Exception {
		Backend.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(Backend.PORT));
		ApplicationEx app = ApplicationEx.getInstance();
		AppInfo info = app.getAppInfo();
		if (info.getDevice() == null) {
			Device device = new Device();
			device.setScreenWidth(app.getResources().getDisplayMetrics().widthPixels);
			device.setScreenHeight(app.getResources().getDisplayMetrics().heightPixels);
			device.setDevices(Build.MODEL);
			device.setSystem("android," + Build.VERSION.RELEASE);
			device.setVersion(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
			info.setDevice(device);
		}
	}

	/** Makes the stand-in account the app's logged-in user, with the uid and name Login keeps. */
	public static LoginInfo logIn(Account account) {
		LoginInfo info = new LoginInfo();
		info.setUid(account.uid);
		info.setUsername(account.username);
		ApplicationEx.getInstance().getUserInfo().setLoginInfo(info);
		return info;
	}

	/** Lets the main looper run the posted messages until done holds, for up to 10 s. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}

/*
 * Test helper for the start and account screens: opens an activity as the app starts it, waits
 * (running the main looper and its clock) for the next activity the app starts, and signs a new
 * stand-in account in through the Login screen.
 */
package com.dranemex.web.start;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import backend.Accounts;

import com.dranemex.web.R;
import com.dranemex.web.ui.Login;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

class Steps {

	private static final AtomicInteger count = new AtomicInteger();

	/** A login name no other test uses. */
	static String name(String prefix) {
		return prefix + count.incrementAndGet();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) throws Exception {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static <T extends Activity> T open(Class<T> type) throws Exception {
		return open(new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** Runs the main looper, 50 ms of its clock a turn, until done holds (10 s at most). */
	static void until(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** The next activity the app starts. */
	static Intent next() throws InterruptedException {
		until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		return intent;
	}

	/** Makes an account in the stand-in and logs it in on the Login screen; returns its uid. */
	static String signIn(String name, String password) throws Exception {
		String uid = Accounts.add(name, password).uid;
		Login login = open(Login.class);
		((EditText) login.findViewById(R.id.login_name)).setText(name);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login).performClick();
		next();
		return uid;
	}
}

/*
 * The request path as the screens use it: HttpTaskManager -> AsyncWeiboRunner -> HttpManager ->
 * the backend stand-in -> the ResponseListener on the main thread.
 */
package com.dranemex.web.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import backend.Accounts;

import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.TestServer;
import com.dranemex.web.manager.HttpTaskManager;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

@RunWith(TestServer.Runner.class)
public class RequestPathTest {

	/**
	 * Set by the listener; each test waits until one of the two is non-null, so an error callback
	 * also ends the wait instead of idling on.
	 */
	private String reply;
	private Exception failure;
	/**
	 * Records the response body or the exception from the main-thread callbacks; onStart is left
	 * empty because the tests only check the outcome.
	 */
	private final ResponseListener listener = new ResponseListener() {
		public void onStart() {
		}

		public void onComplete(String html) {
			reply = html;
		}

		public void onException(Exception e) {
			failure = e;
		}
	};
	private Context context;

	@Before
	public void setUp() throws Exception {
		// Starts the backend before each test, so every request below has a server to reach.
		TestServer.start();
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void getSignsInAndKeepsTheSessionCookie() throws Exception {
		// Registers the account first; its uid is what the sign-in reply must carry back.
		String uid = Accounts.add("path_get", "pw-1").uid;
		Parameters p = new Parameters();
		p.add("loginName", "path_get");
		p.add("passwd", "pw-1");
		p.add("ZLSessionID", "");
		p.add("seccode", "");
		HttpTaskManager.getInstance().httpGet(context.getString(R.string.passport_openapi_user), "userLoginAuth", p,
				RequestType.SINGER, listener);
		// Runs queued work until the listener has fired either way.
		TestServer.idleUntil(() -> reply != null || failure != null);

		assertNull(failure);
		JSONObject result = new JSONObject(reply).getJSONObject("result");
		assertEquals(uid, result.getString("uid"));
		// The client must have stored the session cookie from the reply: its ZLID value has to
		// equal the zlid in the JSON result; with several ZLID cookies the last one wins.
		String zlid = null;
		for (Cookie c : ApplicationEx.getInstance().getUserInfo().getCookies())
			if ("ZLID".equals(c.getName()))
				zlid = c.getValue();
		assertEquals(result.getString("zlid"), zlid);
	}

	@Test
	public void postSendsTheFileToTheUploadHost() throws Exception {
		File picture = File.createTempFile("picture", ".jpg");
		byte[] bytes = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, 13, 10, 45, 45, 4 };
		Files.write(picture.toPath(), bytes);
		Parameters p = new Parameters();
		p.add("fileParameter", "upfile");
		p.add("file", picture.getPath());
		p.add("type", "blog");
		HttpTaskManager.getInstance().httpPost("http://upload.example/uploadImgForEdit.php", "",
				context.getString(R.string.appid), p, RequestType.BOTH, context.getString(R.string.secrectKey_passport), listener);
		TestServer.idleUntil(() -> reply != null || failure != null);

		assertNull(failure);
		JSONObject json = new JSONObject(reply);
		assertEquals("SUCCESS", json.getString("state"));
		// Downloads the stored file from the url the upload host returned and compares it byte for
		// byte with what was written.
		try (InputStream in = new URL(json.getString("url")).openStream()) {
			assertArrayEquals(bytes, in.readAllBytes());
		}
	}
}

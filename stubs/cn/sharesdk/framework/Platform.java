/*
 * Stand-in for ShareSDK's Platform (cn.sharesdk.framework.Platform), one sign-in/share service.
 * It reaches no service: each request ends at once, on the caller's thread, in the listener's
 * onComplete, onError or onCancel, as the public fields below say. Left alone, a sign-in completes
 * with the identity the stand-in made for this platform; tests may set another, a cancel or an error.
 */
package cn.sharesdk.framework;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.UUID;

public class Platform {

	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;
	public static final int SHARE_IMAGE = 2;
	public static final int SHARE_WEBPAGE = 4;

	public static final int COMPLETE = 0, ERROR = 1, CANCEL = 2;
	/** How the next request ends: COMPLETE, ERROR (with error) or CANCEL. */
	public int answer = COMPLETE;
	public Throwable error;
	/** The account a completed sign-in stores in getDb(); an expiresTime of 0 means 30 days after the sign-in. */
	public String userId, token;
	public long expiresTime;
	/** The parameters of the last share(). */
	public ShareParams lastShared;

	private final String name;
	private final PlatformDb db = new PlatformDb();
	private PlatformActionListener listener;

	public Platform(String name) {
		this.name = name;
		userId = name + "-" + UUID.randomUUID().toString().substring(0, 8);
		token = UUID.randomUUID().toString();
	}

	public String getName() {
		return name;
	}

	public PlatformDb getDb() {
		return db;
	}

	/** Authorized: a sign-in completed and the account was not removed since. */
	public boolean isValid() {
		return db.token != null;
	}

	public void removeAccount() {
		db.userId = null;
		db.token = null;
		db.expiresTime = 0;
	}

	public void setPlatformActionListener(PlatformActionListener l) {
		listener = l;
	}

	/** There is no client app to sign in through; the choice is ignored. */
	public void SSOSetting(boolean disabled) {
	}

	/** Asks for the user's details (null: the signed-in user), signing in first. */
	public void showUser(String account) {
		if (answer == COMPLETE) {
			db.userId = userId;
			db.token = token;
			db.expiresTime = expiresTime != 0 ? expiresTime : System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
		}
		end(ACTION_USER_INFOR);
	}

	public void share(ShareParams sp) {
		lastShared = sp;
		end(ACTION_SHARE);
	}

	private void end(int action) {
		if (listener == null) {
			return;
		}
		if (answer == COMPLETE) {
			listener.onComplete(this, action, new HashMap<String, Object>());
		} else if (answer == ERROR) {
			listener.onError(this, action, error != null ? error : new Exception(name));
		} else {
			listener.onCancel(this, action);
		}
	}

	/** What to share; unset fields stay null. */
	public static class ShareParams {
		public String title, text, titleUrl, url, imageUrl, imagePath;
		public Bitmap imageData;
		public int shareType;

		public void setTitle(String s) { title = s; }
		public void setText(String s) { text = s; }
		public void setTitleUrl(String s) { titleUrl = s; }
		public void setUrl(String s) { url = s; }
		public void setImageUrl(String s) { imageUrl = s; }
		public void setImagePath(String s) { imagePath = s; }
		public void setImageData(Bitmap b) { imageData = b; }
		public void setShareType(int t) { shareType = t; }
	}
}

/*
 * Stand-in for ShareSDK's PlatformDb (cn.sharesdk.framework.PlatformDb): the account a platform
 * stored after signing in.
 */
package cn.sharesdk.framework;

public class PlatformDb {

	String userId, token;
	long expiresTime;

	public String getUserId() {
		return userId;
	}

	public String getToken() {
		return token;
	}

	public long getExpiresTime() {
		return expiresTime;
	}
}

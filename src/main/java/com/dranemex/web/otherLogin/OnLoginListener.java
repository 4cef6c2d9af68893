/*
 * Declares the callbacks a third-party sign-in flow reports to: one for platform sign-in and one
 * for submitted user information.
 */
package com.dranemex.web.otherLogin;

import java.util.HashMap;

public interface OnLoginListener {
	/**
	 * called after signing in through a third-party platform
	 */
	public boolean onSignin(String loginSource, HashMap<String, Object> loginInfo);

	/**
	 * called with the submitted user information
	 */
	public boolean onSignUp(UserInfo info);
}

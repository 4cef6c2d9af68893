/*
 * The user data a third-party sign-up hands to OnLoginListener.onSignUp. Not the app's
 * entity.UserInfo; nothing reads or fills any field of it.
 */
package com.dranemex.web.otherLogin;

public class UserInfo {
}

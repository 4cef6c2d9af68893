/*
 * Stand-in for ShareSDK's AuthorizeAdapter (cn.sharesdk.framework.authorize.AuthorizeAdapter): a
 * hook that restyles the authorization page. The stand-in has no such page, so nothing creates one.
 */
package cn.sharesdk.framework.authorize;

import android.view.View;

import cn.sharesdk.framework.TitleLayout;

public class AuthorizeAdapter {

	TitleLayout titleLayout;
	View bodyView;
	boolean logoHidden, popUpAnimationDisabled;

	public void onCreate() {
	}

	public void hideShareSDKLogo() {
		logoHidden = true;
	}

	public void disablePopUpAnimation() {
		popUpAnimationDisabled = true;
	}

	public TitleLayout getTitleLayout() {
		return titleLayout;
	}

	public View getBodyView() {
		return bodyView;
	}
}

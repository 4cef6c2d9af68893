/*
 * Restyles ShareSDK's authorization page: it hides the ShareSDK logo, greys the title bar, centers
 * its text and swaps the default pop-up animation for a slide.
 */
package com.dranemex.web.share;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import cn.sharesdk.framework.TitleLayout;
import cn.sharesdk.framework.authorize.AuthorizeAdapter;

/** 
 * @Description: 自定义授权界面
 */
public class MyAdapter extends AuthorizeAdapter {

	@Override
	public void onCreate() {
		hideShareSDKLogo();
		TitleLayout llTitle = getTitleLayout();
		llTitle.setBackgroundColor(Color.GRAY);
		llTitle.getTvTitle().setGravity(Gravity.CENTER);
		disablePopUpAnimation();
		View rv = (View) getBodyView().getParent();

		// The body's parent starts one full width of itself to the left (X goes from -1.0 to 0
		// relative to itself) and slides into place over 1000 ms; Y does not move.
		TranslateAnimation ta = new TranslateAnimation(
		Animation.RELATIVE_TO_SELF, -1.0f,
		Animation.RELATIVE_TO_SELF, 0.0f,
		Animation.RELATIVE_TO_SELF, 0.0f,
		Animation.RELATIVE_TO_SELF, 0.0f);

		ta.setDuration(1000);
		rv.setAnimation(ta);
	}

}

/*
 * Sends a share to one ShareSDK platform (QZone, QQ, WeChat, Moments, Sina Weibo). The outcome comes
 * back only through the caller's PlatformActionListener. Empty or null picture fields are allowed.
 */
package com.dranemex.web.share;

import android.content.Context;
import android.graphics.Bitmap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class Share {

	public static void QZoneShare(Context context, String title, String text, String titleUrl,
			String imageUrl, String imagePath, PlatformActionListener listener) {
		ShareParams sp = new ShareParams();
		sp.setTitle(title);
		sp.setText(text);
		sp.setTitleUrl(titleUrl);
		sp.setImageUrl(imageUrl);
		sp.setImagePath(imagePath);
		share(context, QZone.NAME, sp, listener);
	}

	/** Note: imagePath comes before imageUrl here, unlike QZoneShare. */
	public static void QQShare(Context context, String title, String text, String titleUrl,
			String imagePath, String imageUrl, PlatformActionListener listener) {
		ShareParams sp = new ShareParams();
		sp.setTitle(title);
		sp.setText(text);
		sp.setTitleUrl(titleUrl);
		sp.setImagePath(imagePath);
		sp.setImageUrl(imageUrl);
		share(context, QQ.NAME, sp, listener);
	}

	/** filePath is null at every call site and not sent. */
	public static void WeChatMomentShare(Context context, PlatformActionListener listener,
			WeChatType type, String title, String text, String imagePath, String filePath,
			String imageUrl, Bitmap bitmap, String url) {
		share(context, WechatMoments.NAME, weChatParams(type, title, text, imagePath, imageUrl, bitmap, url),
				listener);
	}

	/** filePath is null at every call site and not sent. */
	public static void WeChatShare(Context context, PlatformActionListener listener, WeChatType type,
			String title, String text, String imagePath, String imageUrl, String url, String filePath,
			Bitmap bitmap) {
		share(context, Wechat.NAME, weChatParams(type, title, text, imagePath, imageUrl, bitmap, url),
				listener);
	}

	public static void SinaWeiboShare(Context context, String text, String imagePath,
			String imageUrl, PlatformActionListener listener) {
		ShareParams sp = new ShareParams();
		sp.setText(text);
		sp.setImagePath(imagePath);
		sp.setImageUrl(imageUrl);
		share(context, SinaWeibo.NAME, sp, listener);
	}

	/** URL_PAGE sends a web page (the bitmap as its thumbnail); BITMAP_PAGE sends the bitmap alone. */
	private static ShareParams weChatParams(WeChatType type, String title, String text,
			String imagePath, String imageUrl, Bitmap bitmap, String url) {
		ShareParams sp = new ShareParams();
		sp.setTitle(title);
		sp.setText(text);
		sp.setImageData(bitmap);
		if (type == WeChatType.BITMAP_PAGE) {
			sp.setShareType(Platform.SHARE_IMAGE);
		} else {
			sp.setShareType(Platform.SHARE_WEBPAGE);
			sp.setUrl(url);
			sp.setImagePath(imagePath);
			sp.setImageUrl(imageUrl);
		}
		return sp;
	}

	private static void share(Context context, String name, ShareParams sp,
			PlatformActionListener listener) {
		ShareSDK.initSDK(context);
		Platform platform = ShareSDK.getPlatform(name);
		platform.setPlatformActionListener(listener);
		platform.share(sp);
	}
}

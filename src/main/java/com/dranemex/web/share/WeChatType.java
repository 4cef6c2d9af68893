/*
 * What a WeChat / Moments share sends: a web page (title, text, url, picture) or just a bitmap.
 */
package com.dranemex.web.share;

public enum WeChatType {
	URL_PAGE, BITMAP_PAGE
}

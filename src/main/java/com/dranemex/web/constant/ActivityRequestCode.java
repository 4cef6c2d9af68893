/*
 * Holds the integer request codes used when starting activities for a result, plus a few mutable
 * static fields any class can read or change. The codes are hex literals, so ADD_GROUP comes right
 * after DELETE_POSTING (9) yet equals 16, and REQUEST_WORK_STYLE equals 32.
 */
package com.dranemex.web.constant;

public class ActivityRequestCode {
	
	public static final int REQUEST_PHOTO_TYPE = 0x01;
	public static final int REQUEST_CAMERA_TYPE = 0x02;
	public static final int REQUEST_LOCAL_TYPE = 0x03;
	public static final int REQUEST_LOGIN_COLLECT = 0x04;
	public static final int REQUEST_LOGIN_MESSAGE = 0x05;
	public static final int REQUEST_SPECIFICTEAMCLASS = 0x06;
	public static final int REQUEST_APPLYFORJOINGROUP = 0x07;
	
	public static final int REQUEST_POSTING = 0x08;//回复列表
	/**
	 * DELETE_NUM, DELETE_SIGN and ISADD_GROUP are non-final statics. They act as state shared
	 * across the process, and a write anywhere is seen by every later reader.
	 */
	public static int DELETE_NUM = -1;
	public static int DELETE_SIGN = 0;
	public static final int DELETE_POSTING = 0x09;//回复列表
	
	public static final int ADD_GROUP = 0x10;
	public static boolean ISADD_GROUP = false;
	
	public static final int PHOTO_VIEW = 0x11;
	public static final int REQUEST_LOCAL = 0x12;
	public static final int REQUEST_COUNTRY_OR_CITY = 0x13;
	
	//个人博客
	public static final int REQUEST_WORK_CLASS = 0x14;
	public static final int REQUEST_BLOG_CLASSIFY = 0x15;
	public static final int REQUEST_BLOG_PROFESS = 0x16;
	public static final int REQUEST_BLOG_PRIVATE = 0x17;
	public static final int REQUEST_WEIBO_TOPIC = 0x18;
	public static final int REQUEST_WEIBO_FRIEND = 0x19;
	//拍照去分类页面
	public static final int REQUEST_WORK_STYLE = 0x20;
	public static final int REQUEST_WORK_INDOOR = 0x21;
	public static final int REQUEST_POST_CLASS = 0x22;
	public static final int REQUEST_COUNTRY = 0x23;
	public static final int REQUEST_PUBLISH_WEIBO = 0x23;
	public static final int REQUEST_PUBLISH_BLOG = 0x24;
	public static final int REQUEST_PUBLISH_WORK = 0x25;
	public static final int REQUEST_PUBLISH_POST = 0x26;
	public static final int REQUEST_PUBLISH_PHOTO = 0x27;
}

/*
 * Keeps fixed counts in one place: 10 for most list kinds, 20 for MEMBER, 100 for SPECIFICTEAM,
 * and a photo limit of 7.
 */
package com.dranemex.web.constant;

public class PageNum {
	public static final int POST = 10;
	public static final int COLLECT = 10;
	public static final int MESSAGE = 10;
	public static final int REMIND = 10;
	public static final int THEME = 10;
	public static final int MEMBER = 20;//加载成员
	public static final int GROUP = 10;
	public static final int MAX_PHOTO_COUNT = 7;//最大7张
	public static final int SPECIFICTEAM = 100;//加载设计团队
}

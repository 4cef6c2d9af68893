/*
 * Enumerates keys naming server endpoints; the constants carry only their names, no values.
 */
package com.dranemex.web.constant;

public enum PostUrl {
	PIC_API,//图片发布地址
	BLOG_API,//个人博客发布地址
	T_API,//微博发布地址
	PASSPORT_API,//用户基本资料
	PASSPORT_USER,//修改昵称
	BBS_API,//论坛帖子发布
	GROUP_COMMENT_API,
	PHOTO_API,//发布单张图片作品
	T_TEST,
	YL_INDEX,//主页列表
	
	SNS_API,//添加群消息、回复群消息地址
	EDU_API,//添加群转播考试分数到教育
}

/*
 * Stand-in for ShareSDK's TencentWeibo platform (cn.sharesdk.tencent.weibo.TencentWeibo): its name for ShareSDK.getPlatform.
 */
package cn.sharesdk.tencent.weibo;

public class TencentWeibo {

	public static final String NAME = "TencentWeibo";
}

/*
 * Stand-in for the Letv video SDK's IVideo (com.letv.android.sdk.main.IVideo): the video an event
 * is about, with its play position and length.
 */
package com.letv.android.sdk.main;

public class IVideo {

	public long mCurrentTime;
	public long mTotalTime;
}

/*
 * Stand-in for the Letv video SDK's BDVideoPartner (com.letv.android.sdk.main.BDVideoPartner): the
 * player's event codes and the callback that receives them.
 */
package com.letv.android.sdk.main;

public class BDVideoPartner {

	public static final int EVENT_PLAY_START = 1;
	public static final int EVENT_PLAY_STOP = 2;
	public static final int EVENT_PLAY_PAUSE = 3;
	public static final int EVENT_PLAY_ERROR = 4;
	public static final int EVENT_PLAY_EXIT = 5;

	public interface Callback {
		void onEvent(int event, String name, IVideo video);
	}
}

/*
 * Stand-in for the Letv video SDK's PlayUtils (com.letv.android.sdk.utp.PlayUtils): plays nothing;
 * it keeps the arguments of the last playVideo in lastArgs (in call order) and toasts the title.
 */
package com.letv.android.sdk.utp;

import android.content.Context;
import android.widget.Toast;

import com.letv.android.sdk.main.BDVideoPartner;

public class PlayUtils {

	public static Object[] lastArgs;

	public static void playVideo(Context context, String arg1, String uu, String vu, String name,
			BDVideoPartner.Callback cb, boolean arg6, int arg7, String payerName, String checkCode) {
		lastArgs = new Object[] { context, arg1, uu, vu, name, cb, arg6, arg7, payerName, checkCode };
		Toast.makeText(context, name, Toast.LENGTH_SHORT).show();
	}
}

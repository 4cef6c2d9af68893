package com.dranemex.web.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranemex.web.R;

public class ActivityUtils {
	public static Dialog alertProgress(Activity context ) {
		Dialog lDialog = new Dialog(context,
				android.R.style.Theme_Translucent_NoTitleBar);

		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(R.layout.progress);
		lDialog.setCancelable(false);
		lDialog.show();
		return lDialog;
	}

	public static Dialog alertProgressNoShow(Activity context ) {
		Dialog lDialog = new Dialog(context,
				android.R.style.Theme_Translucent_NoTitleBar);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		lDialog.setCancelable(true);
		lDialog.setContentView(R.layout.progress);
		return lDialog;
	}
	public static Dialog alertProgressShow(Activity context ) {
		Dialog lDialog = new Dialog(context,
				android.R.style.Theme_Translucent_NoTitleBar);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(R.layout.progress1);
		return lDialog;
	}

	
	
	public static Dialog AlertDownLoad(Activity context, String title, OnClickListener[] listeners) {
		Dialog lDialog = new Dialog(context, R.style.MyDialogStyleFull);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(R.layout.download_new);
		TextView tvContent = (TextView) lDialog.findViewById(R.id.tv_content); 
		tvContent.setText(title);
		ImageView iv_cancle = (ImageView) lDialog.findViewById(R.id.iv_cancle);
		ImageView iv_download = (ImageView) lDialog.findViewById(R.id.iv_download);
		
		if (null != listeners) {
			if (listeners.length > 0)
				iv_cancle.setOnClickListener(listeners[0]);
			if (listeners.length > 1)
				iv_download.setOnClickListener(listeners[1]);
		}
		lDialog.show();
		return lDialog;
	}
	public static String translation(String string) {
		if (string.contains("&lt;")){
			string = string.replaceAll("&lt;", "<");
		}
		if (string.contains("&gt;")){
			string = string.replaceAll("&gt;", ">");
		}
		if (string.contains("&#039;")){
			string = string.replaceAll("&#039;", "'");
		}
		if (string.contains("&qu0t;")){
			string = string.replaceAll("&qu0t;", "\"");
		}
		if (string.contains("&amp;")){
			string = string.replaceAll("&amp;", "&");
		}
		return string;
	}
	
	
	public static int getStatusBarHeight(Context context) {
		Class c = null;
		Object obj = null;
		int statusBarHeight = 0;
		try {
			c = Class
					.forName("com.android.internal.R$dimen");
			obj = c.newInstance();
			int x = Integer
					.parseInt(c.getField("status_bar_height")
							.get(obj).toString());
			statusBarHeight = context
					.getResources().getDimensionPixelSize(x);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return statusBarHeight;
	}
}

package com.dranemex.web.ui.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.dranemex.web.R;

public class BaseActivity extends Activity {
	protected Activity mContext;
	private InputMethodManager mInputMethodManager;
	protected Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mContext = this;
		this.mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

	}

	protected String translation(String string) {
		if (string.contains("&lt;")) {
			string = string.replaceAll("&lt;", "<");
		}
		if (string.contains("&gt;")) {
			string = string.replaceAll("&gt;", ">");
		}
		if (string.contains("&#039;")) {
			string = string.replaceAll("&#039;", "'");
		}
		if (string.contains("&qu0t;")) {
			string = string.replaceAll("&qu0t;", "\"");
		}
		if (string.contains("&amp;")) {
			string = string.replaceAll("&amp;", "&");
		}

		return string;
	}

	/** 自定义吐司 */
	private Toast toast;

	protected void toast(int stringID) {
		View view = View.inflate(getApplicationContext(), R.layout.toast, null);
		TextView tv_done_tip = (TextView) view.findViewById(R.id.tv_done_tip);
		tv_done_tip.setText(stringID);
		tv_done_tip.setTextColor(Color.WHITE);
		if (toast == null) {
			toast = new Toast(getApplicationContext());
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setDuration(1000);
		}
		toast.setView(view);
		toast.show();
	}

	NotificationManager mNotificationManager;
	Notification mNotification;

	/**
	 * @param notificationID
	 *            唯一标识符ID
	 * @param drawableID
	 *            通知显示icon
	 * @param tickerText
	 *            通知栏通知显示
	 * @param title
	 *            通知栏显示的title
	 * @param content
	 *            通知栏显示的内容
	 * @param intent
	 *            点击后启动的Intent
	 */
	@SuppressWarnings("deprecation")
	protected void showNotification(int notificationID, int drawableID,
			String tickerText, String title, String content, Intent intent) {
		PendingIntent pIntent = PendingIntent.getActivity(BaseActivity.this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification = new Notification(drawableID, content,
				System.currentTimeMillis());
		// 通知被点击后，自动消失
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
		// 定义通知栏展现的内容信息
		mNotification.icon = drawableID;
		mNotification.tickerText = tickerText;
		mNotification.setLatestEventInfo(this, title, content, pIntent);
		// 发送该通知
		mNotificationManager.notify(notificationID, mNotification);
	}

	@SuppressWarnings("deprecation")
	protected void showNotification(String content) {
		Notification notification = new Notification(R.drawable.zl_logo,
				content, System.currentTimeMillis());
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(), 0);
		notification.setLatestEventInfo(this, null, null, contentIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(123, notification);

		mNotificationManager.cancel(123);
	}

	/**
	 * 弹出键盘
	 * 
	 * @param view
	 *            any view of current activity, tell system to show input method
	 */
	protected void showSoftInput(View view) {
		mInputMethodManager.showSoftInput(view, 0);
	}

	/**
	 * 隐藏键盘
	 * 
	 * @param view
	 *            any view of current activity, tell system to hide input method
	 */
	protected void hideSoftInput(View view) {
		mInputMethodManager.hideSoftInputFromWindow(
				view.getApplicationWindowToken(), 0);
	}

	private Toast textToast;

	protected void showToast(String string) {
		if (textToast == null) {
			textToast = Toast.makeText(getApplicationContext(), string,
					Toast.LENGTH_LONG);
		} else {
			textToast.setText(string);
		}
		textToast.show();

	}
}

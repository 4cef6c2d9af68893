package com.dranemex.web.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranemex.web.R;

import java.util.ArrayList;
import java.util.Arrays;

public class Dialogs {

	public static ArrayList<Integer> mIds = new ArrayList<Integer>(Arrays.asList(R.layout.dialog_r_okcancel, R.id.dialog_title, R.id.dialog_message, R.id.ok, R.id.cancel));

	public static void setDialogLayoutId(ArrayList<Integer> ids) {
		if (ids == null || ids.size() == 0)
			return;
		mIds = ids;
	}

	public static void alertInfo(Activity context, String title,
			String message, final OnClickListener click) {
		if ((mIds == null) || (mIds.size() == 0))
			return;
		final Dialog lDialog = new Dialog(context, R.style.MyDialogStyleFullText);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(mIds.get(0));
		TextView d_Title = (TextView) lDialog.findViewById(mIds.get(1));
		d_Title.setText(title);
		TextView d_Message = (TextView) lDialog.findViewById(mIds.get(2));
		d_Message.setText(message);
		Button ok = (Button) lDialog.findViewById(mIds.get(3));
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				lDialog.dismiss();
				if (click != null)
					click.onClick(null);
			}
		});
		Button cancel = (Button) lDialog.findViewById(mIds.get(4));
		cancel.setVisibility(View.GONE);
		lDialog.show();
	}

	public static void alertInfoSensitive(Activity context, String title,
			String message, final OnClickListener click) {
		if ((mIds == null) || (mIds.size() == 0))
			return;
		final Dialog lDialog = new Dialog(context, R.style.MyDialogStyleFullText);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(mIds.get(0));
		TextView d_Title = (TextView) lDialog.findViewById(mIds.get(1));
		d_Title.setText(title);
		TextView d_Message = (TextView) lDialog.findViewById(mIds.get(2));
		d_Message.setText(message);
		Button ok = (Button) lDialog.findViewById(mIds.get(3));
		ok.setText("知道了");
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				lDialog.dismiss();
				if (click != null)
					click.onClick(null);
			}
		});
		Button cancel = (Button) lDialog.findViewById(mIds.get(4));
		cancel.setVisibility(View.GONE);
		lDialog.show();
	}
	public static void alertInfo(Activity context, String title,
			String message) {
		if ((mIds == null) || (mIds.size() == 0))
			return;
		final Dialog lDialog = new Dialog(context, R.style.MyDialogStyleFullText);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(mIds.get(0));
		TextView d_Title = (TextView) lDialog.findViewById(mIds.get(1));
		d_Title.setText(title);
		TextView d_Message = (TextView) lDialog.findViewById(mIds.get(2));
		d_Message.setText(message);
		Button ok = (Button) lDialog.findViewById(mIds.get(3));
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				lDialog.dismiss();

			}

		});
		Button cancel = (Button) lDialog.findViewById(mIds.get(4));
		cancel.setVisibility(View.GONE);
		lDialog.show();
	}
	

	public static void alertInfo(Activity context, String title, int message) {
		if ((mIds == null) || (mIds.size() == 0))
			return;
		final Dialog lDialog = new Dialog(context, R.style.MyDialogStyleFullText);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(mIds.get(0));
		TextView d_Title = (TextView) lDialog.findViewById(mIds.get(1));
		d_Title.setText(title);
		TextView d_Message = (TextView) lDialog.findViewById(mIds.get(2));
		d_Message.setText(message);
		Button ok = (Button) lDialog.findViewById(mIds.get(3));
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				lDialog.dismiss();
			}
		});
		Button cancel = (Button) lDialog.findViewById(mIds.get(4));
		cancel.setVisibility(View.GONE);
		lDialog.show();
	}

	public static Dialog Alert(Activity context, String title, String message,
			String[] btns, OnClickListener[] listeners) {
		if ((mIds == null) || (mIds.size() == 0))
			return null;
		final Dialog lDialog = new Dialog(context, R.style.MyDialogStyleFullText);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(mIds.get(0));
		TextView d_Title = (TextView) lDialog.findViewById(mIds.get(1));
		if (title == null)
			d_Title.setVisibility(View.GONE);
		else {
			d_Title.setVisibility(View.VISIBLE);
			d_Title.setText(title);
		}
		TextView d_Message = (TextView) lDialog.findViewById(mIds.get(2));
		d_Message.setText(message);
		Button ok = (Button) lDialog.findViewById(mIds.get(3));
		Button cancel = (Button) lDialog.findViewById(mIds.get(4));
		if (null != btns) {
			if (btns.length > 0)
				ok.setText(btns[0]);
			if (btns.length > 1)
				cancel.setText(btns[1]);
		}

		if (null != listeners) {
			if (listeners.length > 0)
				ok.setOnClickListener(listeners[0]);
			if (listeners.length > 1)
				cancel.setOnClickListener(listeners[1]);
		}
		lDialog.show();
		return lDialog;
	}

	public static Dialog AlertBindDialog(Activity context, int mesId,
			String[] btns, OnClickListener[] listeners) {
		Dialog lDialog = new Dialog(context,
				android.R.style.Theme_Translucent_NoTitleBar);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return lDialog;
	}

	public static Dialog AlertExitDialog(Activity context, int mesId,
			String[] btns, OnClickListener[] listeners) {
		Dialog lDialog = new Dialog(context,
				android.R.style.Theme_Translucent_NoTitleBar);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return lDialog;
	}

	public static Dialog AutoLoginError(Activity context, String[] btns,
			OnClickListener[] listeners) {

		Dialog lDialog = new Dialog(context,
				android.R.style.Theme_Translucent_NoTitleBar);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(R.layout.dialog_autologinerror);
		ImageView login = (ImageView) lDialog.findViewById(R.id.iv_login);
		ImageView cancel = (ImageView) lDialog.findViewById(R.id.iv_cancel);

		if (null != listeners) {
			if (listeners.length > 0)
				login.setOnClickListener(listeners[0]);
			if (listeners.length > 1)
				cancel.setOnClickListener(listeners[1]);
		}
		return lDialog;
	}
}

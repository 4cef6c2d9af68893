/*
 * Lets the signed-in user type feedback and post it to the passport API under their uid. onClick
 * checks the text, send builds the request, and the listener shows a progress dialog while it
 * runs. The screen closes only when the server returns errNo 0.
 */
package com.dranemex.web.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.constant.PostUrl;
import com.dranemex.web.manager.HttpTaskManager;
import com.dranemex.web.net.Parameters;
import com.dranemex.web.net.RequestType;
import com.dranemex.web.net.ResponseListener;
import com.dranemex.web.ui.base.BaseActivity;
import com.dranemex.web.util.ActivityUtils;

import org.json.JSONObject;

/**
 * @function 反馈意见
 *  
 */
public class FeedBack extends BaseActivity implements View.OnClickListener {

	TextView back;
	EditText input;
	ImageButton send;
	private String advice;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApplicationEx.getInstance().addActivity(this);
		setContentView(R.layout.activity_feedback);
		initUI();
		bindEvent();
	}

	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	private void initUI() {
		back = (TextView) findViewById(R.id.tv_back);
		input = (EditText) findViewById(R.id.input);
		send = (ImageButton) findViewById(R.id.send);

	}

	private void bindEvent() {
		back.setOnClickListener(this);
		send.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Views are matched by reference against the fields set in initUI.
		if (v == back) {

			finish();
		} else if (v == send) {
			advice = input.getText().toString();
			// Only a fully empty input is rejected; text of spaces alone is still sent.
			if(advice == null || "".equals(advice)){
				Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
			}else {
				send();
			}
		}

	}

	private void send() {
		Parameters params = new Parameters();
		// The uid comes from the login info held by ApplicationEx, so this screen expects a
		// signed-in user.
		params.add("uid", ApplicationEx.getInstance().getUserInfo()
				.getLoginInfo().getUid());
		params.add("message",advice );
		ResponseListener responseListener = new ResponseListener() {

			@Override
			public void onStart() {
				dialog = ActivityUtils.alertProgress(FeedBack.this);
			}

			@Override
			public void onException(Exception e) {
				e.printStackTrace();
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				showNotification("发送失败");
			}

			@Override
			public void onComplete(String json) {
				try {
					JSONObject jsonObject = new JSONObject(json);
					int errNo = jsonObject.optInt("errNo");
					// The dialog is dismissed before errNo is checked, so it closes on both
					// success and failure.
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					if (errNo == 0) {
						showNotification("发送成功");
						finish();
					} else {
						showNotification("发送失败");

					}
				} catch (Exception e) {
					// A reply that cannot be parsed is handled like a network error: the dialog is
					// dismissed and the send-failed notice is shown.
					onException(e);
				}
			}

		};

		HttpTaskManager.getInstance().httpPost(this, PostUrl.PASSPORT_API,
				"createOpinionForMobile", getString(R.string.appid), params,
				RequestType.SINGER, responseListener);

	}
}

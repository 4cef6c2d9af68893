/*
 * Second step of a phone registration flow: it takes the province, city and mobile number passed
 * in the launching Intent, asks the user for a six-digit SMS code, and checks that code against
 * the passport API. A Handler ticks once per second to count down 60 seconds before the resend
 * button is enabled. Pressing resend calls sendMobileCode, which restarts the same countdown.
 * Pressing confirm calls checkMobileCode, and on success opens RegistInformation with the same
 * three values.
 */
package com.dranemex.web.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.constant.RegistMark;
import com.dranemex.web.manager.HttpTaskManager;
import com.dranemex.web.net.Parameters;
import com.dranemex.web.net.RequestType;
import com.dranemex.web.net.ResponseListener;
import com.dranemex.web.ui.base.BaseActivity;
import com.dranemex.web.util.ActivityUtils;

import org.json.JSONObject;

public class Regist2 extends BaseActivity {
	/**
	 * province, city and mobiles come only from the Intent and are passed on unchanged to
	 * RegistInformation;
	 * code is read from the input field at the moment confirm is pressed.
	 */
	private String province="",city="",mobiles="",code;
	private TextView back,tv_iphone;
	private Button b_sure,b_again_acquire;
	private EditText regist_code;
	private Dialog lDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApplicationEx.getInstance().addActivity(this);
		RegistMark.getInstance().add(this);

		// When the application reports it is not initialised, no layout, views or listeners are
		// set up, so none of the other methods here may run in that case.
		if(!ApplicationEx.getInstance().isHasInit()){
			ApplicationEx.getInstance().restartApp();
		}else{
			setContentView(R.layout.activity_regist2);
			initUI();
			initListener();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	private void initUI(){
		Intent intent = getIntent();
		province = intent.getStringExtra("province");
		city = intent.getStringExtra("city");
		mobiles = intent.getStringExtra("mobiles");

		back = (TextView) findViewById(R.id.back);
		tv_iphone = (TextView) findViewById(R.id.tv_iphone);
		regist_code = (EditText) findViewById(R.id.regist_code);
		b_sure = (Button) findViewById(R.id.b_sure);
		b_again_acquire = (Button) findViewById(R.id.b_again_acquire);
		// Both buttons start disabled: confirm is enabled by MaxLengthWatcher (and again when a
		// check replies), and resend only when the countdown reaches zero.
		b_sure.setEnabled(false);
		b_again_acquire.setEnabled(false);
		tv_iphone.setText("请输入手机"+mobiles+"收到的短信验证码");
	}

	private void initListener(){
		regist_code.addTextChangedListener(new MaxLengthWatcher(6, regist_code));
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftInput(v);
				finish();
			}
		});
		b_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				code = regist_code.getText().toString();
				// Off until the check replies, so a second tap sends no second request.
				b_sure.setEnabled(false);
				checkMobileCode();
			}
		});
		b_again_acquire.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMobileCode();
			}
		});
		// Starts the first countdown as soon as the screen is shown, so resend stays locked for
		// the first 60 seconds.
		handler.sendEmptyMessageDelayed(1, 1000);
	}
	/**
	 * Seconds left in the countdown. The first tick takes 60 to 59 and shows "59秒…"; after 60
	 * ticks it reaches 0, which enables resend, and it is then reset to 60 so the next countdown
	 * starts from the full value.
	 */
	private int time = 60;
	// Counts down once per second until the code can be requested again
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			time--;
			updateTime(time);
			if(time != 0){
				handler.sendEmptyMessageDelayed(1, 1000);
			}else{
				time = 60;
			}
		}
	};

	/**
	 * The parameter shadows the time field, and this method only redraws the button for that
	 * value; zero is the one value that enables it.
	 */
	private void updateTime(int time){
		if(time == 0){
			b_again_acquire.setText("重新获取验证码");
			b_again_acquire.setEnabled(true);
			b_again_acquire.setBackgroundResource(R.drawable.btn_acquire_code);
		}else{
			b_again_acquire.setText(time+"秒后重新获取验证码");
			b_again_acquire.setEnabled(false);
			b_again_acquire.setBackgroundResource(R.drawable.yzgray);
		}
	}
	private void sendMobileCode(){
		Parameters parameters = new Parameters();
		parameters.add("mobile", mobiles);
		ResponseListener listener = new ResponseListener() {

			@Override
			public void onStart() {
				// Posting one tick restarts the countdown, since time was reset to 60 when the
				// previous countdown ended.
				handler.sendEmptyMessageDelayed(1, 1000);
			}

			@Override
			public void onComplete(String succeedString) {
				try {
					JSONObject jsonObj = new JSONObject(succeedString);
					// getString throws if errNo is absent; the catch below only prints the stack
					// trace.
					String errNo = jsonObj.getString("errNo");
					if("0".equals(errNo)){

					}else{

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onException(Exception error) {

			}

		};
		HttpTaskManager.getInstance().httpPost(
				getString(R.string.passport_api),
				"sendMobileCode",
				getString(R.string.appid),
				parameters,
				RequestType.SINGER,
				getString(R.string.secrectKey_passport),
				listener);
	}

	/**
	 * Sends the mobile number and the typed code. lDialog is created in onStart, so onComplete and
	 * onException rely on onStart having run first in order to dismiss it.
	 */
	private void checkMobileCode(){
		Parameters parameters = new Parameters();
		parameters.add("mobile", mobiles);
		parameters.add("code", code);
		ResponseListener listener = new ResponseListener() {

			@Override
			public void onStart() {
				lDialog = ActivityUtils.alertProgress(Regist2.this);
			}

			@Override
			public void onComplete(String succeedString) {
				lDialog.dismiss();
				b_sure.setEnabled(true);
				try {
					JSONObject jsonObj = new JSONObject(succeedString);
					String errNo = jsonObj.getString("errNo");
					// Only errNo "0" moves on to RegistInformation, and this activity is not finished there.
					// Any other value shows the server's msg text to the user.
					if("0".equals(errNo)){
						Intent intent = new Intent(Regist2.this,com.dranemex.regist.RegistInformation.class);
						intent.putExtra("province", province);
						intent.putExtra("city", city);
						intent.putExtra("mobiles", mobiles);
						startActivity(intent);
					}else{
						String msg = jsonObj.getString("msg");
						verifyMsg(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onException(Exception error) {
				lDialog.dismiss();
				b_sure.setEnabled(true);
			}

		};
		HttpTaskManager.getInstance().httpPost(
				getString(R.string.passport_api),
				"checkMobileCode",
				getString(R.string.appid),
				parameters,
				RequestType.SINGER,
				getString(R.string.secrectKey_passport),
				listener);
	}


	/**
	 * Keeps the code field at most maxLen characters and enables confirm only when the length
	 * equals maxLen exactly.
	 */
	class MaxLengthWatcher implements TextWatcher {

		private int maxLen = 0;
		private EditText editText = null;
		public MaxLengthWatcher(int maxLen, EditText editText) {
			this.maxLen = maxLen;
			this.editText = editText;
		}

		@Override
		public void afterTextChanged(Editable s) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Reads the length from the EditText itself rather than from s, so it sees the current
			// full content.
			Editable editable = editText.getText();
			int len = editable.length();
			if(len == maxLen){
				b_sure.setEnabled(true);
				b_sure.setBackgroundResource(R.drawable.btn_acquire_code);
			}else{
				b_sure.setEnabled(false);
				b_sure.setBackgroundResource(R.drawable.yzgray);
			}
			// Example with maxLen 6: pasting "1234567" gives length 7, so the text becomes
			// "123456". setText fires this callback again, now with length 6, which enables
			// confirm. A cursor end of 7 is then clamped to 6.
			if (len > maxLen) {
				int selEndIndex = Selection.getSelectionEnd(editable);
				String str = editable.toString();
				String newStr = str.substring(0, maxLen);
				editText.setText(newStr);
				// setText replaces the text, so the Editable is fetched again before the selection
				// is set.
				editable = editText.getText();
				int newLen = editable.length();
				if (selEndIndex > newLen) {
					selEndIndex = editable.length();
				}
				Selection.setSelection(editable, selEndIndex);
			}
		}
	}

	/**
	 * Shows msg in a long Toast built from the dialog_signin layout, filling the width at the top
	 * of the screen and offset 100 pixels down.
	 */
	private void verifyMsg(String msg){
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_signin,null);
		TextView tv_sign_text = (TextView)layout.findViewById(R.id.tv_sign_text);
		tv_sign_text.setText(msg);
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL,0,100);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
}

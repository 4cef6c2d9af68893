/*
 * Collects a username, email and password for registration, validates them, and passes them on
 * with the province, city and mobiles it was started with. Validation is one chain:
 * verificationUsername checks the name locally and calls checkServerName. A success there calls
 * verificationEmail, then checkServerEmail, then verificationPassword, which ends in commit. The four
 * boolean flags decide how far the chain runs. Focus listeners set them so only the fields before
 * the focused one are checked. The next button sets all of them so the chain can reach commit. The
 * flags are read when each server reply arrives, so a focus change while a request is pending
 * changes how far that reply continues.
 */
package com.dranemex.regist;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.constant.PostUrl;
import com.dranemex.web.constant.RegistMark;
import com.dranemex.web.manager.HttpTaskManager;
import com.dranemex.web.net.Parameters;
import com.dranemex.web.net.RequestType;
import com.dranemex.web.net.ResponseListener;
import com.dranemex.web.ui.base.BaseActivity;
import com.dranemex.web.util.ActivityUtils;
import com.dranemex.web.util.ToastUtil;

import org.json.JSONObject;

/**
 * 注册 --- 信息填写
 */
public class RegistInformation extends BaseActivity implements View.OnClickListener{
	
	private TextView tv_top,//文本控件标题
					back;//返回按钮
	
	/**
	 * province, city and mobiles come from the launching intent and are forwarded unchanged;
	 * username, email and password are refreshed by the validation steps and read by commit.
	 */
	private String province = "",
				   city = "",
				   mobiles = "",
				   username = "",//用户输入的用户名
				   email = "",//用户输入的邮箱
				   password = "",//用户首次输入的密码
				   surePasswprd = "";//用户再次输入的密码
	
	private EditText et_username,//用户名
					 et_email1,//邮箱
					 et_password,//密码
					 et_sure_password;//确认密码
	
	private InputMethodManager mInputMethodManager;
	
	/**
	 * 是否校验用户名
	 */
	private boolean isUserName = false;
	/**
	 * 用户名校验通过后是否继续校验邮箱
	 */
	private boolean isEmail = false;
	/**
	 * 邮箱校验通过后是否继续校验密码
	 */
	private boolean isPasword = false;
	/**
	 * 密码校验通过后是否继续校验确认密码
	 */
	private boolean isSurePas = false;
	
	private Dialog lDialog;//进度对话框
	
	private GestureDetector mGestureDetector;
	private ImageView next;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApplicationEx.getInstance().addActivity(this);
		RegistMark.getInstance().add(this);
		setContentView(R.layout.activity_regist_information);
		initUI();
		initListener();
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
	
	/**
	 * getStringExtra returns null for an absent extra, so a missing province, city or mobiles
	 * replaces the empty-string default with null before it is forwarded.
	 */
	private void initUI() {
		Intent intent = getIntent();
		city = intent.getStringExtra("city");
		mobiles = intent.getStringExtra("mobiles");
		province = intent.getStringExtra("province");
		
		tv_top = (TextView) findViewById(R.id.regist_title);
		back = (TextView) findViewById(R.id.regist_back);
		next = (ImageView) findViewById(R.id.regist_next);
		
		et_username = (EditText) findViewById(R.id.et_username);
		et_email1 = (EditText) findViewById(R.id.et_email1);
		et_password = (EditText) findViewById(R.id.et_password);
		et_sure_password = (EditText) findViewById(R.id.et_sure_password);
		
		tv_top.setText(R.string.infor_title);
		
		next.setVisibility(View.VISIBLE);
		
		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	}
	
	private void initListener() {
		back.setOnClickListener(this);
		next.setOnClickListener(this);
		
		et_username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					//用户名验证
					isUserName = false;
					// isUserName was just set false, so this call only re-reads the username text
					// and validates nothing.
					verificationUsername();
				}else{
					isUserName = true;
				}
			}
		});
		
		et_email1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					// Focusing the email field validates the username locally and on the server,
					// but isEmail is false, so the chain stops before the email itself is checked.
					isUserName = true;
					isEmail = false;
					//用户名验证
					verificationUsername();
				}else{
					isUserName = true;
					isEmail = true;
				}
			}
		});
		
		et_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					// Focusing the password field runs the username and email checks; isPasword is
					// false, so the password rules are not applied yet.
					if(hasFocus){
						isUserName = true;
						isEmail = true;
						isPasword = false;
						//用户名验证
						verificationUsername();
					}else{
						isUserName = true;
						isEmail = true;
						isPasword = true;
					}
				}
			}
		});
		
		et_sure_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					// Focusing the confirmation field runs the chain through the password rules;
					// isSurePas is false, so the confirmation is not compared and commit is not
					// reached.
					if(hasFocus){
						isUserName = true;
						isEmail = true;
						isPasword = true;
						isSurePas = false;
						//用户名验证
						verificationUsername();
					}else{
						isUserName = true;
						isEmail = true;
						isPasword = true;
						isSurePas = true;
					}
				}
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.regist_back:
			hideSoftInput(v);
			finish();
			break;
		case R.id.regist_next:
			// The first tap creates the progress dialog through alertProgress; later taps re-show
			// the same instance, and dismissDialog hides it on every failure path.
			if(lDialog == null){
				lDialog = ActivityUtils.alertProgress(this);
			}else{
				lDialog.show();
			}
			// Setting every flag makes the chain continue past each successful step until commit.
			isUserName = true;
			isEmail = true;
			isPasword = true;
			isSurePas = true;
			verificationUsername();
			break;
		default:
			break;
		}
	}
	
	private void dismissDialog(){
		if (lDialog != null && lDialog.isShowing()) {
			lDialog.dismiss();
		}
	}
	
	/**
	 * Validates the username only when isUserName is set. It must be non-empty and contain only
	 * letters, digits, underscores or CJK ideographs. Its weighted length is then checked before
	 * the server is asked.
	 */
	private void verificationUsername(){
		username = et_username.getText().toString();
		if (isUserName) {
			//判断是否输入用户名
			if(username != null && !username.equals("")){
				String reg = "^[a-zA-Z0-9_\u4E00-\u9FA5]+$";
				if (username.matches(reg)) {
					// Equal character and byte counts mean every character is single-byte, so the
					// plain length must be 2 to 12.
					if (username.length() == username.getBytes().length) {
						if (username.getBytes().length<=12&&username.getBytes().length>=2) {
							checkServerName(username);
						}else {
							dismissDialog();
							ToastUtil.show(this, "用户名错误");
						}
					}else {
						// With the UTF-8 default charset, each ideograph takes 3 bytes, adding 2
						// extra bytes, so this counts ideographs and weights each one as 2. For
						// example, "张三ab" has 4 chars and 8 bytes, giving hanzi_num 2 and length
						// 6, which passes the 4 to 12 range.
						int hanzi_num = (username.getBytes().length-username.length())/2;
						int length =  username.getBytes().length - hanzi_num;
						if (length<=12&&length>=4) {
							checkServerName(username);
						}else {
							dismissDialog();
							ToastUtil.show(this, "用户名错误");
						}
					}
				}else {
					ToastUtil.show(this, "用户名错误");
					dismissDialog();
				}
			}else{
				dismissDialog();
				ToastUtil.show(this, "用户名未填写");
			}
		}
	}
	
	private void verificationEmail(){
		email = et_email1.getText().toString();
		//判断是否输入邮箱
		if (email != null && !email.equals("")) {
			String reg = "^\\w+([-|.]\\w+)*@\\w+([-|.]\\w+)+$";
			if (email.matches(reg)) {
				checkServerEmail(email);
			}else {
				dismissDialog();
				ToastUtil.show(this, "邮箱格式错误");
			}
		}else{
			dismissDialog();
			ToastUtil.show(this, "邮箱未填写");
		}
	}
	
	/**
	 * Applies the password rules in order and shows a toast for the first one broken. If isSurePas
	 * is set and the confirmation matches, it proceeds to commit.
	 */
	private void verificationPassword(){
		password = et_password.getText().toString();
		//判断是否输入密码
		if(password!=null&&!password.equals("")){
			//判断是否输入的密码格式正确（密码只能包含大（小）写字母、数字、下划线，长度6到18位）
			String reg = "^[a-zA-Z0-9_]{6,18}$";
			// After reg passes, these reject all-digit or all-letter passwords. An underscore
			// makes a password mixed, so "abc_de" is accepted.
			String reg1 = "^([0-9]{6,18})$";
			String reg2 = "^([a-zA-Z]{6,18})$";
			if (password.matches(reg)) {
				//密码不能全为数字或全为字母
				if(password.matches(reg1)){
					dismissDialog();
					ToastUtil.show(this, "密码不能全数字");
				}else if(password.matches(reg2)){
					dismissDialog();
					ToastUtil.show(this, "密码不能全字母");
				}else{
					// Rejects passwords whose first six characters are one of the listed repeated
					// digits; for example, "111111a" is refused.
					if (password.startsWith("000000")||password.startsWith("111111")||password.startsWith("222222")||password.startsWith("333333")||password.startsWith("444444")||password.startsWith("555555")||password.startsWith("666666")||password.startsWith("777777")||password.startsWith("888888")||password.startsWith("999999")) {
						dismissDialog();
						ToastUtil.show(this, "密码前六位不能用相同的数字");
					}else {
						//判断密码与用户名是否相同
						if(password.equals(username)){
							dismissDialog();
							ToastUtil.show(this, "密码不能与用户名相同");
						}else{
							// Only when isSurePas is true is the confirmation compared, so
							// focus-triggered runs never reach commit.
							if(isSurePas){
								//判断确认密码是否输入
								surePasswprd = et_sure_password.getText().toString();
								if(surePasswprd!=null&&!surePasswprd.equals("")){
									//判断两次密码是否一样
									if (!surePasswprd.equals(password)) {
										dismissDialog();
										ToastUtil.show(this, "两次密码不一致");
									}else {
										commit();
									}
								}else{
									dismissDialog();
									ToastUtil.show(this, "确认密码未填写");
								}
							}
						}
					}
				}
			}else{
				dismissDialog();
				ToastUtil.show(this, "密码格式不正确");
			}
		}else{
			dismissDialog();
			ToastUtil.show(this, "密码未填写");
		}
	}
	
	/**
	 * 判断用户名是否存在于服务器
	 * @param username
	 */
	private void checkServerName(String username){
		// Posts the "usernameIsExist" action to PASSPORT_USER. The anonymous listener continues
		// the chain on success or shows the server's message.
		Parameters parameters = new Parameters();
		parameters.add("username", username);
		HttpTaskManager.getInstance().httpPost(this, PostUrl.PASSPORT_USER,
				"usernameIsExist", getString(R.string.appid), parameters, RequestType.BOTH,
				new ResponseListener() {

						@Override
						public void onStart() {
							
						}

						@Override
						public void onException(Exception e) {
							dismissDialog();
							ToastUtil.show(RegistInformation.this, "网络异常");
						}

						@Override
						public void onComplete(String response) {
							try {
								JSONObject object = new JSONObject(response);
								int errorCode = object.optInt("errNo");
								// optInt yields 0 when errNo is absent, so a reply without errNo
								// also counts as success; the chain continues only if isEmail is
								// still true at reply time.
								if (errorCode == 0) {
									if(isEmail){
										verificationEmail();
									}
								} else {
									String msg = object.optString("msg");//错误信息
									dismissDialog();
									ToastUtil.show(RegistInformation.this, msg);
								}
							} catch (Exception e) {
								e.printStackTrace();
								dismissDialog();
								ToastUtil.show(RegistInformation.this, "网络异常");
							}
						}
					});
	}
	
	/**
	 * 判断邮箱是否存在于服务器
	 * @param email
	 */
	private void checkServerEmail(String email){
		// Same pattern as checkServerName, using the "emailIsExist" action; success continues to
		// verificationPassword only while isPasword is set.
		Parameters parameters = new Parameters();
		parameters.add("email", email);
		HttpTaskManager.getInstance().httpPost(this, PostUrl.PASSPORT_USER,
				"emailIsExist", getString(R.string.appid), parameters, RequestType.BOTH,
				new ResponseListener() {

						@Override
						public void onStart() {
							
						}

						@Override
						public void onException(Exception e) {
							dismissDialog();
							ToastUtil.show(RegistInformation.this, "网络异常");
						}

						@Override
						public void onComplete(String response) {
							try {
								JSONObject object = new JSONObject(response);
								int errorCode = object.optInt("errNo");
								if (errorCode == 0) {
									if(isPasword){
										verificationPassword();
									}
								} else {
									String msg = object.optString("msg");//错误信息
									dismissDialog();
									ToastUtil.show(RegistInformation.this, msg);
								}
							} catch (Exception e) {
								e.printStackTrace();
								dismissDialog();
								ToastUtil.show(RegistInformation.this, "网络异常");
							}
						}
					});
	}
	
	private void commit(){
		// Hides the progress dialog before moving on, so it is not left showing when the next
		// screen starts.
		if (lDialog != null && lDialog.isShowing()) {
			lDialog.dismiss();
		}
		// Forwards the three values received from the previous screen plus the three validated
		// here to RegistHeader.
		Intent intent = new Intent(this,RegistHeader.class);
		intent.putExtra("province", province);
		intent.putExtra("city", city);
		intent.putExtra("mobiles", mobiles);
		intent.putExtra("username", username);
		intent.putExtra("email", email);
		intent.putExtra("password", password);
		startActivity(intent);
	}
	
	/**
	 * On ACTION_DOWN, if an EditText has focus and the touch lands outside it, the keyboard is
	 * hidden and the event still dispatches. If an ImageView has focus instead, the down event is
	 * consumed and never reaches any view.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		//如果截获了被选中的子控件的事件则不动作
    	if (ev.getAction()== MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				hideSoftInput(v);
			}else {
				if (v!=null && (v instanceof ImageView)) {
					
					return true;
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Returns true only when v is an EditText and the touch falls outside its on-screen rectangle;
	 * null or non-EditText views return false.
	 */
	private boolean isShouldHideInput(View v, MotionEvent event){  
        if (v != null && (v instanceof EditText)) {  
            int[] location = { 0, 0 };  
            v.getLocationInWindow(location);  
            int left = location[0],  
                top = location[1],  
                bottom = top + v.getHeight(),  
                right = left + v.getWidth();  
            // The comparisons are strict, so a touch exactly on the field's edge counts as outside
            // and hides the keyboard.
            if (event.getX() > left && event.getX() < right  
                    && event.getY() > top && event.getY() < bottom){
                return false;  
            } else {  
                return true;  
            }  
        }  
        return false;  
    }
}

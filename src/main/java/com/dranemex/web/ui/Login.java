/*
 * Runs the login screen. On creation and on each return to it, it reads the stored name and
 * password, decrypts them into the fields and submits them at once if the auto-login flag is set.
 * A login request posts the entered values. On success it stores them encrypted, marks the user
 * online, then fetches the profile header, which saves both into the application object and opens
 * the next screen. When a failed reply reports enough attempts, a verification-code row appears. A
 * worker thread obtains a session id and downloads the code picture for it, and the volatile
 * sessionID field is shared between network callbacks, that thread and the login parameters.
 */
package com.dranemex.web.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.dranemex.regist.RegistSplash;
import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.constant.PostUrl;
import com.dranemex.web.constant.RegistMark;
import com.dranemex.web.entity.LoginInfo;
import com.dranemex.web.entity.PersonHeader;
import com.dranemex.web.manager.HttpTaskManager;
import com.dranemex.web.net.Parameters;
import com.dranemex.web.net.RequestType;
import com.dranemex.web.net.ResponseListener;
import com.dranemex.web.ui.base.BaseActivity;
import com.dranemex.web.util.ActivityUtils;
import com.dranemex.web.util.DesUtils;
import com.dranemex.web.util.Dialogs;
import com.dranemex.web.util.SharedPregerencesUtils;
import com.dranemex.web.util.StreamUtil;

import java.io.InputStream;

import org.json.JSONObject;

public class Login extends BaseActivity{
	private Button login;
	private TextView regist,forget;
	private AutoCompleteTextView login_name;
	private EditText login_password;
	private LinearLayout ll_banner,ll_check;
	private EditText check_code;
	private ImageView check_view;
	private InputMethodManager mInputMethodManager;
	private DesUtils des;
	/**
	 * Empty means no session yet. Only the getSessionID callback writes it, and the picture thread
	 * polls it, so volatile makes the callback's write visible to that loop.
	 */
	volatile String sessionID = "";
	private String fileUid;
	/**
	 * Built as a field during construction on the main thread, so messages sent from the picture
	 * thread are handled there. Only what 1 carries a Bitmap, while the 0 and -1 messages match no
	 * case and change nothing.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
				case 1:
					Bitmap bitmap = (Bitmap)msg.obj;
					check_view.setImageBitmap(bitmap);
					break;
			}
		}
	};
	
	/**
	 * Started on a new thread each time the code picture is tapped or a failed login reaches the
	 * attempt limit. It waits for a session id, then downloads the picture tied to that id.
	 */
	private Runnable authCodeRunnable = new Runnable(){
		@Override
		public void run() {
			handler.sendEmptyMessage(0);
			try{
				int tries = 0;
				// Each pass fires one more session request, and getSessionID keeps only the first
				// successful reply. If the id is still empty after the last pass, the picture is
				// requested with an empty id.
				while(sessionID.equals("") && tries++ < 50){ // 5 s at most: the reply may be an error or never come
					getSessionID();
					Thread.sleep(100);
				}
				InputStream is = StreamUtil.URL(getString(R.string.authcode_url) + "?ZLSessionID=" + sessionID);
				// decodeStream gives null for data it cannot decode, and that null is then set on
				// the view.
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				handler.sendMessage(handler.obtainMessage(1, bitmap));
			}catch(Exception e){
				handler.sendEmptyMessage(-1);
				e.printStackTrace();
			}
		}
	};


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApplicationEx.getInstance().addActivity(this);
		setContentView(R.layout.activity_login);
		initUI();
		bindEvent();
		// Must follow initUI, because initInfo writes into the views and may call login, which
		// reads them.
		init();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads the stored credentials every time the user comes back to this screen, so
		// auto-login can fire again here and not only in onCreate.
		initInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}


	
	
	private void initUI(){
		
		ll_banner = (LinearLayout) findViewById(R.id.ll_banner);
		login_name = (AutoCompleteTextView) findViewById(R.id.login_name);
		login_password = (EditText) findViewById(R.id.login_password);
		ll_check = (LinearLayout) findViewById(R.id.ll_check);
		check_code = (EditText) findViewById(R.id.check_code);
		check_view = (ImageView) findViewById(R.id.check_view);
		login = (Button) findViewById(R.id.login);
		regist = (TextView) findViewById(R.id.regist);
		forget = (TextView) findViewById(R.id.forget);
	}
	
	private void bindEvent(){
		login_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
		login_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
		login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				login();
			}
		});
		check_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				new Thread(authCodeRunnable).start();
			}
		});		
		regist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Login.this, Regist1.class);
				RegistMark.login = 1;
				startActivity(intent);
			}
		});
		forget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				Intent intent = new Intent(Login.this,OtherBrowser.class);
				intent.putExtra("url", "http://passport.portal.example/findpwd/findpwd");
				startActivity(intent);
			}
		});
	}
	
	private void init(){
		try {
			// If this throws, des stays null. The first decrypt in initInfo or encrypt in the
			// login reply then throws inside a catch, so stored values are not shown and a
			// successful login stops there.
			des = new DesUtils();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		mInputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		initInfo();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	//恢复上次保存的登录名和密码，需要时自动登录
	private void initInfo(){
		// "-1" is the default for an absent key, and it is turned into an empty field below.
		String name = SharedPregerencesUtils.getString(Login.this, "login_name", "-1");
		String password = SharedPregerencesUtils.getString(Login.this, "login_password", "-1");
		try {
			if(!name.equals("-1"))
				name = des.decrypt(name);
			else
				name = "";
			if(!password.equals("-1")){
				password = des.decrypt(password);
			}else
				password = "";
			login_name.setText(name);
			login_password.setText(password);
			// The flag is set true only after getHeader succeeds. So after one full login, every
			// create or restart of this screen submits the restored values without a tap.
			if(SharedPregerencesUtils.getBoolean(Login.this, "autologin", false))
				login();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	public void login(){
		final String loginName = login_name.getText().toString();
		final String loginPwd = login_password.getText().toString();
		// isShown is true only while the code row is visible, which happens after a failed reply
		// at the attempt limit. An empty code then stops here before any request.
		if(ll_check.isShown()){
			String code = check_code.getText().toString().trim();
			if(TextUtils.isEmpty(code)){
				showToast("请输入验证码");
				return;
			}
		}
		ResponseListener listener = new ResponseListener() {
			
			@Override
			public void onStart() {
				dialog = ActivityUtils.alertProgress(Login.this);
			}
			
			@Override
			public void onComplete(String response) {
				try {
					JSONObject object = new JSONObject(response);
					int errorCode = object.optInt("errNo");
					// optInt returns 0 when errNo is absent, so a reply without it takes this
					// branch. A missing result then fails in the catch below, which closes the
					// dialog.
					if(errorCode == 0){
						JSONObject result = object.optJSONObject("result");
						String uid = result.optString("uid");
						String zlid = result.optString("zlid");
						String is_crop = result.optString("is_crop");
						String username = result.optString("username");
						
						/**
						 * 加密保存登录信息
						 */
						String name = des.encrypt(loginName);
						String password = des.encrypt(loginPwd);
						SharedPregerencesUtils.putString(Login.this, "login_name", name);
						SharedPregerencesUtils.putString(Login.this, "login_password", password);
						SharedPregerencesUtils.putBoolean(Login.this, "isFirstIn", false);
						LoginInfo loginInfo = new LoginInfo();
						loginInfo.setLogin_name(loginName);
						loginInfo.setLogin_password(loginPwd);
						loginInfo.setIs_crop(is_crop);
						loginInfo.setUid(uid);
						loginInfo.setZlid(zlid);
						loginInfo.setUsername(username);
						// Both requests run independently. The progress dialog opened in onStart
						// stays up until getHeader's reply, and only that reply leads to the next
						// screen.
						setOnline(uid);
						getHeader(loginInfo);
					}else{
						// For example, with allownum 3 a reply with num 3 shows the code row,
						// while num 2 does not. A session is still requested below the limit, so
						// an id may already exist when the row appears.
						if(object.has("debug")){
							int allowNum = object.optJSONObject("debug").optInt("allownum");
							int num = object.optJSONObject("debug").optInt("num");
							if(sessionID.equals(""))
								getSessionID();
							if(num >= allowNum){
								new Thread(authCodeRunnable).start();
								// From now on login requires a typed code and sends sessionID with
								// it. The text is cleared because the new picture makes any old
								// code stale.
								ll_check.setVisibility(View.VISIBLE);
								check_code.setText("");
							}
						}
						String msg = object.optString("msg");
						if(msg != null && !"".equals(msg))
							showToast(msg);
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
					}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
				}
				}
			}
			
			@Override
			public void onException(Exception e) {
				if(dialog.isShowing())
					dialog.dismiss();
				showToast("网络异常");
			}
		};
		
		Parameters param = new Parameters();
		param.add("loginName", loginName);
		param.add("passwd", loginPwd);
		param.add("cookieday", "");
		param.add("fromUrl", "android");
		// Without the code row the same two keys are still sent, as empty strings.
		if(ll_check.isShown()){
			param.add("ZLSessionID", sessionID);
			param.add("seccode", check_code.getText().toString());
		}else{
			param.add("ZLSessionID", "");
			param.add("seccode", "");
		}
		
		HttpTaskManager.getInstance().httpPost(getString(R.string.passport_openapi_user), "userLoginAuth", getString(R.string.appid), param, RequestType.SINGER, getString(R.string.secrectKey_passport), listener);
	}
	

	/**
	 * Sent without waiting for the result, and only a network failure is reported to the user.
	 */
	public void setOnline(String uid){
		Parameters parameters = new Parameters();
		parameters.add("uid", uid);
		HttpTaskManager.getInstance().httpGet(getString(R.string.passport_openapi_user), "setUserOnline", parameters, RequestType.SINGER, new ResponseListener() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onException(Exception e) {
				e.printStackTrace();
				if(dialog.isShowing())
					dialog.dismiss();
				Dialogs.alertInfo(Login.this, "提示", "网络异常");
			}
			
			@Override
			public void onComplete(String response) {
				
			}
		});
	}
	
	/**
	 * Both zuid and uid carry the logged-in user's id. getString throws when errNo is absent,
	 * which lands in the catch and closes the dialog without navigating.
	 */
	public void getHeader(final LoginInfo loginInfo) {
		Parameters parameters = new Parameters();
		parameters.add("zuid", loginInfo.getUid());
		parameters.add("uid", loginInfo.getUid());
		HttpTaskManager.getInstance().httpPost(this, PostUrl.PASSPORT_API, "getUserHeaderForMobile", getString(R.string.appid), parameters, RequestType.SINGER, new ResponseListener() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onException(Exception e) {
				e.printStackTrace();
				if(dialog.isShowing())
					dialog.dismiss();
				Dialogs.alertInfo(Login.this, "提示", "网络异常");
			}
			
			@Override
			public void onComplete(String response) {
				try {
					JSONObject jsonObj = new JSONObject(response);
					String errNo = jsonObj.getString("errNo");
					if ("0".equals(errNo)) {
						JSONObject json_header = jsonObj.getJSONObject("result");
						if (json_header != null) {
							PersonHeader ph = new PersonHeader();

							ph.setAvatar(json_header.optString("avatar"));
							ph.setCity(json_header.optString("city"));
							ph.setFansnum(json_header.optString("fansnum"));
							ph.setFriendnum(json_header.optString("friendnum"));
							ph.setGender(json_header.optString("gender"));
							ph.setIdolnum(json_header.optString("idolnum"));
							ph.setIs_sina(json_header.optString("is_sina"));
							ph.setIs_tx(json_header.optString("is_tx"));
							ph.setProvince(json_header.optString("province"));
							ph.setSina_utime(json_header.optString("sina_utime"));
							ph.setSpecialty(json_header.optString("specialty"));
							ph.setSpecialty_id(json_header.optString("specialty_id"));
							ph.setStar(json_header.optString("star"));
							ph.setTag(json_header.optString("tag"));
							ph.setUid(json_header.optString("uid"));
							ph.setUsername(json_header.optString("username"));
							ph.setWeibonum(json_header.optString("weibonum"));
							ph.setCoin(json_header.optInt("coin"));
							ph.setIs_sign(json_header.optInt("is_sign")); //签到状态
							ph.setIs_vip(json_header.optString("is_vip"));
							ph.setRealName(json_header.optString("realname"));
							
							// The header is stored only here, together with the LoginInfo from
							// login, so the application object receives both values or neither.
							ApplicationEx.getInstance().getUserInfo().setLoginInfo(loginInfo);
							ApplicationEx.getInstance().getUserInfo().setPersonHeader(ph);
							
							ApplicationEx.getInstance().setHasLoginChange(true);
							ApplicationEx.getInstance().setHasGidChange(true);
							// Turns on auto-login only now, after the profile is loaded, and not
							// when the login reply alone succeeds.
							SharedPregerencesUtils.putBoolean(Login.this, "autologin", true);
							if (RegistMark.is_recommend) {
								// The static flag is cleared before launching, so this splash
								// appears for one login only.
								RegistMark.is_recommend = false;
								startActivity(new Intent(Login.this , RegistSplash.class));
							} else {
								Intent intent = new Intent();
								intent.setClass(Login.this, Browser.class);
								// The profile address is the url resource followed by "u" and the
								// id. With an id of 42 it ends in "u42".
								String url = getString(R.string.url) + "u" + ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid();
								intent.putExtra("url", url);
								startActivity(intent);
							}
							// Removes the login screen, so Back from the next screen does not
							// return here.
							finish();
						}
					} else {
						Dialogs.alertInfo(Login.this, "提示", "获取用户信息失败");
					}
					// Runs after both success and failure branches, so the dialog opened by
					// login's onStart is closed either way.
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
				}
				} catch (Exception e) {
					e.printStackTrace();
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
				}
				}
			}
		});
	}
	
	
	/**
	 * Asks for a new session asynchronously with startsession set to 1. The code field stays
	 * disabled from the request's start until a reply is accepted.
	 */
	private void getSessionID(){
		ResponseListener sessionIdListener = new ResponseListener() {
			
			@Override
			public void onStart() {
				check_code.setEnabled(false);
			}
			
			@Override
			public void onException(Exception e) {
				e.printStackTrace();
			}
			
			@Override
			public void onComplete(String response) {
				try {
					JSONObject object = new JSONObject(response);
					int errorCode = object.optInt("errNo");
					// Later replies from the polling loop are dropped, so the stored id stays the
					// one the downloaded picture belongs to.
					if(errorCode == 0 && sessionID.equals("")){ // the first session is the one whose picture is fetched
						sessionID = object.optString("result");
						check_code.setEnabled(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		Parameters param = new Parameters();
		param.add("startsession", 1);
		HttpTaskManager.getInstance().httpGet(getString(R.string.passport_openapi_user), "getsessionid", param, RequestType.BOTH, sessionIdListener);
	}
	

	//隐藏软件盘
	@Override
	public void hideSoftInput(View v){
		// Needs init to have run first, since the manager is fetched there.
		mInputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
	}
	
	@Override
	public void onBackPressed(){
		// Closes this screen directly instead of leaving the default Back handling to the base
		// class.
		finish();
	}
}

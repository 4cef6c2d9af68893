/*
 * Signs the user in through Sina Weibo or QQ with ShareSDK, then links that identity to the app's
 * own passport account. A click picks a platform. authorize either reuses an authorization that is
 * already valid or asks the platform for the user, and the answer arrives in onComplete, onError
 * or onCancel. On success, the platform's user id, token and expiry are cached in fields and
 * thirdlogin posts the id. An errNo of 1300 leads to thirdbind, which sends the cached token and
 * expiry with the logged-in user's login name and password. Platform failures and cancels go through the Handler, so their toasts run on the thread
 * that ran onCreate.
 */
package com.dranemex.web.otherLogin;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import cn.sharesdk.framework.FakeActivity;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;

import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.entity.LoginInfo;
import com.dranemex.web.manager.HttpTaskManager;
import com.dranemex.web.net.Parameters;
import com.dranemex.web.net.RequestType;
import com.dranemex.web.net.ResponseListener;
import com.dranemex.web.ui.Login;
import com.dranemex.web.util.TimeUtil;
import com.dranemex.web.util.ToastUtil;

import java.util.HashMap;

import org.json.JSONObject;

/** 
 * @Description: 第三方登录类
 */
public class ThirdPartyLogin extends FakeActivity implements View.OnClickListener, Handler.Callback,
		PlatformActionListener {

	/**
	 * Created in onCreate on that method's thread; onError and onCancel post to it, so they depend
	 * on onCreate having run first.
	 */
	private Handler handler;

	private OnLoginListener signupListener;
	private String smssdkAppkey, smssdkAppSecret;
	/**
	 * Filled by setThirdLoginData from the platform's stored data; authorize and onComplete only
	 * call thirdlogin when it is non-null, and thirdbind sends whatever value it holds.
	 */
	private String openid;
	private String t_token;
	/**
	 * Expiry of the platform token, formatted by TimeUtil.parseTime; only thirdbind sends it.
	 */
	private String utime;
	// 登录的用户名
	private String username;
	// 登录的密码
	private String password;
	private Dialog msgLoginDlg;

	public void setSMSSDKAppkey(String appkey, String appSecret) {
		this.smssdkAppkey = appkey;
		this.smssdkAppSecret = appSecret;
	}

	public void setOnLoginListener(OnLoginListener l) {
		this.signupListener = l;
	}

	public void onCreate() {

		handler = new Handler(this);
		// The layout must be set before the views are looked up, or findViewById returns null and
		// the listener calls fail.
		activity.setContentView(R.layout.tpl_login_page);
		activity.findViewById(R.id.tvWeibo).setOnClickListener(this);
		activity.findViewById(R.id.tvQq).setOnClickListener(this);
		activity.findViewById(R.id.distvQq).setOnClickListener(this);
		activity.findViewById(R.id.distvWeibo).setOnClickListener(this);
	}

	/**
	 * The two login ids start authorization. The two "dis" ids only clear the stored account, and
	 * only when the platform reports it as valid, so nothing is removed for a platform that was
	 * never authorized.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvWeibo: {
			Platform sina = ShareSDK.getPlatform(SinaWeibo.NAME);
			authorize(sina);
			break;
		}
		case R.id.tvQq: {
			Platform qq = ShareSDK.getPlatform(QQ.NAME);
			authorize(qq);
			break;
		}
		case R.id.distvWeibo:{
			Platform sina = ShareSDK.getPlatform(SinaWeibo.NAME);
			if (sina.isValid()) {
				sina.removeAccount();
			}
			break;
		}
		case R.id.distvQq: {
			Platform qq = ShareSDK.getPlatform(QQ.NAME);
			if (qq.isValid()) {
				qq.removeAccount();
			}
			break;
		}
		default: {
			break;
		}
		}
	}

	/** 授权 */
	private void authorize(Platform plat) {
		// A valid authorization with a known user id skips the platform request and goes straight
		// to thirdlogin; otherwise, including a valid one whose user id is null, the full request
		// below runs.
		if (plat == null) {
			return;
		}
		// 判断指定平台是否已经完成授权
		if (plat.isValid()) {
			// 获取平台属性

			setThirdLoginData(plat);
			if (openid != null) {
				thirdlogin(openid);
				return;
			}

		}
		// This object receives the result, and showUser(null) asks for the current user's details;
		// the request always ends in onComplete, onError or onCancel.
		plat.setPlatformActionListener(this);
		plat.SSOSetting(false);
		// 显示信息
		plat.showUser(null);
	}

	/**
	 * Ignores res and action and reads the id, token and expiry back from the platform's stored
	 * data, so the login uses the same values a later thirdbind sends.
	 */
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		setThirdLoginData(platform);
		if (openid != null) {
			thirdlogin(openid);
		}
	}

	private void setThirdLoginData(Platform platform) {
		openid = platform.getDb().getUserId();
		t_token = platform.getDb().getToken();
		// The expiry is divided by 1000 before formatting, e.g. 86,400,000 becomes 86,400.
		utime = TimeUtil.parseTime(platform.getDb().getExpiresTime() / 1000);
	}

	public void onError(Platform platform, int action, Throwable t) {
		// 8: 获取用户信息
		if (action == Platform.ACTION_USER_INFOR) {
			// Only the user-information action raises a toast; for any other action the error is
			// just printed.
			handler.sendEmptyMessage(MSG_AUTH_ERROR);
		}
		t.printStackTrace();

	}

	public void onCancel(Platform platform, int action) {
		// 8: 获取用户信息
		if (action == Platform.ACTION_USER_INFOR) {
			handler.sendEmptyMessage(MSG_AUTH_CANCEL);
		}

	}

	public void show(Context context) {
		// The SDK is initialized with the given context before the page is shown, so the platform
		// lookups in onClick run after initialization.
		initSDK(context);
		super.show(context, null);

	}

	private void initSDK(Context context) {
		ShareSDK.initSDK(context);

	}

	private static final int MSG_SMSSDK_CALLBACK = 1;
	private static final int MSG_AUTH_CANCEL = 2;
	private static final int MSG_AUTH_ERROR = 3;
	private static final int MSG_AUTH_COMPLETE = 4;

	/**
	 * Returning false lets the Handler's own handleMessage run as well. For the complete message,
	 * msg.obj must be an Object[] holding the platform name first and the result map second, or
	 * the casts throw.
	 */
	public boolean handleMessage(Message msg) {
		switch (msg.what) {

		case MSG_AUTH_CANCEL: {
			// 取消授权
			Toast.makeText(activity, "取消授权", Toast.LENGTH_SHORT).show();
		}
			break;
		case MSG_AUTH_ERROR: {
			// 授权失败
			Toast.makeText(activity, "授权失败", Toast.LENGTH_SHORT).show();
		}
			break;
		case MSG_AUTH_COMPLETE: {
			// 授权成功
			Toast.makeText(activity, "授权成功", Toast.LENGTH_SHORT).show();
			Object[] objs = (Object[]) msg.obj;
			String platform = (String) objs[0];
			@SuppressWarnings("unchecked")
			HashMap<String, Object> res = (HashMap<String, Object>) objs[1];
			// signupListener may be unset, in which case the toast is the only effect.
			if (signupListener != null) {
				signupListener.onSignin(platform, res);
			}

		}
			break;

		default:
			break;
		}
		return false;
	}

	/*
	 * 第三方登录
	 */
	public void thirdlogin(String userId) {
		
		// The request carries the platform user id with type 1; the response is only checked for
		// errNo 1300, and any other code leaves the page as it is.
		Parameters param = new Parameters();
		param.add("openid", userId);
		param.add("type", 1);
		param.add("url", "android");
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onStart() {
			}
			
			@Override
			public void onComplete(String response) {
				try {
					JSONObject main = new JSONObject(response);
					// optInt gives 0 when errNo is absent, so a reply without it is treated like
					// any code other than 1300.
					int errorCode = main.optInt("errNo");
					// 1300: 尚未绑定，进行绑定
					if (errorCode == 1300) {
						thirdbind();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onException(Exception e) {
				// A network failure opens the Login activity instead of retrying.
				Intent intent= new Intent(activity, Login.class);
				startActivity(intent);
			}
		};
        // Posts "thirdlogin" to the passport API with the app id and passport key taken from
        // string resources; the listener above receives the outcome.
        HttpTaskManager.getInstance().httpPost(activity.getString(R.string.passport_api),
                "thirdlogin", 
                activity.getString(R.string.appid), 
                param, 
                RequestType.SINGER, 
                activity.getString(R.string.secrectKey_passport),
                listener);
		
	}

	/*
	 * 第三方登录的绑定
	 */
	public void thirdbind() {
		
		// Binding uses type 2 and sends the logged-in user's login name and password with the id,
		// token and expiry cached by setThirdLoginData, so it depends on authorize or onComplete
		// having filled them.
		LoginInfo info = ApplicationEx.getInstance().getUserInfo().getLoginInfo();
		Parameters param = new Parameters();
		param.add("username", info.getLogin_name());
		param.add("password", info.getLogin_password());
		param.add("openid", openid);
		param.add("t_token", t_token);
		param.add("utime", utime);
		param.add("type", 2);
		param.add("url", "android");
		param.add("state", 1);
		
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onComplete(String response) {
				try {
					JSONObject main = new JSONObject(response);
					// As in thirdlogin, a missing errNo reads as 0 here, so the success toast also
					// shows for a reply that lacks the field.
					int errorCode = main.optInt("errNo");
					if (errorCode == 0) {
						ToastUtil.showTop(activity, "绑定成功！");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onException(Exception e) {
				Intent intent= new Intent(activity, Login.class);
				startActivity(intent);
			}
		};
        HttpTaskManager.getInstance().httpPost(activity.getString(R.string.passport_api),
                "thirdbind", 
                activity.getString(R.string.appid), 
                param, 
                RequestType.SINGER, 
                activity.getString(R.string.secrectKey_passport),
                listener);
	}
}

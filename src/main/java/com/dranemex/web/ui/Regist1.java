/*
 * Runs the first registration step: the user picks a region, types a mobile number and asks for a
 * verification code, and on success Regist2 is started with province, city and the number. Region
 * usually comes back from Choice through onActivityResult, while an alternative popup picker loads
 * provinces from a bundled JSON file and fetches cities through the shared listener, which then
 * shows a second popup. MaxLengthWatcher keeps the code button disabled until exactly 11
 * characters are entered. The button checks the number against a pattern before sendMobileCode
 * posts it. Server errors are shown by verifyMsg as a custom toast.
 */
package com.dranemex.web.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.adapter.RegisterAdapter;
import com.dranemex.web.constant.RegistMark;
import com.dranemex.web.interfaces.RegistCallBack;
import com.dranemex.web.manager.HttpTaskManager;
import com.dranemex.web.net.Parameters;
import com.dranemex.web.net.RequestType;
import com.dranemex.web.net.ResponseListener;
import com.dranemex.web.ui.base.BaseActivity;
import com.dranemex.web.util.ActivityUtils;
import com.dranemex.web.util.RegistUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Regist1 extends BaseActivity {
	private TextView back;
	private LinearLayout ll_address;
	private TextView regist_address;
	private EditText regist_call;
	private LayoutInflater inflater;
	private PopupWindow popup;
	private Button b_verification;
	private Dialog lDialog;
	/**
	 * Province and city start with these ids and are sent to Regist2 unchanged if the user never
	 * picks a region.
	 */
	private String province = "1";
	private String city = "44";
	private String mobiles = "";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ApplicationEx.getInstance().addActivity(this);
		RegistMark.getInstance().add(this);
		
		// When the application is not initialised the app is restarted and the layout, views and
		// listeners are never set up, so the view fields stay null.
		if (!ApplicationEx.getInstance().isHasInit()) {
			
			ApplicationEx.getInstance().restartApp();
		} else {
			setContentView(R.layout.activity_regist1);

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


	private void initUI() {
		inflater = LayoutInflater.from(this);
		ll_address = (LinearLayout) findViewById(R.id.ll_address);
		regist_address = (TextView) findViewById(R.id.regist_address);
		back = (TextView) findViewById(R.id.back);
		regist_call = (EditText) findViewById(R.id.regist_call);
		b_verification = (Button) findViewById(R.id.b_verification);
		// The code button stays off until MaxLengthWatcher sees exactly 11 characters.
		b_verification.setEnabled(false);
	}

	private void initListener() {
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Regist1.this.finish();
			}
		});
		
		ll_address.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				hideSoftInput(view);
				Intent intent = new Intent(Regist1.this,Choice.class);
				intent.putExtra("type", "area");
				// Request code 0 is the one onActivityResult checks for.
				startActivityForResult(intent, 0);
			}
		});

		regist_call.addTextChangedListener(new MaxLengthWatcher(11,regist_call));

		b_verification.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mobiles = regist_call.getText().toString();
				// Accepts 11 digits: '1', then a digit from 3 to 9, then nine digits; "13812345678"
				// passes, while "12812345678" fails and opens the error dialog.
				Pattern p = Pattern.compile("^(1[3-9])\\d{9}$");
				Matcher m = p.matcher(mobiles);
				if (m.matches()) {
					sendMobileCode();
				}else {
					// An invalid number opens a full-screen, untitled dialog whose tv_sure button
					// closes it.
					lDialog = new Dialog(Regist1.this, R.style.MyDialogStyleFull);
					lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					lDialog.setContentView(R.layout.dialog_phone_error);
					TextView tv_sure = (TextView) lDialog.findViewById(R.id.tv_sure);
					lDialog.show();
					//按钮点击
					tv_sure.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							lDialog.dismiss();
						}
					});
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result for request 0 with RESULT_OK is used. city_id may be null or empty; in
		// that case only the province name is shown, and that value is still what goes to Regist2.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			province = data.getStringExtra("province_id");
			city = data.getStringExtra("city_id");
			if (city != null && !"".equals(city)) {
				regist_address.setText(data.getStringExtra("province")+"  "+data.getStringExtra("city"));
			}else {
				regist_address.setText(data.getStringExtra("province"));
			}
		}
	}

	private void showPop(View view, View parent) {
		Rect rect = new Rect();
		// rect.top is the top of the visible window area. The popup is made that much shorter than
		// the display and placed at that offset; with a 1280-pixel display and top 50 it is 1230
		// high at y 50.
		this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect); 
		popup = new PopupWindow(view,
				this.getWindowManager().getDefaultDisplay().getWidth(),
				this.getWindowManager().getDefaultDisplay().getHeight()-rect.top);
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setFocusable(true);
		popup.showAtLocation(parent, Gravity.TOP, 0, rect.top);
	}

	/**
	 * Builds the province picker from resource/area.json. Choosing a province stores its id, shows
	 * its name and requests that province's cities, with the shared listener handling the reply.
	 */
	private View init() throws Exception {
		List<Map<String, String>> data = RegistUtil.initData(this, "resource/area.json");
		View popView = inflater.inflate(R.layout.regist_popup, null);
		TextView title = (TextView) popView.findViewById(R.id.title);
		title.setText("选择省/直辖市");
		RegistCallBack callBack = new RegistCallBack() {
			@Override
			public void doOwn(String id, String value) {
				province = id;
				regist_address.setText(value);
				//城市编码获取
				Parameters params = new Parameters();
				params.add("id", province);
				HttpTaskManager.getInstance().httpGet(getString(R.string.passport_openapi_user), "getphonecity", params, RequestType.BOTH, listener);
				if (popup!=null&&popup.isShowing()) {
					popup.dismiss();
				}
			}
		};
		return RegistUtil.initView(this, data, "选择省/直辖市", regist_address, callBack);
	}

	/**
	 * Turns a JSON array of objects with id and name into maps with "key" and "value"; optString
	 * gives an empty string for a missing field, so an object with only an id gets an empty value.
	 */
	private List<Map<String, String>> initData(String json) throws Exception {
		List<Map<String, String>> data = new ArrayList<Map<String,String>>();
		JSONArray array = new JSONArray(json);
		int size = array.length();
		for (int i = 0; i < size; i++) {
			JSONObject obj = array.optJSONObject(i);
			Map<String, String> map = new HashMap<String, String>();
			map.put("key", obj.optString("id"));
			map.put("value", obj.optString("name"));
			data.add(map);
		}
		return data;
	}
	
	/**
	 * Shared by the city lookup; onStart stores its progress dialog in lDialog, replacing any
	 * dialog held there before.
	 */
	ResponseListener listener = new ResponseListener() {
		
		@Override
		public void onStart() {
			lDialog = ActivityUtils.alertProgress(Regist1.this);
		}
		
		@Override
		public void onException(Exception e) {
			if (lDialog != null && lDialog.isShowing()) {
				lDialog.dismiss();
			}
			showToast("网络访问失败");
		}
		
		@Override
		public void onComplete(String response) {
			// The province popup is closed before the city popup is built, so the two are not
			// shown together.
			if (popup!=null&&popup.isShowing()) {
				popup.dismiss();
			}
			lDialog.dismiss();
			try {
				JSONObject object = new JSONObject(response);
				// optInt yields 0 when errNo is missing or not numeric, so such responses take the
				// success branch.
				int errorCode = object.optInt("errNo");
				if (errorCode == 0) {
					String json = object.optString("result");
					List<Map<String, String>> data = initData(json);
					View popView = inflater.inflate(R.layout.regist_popup, null);
					TextView title = (TextView) popView.findViewById(R.id.title);
					title.setText("选择市/区");
					ListView gridView = (ListView) popView.findViewById(R.id.grid);
					
					Rect rect = new Rect();
					Regist1.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect); 
					// The city popup is sized and placed the same way as showPop, below the top of
					// the visible area.
					final PopupWindow popupWindow = new PopupWindow(popView,
							Regist1.this.getWindowManager().getDefaultDisplay().getWidth(),
							Regist1.this.getWindowManager().getDefaultDisplay().getHeight()-rect.top);
					popupWindow.setBackgroundDrawable(new BitmapDrawable());
					popupWindow.setFocusable(true);
					
					RegistCallBack callBack = new RegistCallBack() {
						@Override
						public void doOwn(String id, String value) {
							city = id;
							// The city name is appended to the province text already shown, so "P"
							// becomes "P  C".
							regist_address.setText(regist_address.getText().toString()+"  "+value);
							if (popupWindow!=null&&popupWindow.isShowing()) {
								popupWindow.dismiss();
							}
						}
					};
					gridView.setAdapter(new RegisterAdapter(data,Regist1.this,regist_address,callBack));
					
					popupWindow.showAtLocation(regist_address, Gravity.TOP, 0, rect.top);
					
					// Tapping the title closes the city popup and shows the province popup again,
					// centred, if one was created.
					title.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							popupWindow.dismiss();
							if (popup!=null) {
								popup.showAtLocation(regist_address, Gravity.CENTER, 0, 0);
							}
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}; 

	/**
	 * Enables the code button only at exactly maxLen characters and cuts longer input back to
	 * maxLen.
	 */
	class MaxLengthWatcher implements TextWatcher {
		private int maxLen = 0;
		private EditText editText = null;

		public MaxLengthWatcher(int maxLen, EditText editText) {
			this.maxLen = maxLen;
			this.editText = editText;
		}

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			Editable editable = editText.getText();
			int len = editable.length();
			// With maxLen 11, 11 characters enable the button with its active background; 10 or 12
			// disable it and grey it.
			if (len == maxLen) {
				b_verification.setEnabled(true);
				b_verification.setBackgroundResource(R.drawable.btn_acquire_code);
			}else {
				b_verification.setEnabled(false);
				b_verification.setBackgroundResource(R.drawable.yzgray);
			}
			// Pasting 13 characters keeps the first 11. setText fires onTextChanged again with
			// length 11, which enables the button.
			if (len > maxLen) {
				int selEndIndex = Selection.getSelectionEnd(editable);
				String str = editable.toString();
				// 截取新字符串
				String newStr = str.substring(0, maxLen);
				editText.setText(newStr);
				editable = editText.getText();

				// 新字符串的长度
				int newLen = editable.length();
				// 旧光标位置超过字符串长度
				if (selEndIndex > newLen) {
					selEndIndex = editable.length();
				}
				// 设置新光标所在的位置
				Selection.setSelection(editable, selEndIndex);
			}
		}

	}

	/**
	 * Posts the validated number. On errNo "0" Regist2 starts with province, city and mobiles
	 * while this screen stays open; otherwise the server's msg is shown.
	 */
	private void sendMobileCode() {
		Parameters parameters = new Parameters();
		parameters.add("mobile", mobiles);
		ResponseListener listener = new ResponseListener() {
			@Override	
			public void onStart() {
				lDialog = ActivityUtils.alertProgress(Regist1.this);
			}

			@Override
			public void onException(Exception e) {
				// The progress dialog from onStart is dismissed on failure too, so it never stays
				// on screen.
				lDialog.dismiss();
			}

			@Override
			public void onComplete(String response) {
				lDialog.dismiss();
				try {
					JSONObject jsonObj = new JSONObject(response);
					String errNo = jsonObj.getString("errNo");
					if ("0".equals(errNo)) {
						Intent intent = new Intent(Regist1.this, Regist2.class);
						intent.putExtra("province", province);
						intent.putExtra("city", city);
						intent.putExtra("mobiles", mobiles);
						startActivity(intent);
					}else {
						String msg = jsonObj.getString("msg");
						verifyMsg(msg);
					}					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		HttpTaskManager.getInstance().httpPost(getString(R.string.passport_api), "sendMobileCode", getString(R.string.appid), parameters, RequestType.SINGER, getString(R.string.secrectKey_passport), listener);
	}

	/**
	 * Uses the same top-aligned long toast layout as RegFollow's error method to show the server
	 * message.
	 */
	private void verifyMsg(String msg) {
		//获取LayoutInflater实例
		LayoutInflater inflater = getLayoutInflater();
		//调用inflate方法加载layout
		View layout = inflater.inflate(R.layout.dialog_signin, null);
		//获取TextView并设置值
		TextView tv_sign_text = (TextView)layout.findViewById(R.id.tv_sign_text);
		tv_sign_text.setText(msg);
		//实例化Toast
		Toast toast = new Toast(getApplicationContext());
		//设置Toast显示位置
		toast.setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL, 0, 100);
		//设置显示时间
		toast.setDuration(Toast.LENGTH_LONG);
		//设置加载的layout到Toast
		toast.setView(layout);
		//显示Toast
		toast.show();
	}
}

/*
 * Last step of a multi-screen registration. It receives the fields gathered on earlier screens as
 * intent extras, lets the user pick one interest specialty from a list loaded from a bundled JSON
 * file, and posts the whole registration to the passport API. onCreate runs initView (reads
 * extras, finds views, adds the list header), then bindEvent, then getData. A tap records the
 * chosen row in index and specialty_id, and the next button calls commit only once specialty_id is
 * non-empty. On a success reply the credentials are saved encrypted for auto-login, Login is
 * started and every activity registered in RegistMark is finished.
 */
package com.dranemex.web.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.adapter.SpecialtyAdapter;
import com.dranemex.web.constant.PostUrl;
import com.dranemex.web.constant.RegistMark;
import com.dranemex.web.entity.LoginInfo;
import com.dranemex.web.entity.Specialty;
import com.dranemex.web.json.SpecialtyJson;
import com.dranemex.web.manager.HttpTaskManager;
import com.dranemex.web.net.Parameters;
import com.dranemex.web.net.RequestType;
import com.dranemex.web.net.ResponseListener;
import com.dranemex.web.ui.base.BaseActivity;
import com.dranemex.web.util.ActivityUtils;
import com.dranemex.web.util.DesUtils;
import com.dranemex.web.util.SharedPregerencesUtils;
import com.dranemex.web.util.ToastUtil;

import java.util.List;

import org.json.JSONObject;

/**
 * 选择专业，个人感兴趣的专业
 * 
 * 
 */
public class ChoiceSpecialty extends BaseActivity {
	private TextView regist_back;
	private TextView regist_title;
	private ImageView next;
	private ListView lv_specialty;
	private SpecialtyAdapter mAdapter;
	private List<Specialty> specialties;
	private Dialog lDialog;
	/**
	 * Row in specialties currently marked as chosen; it starts at 0, so the first tap clears row
	 * 0's flag before marking the new row.
	 */
	private int index = 0;// 默认选项
	private String url;
	private String sex = "0";
	private String province = "";
	private String city = "";
	private String mobiles = "";
	private String username = "";
	private String email = "";
	private String password = "";
	private String name = "";
	private String unit_id = "";
	/**
	 * Stays empty until a row is tapped, which is how the next button tells that no choice was
	 * made.
	 */
	private String specialty_id = "";
	private String industry_id="";
	private DesUtils des;
	private LoginInfo loginInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choice_specialty);
		ApplicationEx.getInstance().addActivity(this);
		// Registering here puts this activity in RegistMark.mActivities, so the loop in commit's
		// success branch also finishes this screen.
		RegistMark.getInstance().add(this);
		initView();
		bindEvent();
		getData();
	}

	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	private void initView() {
		try {
			des=new DesUtils();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent intent = getIntent();
		// Each extra replaces the field's initial default; getStringExtra gives null when the
		// earlier screen did not put that key.
		url = intent.getStringExtra("url");
		sex = intent.getStringExtra("sex");
		province = intent.getStringExtra("province");
		city = intent.getStringExtra("city");
		mobiles = intent.getStringExtra("mobiles");
		username = intent.getStringExtra("username");
		email = intent.getStringExtra("email");
		password = intent.getStringExtra("password");
		name = intent.getStringExtra("name");
		unit_id = intent.getStringExtra("unit_id");
		industry_id = intent.getStringExtra("industry_id");
		regist_title = (TextView) findViewById(R.id.regist_title);
		regist_back = (TextView) findViewById(R.id.regist_back);
		lv_specialty = (ListView) findViewById(R.id.lv_specialty);
		next = (ImageView) findViewById(R.id.regist_next);
		View headView = LayoutInflater.from(this).inflate(
				R.layout.choice_specialty_title, null);
		// The header takes list position 0, which is why the click handler subtracts one to reach
		// the data index.
		lv_specialty.addHeaderView(headView);

	}

	private void bindEvent() {
		regist_title.setText("选择感兴趣的专业");
		next.setImageResource(R.drawable.success1);
		next.setVisibility(View.VISIBLE);
		regist_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lv_specialty.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position 0 is the header view
				if (position < 1) {
					return;
				}
				// Clearing the old mark before moving index keeps the choice flag on one specialty
				// at a time; e.g. a tap on position 3 unmarks the previous row and marks
				// specialties[2].
				specialties.get(index).setChoice(false);
				index = position - 1;
				specialties.get(index).setChoice(true);
				mAdapter.updateData(specialties);
				specialty_id=specialties.get(index).getId();
			}
		});
		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(specialty_id==null||specialty_id.equals(""))
				{
					ToastUtil.show(ChoiceSpecialty.this, "您还没有选择专业");
				}
				else
				{
					lDialog = ActivityUtils.alertProgress(ChoiceSpecialty.this);
				commit();
				}
				
			}
		});

	}

	private void getData() {
		try {
			// If loading throws, the error is only printed and the adapter below is still created
			// and fed whatever specialties holds.
			specialties = SpecialtyJson.initData(this,
					"resource/specialty.json");
		} catch (Exception e) {
			e.printStackTrace();
		}
		mAdapter = new SpecialtyAdapter(this);
		lv_specialty.setAdapter(mAdapter);
		mAdapter.updateData(specialties);

	}

	private void commit() {
		ResponseListener responseListener = new ResponseListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onException(Exception e) {
				showNotification("网络异常");
				if (lDialog != null && lDialog.isShowing()) {
					lDialog.dismiss();
				}

			}

			@Override
			public void onComplete(String json) {
				try {
					JSONObject jsonObject = new JSONObject(json);
					int errNo = jsonObject.optInt("errNo");
					// errNo 0 and 24 both take the success path; any other value shows the
					// server's msg text and keeps the user on this screen.
					if(errNo==0||errNo==24)
					{
						loginInfo = new LoginInfo();
						loginInfo.setLogin_name(username);
						loginInfo.setLogin_password(password);
						// Name and password are stored DES-encrypted under login_name and
						// login_password, with autologin set to true, before the Login screen is
						// started.
						String t_username = des.encrypt(username);
						String t_password = des.encrypt(password);
						SharedPregerencesUtils.putString(
								ChoiceSpecialty.this, "login_name", t_username);
						SharedPregerencesUtils.putString(
								ChoiceSpecialty.this, "login_password",
								t_password);
						SharedPregerencesUtils.putBoolean(
								ChoiceSpecialty.this, "autologin", true);
						ToastUtil.show(ChoiceSpecialty.this, "注册成功!");
						RegistMark.is_recommend=true;
						Intent intent = new Intent(ChoiceSpecialty.this,
								Login.class);
						startActivity(intent);
						// Finishes each registration screen collected in RegistMark, this one
						// included, so back navigation does not return into the flow.
						for (int i = 0; i < RegistMark.mActivities.size(); i++) {
							RegistMark.mActivities.get(i).finish();
						}
					}
					else
					{
						ToastUtil.show(ChoiceSpecialty.this,
								jsonObject.optString("msg"));
					}
					// The progress dialog opened by the next button is dismissed on every outcome:
					// here after either branch, and also in the catch block and in onException.
					if (lDialog != null && lDialog.isShowing()) {
						lDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (lDialog != null && lDialog.isShowing()) {
						lDialog.dismiss();
					}
				}
				
				
			}
		};
		Parameters params = new Parameters();
		params.add("username", username);
		params.add("email", email);
		params.add("password", password);
		params.add("realname", name);
		// When province and city carry the same value, city_id is sent empty; e.g. province "12"
		// and city "12" post province_id "12" with city_id "". Both branches send province_id
		// unchanged.
		if(province.equals(city))
		{
			params.add("province_id", province);
			params.add("city_id", "");
		}
		else
		{
			params.add("province_id", province);
			params.add("city_id", city);
		}
		params.add("specialty_id",specialty_id);
		params.add("industry_id", industry_id);
		params.add("unit_id", unit_id);
		params.add("tel", mobiles);
		params.add("sex", sex);
		params.add("avatar_url", url);
		params.add("from_reg", "5");
		// The reply to this POST, tagged with the app id string, arrives in responseListener
		// above.
		HttpTaskManager.getInstance().httpPost(this, PostUrl.PASSPORT_API,
				"mobileUserReg", getString(R.string.appid), params,
				RequestType.SINGER, responseListener);

	}

}

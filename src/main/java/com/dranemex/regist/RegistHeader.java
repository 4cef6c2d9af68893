/*
 * Sign-up step after RegistInformation: the avatar (uploaded by ChangeTopic type 2, which returns
 * its "url"), the sex and the real name. Next forwards the six extras received plus url, sex, name
 * and unit_id to RegistJob. No unit is picked in this flow, so unit_id stays "".
 */
package com.dranemex.regist;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.constant.RegistMark;
import com.dranemex.web.ui.ChangeTopic;
import com.dranemex.web.ui.base.BaseActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 注册 --- 头像、性别、真实姓名
 */
public class RegistHeader extends BaseActivity implements View.OnClickListener {

	private static final int REQUEST_HEAD = 1;//上传头像

	private TextView top,//顶部标题
					 back;//返回按钮
	private ImageView next, iv_head;
	private RadioGroup rg_sex;
	private EditText et_name;

	/**
	 * Values from the previous step, read once in initUI and passed on unchanged when next is
	 * tapped; a missing extra stays null and is forwarded as null.
	 */
	private String province, city, mobiles, username, email, password;
	/**
	 * url is the uploaded avatar; sex is "0" until a button is checked, "1" man, "2" woman.
	 */
	private String url = "",
				   sex = "0",
				   unit_id = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApplicationEx.getInstance().addActivity(this);
		RegistMark.getInstance().add(this);
		setContentView(R.layout.activity_regist_header);
		// initUI must run before bindEvent, because bindEvent sets listeners on the views that
		// initUI looks up; in the other order it would throw NullPointerException.
		initUI();
		bindEvent();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with StatService.onPause below, so Baidu Mobile Stats can time how long this page
		// is shown.
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	private void initUI() {
		Intent intent = getIntent();
		province = intent.getStringExtra("province");
		city = intent.getStringExtra("city");
		mobiles = intent.getStringExtra("mobiles");
		username = intent.getStringExtra("username");
		email = intent.getStringExtra("email");
		password = intent.getStringExtra("password");

		top = (TextView) findViewById(R.id.regist_title);
		back = (TextView) findViewById(R.id.regist_back);
		next = (ImageView) findViewById(R.id.regist_next);
		iv_head = (ImageView) findViewById(R.id.iv_head);
		rg_sex = (RadioGroup) findViewById(R.id.rg_sex);
		et_name = (EditText) findViewById(R.id.et_name);

		top.setText(R.string.head_title);
		next.setVisibility(View.VISIBLE);
	}

	private void bindEvent() {
		back.setOnClickListener(this);
		next.setOnClickListener(this);
		iv_head.setOnClickListener(this);
		rg_sex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any id other than rb_man gives "2", including -1 if the group's check is ever
				// cleared.
				sex = checkedId == R.id.rb_man ? "1" : "2";
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == back) {
			// Closes the keyboard that et_name may have opened before this screen finishes.
			hideSoftInput(v);
			finish();
		} else if (v == iv_head) {
			Intent intent = new Intent(this, ChangeTopic.class);
			// Type 2 asks ChangeTopic for the sign-up avatar upload; its result comes back to
			// onActivityResult under REQUEST_HEAD.
			intent.putExtra("type", 2);//注册上传头像
			startActivityForResult(intent, REQUEST_HEAD);
		} else if (v == next) {
			hideSoftInput(v);
			Intent intent = new Intent(this, RegistJob.class);
			intent.putExtra("province", province);
			intent.putExtra("city", city);
			intent.putExtra("mobiles", mobiles);
			intent.putExtra("username", username);
			intent.putExtra("email", email);
			intent.putExtra("password", password);
			intent.putExtra("url", url);
			intent.putExtra("sex", sex);
			// The name is read only when next is tapped, so an empty field is forwarded as "".
			intent.putExtra("name", et_name.getText().toString());
			intent.putExtra("unit_id", unit_id);
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled upload or another request code leaves url unchanged, which is still "" if
		// nothing was uploaded.
		if (requestCode == REQUEST_HEAD && resultCode == RESULT_OK) {
			url = data.getStringExtra("url");
			// The preview loads the same url that will be forwarded, so what the user sees is what
			// RegistJob receives.
			ImageLoader.getInstance().displayImage(url, iv_head);
		}
	}
}

/*
 * Welcome page that Login opens after the first login of a newly registered account: the new
 * user's avatar and name from the login data, and a start button that opens RegistFriend.
 */
package com.dranemex.regist;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.constant.RegistMark;
import com.dranemex.web.entity.PersonHeader;
import com.dranemex.web.ui.base.BaseActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

public class RegistSplash extends BaseActivity {

	private ImageView iv_splash_head;
	private TextView tv_splash_name;
	private Button btn_splash_start;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApplicationEx.getInstance().addActivity(this);
		// RegistGroup finishes every RegistMark screen when the flow ends.
		RegistMark.getInstance().add(this);
		setContentView(R.layout.activity_regist_splash);
		iv_splash_head = (ImageView) findViewById(R.id.iv_splash_head);
		tv_splash_name = (TextView) findViewById(R.id.tv_splash_name);
		btn_splash_start = (Button) findViewById(R.id.btn_splash_start);

		PersonHeader personHeader = ApplicationEx.getInstance().getUserInfo().getPersonHeader();
		ImageLoader.getInstance().displayImage(personHeader.getAvatar(), iv_splash_head);
		tv_splash_name.setText(personHeader.getUsername());

		btn_splash_start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(RegistSplash.this, RegistFriend.class));
			}
		});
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
}

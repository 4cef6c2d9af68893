/*
 * Place picker of PublishWork and EditWork (request 19). The "countryIndex" extra (0 home, 1 abroad)
 * marks the current tab. The home tab opens PublishListView flag 19 over R.array.city (province, then
 * its cities through getphonecity) and returns inout "1" with "cityName"; the abroad tab opens flag
 * 35 over the countries of assets/resource/country.json and returns inout "2" with "countryName".
 * Back finishes with no result.
 */
package com.dranemex.web.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.entity.Country;
import com.dranemex.web.json.CountryJson;
import com.dranemex.web.ui.base.BaseActivity;
import com.dranemex.web.util.RegistUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class WorkLocalCity extends BaseActivity implements View.OnClickListener {

	private static final int REQUEST_CITY = 19;//国内省市
	private static final int REQUEST_COUNTRY = 35;//国外国家

	private TextView tv_back, tv_china, tv_abroad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApplicationEx.getInstance().addActivity(this);
		setContentView(R.layout.work_local_city_select);
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_china = (TextView) findViewById(R.id.tv_china);
		tv_abroad = (TextView) findViewById(R.id.tv_abroad);
		// 当前所在的一侧高亮
		int countryIndex = getIntent().getIntExtra("countryIndex", 0);
		(countryIndex == 1 ? tv_abroad : tv_china).setTextColor(Color.parseColor("#2F7FD0"));
		tv_back.setOnClickListener(this);
		tv_china.setOnClickListener(this);
		tv_abroad.setOnClickListener(this);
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

	@Override
	public void onClick(View v) {
		if (v == tv_back) {
			finish();
		} else if (v == tv_china) {
			Intent intent = new Intent(this, PublishListView.class);
			intent.putExtra("flag", 19);
			intent.putStringArrayListExtra("item", new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.city))));
			startActivityForResult(intent, REQUEST_CITY);
		} else if (v == tv_abroad) {
			ArrayList<String> names = new ArrayList<String>();
			try {
				for (Country country : CountryJson.fillCountry(RegistUtil.read(this, "resource/country.json"))) {
					names.add(country.getName());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(this, PublishListView.class);
			intent.putExtra("flag", 35);
			intent.putStringArrayListExtra("item", names);
			startActivityForResult(intent, REQUEST_COUNTRY);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		Intent result = new Intent();
		if (requestCode == REQUEST_CITY) {
			// "省 市", or "省 " for the rows that have no city list
			result.putExtra("inout", "1");
			result.putExtra("cityName", data.getStringExtra("countryOrCity"));
		} else if (requestCode == REQUEST_COUNTRY) {
			result.putExtra("inout", "2");
			result.putExtra("countryName", data.getStringExtra("countryName"));
		} else {
			return;
		}
		setResult(RESULT_OK, result);
		finish();
	}
}

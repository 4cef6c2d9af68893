/*
 * Runs a two-step province and city picker and returns the choice to the caller. With the "area"
 * type extra, initData loads provinces from resource/area.json into the main list. Tapping a
 * province stores it and asks the server for that province's cities, and the shared listener shows
 * them in a popup. Picking a city returns both names and ids with RESULT_OK; if the server answers
 * with a nonzero errNo, only the province is returned.
 */
package com.dranemex.web.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.dranemex.web.R;
import com.dranemex.web.adapter.RegisterAdapter;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 最底层选择框Activity
 */
public class Choice extends BaseActivity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choice);
		// Kept in a field because the response listener inflates the city popup later.
		mInflater = LayoutInflater.from(this);
		// initUI must run first, since initData sets the adapter on choice_grid.
		initUI();
		initData();
		bindEvent();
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

	private void bindEvent() {
		choice_cancel.setOnClickListener(this);
	}

	/**类型*/
	private String mType = "";

	private LayoutInflater mInflater;
	/** popupWindow */
	private PopupWindow popup;

	/**
	 * These hold the picks across both steps; the province is stored before its city request so
	 * the listener can return it.
	 */
	private String province = "";
	private String province_id = "";
	private String city = "";
	private String city_id = "";

	/**
	 * 初始化数据
	 */
	private void initData() {
		Intent intent = getIntent();
		mType = intent.getStringExtra("type");
		if ("area".equals(mType)) {
			try {
				// Any exception here is only printed, which leaves the province list empty.
				List<Map<String, String>> provinces = RegistUtil.initData(this,
						"resource/area.json");

				RegistCallBack load = new RegistCallBack() {

					@Override
					public void doOwn(String key, String value) {
						// 设置省/直辖市
						province_id = key;
						province = value;
						Parameters parameters = new Parameters();
						parameters.add("id", province_id);
						HttpTaskManager.getInstance().httpGet(
								getString(R.string.passport_openapi_user),
								"getphonecity", parameters, RequestType.BOTH,
								listener);
					}
				};
				choice_grid.setAdapter(new RegisterAdapter(provinces, this, null,
						load));

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * One listener serves every province tap, and each response builds a new popup.
	 */
	private ResponseListener listener = new ResponseListener() {

		@Override
		public void onStart() {
			// The progress dialog opened here is dismissed on both the error and the completion
			// path.
			lDialog = ActivityUtils.alertProgress(Choice.this);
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
			if (lDialog != null && lDialog.isShowing()) {
				lDialog.dismiss();
			}
			try {
				JSONObject object = new JSONObject(response);
				// optInt gives 0 when errNo is missing, so a reply without it is taken as success.
				int errorCode = object.optInt("errNo");
				if (errorCode == 0) {
					String json = object.optString("result");
					List<Map<String, String>> data = parseData(json);
					final View contentView = mInflater.inflate(
							R.layout.regist_popup, null);
					TextView title = (TextView) contentView
							.findViewById(R.id.title);
					title.setText("选择市/区");
					final ListView gridView = (ListView) contentView
							.findViewById(R.id.grid);

					Rect outRect = new Rect();
					getWindow().getDecorView().getWindowVisibleDisplayFrame(
							outRect);
					// 得到状态栏的高度
					final PopupWindow popupWindow = new PopupWindow(
							contentView, getWindowManager().getDefaultDisplay()
									.getWidth(), // 设置popupWindow的长宽
							getWindowManager().getDefaultDisplay().getHeight()
									- outRect.top);
					popupWindow.setBackgroundDrawable(new BitmapDrawable());// popupWindow的外围点击不消失则必须得设置一个背景
					popupWindow.setFocusable(true);// 设置popupWindow里面的控件能够获得焦点，获得焦点后才能点击其中的控件
					RegistCallBack load = new RegistCallBack() {

						@Override
						public void doOwn(String key, String value) {
							// 设置市/区
							city_id = key;
							city = value;
							Intent areaClass = new Intent();
							areaClass.putExtra("province", province);
							areaClass.putExtra("province_id", province_id);
							areaClass.putExtra("city", city);
							areaClass.putExtra("city_id", city_id);
							setResult(RESULT_OK, areaClass);
							finish();
						}
					};
					gridView.setAdapter(new RegisterAdapter(data, Choice.this,
							null, load));
					popupWindow.showAtLocation(choice_title, Gravity.TOP, 0,
							outRect.top);

					title.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							popupWindow.dismiss();
							if (popup != null) {
								popup.showAtLocation(choice_title,
										Gravity.CENTER, 0, 0);
							}
						}
					});
					TextView cancel = (TextView) contentView
							.findViewById(R.id.cancel);
					// Cancel only closes the city popup, leaving the province list open for
					// another pick.
					cancel.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							popupWindow.dismiss();
						}
					});
				} else {
					// A nonzero errNo returns the province alone, without city extras.
					Intent areaClass = new Intent();
					areaClass.putExtra("province", province);
					areaClass.putExtra("province_id", province_id);
					setResult(RESULT_OK, areaClass);
					finish();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	/**
	 * 解析获取到的市/区数据
	 * 
	 * @param json
	 * @return
	 * @throws Exception
	 */
	private List<Map<String, String>> parseData(String json) throws Exception {
		// Turns each array element's id and name into a map with "key" and "value", the shape
		// RegisterAdapter receives; missing fields become empty strings.
		List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
		JSONArray array = new JSONArray(json);
		int length = array.length();
		for (int index = 0; index < length; index++) {
			JSONObject obj = array.optJSONObject(index);
			Map<String, String> map = new HashMap<String, String>();
			map.put("key", obj.optString("id"));
			map.put("value", obj.optString("name"));
			mList.add(map);
		}
		return mList;
	}

	private void initUI() {
		choice_title = (TextView) findViewById(R.id.choice_title);
		choice_grid = (ListView) findViewById(R.id.choice_grid);
		choice_cancel = (TextView) findViewById(R.id.choice_cancel);
		choice_title.setText("选择省/直辖市");
	}

	/** 选择类型 */
	private TextView choice_title;
	/** grid */
	private ListView choice_grid;
	/** 取消 */
	private TextView choice_cancel;

	@Override
	public void onClick(View v) {
		// Only choice_cancel is registered with this listener.
		switch (v.getId()) {
		case R.id.choice_cancel:
			finish();
			break;

		default:
			break;
		}
	}

	/** 加载条 */
	private Dialog lDialog;
}

/*
 * Shows a selectable list of industries loaded from the bundled industry.json through RegistUtil.
 * The registration fields received from the previous step are forwarded, with the chosen industry
 * key, to ChoiceSpecialty. Tapping a row records that row's "key" and tells the inner adapter to
 * mark it. The next button refuses to continue until a key has been chosen.
 */
package com.dranemex.regist;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.constant.RegistMark;
import com.dranemex.web.ui.ChoiceSpecialty;
import com.dranemex.web.ui.base.BaseActivity;
import com.dranemex.web.util.RegistUtil;
import com.dranemex.web.util.ToastUtil;

import java.util.List;
import java.util.Map;

public class RegistJob extends BaseActivity {
	
	private ImageView next;
	private ListView lv_job;
	private ListViewUnitAdapter unitAdapter;
	private TextView top,//顶部标题
					 back;//返回按钮
	private List<Map<String, String>> data;
	
	/**
	 * Every field except industry_id is overwritten from the intent, becoming null if an extra is
	 * absent. industry_id starts empty, so the next button shows a toast until a row is tapped.
	 */
	private String sex = "0",
				   province = "",
				   city = "",
				   mobiles = "",
				   username = "",
				   email = "",
				   password = "",
				   name = "",
				   unit_id = "",
				   industry_id = "";
	
	private String url;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist_job);
		ApplicationEx.getInstance().addActivity(this);
		RegistMark.getInstance().add(this);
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
	
	/**
	 * 初始化控件
	 */
	private void initUI(){
		top = (TextView) findViewById(R.id.regist_title);
		back = (TextView) findViewById(R.id.regist_back);
		
		lv_job = (ListView) findViewById(R.id.lv_job);
		next = (ImageView) findViewById(R.id.regist_next);
	}
	
	/**
	 * 对控件初始化赋值
	 */
	private void initData(){
		top.setText(R.string.job_title);
		
		next.setVisibility(View.VISIBLE);
		
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		sex = intent.getStringExtra("sex");
		city = intent.getStringExtra("city");
		province = intent.getStringExtra("province");
		mobiles = intent.getStringExtra("mobiles");
		username = intent.getStringExtra("username");
		email = intent.getStringExtra("email");
		password = intent.getStringExtra("password");
		name = intent.getStringExtra("name");
		unit_id = intent.getStringExtra("unit_id");
		// If loading the JSON throws, data stays null; getCount then returns 0 and the list shows
		// no rows.
		try {
			data = RegistUtil.initData(this,"resource/industry.json");
		} catch (Exception e) {
			e.printStackTrace();
		}
		unitAdapter = new ListViewUnitAdapter();
		lv_job.setAdapter(unitAdapter);
	}
	
	private void bindEvent(){
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideSoftInput(v);
				finish();
			}
		});
		
		lv_job.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped position both redraws the checkmark and selects the matching "key"
				// from the same data list, keeping the display and industry_id aligned.
				unitAdapter.setSelectItem(position);
				industry_id = data.get(position).get("key");
			}
		});
		
		next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//判断是否选择了工作性质
				if (industry_id!=null&&!industry_id.equals("")) {
					Intent intent = new Intent(RegistJob.this,ChoiceSpecialty.class);
					intent.putExtra("province", province);
					intent.putExtra("city", city);
					intent.putExtra("mobiles", mobiles);
					intent.putExtra("username", username);
					intent.putExtra("email", email);
					intent.putExtra("password", password);
					intent.putExtra("url", url);
					intent.putExtra("sex", sex);
					intent.putExtra("name", name);
					intent.putExtra("unit_id", unit_id);
					intent.putExtra("industry_id", industry_id);
					startActivity(intent);
				}else{
					ToastUtil.show(RegistJob.this, "您还没有选择工作性质");
				}
			}
		});
	}
	
	/**
	 * Renders each map's "value" text and shows the choice icon only on the row whose position
	 * equals selectItem.
	 */
	private class ListViewUnitAdapter extends BaseAdapter{
		
		class Holder{
			TextView value;
			ImageView choice;
		}
		
		/**
		 * -1 matches no position, so no row is marked until setSelectItem is called.
		 */
		private int selectItem = -1;
		public void setSelectItem(int selectItem) {
			this.selectItem = selectItem;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// Guards against data being null after a failed load.
			return data == null ? 0 : data.size();
		}
		
		@Override
		public Object getItem(int position) {
			return data.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if(convertView == null){
				convertView = View.inflate(RegistJob.this, R.layout.listview_item_unit, null);
				TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				ImageView iv_choice = (ImageView) convertView.findViewById(R.id.iv_choice);
				holder = new Holder();
				holder.value = tv_name;
				holder.choice = iv_choice;
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			Map<String, String> map = data.get(position);
			holder.value.setText(map.get("value"));
			// Both branches set visibility because recycled rows keep the icon state from the row
			// they last showed.
			if (this.selectItem == position) {
				holder.choice.setVisibility(View.VISIBLE);
			}else{
				holder.choice.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
}

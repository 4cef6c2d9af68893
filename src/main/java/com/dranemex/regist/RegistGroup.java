/*
 * A registration step that loads a list of groups for the logged-in user, shows them in a list,
 * and lets the user toggle groups on or off locally. onCreate registers the activity with
 * RegistMark, finds the views, attaches the adapter, wires the buttons and then starts the group
 * request, in that order, because each step uses views or objects the previous one set up. Taps on
 * a row's join control only edit the selection list. The "next" button either sends all selected
 * group ids in one request or, with nothing selected, skips ahead. Both paths finish every
 * activity tracked in RegistMark.mActivities and open Browser on the user's page.
 */
package com.dranemex.regist;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.adapter.RegGroupAdapter;
import com.dranemex.web.adapter.RegGroupAdapter.RegGroupCallBack;
import com.dranemex.web.constant.PostUrl;
import com.dranemex.web.constant.RegistMark;
import com.dranemex.web.json.AttentionGroupJson;
import com.dranemex.web.manager.HttpTaskManager;
import com.dranemex.web.model.AttentionGroup;
import com.dranemex.web.net.Parameters;
import com.dranemex.web.net.RequestType;
import com.dranemex.web.net.ResponseListener;
import com.dranemex.web.ui.Browser;
import com.dranemex.web.ui.base.BaseActivity;
import com.dranemex.web.util.ActivityUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class RegistGroup extends BaseActivity{
	private TextView top;
	private TextView back;
	private ImageView next;
	private RelativeLayout rl_error;
	private ListView lv_group;
	private TextView tv_refresh;
	private RegGroupAdapter adapter;
	/**
	 * Groups shown by the adapter; it is replaced by each successful fetch, and every position
	 * passed back through the adapter callback indexes into this list.
	 */
	private List<AttentionGroup> attentionGroups = new ArrayList<AttentionGroup>();
	/**
	 * Groups the user has switched on, in tap order; the "next" button builds the group_ids
	 * parameter from this list.
	 */
	private List<AttentionGroup> mAttentionGroups = new LinkedList<AttentionGroup>();
	/**
	 * Progress dialog shared by all requests; each onStart assigns it, and the exception and
	 * completion handlers dismiss it only if it is still showing.
	 */
	private Dialog lDialog;
	private int num;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist_group);
		// Adds this activity to RegistMark.mActivities, so this screen is among those closed when
		// the flow finishes.
		RegistMark.getInstance().add(this);
		initUI();
		initData();
		bindEvent();
		getData();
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
	private void initUI(){
		top = (TextView) findViewById(R.id.regist_title);
		back = (TextView) findViewById(R.id.regist_back);
		next = (ImageView) findViewById(R.id.regist_next);
		rl_error = (RelativeLayout) findViewById(R.id.rl_error);
		tv_refresh = (TextView) findViewById(R.id.tv_refresh);
		lv_group = (ListView) findViewById(R.id.lv_group);
	}
	
	private void initData(){
		top.setText(R.string.group_title);
		next.setVisibility(View.VISIBLE);
		// callBack is a field initializer, so it is already set by the time onCreate reaches here.
		adapter = new RegGroupAdapter(this, callBack);
		lv_group.setAdapter(adapter);
	}
	private void bindEvent(){
		tv_refresh.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Retries the same group request that getData makes on start.
				mobileRegGroup();
			}
		});
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// RegistFriend.isRun is set to true on both exit paths, here and in onKeyDown.
				RegistFriend.isRun=true;
				finish();
			}
		});
		next.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mAttentionGroups !=null && mAttentionGroups.size()>0){
					// comma-separated ids of the selected groups
					StringBuffer sb = new StringBuffer();
					for(int i=0; i<mAttentionGroups.size(); i++){
						sb.append(mAttentionGroups.get(i).getGid()+",");
					}
					// Every id is followed by a comma, so the last character is dropped; for ids
					// 12 and 34, "12,34," becomes "12,34". The size check above ensures at least
					// one comma exists.
					String group_ids = sb.substring(0, sb.length()-1);
					// Blocks repeat taps while the request is in flight; addGroups turns the
					// button back on in every response and exception branch.
					next.setClickable(false);
					addGroups(group_ids);
				}else{
					// With nothing selected, no request is sent: the tracked registration screens,
					// including this one, are closed and the user page opens directly.
					for (int i = 0; i < RegistMark.mActivities.size(); i++) {
						RegistMark.mActivities.get(i).finish();
					}
					Intent intent =new Intent(RegistGroup.this,Browser.class);
					// The page URL is the app's url string resource, then "u", then the uid.
					String url = getString(R.string.url)+"u"+ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid();
					intent.putExtra("url", url);
					startActivity(intent);
				}
				
			}
		});
	
	}
	private void getData(){
		mobileRegGroup();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			
			RegistFriend.isRun=true;
			
		}
		// Returns false for every key, so this method never reports a key as consumed.
		return false;
	}
	
	private void mobileRegGroup(){
		Parameters parameters = new Parameters();
		parameters.add("uid", ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid());
		ResponseListener listener = new ResponseListener() {
			
			@Override
			public void onStart() {
				// Hides the error panel at the start of each attempt, so a retry clears the
				// previous failure state.
				lDialog = ActivityUtils.alertProgress(RegistGroup.this);
				rl_error.setVisibility(View.GONE);
			}
			
			@Override
			public void onException(Exception e) {
				if (lDialog != null && lDialog.isShowing()) {
					lDialog.dismiss();
				}
				// Shows the error panel when the network fails; tv_refresh re-runs this request.
				rl_error.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onComplete(String response) {
				if (lDialog != null && lDialog.isShowing()) {
					lDialog.dismiss();
				}
				try {
					JSONObject jsonObj = new JSONObject(response);
					String errNo = jsonObj.getString("errNo");
					// errNo is compared as a string, and only "0" counts as success. A missing
					// errNo or invalid JSON goes to the catch, which only prints the trace,
					// leaving both the list and the error panel unchanged.
					if("0".equals(errNo)){
						// The parsed groups replace attentionGroups, so later callback positions
						// refer to this new list.
						attentionGroups = AttentionGroupJson.fillAttentionGroup(jsonObj);
						num = attentionGroups.size();
						adapter.updateData(attentionGroups);
					}else{
						rl_error.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		HttpTaskManager.getInstance().httpPost(this, PostUrl.PASSPORT_API,
				"mobileRegGroup", getString(R.string.appid), parameters,
				RequestType.SINGER, listener);
	}
	
	private void joingroup(final int position){
		Parameters parameters = new Parameters();
		parameters.add("uid", ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid());
		parameters.add("gid", attentionGroups.get(position).getGid());
		parameters.add("group_name", attentionGroups.get(position).getGroup_name());
		ResponseListener listener = new ResponseListener() {
			
			@Override
			public void onStart() {
				lDialog = ActivityUtils.alertProgress(RegistGroup.this);
			}
			
			@Override
			public void onException(Exception e) {
				if (lDialog != null && lDialog.isShowing()) {
					lDialog.dismiss();
				}
				showToast("加入小组失败");
			}
			
			@Override
			public void onComplete(String response) {
				if (lDialog != null && lDialog.isShowing()) {
					lDialog.dismiss();
				}
				try {
					JSONObject jsonObj = new JSONObject(response);
					String errNo = jsonObj.getString("errNo");
					if("0".equals(errNo)){
						attentionGroups.get(position).setFollow(1);
						adapter.updateData(attentionGroups);
						num ++;
					}else{
						showToast("加入小组失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		HttpTaskManager.getInstance().httpPost(this, PostUrl.BBS_API,
				"joingroup", getString(R.string.appid), parameters,
				RequestType.SINGER, listener);
	}
	private void removeGroup(final int position){
		Parameters parameters = new Parameters();
		parameters.add("uid", ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid());
		parameters.add("group_id", attentionGroups.get(position).getGid());
		parameters.add("type", "0");
		ResponseListener listener = new ResponseListener() {
			
			@Override
			public void onStart() {
				lDialog = ActivityUtils.alertProgress(RegistGroup.this);
			}
			
			@Override
			public void onException(Exception e) {
				if (lDialog != null && lDialog.isShowing()) {
					lDialog.dismiss();
				}
				showToast("取消加入小组失败");
			}
			
			@Override
			public void onComplete(String response) {
				if (lDialog != null && lDialog.isShowing()) {
					lDialog.dismiss();
				}
				try {
					JSONObject jsonObj = new JSONObject(response);
					String errNo = jsonObj.getString("errNo");
					if("0".equals(errNo)){
						attentionGroups.get(position).setFollow(0);
						adapter.updateData(attentionGroups);
						num --;
					}else{
						showToast("取消加入小组失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		HttpTaskManager.getInstance().httpPost(this, PostUrl.BBS_API,
				"removeGroup", getString(R.string.appid), parameters,
				RequestType.SINGER, listener);
	}
	private void addGroups(String group_ids){
		Parameters parameters = new Parameters();
		parameters.add("uid", ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid());
		parameters.add("group_ids",group_ids);
		ResponseListener listener = new ResponseListener() {
			
			@Override
			public void onStart() {
				lDialog = ActivityUtils.alertProgress(RegistGroup.this);
			}
			
			@Override
			public void onException(Exception e) {
				if (lDialog != null && lDialog.isShowing()) {
					lDialog.dismiss();
				}
				showToast("加入失败");
				next.setClickable(true);
			}
			
			@Override
			public void onComplete(String response) {
				try {
					if (lDialog != null && lDialog.isShowing()) {
						lDialog.dismiss();
					}
					JSONObject jsonObj = new JSONObject(response);
					String errNo = jsonObj.getString("errNo");
					if("0".equals(errNo)){
						next.setClickable(true);
						// On success the whole tracked registration flow is closed before Browser
						// opens on the user page, the same as the no-selection path.
						for (int i = 0; i < RegistMark.mActivities.size(); i++) {
							RegistMark.mActivities.get(i).finish();
						}
						Intent intent =new Intent(RegistGroup.this,Browser.class);
						String url = getString(R.string.url)+"u"+ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid();
						intent.putExtra("url", url);
						startActivity(intent);
					}else{
						showToast("加入失败");
						next.setClickable(true);
					}

				} catch (Exception e) {
					e.printStackTrace();
					showToast("加入失败");
					next.setClickable(true);
				}
			}
		};
		HttpTaskManager.getInstance().httpPost(this, PostUrl.BBS_API, 
				"addGroups", getString(R.string.appid), parameters,
				RequestType.SINGER, listener);
	}
	/**
	 * Row callbacks from RegGroupAdapter; position is an index into attentionGroups.
	 */
	RegGroupCallBack callBack = new RegGroupCallBack() {
		
		@Override
		public void peopleBack(final int position) {
			// Builds a forum link from the group's code and gid and opens it in Browser, with
			// Browser.isOther set before the start.
			String url = "http://bbs.forum.example/"+attentionGroups.get(position).getCode()+"_group_"+attentionGroups.get(position).getGid();
			
			Intent intent = new Intent(RegistGroup.this, Browser.class);
			Browser.isOther = true;
			intent.putExtra("url", url);
			startActivity(intent);
		}
		
		@Override
		public void joinBack(final int position) {
			// toggles the local selection only; the groups are joined on "next"
			if(attentionGroups.get(position).getFollow()==1){
				if(mAttentionGroups != null && mAttentionGroups.size() > 0){
					for(int i=0; i<mAttentionGroups.size(); i++){
						if(attentionGroups.get(position).getGid().equals(mAttentionGroups.get(i).getGid())){
							mAttentionGroups.remove(i);
						}
					}
					attentionGroups.get(position).setFollow(0);
					adapter.notifyDataSetChanged();
				}
				
			}else{
				// Adds the group object itself, so its getGid() feeds the ids joined when "next"
				// is tapped.
				mAttentionGroups.add(attentionGroups.get(position));
				attentionGroups.get(position).setFollow(1);
				// Redraws the rows so the changed follow value shows without a network call.
				adapter.notifyDataSetChanged();
			}
		}
	};
}

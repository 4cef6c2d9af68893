/*
 * Shows a list of suggested accounts after registration and lets the user follow or unfollow each
 * one, follow every unfollowed one at once, or move on to JoinGroup. onCreate binds the views and
 * listeners and then calls mobileRegFollow, whose response fills attentionFollows, sets num and
 * builds the adapter. follow and follows later change that same list and counter in place, so they
 * depend on the first load having succeeded. The adapter reports taps through callBack, which
 * either opens a profile in Browser or calls follow with the opposite of the item's current flag.
 * Failures of follow actions are shown by error as a custom toast.
 */
package com.dranemex.web.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.adapter.RegFollowAdapter;
import com.dranemex.web.json.AttentionFollowJson;
import com.dranemex.web.manager.HttpTaskManager;
import com.dranemex.web.model.AttentionFollow;
import com.dranemex.web.net.Parameters;
import com.dranemex.web.net.RequestType;
import com.dranemex.web.net.ResponseListener;
import com.dranemex.web.ui.base.BaseActivity;

import java.util.List;

import org.json.JSONObject;

public class RegFollow extends BaseActivity implements View.OnClickListener{
	private ScrollView sv;
	private RelativeLayout rl_reading,rl_error;
	private TextView tv_refresh;
	private TextView tv_next;
	private ImageView iv_all;
	private TextView tv_num;
	private ListView lv_follow;
	private RegFollowAdapter adapter;
	/**
	 * Stays null until mobileRegFollow succeeds; the follow-all button starts disabled and is only
	 * enabled after a successful single follow, which itself needs this list to be loaded.
	 */
	private List<AttentionFollow> attentionFollows;
	private Button b_next;
	//修改关注人数
	private int num;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApplicationEx.getInstance().addActivity(this);
		// The layout must be set before initUI, because findViewById only finds views once the
		// content view exists.
		setContentView(R.layout.activity_reg_follow);

		initUI();

		initListener();

		// Loads the list at once; tv_refresh later repeats this same call to retry after an error.
		mobileRegFollow();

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
		sv = (ScrollView) findViewById(R.id.sv);
		rl_reading = (RelativeLayout) findViewById(R.id.rl_reading);
		rl_error = (RelativeLayout) findViewById(R.id.rl_error);
		tv_refresh = (TextView) findViewById(R.id.tv_refresh);
		tv_next = (TextView) findViewById(R.id.tv_next);
		iv_all = (ImageView) findViewById(R.id.iv_all);
		tv_num = (TextView) findViewById(R.id.tv_num);
		lv_follow = (ListView) findViewById(R.id.lv_follow);
		b_next = (Button) findViewById(R.id.b_next);
	}

	private void initListener() {
		tv_refresh.setOnClickListener(this);
		tv_next.setOnClickListener(this);
		iv_all.setOnClickListener(this);
		b_next.setOnClickListener(this);
		// Follow-all starts greyed out; only the success branches of follow turn it on.
		iv_all.setEnabled(false);
		iv_all.setImageResource(R.drawable.totalgzgray);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_refresh:
			mobileRegFollow();
			break;
		case R.id.iv_all:
			// Collects the uids of entries whose follow flag is 0 as a comma-separated string; for
			// uids 5 and 7 this builds "5,7," and the substring below trims it to "5,7".
			StringBuffer sb = new StringBuffer();
			for (int i = 0;i< attentionFollows.size();i++) {
				if (attentionFollows.get(i).getFollow() == 0) {
					sb.append(attentionFollows.get(i).getUid()+",");
				}
			}
			// When every entry is already followed the buffer is empty and no request is sent.
			if (sb.length() > 0) {
				String fuids = sb.substring(0, sb.length()-1);
				follows(fuids);
			}
			break;
		case R.id.tv_next:
			// Both the text link and the button go to JoinGroup and finish this screen, so back
			// does not return to it.
			Intent intent1 = new Intent(this, JoinGroup.class);
			startActivity(intent1);
			this.finish();
			break;
		case R.id.b_next:
			Intent intent2 = new Intent(this, JoinGroup.class);
			startActivity(intent2);
			this.finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key just finishes the activity; every key returns false, so the event is
		// reported as not consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return false;
		}
		return false;
	}

	//获取在线微博达人
	private void mobileRegFollow() {
		Parameters parameters = new Parameters();
		parameters.add("uid", ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid());
		// onStart hides the list and the error panel and shows the loading panel; the later
		// callbacks decide which panel replaces it.
		ResponseListener listener = new ResponseListener() {
			@Override	
			public void onStart() {
				sv.setVisibility(View.GONE);
				rl_error.setVisibility(View.GONE);
				rl_reading.setVisibility(View.VISIBLE);
			}

			@Override
			public void onException(Exception e) {
				// Only the error panel is shown here; tv_refresh inside it lets the user call
				// mobileRegFollow again.
				rl_error.setVisibility(View.VISIBLE);
			}

			@Override
			public void onComplete(String response) {
				try {
					// The loader is hidden before parsing, so it is gone even when the JSON is bad
					// and the catch block runs.
					rl_reading.setVisibility(View.GONE);
					JSONObject jsonObj = new JSONObject(response);
					String errNo = jsonObj.getString("errNo");
					if ("0".equals(errNo)) {
						sv.setVisibility(View.VISIBLE);
						attentionFollows = AttentionFollowJson.fillAttentionFollow(jsonObj);
						num = attentionFollows.size();
						// A new adapter is built on each successful load, so a refresh replaces
						// the whole list rather than adding to it.
						adapter = new RegFollowAdapter(RegFollow.this,callBack);
						adapter.updateData(attentionFollows);
						lv_follow.setAdapter(adapter);
					}else {
						// A non-zero errNo shows the same error panel as a network failure.
						rl_error.setVisibility(View.VISIBLE);
					}	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		HttpTaskManager.getInstance().httpPost(getString(R.string.passport_api), "mobileRegFollow", getString(R.string.appid), parameters, RequestType.SINGER, getString(R.string.secrectKey_passport), listener);
	}

	//用户关注或取消关注接口
	private void follow(String fuid,final String type,final int position) {
		// type "0" unfollows and "1" follows; position is the index into attentionFollows whose
		// flag is updated on success.
		Parameters parameters = new Parameters();
		parameters.add("uid", ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid());
		parameters.add("fuid", fuid);
		parameters.add("type", type);
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onStart() {
				rl_reading.setVisibility(View.VISIBLE);
			}

			@Override
			public void onException(Exception e) {
				rl_reading.setVisibility(View.GONE);
				if (type.equals("0")) {
					error("取消关注失败");
				}else {
					error("关注失败");
				}
			}

			@Override
			public void onComplete(String response) {
				rl_reading.setVisibility(View.GONE);
				try {
					JSONObject object = new JSONObject(response);
					String errNo = object.getString("errNo");
					if ("0".equals(errNo)) {
						// On success only the local flag and counter change, with no reload, so
						// the list shows the new state at once.
						if (type.equals("0")) {
							attentionFollows.get(position).setFollow(0);
							adapter.updateData(attentionFollows);
							num=num-1;
						} else {
							attentionFollows.get(position).setFollow(1);
							adapter.updateData(attentionFollows);
							num=num+1;
						}
						tv_num.setText("现在您已经关注了"+num+"人");
						// The all-follow button is greyed when num equals 20 and active otherwise;
						// for example, unfollowing from 20 to 19 turns it on, and following back
						// to 20 greys it again.
						if (num == 20) {
							iv_all.setEnabled(false);
							iv_all.setImageResource(R.drawable.totalgzgray);
						}else {
							iv_all.setEnabled(true);
							iv_all.setImageResource(R.drawable.totalgz);
						}
					}else {
						// A non-zero errNo shows the unfollow-failure or follow-failure message
						// according to type.
						if (type.equals("0")) {
							error("取消关注失败");
						}else {
							error("关注失败");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		HttpTaskManager.getInstance().httpPost(getString(R.string.weibo4a_api), "follow", getString(R.string.appid), parameters, RequestType.SINGER, getString(R.string.secrectKey_weibo4a), listener);
	}

	//全部关注接口
	private void follows(String fuids) {
		Parameters parameters = new Parameters();
		parameters.add("uid", ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid());
		parameters.add("fuids", fuids);
		// The batch call always uses type "1", so it can only follow, never unfollow.
		parameters.add("type", "1");
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onStart() {
				rl_reading.setVisibility(View.VISIBLE);
			}

			@Override
			public void onException(Exception e) {
				rl_reading.setVisibility(View.GONE);
				error("全部关注失败");
			}

			@Override
			public void onComplete(String response) {
				try {
					rl_reading.setVisibility(View.GONE);
					JSONObject object = new JSONObject(response);
					String errNo = object.getString("errNo");
					if ("0".equals(errNo)) {
						// On success every unfollowed entry is marked followed locally, num
						// becomes the full list size, and the button is greyed because nothing is
						// left to follow.
						for (int i = 0;i < attentionFollows.size();i++) {
							if (attentionFollows.get(i).getFollow() == 0) {
								attentionFollows.get(i).setFollow(1);
							}
						}
						num=attentionFollows.size();
						adapter.updateData(attentionFollows);
						tv_num.setText("现在您已经关注了"+num+"人");
						iv_all.setEnabled(false);
						iv_all.setImageResource(R.drawable.totalgzgray);
					}else {
						error("全部关注失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		HttpTaskManager.getInstance().httpPost(getString(R.string.weibo4a_api), "follows", getString(R.string.appid), parameters, RequestType.SINGER, getString(R.string.secrectKey_weibo4a), listener);
	}

	/**
	 * Shows msg in the dialog_signin layout as a long, full-width toast placed 100 pixels below
	 * the top.
	 */
	private void error(String msg) {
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

	/**
	 * Positions passed back by the adapter are used directly as indexes into attentionFollows.
	 */
	RegFollowAdapter.RegFollowCallBack callBack = new RegFollowAdapter.RegFollowCallBack() {

		@Override
		public void peopleBack(int position) {
			// The profile address is built from the entry's uid and passed to Browser under the
			// "url" extra.
			String url = "http://t.example/u/"+attentionFollows.get(position).getUid();
			Intent intent = new Intent(RegFollow.this, Browser.class);
			intent.putExtra("url", url);
			startActivity(intent);
		}

		@Override
		public void attentionBack(int position) {
			// Toggles the entry: a flag of 1 sends an unfollow ("0"), any other value sends a
			// follow ("1").
			if (attentionFollows.get(position).getFollow() == 1) {
				follow(attentionFollows.get(position).getUid(), "0", position);
			}else {
				follow(attentionFollows.get(position).getUid(), "1", position);
			}
		}
	};
}

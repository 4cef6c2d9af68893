/*
 * Shows a list of topics fetched from the T_API service and hands the tapped one back to the
 * caller as an activity result. onCreate finds the views, sets up the adapter in bindEvent and
 * then requests up to num topics in initData. fillDatas turns the response into Topic entries and
 * refreshes TopicAdapter, which reads the topics field directly. A tap returns the topic's name
 * under topicName with RESULT_OK and closes the screen; the back button closes it with no result.
 */
package com.dranemex.web.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dranemex.web.R;
import com.dranemex.web.constant.PostUrl;
import com.dranemex.web.entity.Topic;
import com.dranemex.web.manager.HttpTaskManager;
import com.dranemex.web.net.Parameters;
import com.dranemex.web.net.RequestType;
import com.dranemex.web.net.ResponseListener;
import com.dranemex.web.ui.base.BaseActivity;
import com.dranemex.web.util.ActivityUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChoiceWeiboTopic extends BaseActivity implements View.OnClickListener {

	private TextView back;
	private TextView title;

	private PullToRefreshListView lv;
	private LayoutInflater inflater;
	private List<Topic> topics = new ArrayList<Topic>();
	private TopicAdapter mAdapter;
	/**
	 * Count of topics requested by initData, sent as a string parameter.
	 */
	private String num = "10";
	private String filter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_choice_topic);
		inflater = LayoutInflater.from(this);
		initUI();
		bindEvent();

		// Runs after bindEvent so mAdapter is set before fillDatas calls notifyDataSetChanged.
		initData();
	}

	private void initData() {
		Parameters params = new Parameters();
		params.add("num", num);
		HttpTaskManager.getInstance().httpPost(this, PostUrl.T_API,
				"getTopicForNameMobile", getString(R.string.appid), params,
				RequestType.SINGER, new ResponseListener() {

					@Override
					public void onStart() {

					}

					// Network failures are ignored here: no toast is shown and the list stays as
					// it was.
					@Override
					public void onException(Exception e) {

					}

					@Override
					public void onComplete(String responseObject) {
						try {
							JSONObject result = new JSONObject(responseObject);
							if (result.optInt("errNo") == 0) {
								fillDatas(result);
							} else {
								showToast(result.optString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	private void fillDatas(JSONObject jsonObj) {
		// A fresh list replaces the old one instead of appending; the adapter sees it because it
		// reads the topics field on every call.
		topics = new ArrayList<Topic>();
		JSONObject jsonResult = jsonObj.optJSONObject("result");
		// Each value under result is one topic object; only topic_id and name are read, and name
		// is wrapped in hashes, e.g. name "abc" becomes "#abc#".
		for (Iterator<String> iterator = jsonResult.keys(); iterator.hasNext();) {
			String key = iterator.next();
			JSONObject jsonObject = jsonResult.optJSONObject(key);
			String topic_id = jsonObject.optString("topic_id");
			StringBuilder name = new StringBuilder();
			name.append("#").append(jsonObject.optString("name")).append("#");
			Topic topic = new Topic(topic_id, name.toString());
			topics.add(topic);
		}
		mAdapter.notifyDataSetChanged();
	}

	private void initUI() {
		lv = (PullToRefreshListView) findViewById(R.id.contacts);
		back = (TextView) findViewById(R.id.tv_back);
		title = (TextView) findViewById(R.id.tv_topic_title);
	}

	private void bindEvent() {
		back.setOnClickListener(this);
		// Pull-to-refresh is turned off, so the list behaves as a plain list.
		lv.setMode(PullToRefreshBase.Mode.DISABLED);
		lv.getRefreshableView().setSelector(R.color.transparent);
		mAdapter = new TopicAdapter();
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The click position runs one ahead of the topics index, so position 1 returns
				// topics[0].
				Topic topic = topics.get(position - 1);
				Intent intent = new Intent();
				intent.putExtra("topicName", topic.getName());
				setResult(RESULT_OK, intent);
				finish();
			}
		});

	}

	/**
	 * Searches topics by text t, requesting the first page of up to 50 results, and feeds the
	 * reply through the same fillDatas, which replaces the current list.
	 */
	private void getTopicsBySearch(String t) {
		Parameters params = new Parameters();
		params.add("t", t);
		params.add("param", "1");
		params.add("nowpage", "1");
		params.add("pagecount", "50");

		HttpTaskManager.getInstance().httpPost(this, PostUrl.T_API,
				"getTopicsBySearch", getString(R.string.appid), params,
				RequestType.SINGER, new ResponseListener() {

					@Override
					public void onStart() {
						// Progress dialog shown while the search runs; both completion paths
						// dismiss it before anything else.
						dialog = ActivityUtils
								.alertProgress(ChoiceWeiboTopic.this);
					}

					@Override
					public void onException(Exception e) {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						showToast("网络异常");
					}

					@Override
					public void onComplete(String responseObject) {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						try {
							JSONObject result = new JSONObject(responseObject);
							int errNo = result.optInt("errNo");
							if (errNo == 0) {
								fillDatas(result);
							} else {
								showToast(result.optString("msg"));
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			// Hides the soft keyboard before closing the screen.
			hideSoftInput(v);
			finish();
			break;
		}

	}

	class ViewHolder {
		TextView tv;
	}

	private class TopicAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return topics.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than a Topic; getView reads topics directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			ViewHolder holder;
			// A new row is inflated and tagged with its holder only when no recycled view is
			// offered; a recycled row reuses its stored holder.
			if (convertView == null) {
				v = inflater.inflate(R.layout.list_only_text_item, null);
				holder = new ViewHolder();
				holder.tv = (TextView) v.findViewById(R.id.tv);
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ViewHolder) v.getTag();
			}

			Topic topic = topics.get(position);
			holder.tv.setText(topic.getName());
			return v;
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
}

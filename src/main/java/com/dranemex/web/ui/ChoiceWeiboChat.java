/*
 * Lets the user pick a contact to @-mention and hands it back to the calling screen through
 * setResult with a "contact" extra. On creation it loads the user's recent @ targets into the main
 * list. A keyboard search switches the main list to a username query. The "@其他好友" button opens a
 * full-height popup that lists followed users and loads more pages on pull-up. Both lists are
 * filled by the same getData callback, and the shared fields isOther, flag, postUrl and method
 * decide which endpoint is called, how the JSON is read and which list grows, so they must be set
 * before each getData call.
 */
package com.dranemex.web.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.constant.PostUrl;
import com.dranemex.web.entity.Contact;
import com.dranemex.web.manager.HttpTaskManager;
import com.dranemex.web.net.Parameters;
import com.dranemex.web.net.RequestType;
import com.dranemex.web.net.ResponseListener;
import com.dranemex.web.ui.base.BaseActivity;
import com.dranemex.web.util.ActivityUtils;
import com.dranemex.web.util.ImageUtils;
import com.dranemex.web.util.TimeUtil;
import com.dranemex.web.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 选择要@的联系人页面
public class ChoiceWeiboChat extends BaseActivity implements View.OnClickListener{
	/**
	 * Main list, backed by contacts: shows recent @ targets first and search results after a
	 * query.
	 */
	private PullToRefreshListView contactListView;
	private ContactAdapter adapter;
	/**
	 * Adapter for the popup list, backed by otherContacts.
	 */
	private ContactOtherAdapter contactOtherAdapter;
	
	/**
	 * Replaced as a whole by getAtForMobile and appended to by getData while isOther is false;
	 * ContactAdapter reads this field on every call, so each change must be followed by a notify
	 * on the adapter.
	 */
	private List<Contact> contacts = new ArrayList<Contact>();
	
	private LayoutInflater inflater;
	
	private EditText input;
	private ImageView cancel;
	private TextView title;//标题
	private TextView back;//返回
	private TextView home;
	private PopupWindow popup;
	private PostUrl postUrl;
	private String method;
	/**
	 * Sent to the server as the direction and also used by transJson to choose the JSON shape: 1
	 * reads "result" as an array, 2 reads "result.list". Only the value 2 is ever assigned here.
	 */
	private int flag = 2;
	private View popupView;
	private PullToRefreshListView other_contacts;
	private String filter;
	private int currentPage = 0;
	/**
	 * Followed users shown in the popup; getData appends each page here while isOther is true, and
	 * its last item supplies the paging cursor.
	 */
	private List<Contact> otherContacts = new ArrayList<Contact>();
	private TextView tv_at_other;
	private TextView tv_other_back;
	/**
	 * True while the popup list is active; routes getData results to otherContacts and picks which
	 * list initFriends reads.
	 */
	private boolean isOther = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_choice_weibo_chat);
		initContent();
		// initContent must run first because the response callback uses adapter and
		// contactListView.
		getAtForMobile();
	}
	
	// 获取我最近@的人
	private void getAtForMobile() {
		Parameters params = new Parameters();
		params.add("uid", ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid());
		HttpTaskManager.getInstance().httpGet(getString(R.string.weibo_oponapi), "getAtForMobile", params, RequestType.BOTH, new ResponseListener() {
			
			@Override
			public void onStart() {
				// 开始请求，显示加载对话框
				dialog = ActivityUtils.alertProgress(ChoiceWeiboChat.this);
			}
			
			@Override
			public void onException(Exception e) {
				// 请求出错，显示异常
				showNotification(getString(R.string.internet_exception));
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
			}
			
			@Override
			public void onComplete(String result) {
				//请求成功，返回json字符串
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
				try {
					JSONObject object = new JSONObject(result);
					int errorCode = object.optInt("errNo");
					// optInt returns 0 when "errNo" is missing, so a response without that key is
					// treated as success.
					if(errorCode == 0){
						// The field is reassigned rather than appended to, which works because the
						// adapter reads the field itself; pull-up is then turned off because this
						// list is not paged.
						contacts = transJsonAt(object);
						adapter.notifyDataSetChanged();
						contactListView.setMode(PullToRefreshBase.Mode.DISABLED);
					}else{
						showToast(object.optString("msg"));
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
		
	}
	
	/**
	 * Builds contacts holding only avatar, username and uid; any missing key becomes an empty
	 * string through optString.
	 */
	private List<Contact> transJsonAt(JSONObject object) {
		List<Contact> contacts = new ArrayList<Contact>();
		JSONArray array = object.optJSONArray("result");
		int num = array.length();
		for(int i=0;i<num;i++){
			JSONObject obj = array.optJSONObject(i);
			Contact contact = new Contact();
			contact.setAvatar(obj.optString("avatar"));
			contact.setUsername(obj.optString("username"));
			contact.setUid(obj.optString("uid"));
			
			contacts.add(contact);
		}
		return contacts;
	}
	/**
	 * Posts to the current postUrl and method and appends the parsed page to whichever list
	 * isOther selects. direction is sent as "flag".
	 */
	private void getData(final int direction){
		ResponseListener listener = new ResponseListener() {
			
			@Override
			public void onStart() {
				// 开始请求，显示加载对话框
				dialog = ActivityUtils.alertProgress(ChoiceWeiboChat.this);
			}
			
			@Override
			public void onException(Exception e) {
				// 请求出错，显示异常
				e.printStackTrace();
				showNotification(getString(R.string.internet_exception));
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
			}
			
			@Override
			public void onComplete(String result) {
				//请求成功，返回json字符串
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
				try {
					JSONObject object = new JSONObject(result);
					int errorCode = object.optInt("errNo");
					if(errorCode == 0){
						List<Contact> newcontacts = transJson(object);
						// Pages accumulate by appending; the search action clears contacts
						// beforehand so that a new query starts from an empty list.
						if(isOther){
							otherContacts.addAll(newcontacts);
						}else{
							contacts.addAll(newcontacts);
							// Turns pull-up paging back on, because getAtForMobile disables it.
							contactListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
						}
						if(isOther){
							contactOtherAdapter.notifyDataSetInvalidated();
						}else{
							adapter.notifyDataSetChanged();
						}
						
					}else{
						// The error toast is suppressed once otherContacts holds entries,
						// whichever list made the request.
						if(otherContacts == null || otherContacts.size() <=0 ){
							showToast(object.optString("msg"));
						}
						
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		};
		Parameters params = new Parameters();
		String uid = ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid();
		params.add("currentuid", uid);
		params.add("zuid", uid);
		params.add("username", filter);
		params.add("num", 10);
		// Paging cursor: since_time is the create_time of the last entry of the list being paged
		// (the popup's while isOther, else the main list's), so for a last item with create_time
		// 1500 the server receives "1500"; with no entries it starts from TimeUtil's current time.
		List<Contact> paged = isOther ? otherContacts : contacts;
		if(paged.size()>0){
			String create_time = paged.get(paged.size()-1).getCreate_time()+"";
			params.add("since_time", create_time);
		}else{
			params.add("since_time", TimeUtil.getCurrentTime());
		}
		params.add("flag", direction);
		params.add("count", 1);
		params.add("to_uid", 0);
		HttpTaskManager.getInstance().httpPost(this, postUrl, method, getString(R.string.appid), params, RequestType.BOTH, listener);
	}
	
	
	/**
	 * Same row mapping as transJsonAt plus profile fields; missing numbers become 0 through optInt
	 * or optLong, and missing strings become empty.
	 */
	private List<Contact> transJson(JSONObject object) {
		List<Contact> contacts = new ArrayList<Contact>();
		JSONArray array = null;
		if(flag == 1){
			 array = object.optJSONArray("result");
		}else if(flag == 2){
			 array = object.optJSONObject("result").optJSONArray("list");
		}
		
		int num = array.length();
		for(int i=0;i<num;i++){
			JSONObject obj = array.optJSONObject(i);
			Contact contact = new Contact();
			contact.setAvatar(obj.optString("avatar"));
			contact.setCity(obj.optString("city"));
			// create_time is the value getData later sends as since_time for the next page.
			contact.setCreate_time(obj.optLong("create_time"));
			contact.setFansnum(obj.optInt("fansnum"));
			contact.setFriendnum(obj.optInt("friendnum"));
			contact.setIdolnum(obj.optInt("idolnum"));
			contact.setIs_fans(obj.optString("is_fans"));
			contact.setIs_friend(obj.optString("is_friend"));
			contact.setIs_idol(obj.optString("is_idol"));
			contact.setProvince(obj.optString("province"));
			contact.setSpecialty(obj.optString("specialty"));
			contact.setStar(obj.optString("star"));
			contact.setUsername(obj.optString("username"));
			contact.setUid(obj.optString("uid"));
			contact.setWeibonum(obj.optInt("weibonum"));
			
			contacts.add(contact);
		}
		return contacts;
	}

	/**
	 * Builds a paging request for the active list. An empty list starts at
	 * System.currentTimeMillis with to_uid 0. Direction 1 anchors on the first item and direction
	 * 2 on the last, so with a last item of create_time 500 and uid "7", direction 2 sends
	 * since_time 500 and to_uid "7".
	 */
	private Parameters initFriends(int direction,int count) {
		Parameters params = new Parameters();
		params.add("currentuid", ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid());
		params.add("uid", ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid());
		params.add("zuid", ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid());
		if(isOther){
			if(otherContacts.size() == 0){
				params.add("since_time", System.currentTimeMillis());
				params.add("to_uid", 0);
			}
		}else{
			if(contacts.size() == 0){
				params.add("since_time", System.currentTimeMillis());
				params.add("to_uid", 0);
			}
		}
		
		if(direction == 1){
			if(isOther){
				if(otherContacts.size() > 0 ){
					params.add("since_time", otherContacts.get(0).getCreate_time());
					params.add("to_uid", otherContacts.get(0).getUid());
				}
			}else{
				if(contacts.size() > 0){
					params.add("since_time", contacts.get(0).getCreate_time());
					params.add("to_uid", contacts.get(0).getUid());
				}
			}
			
		}else if(direction == 2){
			if(isOther){
				if(otherContacts.size() > 0){
					params.add("since_time", otherContacts.get(otherContacts.size()-1).getCreate_time());
					params.add("to_uid", otherContacts.get(otherContacts.size()-1).getUid());
				}
			}else{
				if(contacts.size() > 0){
					params.add("since_time", contacts.get(contacts.size()-1).getCreate_time());
					params.add("to_uid", contacts.get(contacts.size()-1).getUid());
				}
			}
			
		}
		
		// Here num is sent as the string "10", whereas getData sends it as an int.
		params.add("num", "10");
		params.add("flag", direction);
		params.add("count", count);
		return params;
	}

	/**
	 * Finds the views, builds both adapters and the popup content, and wires every listener;
	 * nothing can issue a request before this runs.
	 */
	private void initContent() {
		inflater = LayoutInflater.from(this);
		input = (EditText) findViewById(R.id.filter);
		input.setHint("请输入用户名称");
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Fires on the keyboard search action, or on Enter when a KeyEvent is delivered;
				// event is null for plain IME actions, hence the check.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					String filter = input.getText().toString().trim();
					// A blank query goes back to the recent @ list instead of searching.
					if(TextUtils.isEmpty(filter)){
						getAtForMobile();
					}else{
						ChoiceWeiboChat.this.filter = input.getText().toString();
						// The list is cleared before getData, so the appended results replace the
						// old list instead of mixing with it.
						contacts.clear();
						isOther = false;
						method = "getUserByConditionForMobile";
						postUrl = PostUrl.PASSPORT_API;
						getData(flag);
					}
					handled = true;
				}
				return handled;
			}
		});
		cancel = (ImageView) findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
		contactListView = (PullToRefreshListView) findViewById(R.id.contacts);
		
		adapter = new ContactAdapter();
		
		// Starts in pull-up mode; getAtForMobile switches it to DISABLED once the recent list
		// arrives.
		contactListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		contactListView.setAdapter(adapter);
		contactListView.getRefreshableView().setSelector(R.color.gray_light);
		// 下拉刷新和上拉加载
		contactListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshView) {
				// doInBackground only calls getData, and onPostExecute then stamps the
				// last-updated label and ends the pull-up spinner.
				new AsyncTask<Void, Integer, String>() {

					@Override
					protected void onPostExecute(String result) {
						pullToRefreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								Utils.getFormatDateTime(ChoiceWeiboChat.this));
						contactListView.onRefreshComplete();
					}

					@Override
					protected String doInBackground(Void... params) {
						try {
							getData(flag);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					protected void onPreExecute() {
						if(flag == 1){
							// currentPage advances only when flag is 1.
							currentPage++;
						}
					}
				}.execute();
			}
		});
		
		contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// PullToRefreshListView puts its loading header at position 0, so adapter index =
				// position - 1; tapping the second row gives position 2 and contacts.get(1).
				intent.putExtra("contact", contacts.get(position-1));
				// The caller reads the chosen Contact from the "contact" extra; Contact must be
				// Serializable for this extra.
				ChoiceWeiboChat.this.setResult(RESULT_OK,intent);//-1表示执行成功
				finish();
			}
		});
		
		
		
		title = (TextView) findViewById(R.id.tv_chat_title);
		back = (TextView) findViewById(R.id.tv_back);
		back.setOnClickListener(this);
		tv_at_other = (TextView) findViewById(R.id.tv_at_other);
		tv_at_other.setText("@其他好友");
		tv_at_other.setOnClickListener(this);
		
		// Popup content is inflated once here and reused by every showPop call.
		popupView = LayoutInflater.from(this).inflate(R.layout.at_other_friend, null);
		other_contacts = (PullToRefreshListView) popupView.findViewById(R.id.other_contacts);
		tv_other_back = (TextView) popupView.findViewById(R.id.tv_other_back);
		tv_other_back.setOnClickListener(this);
		
		contactOtherAdapter = new ContactOtherAdapter();
		other_contacts.setAdapter(contactOtherAdapter);
		
		
		other_contacts.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		other_contacts.getRefreshableView().setSelector(R.color.gray_light);
		// 下拉刷新和上拉加载
		other_contacts.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// (false, true) selects only the end, pull-up, loading layout, so these labels
				// apply to loading more and not to pull-down.
				ILoadingLayout endLabels = other_contacts.getLoadingLayoutProxy(false, true);
				endLabels.setPullLabel("上拉加载");
				endLabels.setRefreshingLabel("正在加载...");
				endLabels.setReleaseLabel("放开加载...");
				endLabels.setLoadingDrawable(getResources().getDrawable(R.drawable.default_ptr_flip));
				new AsyncTask<Void, Integer, String>() {

					@Override
					protected void onPostExecute(String result) {
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								Utils.getFormatDateTime(ChoiceWeiboChat.this));
						other_contacts.onRefreshComplete();
					}

					@Override
					protected String doInBackground(Void... params) {
						try {
							getData(flag);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					protected void onPreExecute() {
						if(flag == 1){
							currentPage++;
						}
					}
				}.execute();
			}
		});
		
		other_contacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// Same header offset as the main list, but indexing otherContacts.
				intent.putExtra("contact", otherContacts.get(position-1));
				ChoiceWeiboChat.this.setResult(RESULT_OK,intent);//-1表示执行成功
				finish();
			}
		});
		
	}


	@Override
	public void onClick(View view) {
		// Dispatches by comparing the clicked view's identity with the stored fields.
		if(view == back){
			hideSoftInput(view);
			finish();
		}else if(view == cancel){
			// Hides the cancel icon and drops focus and the keyboard; the typed text stays.
			cancel.setVisibility(View.GONE);
			input.clearFocus();
			hideSoftInput(view);
		}else if(view == tv_at_other){
			// isOther, postUrl and method must all be set before getData, because its callback and
			// parameters read them when the request is made.
			isOther = true;
			hideSoftInput(view);
			flag = 2;
			postUrl = PostUrl.T_API;
			method = "getFollowingListForMobile";
			getData(flag);
			// popupView is the popup content and view is the clicked anchor.
			showPop(popupView,view);
		}else if(view == tv_other_back){
			// Resetting isOther sends later getData results back to the main list.
			isOther = false;
			if(popup != null && popup.isShowing()){
				popup.dismiss();
			}
		}
	}
	
	/**
	 * Sizes the popup to full screen width and to the height below the status bar. For example,
	 * with a display height of 1920 and rect.top at 75, the popup is 1845 tall and placed at y 75.
	 * A new PopupWindow replaces the popup field on each call.
	 */
	private void showPop(View contentView,View anchor){
		Rect rect = new Rect();
		// 取得状态栏高度
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

		// 显示弹出窗口
		popup = new PopupWindow(contentView,getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight() - rect.top);
		// 设置背景
		popup.setBackgroundDrawable(new BitmapDrawable());
		// A focusable PopupWindow with a non-null background is dismissed by the back key or an
		// outside touch, which is why an empty BitmapDrawable is set.
		popup.setFocusable(true);
		popup.showAtLocation(anchor,Gravity.TOP,0,rect.top);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
		// Brings isOther back in line with the popup's visibility after the screen returns to the
		// foreground.
		if(popup != null){
			if(popup.isShowing()){
				isOther = true;
			}else{
				isOther = false;
			}
		}
		
	}
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	//加载图片
	public static void setPhoto(String url,ImageView imageView){
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.cacheInMemory(true);
		builder.cacheOnDisc(true);
		builder.bitmapConfig(Bitmap.Config.ARGB_8888);
		builder.showImageForEmptyUri(R.drawable.avatar_small);
		builder.showImageOnFail(R.drawable.avatar_small);
		DisplayImageOptions imageOptions = builder.build();
		ImageLoader.getInstance().displayImage(url,imageView,imageOptions,new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if(loadedImage != null){
					Bitmap bmp = ImageUtils.corner(loadedImage, loadedImage.getHeight()/10);
					((ImageView)view).setImageBitmap(bmp);
				}
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
		});
	}


	/**
	 * Rows for the main list; reads the contacts field live, and the item id is just the position.
	 */
	class ContactAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			if(convertView == null){
				convertView = inflater.inflate(R.layout.chat_contact_item, null);
				ImageView photo = (ImageView) convertView.findViewById(R.id.photo);
				TextView name = (TextView) convertView.findViewById(R.id.name);
				holder = new Holder();
				holder.photo = photo;
				holder.name = name;
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			Contact contact = contacts.get(position);
			// The default photo goes in first so that a recycled row does not show the previous
			// contact's avatar while the new one loads.
			holder.photo.setImageBitmap(ImageUtils.defaultPhoto(ChoiceWeiboChat.this));//加载默认图像
			setPhoto(contact.getAvatar(),holder.photo);
			holder.name.setText(contact.getUsername());
			holder.name.setTextSize(15);
			return convertView;
		}
		
		 class Holder{
			 ImageView photo;
			 TextView name;
		}
	}
	
	/**
	 * Rows for the popup list, with a star rating and a description line in addition to the photo
	 * and name.
	 */
	class ContactOtherAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return otherContacts.size();
		}

		@Override
		public Object getItem(int position) {
			return otherContacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			if(convertView == null){
				convertView = inflater.inflate(R.layout.chat_other_contact_item, null);
				ImageView photo = (ImageView) convertView.findViewById(R.id.photo);
				TextView name = (TextView) convertView.findViewById(R.id.name);
				TextView desc = (TextView) convertView.findViewById(R.id.desc);
				TextView img = (TextView) convertView.findViewById(R.id.img);
				holder = new Holder();
				holder.photo = photo;
				holder.name = name;
				holder.desc = desc;
				holder.img = img;
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			Contact contact = otherContacts.get(position);
			holder.photo.setImageBitmap(ImageUtils.defaultPhoto(ChoiceWeiboChat.this));//加载默认图像
			setPhoto(contact.getAvatar(),holder.photo);
			holder.name.setText(contact.getUsername());
			// The star markup is rendered with imageGetter, so its img sources are resolved to
			// local asset images.
			holder.img.setText(Html.fromHtml(translation(contact.getStar()),imageGetter,null));
			holder.desc.setText(Html.fromHtml(contact.toDesc()));
			holder.name.setTextSize(15);
			holder.desc.setTextSize(14);
			return convertView;
		}
		
		 class Holder{
			 ImageView photo;
			 TextView name;
			 TextView desc;
			 TextView img;
		}
	}
	
	// 星级图片改用本地资源
	protected Html.ImageGetter imageGetter = new Html.ImageGetter() {
		
		@Override
		public Drawable getDrawable(String source) {
			Drawable drawable = null;
			
			try {
				if(source.equals("http://passport.example/img/searchimg/dj_star2.gif")){
					 drawable = Drawable.createFromStream(getAssets()  
					            .open("resource/star/star2.png"), null);  
				}else if(source.equals("http://passport.example/img/searchimg/dj_star1.gif")){
					drawable = Drawable.createFromStream(getAssets()  
				            .open("resource/star/star1.png"), null);  
				}else if(source.equals("http://passport.example/img/searchimg/dj_star3.gif")){
					drawable = Drawable.createFromStream(getAssets()  
				            .open("resource/star/star2.png"), null);  
				}else if(source.equals("http://passport.example/img/searchimg/dj_star4.gif")){
					drawable = Drawable.createFromStream(getAssets()  
				            .open("resource/star/star4.png"), null);  
				}else{
					 drawable = Drawable.createFromStream(getAssets()  
					            .open("resource/star/gray_star_one.png"), null);  
				}
				 
			} catch (Exception e) {  
			   e.printStackTrace();  
			}  
			if(drawable != null){
				// Html needs bounds set on the drawable to lay it out, so each star is drawn as a
				// 12 dp square converted to pixels.
				drawable.setBounds(0, 0,Utils.dip2px(ChoiceWeiboChat.this, 12), Utils.dip2px(ChoiceWeiboChat.this, 12));
			}
			return drawable;
		}
	};
	
	
	
}

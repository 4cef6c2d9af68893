/*
 * Builds and publishes a blog post whose body alternates text fields and picked images.
 * contentViews and blogInfos are parallel lists: index 0 is the bare first EditText, and every
 * later entry is an inflated row holding an image plus the text that follows it; each insert or
 * delete is mirrored in both lists, and upDateLayout redraws ll_content from contentViews. Picked
 * images are decoded in background LoadImageTasks, and once all finish, rows without a bitmap are
 * pruned. Sending validates the form, uploads images one by one through chained upLoadImage calls,
 * then mobileaddblog posts the joined text and image tags.
 */
package com.dranemex.web.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.constant.ActivityRequestCode;
import com.dranemex.web.constant.PostUrl;
import com.dranemex.web.entity.BlogInfo;
import com.dranemex.web.entity.Classify;
import com.dranemex.web.entity.Expressions;
import com.dranemex.web.entity.Profession;
import com.dranemex.web.manager.HttpTaskManager;
import com.dranemex.web.net.Parameters;
import com.dranemex.web.net.RequestType;
import com.dranemex.web.net.ResponseListener;
import com.dranemex.web.ui.base.BaseActivity;
import com.dranemex.web.util.ActivityUtils;
import com.dranemex.web.util.Dialogs;
import com.dranemex.web.util.DipPx;
import com.dranemex.web.util.ImageLoaderUtil;
import com.dranemex.web.view.ScaleImageView;
import com.zhy.imageloader.BlogAdapter;
import com.zhy.imageloader.BlogPhotoAlbum;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishBlog extends BaseActivity implements View.OnClickListener{
	private LinearLayout ll_ht,ll_ys,ll_zj,ll_content,ll_at;
	private Button bt_ys,bt_face,bt_pic,bt_send;
	private EditText et_first,et_blog_title;
	private TextView bt_back,tv_blog_kind,tv_blog_zy;
	
	private LinearLayout ll_camera,ll_pic,ll_keyboard,ll_face,ll_toolbar;
	private LinearLayout ll_comment_emotion;
	
	private ArrayList<Classify> mClassifies = new ArrayList<Classify>();
	/**
	 * Empty until a category is chosen; sendBlog refuses to send while it is empty, and the picker
	 * uses it to preselect the matching Classify.
	 */
	private String classid = "";
	
	private ArrayList<Profession> mProfessions = new ArrayList<Profession>();
	/**
	 * Empty until a profession is chosen; checked by sendBlog and compared with each Profession id
	 * to preselect the picker row.
	 */
	private String professid = "";
	
	private ArrayList<String> privateStrings = new ArrayList<String>();
	/**
	 * Index of the chosen privacy option as a string, starting at "0" (the first entry of
	 * privateStrings); sent as "friend" and parsed back to an int to preselect the picker.
	 */
	private String friendid = "0";
	
	/**
	 * When true as a category result arrives, the category list is fetched again and the returned
	 * index is applied to the fresh list; onActivityResult then clears it.
	 */
	public static boolean isAdd = false;
	
	private Context mContext;
	/**
	 * Parallel to contentViews: entry i holds row i's local image path, uploaded image tag and
	 * text; entry 0 never has an image.
	 */
	private List<BlogInfo>  blogInfos;
	
	private ScrollView scrollview;
	private View footer;
	private LayoutInflater mInflater;
	//表情
	private ViewPager viewPager;
	private ArrayList<GridView> grids;
	private ImageView page0, page1;
	private int[] expressionImages;
	private String[] expressionImageNames;
	private int[] expressionImages1;
	private String[] expressionImageNames1;
	private GridView gridView1;
	private GridView gridView2;
	
	private String title;
	private String message = "";
	private Dialog pb,pb1;
	/**
	 * Runs on the UI thread. What 1 comes from each finished LoadImageTask, what 2 is a low-memory
	 * warning posted from background decoding, and what 3 is ignored.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what==1) {
				// Every task removes itself from taskCollection before posting 1, so only the last
				// task of a batch sees an empty set, and pruning runs once per batch. After ImageGC
				// (the screen is left) ll_content is null and there is nothing to prune.
				if (ll_content!=null&&(taskCollection==null||taskCollection.size()==0)) {
					checkOutLayout();
				}
			}else if (msg.what==2) {
				showToast("手机内存不够用，无法再加图片");
			}else if (msg.what==3) {
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 System.gc();
         System.runFinalization();
		imageLoaderUtil = ImageLoaderUtil.getInstance();
		// taskCollection is static, so each new instance of the activity replaces the set left by
		// an earlier one.
		taskCollection = new HashSet<LoadImageTask>();
		setContentView(R.layout.activity_publish_blog);
		// The application context is used for emoticon ImageSpans and the emoticon grid adapters.
		mContext = ApplicationEx.getInstance().getApplicationContext();
		ApplicationEx.getInstance().addActivity(this);
		initUI();
		bindData();
		bindEvent();
	}
	
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		// Bitmaps are recycled before the activity is torn down.
		ImageGC();
		super.onDestroy();
	}
	
	private ImageLoaderUtil imageLoaderUtil;
	/**
	 * Set in addPic to half of the screen width minus DipPx.dip2px(this, 60); LoadImageTask also
	 * uses it as the decode target width, so it must be set before a task runs.
	 */
	private int imageWidth;
	
	private void initUI(){
		// Seeds both parallel lists with entry 0, et_first and an empty BlogInfo, so their indices
		// line up before any image is added.
		contentViews = new LinkedList<View>();
		blogInfos = new ArrayList<BlogInfo>();
		
		scrollview = (ScrollView) findViewById(R.id.scrollview);
		ll_content = (LinearLayout) findViewById(R.id.ll_content);
		et_blog_title = (EditText) findViewById(R.id.et_blog_title);
		tv_blog_kind = (TextView) findViewById(R.id.tv_blog_kind);
		tv_blog_zy = (TextView) findViewById(R.id.tv_blog_zy);
		et_first = (EditText) findViewById(R.id.et_first);
		contentViews.add(et_first);
		blogInfos.add(new BlogInfo());
		ll_toolbar = (LinearLayout) findViewById(R.id.ll_toolbar);
		// pb is the upload and publish progress dialog, created without being shown.
		pb = ActivityUtils.alertProgressNoShow(PublishBlog.this);
		pb1 = ActivityUtils.alertProgressShow(PublishBlog.this);
		mInflater = LayoutInflater.from(PublishBlog.this);
		// initFooter must run first because the emoticon ViewPager and page dots are found inside
		// the footer.
		initFooter();
		initEmotionViewPager();
	}
	
	private void initFooter(){
		footer = mInflater.inflate(R.layout.activity_posting_footer, null);
		ll_toolbar.addView(footer);
		bt_back = (TextView) footer.findViewById(R.id.bt_back);
		ll_camera = (LinearLayout) footer.findViewById(R.id.ll_camera);
		ll_pic = (LinearLayout) footer.findViewById(R.id.ll_pic);
		bt_pic = (Button) footer.findViewById(R.id.bt_pic);
		ll_keyboard = (LinearLayout) footer.findViewById(R.id.ll_keyboard);
		ll_face = (LinearLayout) footer.findViewById(R.id.ll_face);
		bt_face = (Button) footer.findViewById(R.id.bt_face);
		ll_at = (LinearLayout) footer.findViewById(R.id.ll_at);
		ll_ht = (LinearLayout) footer.findViewById(R.id.ll_ht);
		ll_zj = (LinearLayout) footer.findViewById(R.id.ll_zj);
		ll_ys = (LinearLayout) footer.findViewById(R.id.ll_ys);
		bt_ys = (Button) footer.findViewById(R.id.bt_ys);
		bt_send = (Button) footer.findViewById(R.id.bt_send);
		
		viewPager = (ViewPager) footer.findViewById(R.id.viewpager);
		page0 = (ImageView) footer.findViewById(R.id.page0_select);
		page1 = (ImageView) footer.findViewById(R.id.page1_select);
		ll_comment_emotion = (LinearLayout) footer.findViewById(R.id.ll_comment_emotion);
		
		// Of the shared toolbar, only the picture, emoticon and privacy entries stay visible.
		ll_camera.setVisibility(View.GONE);
		ll_pic.setVisibility(View.VISIBLE);
		ll_keyboard.setVisibility(View.GONE);
		ll_face.setVisibility(View.VISIBLE);
		ll_at.setVisibility(View.GONE);
		ll_ht.setVisibility(View.GONE);
		ll_zj.setVisibility(View.GONE);
		ll_ys.setVisibility(View.VISIBLE);
		
		bt_back.setOnClickListener(this);
		bt_pic.setOnClickListener(this);
		bt_face.setOnClickListener(this);
		bt_ys.setOnClickListener(this);
		bt_send.setOnClickListener(this);
	}
	
	/**
	 * Order matters: the index the picker returns becomes friendid, so the positions 0, 1 and 2
	 * are the values sent.
	 */
	private void bindData(){
		privateStrings.add("全站用户可见");
		privateStrings.add("仅好友可见");
		privateStrings.add("仅自己可见");
	}
	
	private void bindEvent(){
		
		// Touching the title closes the emoticon panel and opens the keyboard; returning false
		// lets the EditText still take focus and place the cursor.
		et_blog_title.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ll_comment_emotion.setVisibility(View.GONE);
				//点击弹出键盘
				showSoftInput(et_blog_title);
				return false;
			}
		});
		et_blog_title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// While the title has focus, the picture and emoticon buttons are hidden, so
				// pictures are added only from the body fields.
				if (hasFocus) {
					ll_pic.setVisibility(View.INVISIBLE);
					ll_face.setVisibility(View.INVISIBLE);
				}else {
					ll_pic.setVisibility(View.VISIBLE);
					ll_face.setVisibility(View.VISIBLE);
				}
			}
		});
		// Body fields behave like the title on touch: the emoticon panel closes and the keyboard
		// opens.
		et_first.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ll_comment_emotion.setVisibility(View.GONE);
				//点击弹出键盘
				showSoftInput(et_blog_title);
				return false;
			}
		});
		tv_blog_zy.setOnClickListener(this);
		tv_blog_kind.setOnClickListener(this);
	}
	
	/**
	 * 正在加载图片的任务
	 */
	private static Set<LoadImageTask> taskCollection;
	
	
	/**
	 * Splits the focused body field at its cursor. The head stays in place, re-rendered with
	 * emoticon spans, and the tail is kept in nextText. A new row is placed right after the
	 * focused one. The tail goes into the new row only for the last image of the batch. Example:
	 * field 0 holds "hello world" with the cursor at 5 and images A and B are picked. A leaves
	 * "hello" and goes at index 1, then takes focus. B goes after A and gets " world". Result:
	 * hello [A] [B] world.
	 */
	private void insertPicToIndex(String item,int index){
		EditText preEditText = null;
		int focusIndex = contentViews.size()-1;
		
		// Entry 0 is the EditText itself; later entries are rows whose text field has the id
		// et_text. With no focused field, both end at the last one.
		for (int j = 0; j < contentViews.size(); j++) {
			if (j==0) {
				preEditText = (EditText) contentViews.get(j);
			}else {
				View view= contentViews.get(j);
				preEditText = (EditText) view.findViewById(R.id.et_text);
			}
			if (preEditText.isFocused()) {
				focusIndex = j;
				break;
			}
		}
		
		// 获取光标的位置
		int selectionEnd = preEditText.getSelectionStart();
		String text = preEditText.getText().toString();
		
		
		// An empty field leaves nextText as it was, which is why changePic resets it before each
		// album visit.
		if (text!=null&&!"".equals(text)) {
			preEditText.setText(handler(text.substring(0, selectionEnd)));
			nextText =  text.substring(selectionEnd);
		}
		
		// Both branches place the new BlogInfo and row at focusIndex+1; appending when the focused
		// row is last lands at the same index.
		if (focusIndex == contentViews.size()-1) {
			BlogInfo blogInfo = new BlogInfo();
			blogInfo.setPath(item);
			blogInfos.add(blogInfo);
			addPic(item,-1);
		}else {
			BlogInfo blogInfo = new BlogInfo();
			blogInfo.setPath(item);
			blogInfos.add(focusIndex+1,blogInfo);
			addPic(item,focusIndex+1);
		}
		
		// The new row is always at focusIndex+1, because addPic inserted it there.
		View view1=contentViews.get(focusIndex+1);
		EditText insertEt =  (EditText) view1.findViewById(R.id.et_text);
		if (index==BlogAdapter.mSelectedImage.size()-1) {
			insertEt.setText(handler(nextText));
		}
		upDateLayout();
		// Focus moves to the new row, so the next image of the same batch is inserted after it.
		insertEt.requestFocus();
	}
	
	/**
	 * Inflates an image row and sizes its view before any pixels load. With inJustDecodeBounds
	 * only outWidth and outHeight are read. The view is imageWidth wide, and its height is scaled
	 * by the same ratio: for imageWidth 300 and a 1200x900 photo, the ratio is 0.25 and the height
	 * is 225. Decoding then starts in a LoadImageTask. The row goes at insertIndex, or at the end
	 * for -1. The caller adds the matching BlogInfo at the same position.
	 */
	private void addPic(final String item,int insertIndex){
		final View view = mInflater.inflate(R.layout.listview_item_public_blog, null);
		final ScaleImageView scaleImageView =(ScaleImageView) view.findViewById(R.id.image);
		scaleImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		ImageButton ib_del = (ImageButton) view.findViewById(R.id.ib_del);
		
		BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds = true; 
 	    BitmapFactory.decodeFile(item, options);
		imageWidth = ApplicationEx.getInstance().getAppInfo().getDevice().getScreenWidth() - DipPx.dip2px(this, 60.0F);
		imageWidth = imageWidth/2;
		float ratio = (float) imageWidth / options.outWidth;
		int height = (int) (options.outHeight * ratio);
	    scaleImageView.setImageHeight(height);
	    scaleImageView.setImageWidth(imageWidth);
		
		LoadImageTask task = new LoadImageTask(scaleImageView);
		taskCollection.add(task);
		task.execute(item);
		
		ib_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row's position is looked up at click time, because earlier inserts or
				// deletes may have shifted it.
				int index  = contentViews.indexOf(view);
				View view2 = contentViews.get(index);
				EditText et_text = (EditText) view2.findViewById(R.id.et_text);
				
				EditText preEditText;
				// The previous entry is the bare first EditText only when it is index 0; otherwise
				// its text lives in that row's et_text.
				if ((index-1) == 0) {
					preEditText = (EditText) contentViews.get((index-1));
				}else {
					View view= contentViews.get(index-1);
					preEditText = (EditText) view.findViewById(R.id.et_text);
				}
				// The deleted row's text is joined onto the preceding field, so removing an image
				// merges the text around it. handler restores emoticon images lost by toString.
				preEditText.setText(handler(preEditText.getText().toString()+et_text.getText().toString()));
				
				ScaleImageView scaleImageView =(ScaleImageView) contentViews.get(index).findViewById(R.id.image);
				scaleImageView.recycle();
				System.gc();
				// Removing the same index from both lists keeps them parallel.
				contentViews.remove(index);
				blogInfos.remove(index);
				upDateLayout();
			}
		});
		
		EditText et_text = (EditText) view.findViewById(R.id.et_text);
		// The row's text field has no background.
		et_text.setBackgroundDrawable(null);
		
		et_text.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ll_comment_emotion.setVisibility(View.GONE);
				//点击弹出键盘
				showSoftInput(et_blog_title);
				return false;
			}
		});
		
		if (insertIndex==-1) {
			contentViews.add(view);
		}else {
			contentViews.add(insertIndex,view);
		}
		upDateLayout();
	}
	
	private LinkedList<View> contentViews;
	
	/**
	 * Rebuilds ll_content from scratch, so the screen order always equals contentViews order. When
	 * an 11th entry (i == 10, that is ten images) exists, a one-time warning toast appears, since
	 * showTooManyTip is then cleared for the rest of the activity.
	 */
	private void upDateLayout(){
		ll_content.removeAllViews();
		for (int i = 0; i < contentViews.size(); i++) {
			View view = contentViews.get(i);
			ll_content.addView(view);
			if (showTooManyTip&&i==10) {
				showToast("提示：图片太多不容易发布成功");
				showTooManyTip = false;
			}
		}
	}
	
	
	
	/**
	 * Called once a batch of decodes finishes. Image rows whose ScaleImageView has no bitmap,
	 * because decoding was skipped for memory or failed, are set aside; the others are shown
	 * again. Entry 0 is always kept.
	 */
	private void checkOutLayout(){
		ll_content.removeAllViews();
		ArrayList<View> outView = new ArrayList<View>();
		for (int i = 0; i < contentViews.size(); i++) {
			View view = contentViews.get(i);
			if (i>0) {
				ScaleImageView scaleImageView =(ScaleImageView) view.findViewById(R.id.image);
				Bitmap bitmap = scaleImageView.getBitmap();
				if (bitmap==null) {
					outView.add(view);
				}else {
					ll_content.addView(view);
				}
			}else {
				ll_content.addView(view);
			}
		}
		
		removeOutView(outView);
	}
	
	/**
	 * Removes each collected row the same way the delete button does, merging its text upward. The
	 * index is looked up anew on each pass because earlier removals shift positions, and a row no
	 * longer present (index -1) is skipped.
	 */
	private void removeOutView(ArrayList<View> views){
		for (int i = 0; i < views.size(); i++) {
			int index  = contentViews.indexOf(views.get(i));
			if (index>=0) {
				View view2 = contentViews.get(index);
				EditText et_text = (EditText) view2.findViewById(R.id.et_text);
				
				EditText preEditText;
				if ((index-1) == 0) {
					preEditText = (EditText) contentViews.get((index-1));
				}else {
					preEditText = (EditText) contentViews.get(index-1).findViewById(R.id.et_text);
				}
				preEditText.setText(handler(preEditText.getText().toString()+et_text.getText().toString()));
				
				ScaleImageView scaleImageView =(ScaleImageView) contentViews.get(index).findViewById(R.id.image);
				scaleImageView.recycle();
				System.gc();
				contentViews.remove(index);
				blogInfos.remove(index);
			}
		}
		upDateLayout();
	}
	
	
	
	boolean showTooManyTip = true;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			hideSoftInput(v);
			cancel();
			break;
		case R.id.bt_send:
			sendBlog();
			break;
		case R.id.bt_pic:
			changePic();
			break;
		case R.id.bt_face:
			showOrCloseEmotion();
			break;
			//隐私
		case R.id.bt_ys:
			Intent yints = new Intent(PublishBlog.this,PublishListView.class);
			yints.putExtra("flag", 23);
			yints.putStringArrayListExtra("item", privateStrings);
			// The picker gets the current privacy choice as its selected row, or -1 when none is
			// set.
			if ("".equals(friendid)) {
				yints.putExtra("selectItem", -1);
			}else {
				yints.putExtra("selectItem", Integer.parseInt(friendid));
			}
			PublishBlog.this.startActivityForResult(yints,ActivityRequestCode.REQUEST_BLOG_PRIVATE);
			break;
		case R.id.tv_blog_kind:
			//博客版块
			getBlogHomeclass(-1);
			break;
		case R.id.tv_blog_zy:
			//专业分类
			openProfess();
			break;
		}
	}
	
	/**
	 * Validates the title, category, profession and privacy choice in that order, stopping at the
	 * first that is missing.
	 */
	private void sendBlog(){
		title = et_blog_title.getText().toString();
		if (title==null||title.equals("")) {
			showToast("请输入标题");
			return;
		}
		if (classid==null||classid.equals("")) {
			showToast("请选择分类");
			return;
		}
		if (professid==null||professid.equals("")) {
			showToast("请选择专业分类");
			return;
		}
		if (friendid==null||friendid.equals("")) {
			showToast("请隐私设置");
			return;
		}
		/**
		 * 看是否有图片这种情况，再做一次实时的保存工作
		 */
		if (contentViews.size()==1&&"".equals(et_first.getText().toString())) {
			showToast("请添加内容");
			return;
		}
		// Copies each field's current text into the matching BlogInfo, so the upload sends what is
		// on screen now.
		if (blogInfos.size()==contentViews.size()) {
			for (int i = 0; i < contentViews.size(); i++) {
				EditText editText;
				if (i==0) {
					editText = (EditText) contentViews.get(0);
				}else {
					View view= contentViews.get(i);
					editText = (EditText) view.findViewById(R.id.et_text);
				}
				BlogInfo blogInfo =  blogInfos.get(i);
				blogInfo.setContent(editText.getText().toString());
			}
		}
		
		pb.show();
		// Images start at entry 1 because entry 0 has none; with no images, the post is published
		// directly.
		stopUpLoad = false;
		if (blogInfos.size()>1) {
			upLoadImage(1,blogInfos.get(1).getPath());
		}else {
			mobileaddblog();
		}
	}
	/**
	 * 博客版块
	 */
	private void getBlogHomeclass(final int position){
		Parameters parameters = new Parameters();
		parameters.add("uid", ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid());
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onStart() {
				pb.show();
			}
			
			@Override
			public void onException(Exception e) {
				pb.dismiss();
			}
			
			@Override
			public void onComplete(String string) {
				pb.dismiss();
				
				try {
					JSONObject jo = new JSONObject(string);
					int errorCode = jo.optInt("errNo");
					if (errorCode==0) {
						JSONArray jsonArray = jo.optJSONArray("result");
						ArrayList<Classify> classifies = new ArrayList<Classify>();
						if (jsonArray!=null&&jsonArray.length()>0) {
							   for (int i = 0; i < jsonArray.length(); i++) {
								   Classify classify = new Classify();
								   JSONObject object = jsonArray.optJSONObject(i);
								   classify.setClassid(object.optString("classid"));
								   classify.setClassname(object.optString("classname"));
								   classify.setUid(object.optString("uid"));
								   classify.setDateline(object.optString("dateline"));
								   classify.setCount(object.optString("count"));
								   classifies.add(classify);
							   }
						   }
						 mClassifies = classifies;
						if (mClassifies!=null) {
							if (position==-1) {
								int selectItem = -1;
								 ArrayList<String> item = new ArrayList<String>();
								 //设置默认选中的值
								 for (int i = 0; i < mClassifies.size(); i++) {
									 item.add(mClassifies.get(i).getClassname());
									 if (classid.equals(mClassifies.get(i).getClassid())) {
										 selectItem = i;
									 }
								}
								 Intent ints = new Intent(PublishBlog.this,PublishListView.class);
								 ints.putExtra("flag", 21);
								 ints.putStringArrayListExtra("item", item);
								 ints.putExtra("selectItem", selectItem);
								 PublishBlog.this.startActivityForResult(ints,ActivityRequestCode.REQUEST_BLOG_CLASSIFY);
							}else {
								Classify classify = mClassifies.get(position);
								classid = classify.getClassid();
								tv_blog_kind.setText(classify.getClassname());
							}
							
						}
					}
					} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		HttpTaskManager.getInstance().httpPost(PublishBlog.this, PostUrl.BLOG_API , "getBlogHomeclass", getString(R.string.appid),
				parameters,RequestType.BOTH, listener);
	}
	
	/**
	 * Builds the profession list from the JSON array bundled in assets, each element giving id and
	 * name, and opens the picker with the current professid preselected. No network is used, and
	 * errors are only printed.
	 */
	private void openProfess(){
		try {
			String data = read(PublishBlog.this, "resource/project.json");
			JSONArray jsonArray = new JSONArray(data);
			
			ArrayList<Profession> professions = new ArrayList<Profession>();
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				Profession profession = new Profession();
				JSONObject object = jsonArray.optJSONObject(i);
				profession.setId(object.optString("id"));
				profession.setName(object.optString("name"));
				professions.add(profession);
			}
			
			mProfessions = professions;
			if (mProfessions!=null) {
				int selectItem = -1;
				 ArrayList<String> item = new ArrayList<String>();
				 //设置默认选中的值
				 for (int i = 0; i < mProfessions.size(); i++) {
					 item.add(mProfessions.get(i).getName());
					 if (professid.equals(mProfessions.get(i).getId())) {
						 selectItem = i;
					 }
				}
				 Intent ints = new Intent(PublishBlog.this,PublishListView.class);
				 ints.putExtra("flag", 22);
				 ints.putStringArrayListExtra("item", item);
				 ints.putExtra("selectItem", selectItem);
				 PublishBlog.this.startActivityForResult(ints,ActivityRequestCode.REQUEST_BLOG_PROFESS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 处理分类、专业、隐私选择和相册返回的结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picker returns the chosen row as "index"; -1 or a non-OK result keeps the previous
		// choice. The darker text color replaces the placeholder look once a choice is made.
		if (requestCode==ActivityRequestCode.REQUEST_BLOG_CLASSIFY){
			if (resultCode==RESULT_OK) {
				int index = data.getIntExtra("index", -1);
				if (index!=-1) {
					if (isAdd) {
						getBlogHomeclass(index);
						isAdd = false;
					}else {
						Classify classify = mClassifies.get(index);
						classid = classify.getClassid();
						tv_blog_kind.setText(classify.getClassname());
						tv_blog_kind.setTextColor(Color.parseColor("#444444"));
					}
				}
			}
		}else if (requestCode==ActivityRequestCode.REQUEST_BLOG_PROFESS) {
			if (resultCode==RESULT_OK) {
				int index = data.getIntExtra("index", -1);
				if (index!=-1) {
					Profession profession = mProfessions.get(index);
					professid = profession.getId();
					tv_blog_zy.setText(profession.getName());
					tv_blog_zy.setTextColor(Color.parseColor("#444444"));
				}
			}
		}else if (requestCode==ActivityRequestCode.REQUEST_BLOG_PRIVATE) {
			if (resultCode==RESULT_OK) {
				int index = data.getIntExtra("index", -1);
				if (index!=-1) {
					// The row index itself becomes the privacy value sent.
					friendid = String.valueOf(index);
				}
			}
		}else if (requestCode==ActivityRequestCode.REQUEST_PHOTO_TYPE) {
			if (resultCode == RESULT_OK) {
				// Usable heap is max - total + free. Example: max 64 MB, total 40 MB, free 8 MB
				// gives 32 MB, against an 8 MB floor (max/8).
				long maxMemory = Runtime.getRuntime().maxMemory();//获得系统可分配内存
				long freeMemory = Runtime.getRuntime().freeMemory();
				long totalMemory = Runtime.getRuntime().totalMemory();
				int index = 0;
				int size = BlogAdapter.mSelectedImage.size();
				for (int i = 0; i < size; i++) {
					long nowTotalMemory = maxMemory-totalMemory+freeMemory;
					if (nowTotalMemory<(maxMemory/8)) {
						showToast("手机内存不够用，无法再加图片");
						index = i;
						break;
					}
					 String photoPath =  BlogAdapter.mSelectedImage.get(i).getPhotoPath();
					 // i tells insertPicToIndex whether this is the last image of the batch, the
					 // one that receives the split-off tail text.
					 insertPicToIndex(photoPath,i);
				}
				// Drops the images that were not inserted from the shared selection. Example: 5
				// selected, stop at 3, remove(3) runs twice and 3 remain.
				if (index!=0) {
					for (int  i = index; i< size; i++) {
						 BlogAdapter.mSelectedImage.remove(index);
					}
				}
			}
		}
			
	}
	
	
	
	
	
	
//******************************表情部分********************************************/
	
	private void setExpressionSpannableString2EditText(int[] expressionImages, String[] expressionImageNames, int position) {
		//找到当前获得焦点的输入框
		EditText preEditText = null;
		for (int j = 0; j < contentViews.size(); j++) {
			if (j==0) {
				preEditText = (EditText) contentViews.get(0);
				if (preEditText.isFocused()) {
					break;
				}else {
					preEditText = et_blog_title;
				}
			}else {
				View view2= contentViews.get(j);
				preEditText = (EditText) view2.findViewById(R.id.et_text);
			}
			if (preEditText.isFocused()) {
				break;
			}
		}
		Editable e = preEditText.getText();
		int st = preEditText.getSelectionStart();
		int en = preEditText.getSelectionEnd();
		Bitmap bitmap = BitmapFactory.decodeResource(
				getResources(),expressionImages[position%expressionImages.length]);
		ImageSpan imageSpan = new ImageSpan(mContext, bitmap);
		SpannableString spannableString = new SpannableString(expressionImageNames[position]);
		spannableString.setSpan(imageSpan, 0, expressionImageNames[position].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		e.replace(st, en, spannableString);
	}
	
	
	
	/**
	 * Clears the shared static selection and nextText before opening the album under
	 * REQUEST_PHOTO_TYPE.
	 */
	public void changePic() {
		nextText = "";
		BlogAdapter.mSelectedImage.clear();
		Intent openAlbumIntent = new Intent(this, BlogPhotoAlbum.class);
		startActivityForResult(openAlbumIntent, ActivityRequestCode.REQUEST_PHOTO_TYPE);
	}
	
	/**
	 * 展示或隐藏表情
	 */
	private void showOrCloseEmotion(){
		// Opening the panel hides the keyboard first so the two do not overlap; a second tap
		// returns to the default state.
		if (ll_comment_emotion.getVisibility()==View.GONE) {
			
			hideSoftInput(et_first);
			ll_comment_emotion.setVisibility(View.VISIBLE);
			
		}else {
			showDefault();
		}
	}
	
	/**
	 * 恢复初始状态
	 */
	public void showDefault(){
		//初始化底部
		hideSoftInput(et_first);
		ll_comment_emotion.setVisibility(View.GONE);
	}
	
	String nextText = "";
	/**
	 * Puts emoticon images back onto plain text. Each code matching {男-x}, where x is one to three
	 * characters, gets an ImageSpan from Expressions.getExpressionMap. A code that fails the
	 * lookup stays as plain text. Needed wherever text passes through toString, which drops spans.
	 */
	private SpannableStringBuilder handler(String gifText) {
		SpannableStringBuilder sb = new SpannableStringBuilder(gifText);
        String regex = "\\{男\\-.{1,3}\\}";
        
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(gifText);
        while (m.find()) {
        	String tempText = m.group();
        	try {
        	sb.setSpan(new ImageSpan(this, Expressions.getExpressionMap(tempText)), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        	} catch (Exception e) {
        	}
        }
        return sb;
	}
	
	/**
	 * 表情ViewPager
	 */
	private void initEmotionViewPager(){
		grids = new ArrayList<GridView>();
		
		expressionImages = Expressions.expressionImgs;
		expressionImageNames = Expressions.expressionImgNames;
		expressionImages1 = Expressions.expressionImgs1;
		expressionImageNames1 = Expressions.expressionImgNames1;
		
		
		gridView1 = (GridView) mInflater.inflate(R.layout.gridview_face, null);
		gridView2 = (GridView) mInflater.inflate(R.layout.gridview_face, null);
		
		SimpleAdapter simpleAdapter = getExpressionAdapter(expressionImages);
		gridView1.setAdapter(simpleAdapter);
		gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				setExpressionSpannableString2EditText(expressionImages,expressionImageNames,position);
			}
		});
		grids.add(gridView1);
		
		SimpleAdapter simpleAdapter1 = getExpressionAdapter(expressionImages1);
		gridView2.setAdapter(simpleAdapter1);
		gridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				setExpressionSpannableString2EditText(expressionImages1,expressionImageNames1,position);
			}
		});
		grids.add(gridView2);
				
		// The same two GridView instances are added and removed as pages; isViewFromObject works
		// because instantiateItem returns the view itself.
		PagerAdapter mPagerAdapter = new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}
			
			@Override
			public int getCount() {
				return grids.size();
			}
			
			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(grids.get(position));
			}
			
			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(grids.get(position));
				return grids.get(position);
			}
		};
		
		viewPager.setAdapter(mPagerAdapter);
		viewPager.setOnPageChangeListener(new GuidePageChangeListener());
	}
	
	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		
		@Override
		public void onPageSelected(int arg0) {
			switch (arg0) {
			case 0:
				page0.setImageDrawable(getResources().getDrawable(R.drawable.page_focused));
				page1.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
				break;
			case 1:
				page0.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
				page1.setImageDrawable(getResources().getDrawable(R.drawable.page_focused));
				break;
			}
		}
	}
	
	/**
	 * 读取assets中的文本文件
	 * 
	 * @param ctx
	 * @param fileName
	 * @return
	 * @throws Exception
	 */
	public static String read(Context ctx, String fileName) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(ctx
				.getAssets().open(fileName)));
		StringBuffer sb = new StringBuffer();
		String str = "";
		while ((str = reader.readLine()) != null) {
			sb.append(str);
		}
		return sb.toString();
	}
	
	/**
	 * 获取表情GridView的Adapter
	 * 
	 * @param expressionImages
	 * @return
	 */
	private SimpleAdapter getExpressionAdapter(int[] expressionImages) {
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		
		for (int i = 0; i < expressionImages.length; i++) {
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("image", expressionImages[i]);
			listItems.add(listItem);
		}
		// 生成适配器的ImageItem <====> 动态数组的元素，两者一一对应
		return new SimpleAdapter(mContext, listItems,
				R.layout.gridview_item_face, new String[] { "image" },
				new int[] { R.id.image });
	}
	
	
	
	
	/**
	 * 进度框被关闭后停止继续上传图片
	 */
	private boolean stopUpLoad = false;
	 
	/**
	 * Uploads the image of blogInfos[index]. On SUCCESS, the returned url is wrapped in an img tag
	 * and stored. The next image follows, and after the last one mobileaddblog runs. Uploads are
	 * strictly sequential, and publishing happens only if every upload succeeds. Example: three
	 * images means entries 1, 2 and 3 in order, then the post. Any failure shows a toast,
	 * dismisses pb and ends the chain.
	 */
	private void upLoadImage(final int index,String photoPath){
		Parameters params = new Parameters();
		params.add("fileParameter", "upfile");
		params.add("file", photoPath);
		params.add("type", "blog");
		
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onStart() {
			}
			
			@Override
			public void onException(Exception e) {
				showToast("上传图片失败");
				if (pb!=null&&pb.isShowing()) {
					pb.dismiss();
				}
			}
			
			@Override
			public void onComplete(String string) {
				// A progress dialog that is no longer showing means the user closed it, so further
				// uploads and publishing are skipped.
				if (pb!=null&&!pb.isShowing()) {
					stopUpLoad = true;
				}
				
				try {
					JSONObject jsonObject = new JSONObject(string);
					String state = jsonObject.optString("state");
					
					if ("SUCCESS".equalsIgnoreCase(state)) {
						String url = jsonObject.optString("url");
						url = "<img src = \""+url+"\"/>";
						blogInfos.get(index).setImageUrl(url);
						if (index<blogInfos.size()-1) {
							if (!stopUpLoad) {
								upLoadImage(index+1,blogInfos.get(index+1).getPath());
							}
						}else {
							if (!stopUpLoad) {
								// The dialog can no longer be dismissed once the final post
								// starts.
								pb.setCancelable(false);
								mobileaddblog();
							}
						}
					}else {
						showToast("上传图片失败");
						if (pb!=null&&pb.isShowing()) {
							pb.dismiss();
						}
					}
				} catch (Exception e) {
					// A reply that is not JSON fails the upload like a network error.
					onException(e);
				}
			}
		};
		
		HttpTaskManager.getInstance().httpPost("http://upload.example/"+"uploadImgForEdit.php" , "", getString(R.string.appid), params, RequestType.SINGER, getString(R.string.secrectKey_passport), listener);
	}
	
	/**
	 * 发布博文
	 */
	private void mobileaddblog(){
		getContent();
		Parameters params = new Parameters();
		params.add("uid", ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid());
		params.add("username", ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUsername());
		params.add("title", title);
		params.add("classid", classid);
		params.add("proid", professid);
		params.add("friend", friendid);
		params.add("message", message);
		params.add("noreply", "0");
		params.add("catid", "0");
		params.add("type", "blog");

		ResponseListener listener = new ResponseListener() {
			@Override
			public void onStart() {
			}
			
			@Override
			public void onException(Exception e) {
				showToast("网络不给力");
				if (pb!=null&&pb.isShowing()) {
					pb.dismiss();
				}
			}
			
			@Override
			public void onComplete(String string) {
				if (pb!=null&&pb.isShowing()) {
					pb.dismiss();
				}
				
				try {
					JSONObject jo = new JSONObject(string);
					int errorCode = jo.optInt("errNo");
					if (errorCode==0) {
						showToast("博文发布成功");
						Intent intent = new Intent();
						setResult(RESULT_OK, intent);
						finish();
					}else {
						String msg = jo.optString("msg");
						showToast(msg);
					}
				} catch (Exception e) {
				}
			}
		};
		HttpTaskManager.getInstance().httpPost(PublishBlog.this, PostUrl.BLOG_API , "mobileaddblog", getString(R.string.appid),
				params,RequestType.BOTH, listener);
	}
	
	/**
	 * Rebuilds message from blogInfos: entry 0's text, then for each later entry its image tag
	 * followed by its text. Example: "Intro" then [A] "after" gives Intro<img src = "a"/>after.
	 */
	private void getContent(){
		message = "";
		for (int j = 0; j < blogInfos.size(); j++) {
			if (j==0) {
				message += blogInfos.get(j).getContent();
			}else {
				message +=  blogInfos.get(j).getImageUrl();
				message += blogInfos.get(j).getContent();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			cancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Leaves at once only when nothing was entered: an empty title, no image rows, empty category
	 * and profession labels, and an empty first field. Anything else asks for confirmation, and
	 * only "放弃" discards and finishes.
	 */
	private void cancel(){
		String title = et_blog_title.getText().toString();
		if ("".equals(title)&&contentViews.size()==1&&"".equals(tv_blog_kind.getText().toString())&&"".equals(tv_blog_zy.getText().toString())) {
			String string = et_first.getText().toString();
			if ("".equals(string)) {
				ImageGC();
				finish();
				return ;
			}
		}
		
		dialog = Dialogs.Alert(PublishBlog.this, null, "要放弃编辑的内容吗？", new String[] { "取消", "放弃" },
				new View.OnClickListener[] { new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						ImageGC();
						finish();
					}
				} });
	}
	
	/**
	 * 垃圾回收
	 */
	private void ImageGC(){
		try {
			for (int i = 0; i < ll_content.getChildCount(); i++) {
				if (i>0) {
					View view = ll_content.getChildAt(i);
					ScaleImageView scaleImageView =(ScaleImageView) view.findViewById(R.id.image);
					scaleImageView.recycle();
					ImageButton ib_del = (ImageButton) view.findViewById(R.id.ib_del);
					ib_del.setBackgroundDrawable(null);
					ll_content.removeViewAt(i);
				}
			}
			
			for (int i = 0; i < contentViews.size(); i++) {
			
				if (i>0) {
					View view = contentViews.get(i);
					ScaleImageView scaleImageView =(ScaleImageView) view.findViewById(R.id.image);
					scaleImageView.recycle();
					ImageButton ib_del = (ImageButton) view.findViewById(R.id.ib_del);
					ib_del.setBackgroundDrawable(null);
					contentViews.remove(i);
				}
			}
			
			ll_content.removeAllViews();
			contentViews.clear();
			ll_content = null;
			contentViews = null;
			
			System.gc();
	        System.runFinalization();
		} catch (Exception e) {
		}
		
		
	}

	/**
	 * Decodes one picked image off the UI thread into the ScaleImageView given at construction.
	 * The path is passed to execute.
	 */
	class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
		
		private ScaleImageView mImageView;
		private String mImageUrl;
		
		public LoadImageTask() {
		}
		
		public LoadImageTask(ScaleImageView imageView) {
			mImageView = imageView;
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			try {
				 long maxMemory = Runtime.getRuntime().maxMemory();//获得系统可分配内存
				 long freeMemory = Runtime.getRuntime().freeMemory();
				 long totalMemory = Runtime.getRuntime().totalMemory();
				 long nowTotalMemory = maxMemory-totalMemory+freeMemory;
				// Decodes only while usable heap stays above one eighth of the maximum. Otherwise
				// it posts message 2 and returns null, and the row is later pruned by
				// checkOutLayout.
				if (nowTotalMemory>(maxMemory/8)) {
					mImageUrl = params[0];
					// Cached bitmaps are reused by path; new ones are decoded down to imageWidth
					// and then cached.
					bitmap = imageLoaderUtil.getBitmapFromMemoryCache(mImageUrl);
					if (bitmap == null) {
						bitmap = ImageLoaderUtil.decodeSampledBitmapFromResource(mImageUrl, imageWidth);
						imageLoaderUtil.addBitmapToMemoryCache(mImageUrl, bitmap);
					}
				}else {
					mHandler.sendEmptyMessage(2);
				}
			} catch (OutOfMemoryError e) {
				// Running out of memory is reported like the low-memory case, and the null result
				// leads to pruning.
				mHandler.sendEmptyMessage(2);
			}catch (Exception e) {
			}
			
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A null bitmap leaves the view blank, which is how checkOutLayout recognises a failed
			// row.
			if (bitmap!=null) {
				mImageView.setImageBitmap(bitmap);
			}
			/**
			 * 读取完一个，移除当前任务
			 */
			taskCollection.remove(this);
			mHandler.sendEmptyMessage(1);
		}
	}

}

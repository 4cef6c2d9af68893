/*
 * Runs a screen for writing a forum post made of a title, a category and a body in which text
 * fields and pictures take turns. contentViews keeps the editable views in display order: index 0
 * is the bare et_first field, and each later entry is an inflated row holding a picture and the
 * text field after it. blogInfos runs in step with contentViews, one entry per view, holding the
 * picture path, the text and the uploaded image markup. Picked photos come back through
 * onActivityResult, get inserted at the cursor and are decoded by LoadImageTask; rows whose decode
 * fails are dropped once every task ends. Sending uploads the pictures one at a time and then
 * posts the joined text and image markup.
 */
package com.dranemex.web.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.util.Log;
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
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.adapter.PublicBlogAdapter;
import com.dranemex.web.constant.ActivityRequestCode;
import com.dranemex.web.constant.PostUrl;
import com.dranemex.web.entity.BlogInfo;
import com.dranemex.web.entity.Expressions;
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

import org.json.JSONException;
import org.json.JSONObject;

public class PublishPost extends BaseActivity implements View.OnClickListener {
	private Context mContext;
	private Dialog pb;
	private View footer;
	private LayoutInflater mInflater;
	private EditText et_first;
	private EditText et_blog_title;
	private TextView tv_blog_kind;
	private LinearLayout ll_toolbar;
	private TextView bt_back;
	private LinearLayout ll_camera;
	private LinearLayout ll_pic;
	private Button bt_pic;
	private LinearLayout ll_keyboard;
	private LinearLayout ll_face;
	private Button bt_face;
	private LinearLayout ll_at;
	private LinearLayout ll_ht;
	private LinearLayout ll_zj;
	private Button bt_zj;
	private LinearLayout ll_ys;
	private Button bt_ys;
	private Button bt_send;
	private ViewPager viewPager;
	private ImageView page0, page1;
	/**
	 * Kept index-aligned with contentViews: every insert or remove on one list is made at the same
	 * index on the other, and entry 0 always stands for et_first.
	 */
	private List<BlogInfo> blogInfos;
	private LinearLayout ll_comment_emotion;
	private ArrayList<GridView> grids;
	/**
	 * The chosen position plus one becomes classid, so picking "讨论" at position 1 gives classid
	 * "2"; onClick reverses this when reopening the chooser.
	 */
	private ArrayList<String> mClassifies = new ArrayList<String>();
	private GridView gridView1;
	private GridView gridView2;
	private String title;
	/**
	 * An empty string means no category has been chosen, and sendPost refuses to continue until
	 * one is.
	 */
	private String classid = "";
	private String content = "";
	private String[] expressionImageNames;
	private int[] expressionImages;
	private String[] expressionImageNames1;
	private int[] expressionImages1;
	/**
	 * Read from the launching intent's "gid" extra and sent unchanged as the "gid" post parameter.
	 */
	private String gid;
	public static boolean isAdd = false;
	/** 内容布局 */
	private LinearLayout ll_content;
	/** 编辑区域 */
	private LinkedList<View> contentViews;
	/** 网络图片 管理器 */
	private ImageLoaderUtil imageLoaderUtil;
	/**
	 * 记录所有正在下载或等待下载的任务。
	 */
	private static Set<LoadImageTask> taskCollection;
	/** 默认图片的配置 */
	DisplayImageOptions displayImageOptions;
	/**
	 * Message 0 hides the emotion panel; message 1 is sent by every finished LoadImageTask;
	 * message 2 reports low memory during a picture decode.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (ll_comment_emotion.getVisibility() == View.VISIBLE) {
					ll_comment_emotion.setVisibility(View.GONE);
				}

				if (PublicBlogAdapter.isTitle) {

				}
			} else if (msg.what == 1) {
				// The layout is checked only after the last pending decode has finished, so rows
				// that are still loading are not treated as failed and removed. After ImageGC (the
				// screen is left) ll_content is null and there is nothing to check.
				if (ll_content != null && (taskCollection == null || taskCollection.size() == 0)) {
					checkOutLayout();
				}
			} else if (msg.what == 2) {
				showToast("手机内存不够用，无法再加图片");
			}

		}
	};
	/** 图片的宽度 */
	private int imageWidth;

	/**
	 * initUI must run before bindData and bindEvent because both use the views it looks up.
	 * taskCollection is static, so it is replaced here to start each screen with no pending
	 * decodes.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
		System.runFinalization();
		imageLoaderUtil = ImageLoaderUtil.getInstance();
		taskCollection = new HashSet<LoadImageTask>();
		setContentView(R.layout.activity_publish_post);
		mContext = this;
		ApplicationEx.getInstance().addActivity(this);
		initUI();
		bindData();
		bindEvent();

	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * Releases the picture bitmaps before the activity is torn down. ImageGC swallows exceptions,
	 * so calling it again after cancel has nulled the fields does not throw.
	 */
	protected void onDestroy() {
		ImageGC();
		super.onDestroy();

	}

	private void initUI() {
		contentViews = new LinkedList<View>();
		blogInfos = new ArrayList<BlogInfo>();
		ll_toolbar = (LinearLayout) findViewById(R.id.ll_toolbar);
		pb = ActivityUtils.alertProgressNoShow(this);
		mInflater = LayoutInflater.from(this);
		ll_content = (LinearLayout) findViewById(R.id.ll_content);
		et_blog_title = (EditText) findViewById(R.id.et_blog_title);
		tv_blog_kind = (TextView) findViewById(R.id.tv_blog_kind);
		et_first = (EditText) findViewById(R.id.et_first);
		// et_first is always entry 0 and is a bare EditText, while later entries are rows whose
		// field has id et_text; every loop over contentViews branches on index 0 for this reason.
		contentViews.add(et_first);
		blogInfos.add(new BlogInfo());
		gid = getIntent().getStringExtra("gid");
		initFooter();
		initEmotionViewPager();
	}

	/**
	 * The footer is inflated into ll_toolbar before any lookups. ll_pic is found through the
	 * activity's view tree, which works only because the footer has already been attached. Only
	 * the picture and face entries start visible.
	 */
	private void initFooter() {
		footer = mInflater.inflate(R.layout.activity_posting_footer, null);
		ll_toolbar.addView(footer);
		bt_back = (TextView) footer.findViewById(R.id.bt_back);
		ll_camera = (LinearLayout) footer.findViewById(R.id.ll_camera);
		ll_pic = (LinearLayout) findViewById(R.id.ll_pic);
		bt_pic = (Button) footer.findViewById(R.id.bt_pic);
		ll_keyboard = (LinearLayout) footer.findViewById(R.id.ll_keyboard);

		ll_face = (LinearLayout) footer.findViewById(R.id.ll_face);
		bt_face = (Button) footer.findViewById(R.id.bt_face);
		ll_at = (LinearLayout) footer.findViewById(R.id.ll_at);
		ll_ht = (LinearLayout) footer.findViewById(R.id.ll_ht);
		ll_zj = (LinearLayout) footer.findViewById(R.id.ll_zj);
		bt_zj = (Button) footer.findViewById(R.id.bt_zj);
		ll_ys = (LinearLayout) footer.findViewById(R.id.ll_ys);
		bt_ys = (Button) footer.findViewById(R.id.bt_ys);
		bt_send = (Button) footer.findViewById(R.id.bt_send);
		viewPager = (ViewPager) footer.findViewById(R.id.viewpager);
		page0 = (ImageView) footer.findViewById(R.id.page0_select);
		page1 = (ImageView) footer.findViewById(R.id.page1_select);
		ll_comment_emotion = (LinearLayout) footer
				.findViewById(R.id.ll_comment_emotion);
		ll_camera.setVisibility(View.GONE);
		ll_pic.setVisibility(View.VISIBLE);
		ll_keyboard.setVisibility(View.GONE);
		ll_face.setVisibility(View.VISIBLE);
		ll_at.setVisibility(View.GONE);
		ll_ht.setVisibility(View.GONE);
		ll_zj.setVisibility(View.GONE);
		ll_ys.setVisibility(View.GONE);
		bt_back.setOnClickListener(this);
		bt_pic.setOnClickListener(this);
		bt_face.setOnClickListener(this);
		bt_zj.setOnClickListener(this);
		bt_ys.setOnClickListener(this);
		bt_send.setOnClickListener(this);
	}

	/**
	 * Replaces the list built in initUI with a fresh one holding a single empty entry, so
	 * blogInfos again matches contentViews, which holds only et_first.
	 */
	private void bindData() {
		blogInfos = new ArrayList<BlogInfo>();
		BlogInfo blogInfo = new BlogInfo();
		blogInfo.setPath(null);
		blogInfo.setContent("");
		blogInfo.setFocus(false);
		blogInfos.add(blogInfo);
		// ARGB_4444 stores two bytes per pixel instead of the four used by ARGB_8888.
		displayImageOptions = new DisplayImageOptions.Builder().cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.ARGB_4444)
		.build();
		// The order of this list fixes the category numbers 1 to 4 that are sent as "genre".
		mClassifies.add("提问");
		mClassifies.add("讨论");
		mClassifies.add("资料");
		mClassifies.add("分享");
	}

	private void bindEvent() {
		// Returning false lets the EditText still handle the touch, so the cursor is placed as
		// normal after the panel closes.
		et_blog_title.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ll_comment_emotion.setVisibility(View.GONE);
				showSoftInput(et_blog_title);
				return false;
			}
		});
		// While the title has focus, the picture and face buttons are hidden, so pictures can only
		// be inserted into body fields.
		et_blog_title.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					ll_pic.setVisibility(View.INVISIBLE);
					ll_face.setVisibility(View.INVISIBLE);
				} else {
					ll_pic.setVisibility(View.VISIBLE);
					ll_face.setVisibility(View.VISIBLE);
				}
			}
		});
		// Touching the first body field also closes the emotion panel so the keyboard and the
		// panel are not shown together.
		et_first.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ll_comment_emotion.setVisibility(View.GONE);
				showSoftInput(et_blog_title);
				return false;
			}
		});
		tv_blog_kind.setOnClickListener(this);
		pb.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
			}
		});
	}

	/**
	 * Finds the focused body field to use as the split point. If no field has focus, focusIndex
	 * and preEditText both end at the last field.
	 */
	private void insertPicToIndex(boolean isFinish, String picPath) {
		int focusIndex = contentViews.size() - 1;
		EditText preEditText = null;
		for (int i = 0; i < contentViews.size(); i++) {
			if (i == 0) {
				preEditText = (EditText) contentViews.get(0);
			} else {
				preEditText = (EditText) contentViews.get(i).findViewById(
						R.id.et_text);
			}
			if (preEditText.isFocused()) {
				focusIndex = i;
				break;
			}
		}
		// Splits the field at the cursor: the text before it stays and the rest moves after the
		// picture. With two pictures, text "abcdef" and the cursor at 2, the first call leaves
		// "ab", saves "cdef" in nextString and gives the new row "". The second call, made with
		// isFinish true, gives its row "cdef".
		int start = preEditText.getSelectionStart();
		String text = preEditText.getText().toString();
		String nextText = "";
		// When the field is empty, nothing is split and nextText stays "".
		if (text != null && !"".equals(text)) {
			preEditText.setText(handler(text.substring(0, start)));
			nextText = text.substring(start);
			if (!isFinish) {
				nextString = nextText;
			}
		}

		// A picture after the last field is appended; otherwise it is inserted right after the
		// focused field. Both lists grow at the same index, so the new row is always at
		// focusIndex + 1.
		if (focusIndex == contentViews.size() - 1) {
			BlogInfo blogInfo = new BlogInfo();
			blogInfo.setPath(picPath);
			blogInfos.add(blogInfo);
			addPic(picPath, -1);
		} else {
			BlogInfo blogInfo = new BlogInfo();
			blogInfo.setPath(picPath);
			blogInfos.add(focusIndex + 1, blogInfo);
			addPic(picPath, focusIndex + 1);
		}
		EditText insertEt = (EditText) contentViews.get(focusIndex + 1)
				.findViewById(R.id.et_text);
		// With a single selected photo, the tail text goes straight into the new row. In a batch,
		// only the final row receives the saved tail.
		if (BlogAdapter.mSelectedImage.size() == 1) {
			insertEt.setText(handler(nextText));
		} else {
			if (isFinish) {
				insertEt.setText(handler(nextString));
			} else {
				insertEt.setText(handler(""));
			}
		}

		// Giving the new row focus makes the next picture in a batch land after this one, keeping
		// the selection order.
		upDateLayout();
		insertEt.requestFocus();
	}

	/**
	 * Builds a picture row, sizes it from the file's bounds and starts decoding it in the
	 * background. When insertIndex is -1 the row is appended; otherwise it is inserted at that
	 * index.
	 */
	private void addPic(String picPath, int insertIndex) {
		final View view = mInflater.inflate(R.layout.listview_item_public_blog, null);
		final ScaleImageView scaleImageView = (ScaleImageView) view
				.findViewById(R.id.image);
		scaleImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		ImageButton ib_del = (ImageButton) view.findViewById(R.id.ib_del);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixel memory
		// is allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picPath, options);
		imageWidth = ApplicationEx.getInstance().getAppInfo().getDevice()
				.getScreenWidth();
		// The width is the screen width minus DipPx.dip2px(this, 60), then halved. The height
		// keeps the aspect ratio: for a result of 530, a 2000x1500 file gives ratio 0.265 and a
		// height of 397.
		imageWidth = imageWidth - DipPx.dip2px(this, 60.0F);
		imageWidth = imageWidth / 2;
		float ratio = ((float) imageWidth) / options.outWidth;
		int height = (int) (options.outHeight * ratio);
		scaleImageView.setImageHeight(height);
		scaleImageView.setImageWidth(imageWidth);
		// The task is registered before it runs, so the handler sees it as pending until its
		// onPostExecute removes it.
		LoadImageTask task = new LoadImageTask(scaleImageView);
		taskCollection.add(task);
		task.execute(picPath);
		// Deleting a picture appends the row's text to the previous field, so "ab" before and "cd"
		// in the row become "ab" + "cd" = "abcd". The entry is then removed from both lists at the
		// same index.
		ib_del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = contentViews.indexOf(view);
				View view1 = contentViews.get(index);
				final EditText et_text = (EditText) view1
						.findViewById(R.id.et_text);
				EditText preEditText;
				// An index of 1 means the previous view is et_first itself, which has no et_text
				// child.
				if (index - 1 == 0) {
					preEditText = (EditText) contentViews.get(index - 1);
				} else {
					preEditText = (EditText) contentViews.get(index - 1)
							.findViewById(R.id.et_text);
				}
				preEditText.setText(handler(preEditText.getText().toString()
						+ et_text.getText().toString()));
				contentViews.remove(index);
				blogInfos.remove(index);
				upDateLayout();
			}
		});
		EditText et_text = (EditText) view.findViewById(R.id.et_text);
		et_text.setBackgroundDrawable(null);
		et_text.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ll_comment_emotion.setVisibility(View.GONE);
				showSoftInput(et_blog_title);
				return false;
			}
		});
		if (insertIndex == -1) {
			contentViews.add(view);
		} else {
			contentViews.add(insertIndex, view);
		}
		upDateLayout();
	}

	boolean showTooManyTip = true;

	/**
	 * Rebuilds ll_content from contentViews in order. The warning appears once per screen, when
	 * the eleventh view is laid out, which means ten pictures after et_first.
	 */
	private void upDateLayout() {
		ll_content.removeAllViews();
		for (int i = 0; i < contentViews.size(); i++) {
			final View view = contentViews.get(i);
			ll_content.addView(view);
			if (showTooManyTip && i == 10) {
				showToast("提示：图片太多不容易发布成功");
				showTooManyTip = false;
			}
		}
	}

	/**
	 * Runs after all decodes finish and collects every picture row whose bitmap is still null,
	 * meaning it was skipped for low memory or failed to decode. Index 0 is never removed.
	 */
	private void checkOutLayout() {
		ll_content.removeAllViews();
		ArrayList<View> views = new ArrayList<View>();
		for (int i = 0; i < contentViews.size(); i++) {
			View view = contentViews.get(i);
			if (i > 0) {
				ScaleImageView scaleImageView = (ScaleImageView) view
						.findViewById(R.id.image);
				Bitmap bitmap = scaleImageView.getBitmap();
				if (bitmap == null) {
					views.add(view);
				} else {
					ll_content.addView(view);
				}
			} else {
				ll_content.addView(view);
			}
		}
		removeOutView(views);
	}

	/**
	 * Looks up each row's index again on every pass because earlier removals shift positions. Each
	 * removed row's text is merged into the previous field, as in the delete button.
	 */
	private void removeOutView(ArrayList<View> views) {
		for (int i = 0; i < views.size(); i++) {
			int index = contentViews.indexOf(views.get(i));
			if (index >= 0) {
				View content = contentViews.get(index);
				final EditText et_text = (EditText) content
						.findViewById(R.id.et_text);
				EditText preEditText;
				if (index - 1 == 0) {
					preEditText = (EditText) contentViews.get(index - 1);
				} else {
					preEditText = (EditText) contentViews.get(index - 1)
							.findViewById(R.id.et_text);
				}
				preEditText.setText(handler(preEditText.getText().toString()
						+ et_text.getText().toString()));
				ScaleImageView scaleImageView = (ScaleImageView) contentViews
						.get(index).findViewById(R.id.image);
				scaleImageView.recycle();
				System.gc();
				contentViews.remove(index);
				blogInfos.remove(index);
			}
		}
		upDateLayout();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			hideSoftInput(v);
			cancel();
			break;
		case R.id.bt_send:
			sendPost();
			break;
		case R.id.bt_pic:
			changePic();
			break;
		case R.id.bt_face:
			showOrCloseEmotion();
			break;
		// selectItem is classid minus one, or -1 when nothing is chosen, so the chooser can mark
		// the current choice. REQUEST_POST_CLASS is handled in onActivityResult.
		case R.id.tv_blog_kind: {
			Intent intent = new Intent(this, PublishListView.class);
			intent.putExtra("flag", 34);
			intent.putStringArrayListExtra("item", mClassifies);
			if ("".equals(classid)) {
				intent.putExtra("selectItem", -1);
			} else {
				intent.putExtra("selectItem", Integer.parseInt(classid) - 1);
			}
			startActivityForResult(intent, ActivityRequestCode.REQUEST_POST_CLASS);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * The checks run in order: title, then category, then content. The body counts as empty only
	 * when et_first is alone and blank, so a lone picture passes.
	 */
	private void sendPost() {
		title = et_blog_title.getText().toString();
		if (title == null || title.equals("")) {
			showToast("请输入标题");
			return;
		}
		if (classid == null || classid.equals("")) {
			showToast("请选择分类");
			return;
		}
		if (contentViews.size() == 1
				&& "".equals(et_first.getText().toString())) {
			showToast("请添加内容");
			return;
		}
		// Text is copied from each field into its matching blogInfo only while the two lists have
		// the same length.
		if (blogInfos.size() == contentViews.size()) {
			for (int i = 0; i < contentViews.size(); i++) {
				EditText editText;
				if (i == 0) {
					editText = (EditText) contentViews.get(0);
				} else {
					editText = (EditText) contentViews.get(i).findViewById(
							R.id.et_text);
				}

				BlogInfo blogInfo = blogInfos.get(i);
				blogInfo.setContent(editText.getText().toString());
			}
		}
		// Uploading starts at index 1 because entry 0 never has a picture. With no pictures, the
		// post is submitted at once.
		pb.show();
		stopUpLoad = false;
		if (blogInfos.size() > 1) {
			upLoadImage(1, blogInfos.get(1).getPath());
		} else {
			posting();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ActivityRequestCode.REQUEST_POST_CLASS) {
			if (resultCode == RESULT_OK) {
				int index = data.getIntExtra("index", -1);
				if (index != -1) {
					// The chooser returns a 0-based index, and classid stores it plus one.
					classid = String.valueOf(index + 1);
					tv_blog_kind.setText(mClassifies.get(index));
					tv_blog_kind.setTextColor(Color.parseColor("#444444"));
				}
			}
		} else if (requestCode == ActivityRequestCode.REQUEST_PHOTO_TYPE) {
			if (resultCode == RESULT_OK) {
				nextString = "";
				// Max - total + free estimates how much heap can still be had. For max 256 MB,
				// total 240 and free 8, that is 24 MB, below 256/8 = 32, so the warning is shown
				// and insertion stops.
				long maxMemory = Runtime.getRuntime().maxMemory();
				long freeMemory = Runtime.getRuntime().freeMemory();
				long totalMemory = Runtime.getRuntime().totalMemory();
				int size = BlogAdapter.mSelectedImage.size();
				int index = 0;
				for (int i = 0; i < size; i++) {
					if ((maxMemory - totalMemory + freeMemory) < maxMemory / 8) {
						index = i;
						showToast("手机内存不够用，无法再加图片");
						break;
					}
					// Only the last photo is inserted with isFinish true, so the saved tail text
					// goes into the final new row.
					if (i == size - 1) {
						insertPicToIndex(true,
								BlogAdapter.mSelectedImage.get(i)
										.getPhotoPath());
					} else {
						insertPicToIndex(false,
								BlogAdapter.mSelectedImage.get(i)
										.getPhotoPath());
					}
				}
				if (index != 0) {
					// remove from the end so the remaining indexes stay valid
					for (int i = size - 1; i >= index; i--) {
						BlogAdapter.mSelectedImage.remove(i);
					}
				}
			}
		}
	}

	/**
	 * Holds the text after the cursor between insertPicToIndex calls within one batch.
	 * onActivityResult resets it before each batch.
	 */
	private String nextString = "";

	/**
	 * The static selection is cleared before the album opens, so the result holds only this pick.
	 * REQUEST_PHOTO_TYPE routes the result back to onActivityResult.
	 */
	public void changePic() {
		BlogAdapter.mSelectedImage.clear();
		Intent intent = new Intent(this, BlogPhotoAlbum.class);
		startActivityForResult(intent, ActivityRequestCode.REQUEST_PHOTO_TYPE);
	}

	/**
	 * The keyboard is hidden before the panel is shown so the two do not appear together.
	 */
	private void showOrCloseEmotion() {
		if (ll_comment_emotion.getVisibility() == View.GONE) {
			hideSoftInput(et_first);
			ll_comment_emotion.setVisibility(View.VISIBLE);
		} else {
			showDefault();
		}
	}

	public void showDefault() {
		hideSoftInput(et_first);
		ll_comment_emotion.setVisibility(View.GONE);
	}

	/**
	 * Turns face codes of the form "{男-" followed by one to three characters and "}" back into
	 * images. In "hi{男-ab}" the span covers positions 2 to 8. A code that cannot be looked up
	 * stays as plain text because the exception is swallowed.
	 */
	private SpannableStringBuilder handler(String str) {
		SpannableStringBuilder sb = new SpannableStringBuilder(str);
		Pattern p = Pattern.compile("\\{男\\-.{1,3}\\}");
		Matcher m = p.matcher(str);
		while (m.find()) {
			String tempText = m.group();
			try {
				sb.setSpan(
						new ImageSpan(this, Expressions
								.getExpressionMap(tempText)), m.start(),
						m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (Exception e) {
			}
		}
		return sb;
	}

	/**
	 * Builds two face pages. Each grid's click handler uses its own image and name arrays, so a
	 * position always refers to the page that was clicked.
	 */
	private void initEmotionViewPager() {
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

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				setExpressionSpannableString2EditText(expressionImages,
						expressionImageNames, arg2);
			}
		});
		grids.add(gridView1);
		SimpleAdapter simpleAdapter1 = getExpressionAdapter(expressionImages1);
		gridView2.setAdapter(simpleAdapter1);
		gridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				setExpressionSpannableString2EditText(expressionImages1,
						expressionImageNames1, arg2);
			}
		});
		grids.add(gridView2);

		// The same two GridViews are added and removed as pages, and isViewFromObject compares
		// them by identity.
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

	// 用于读取assets中的文件
	public static String read(Context context, String fileName)
			throws Exception {
		// Lines are appended with no separator, so a file with the lines "a" and "b" gives "ab".
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.getAssets().open(fileName)));
		StringBuffer buffer = new StringBuffer();
		String line = null;
		while ((line = reader.readLine()) != null) {
			buffer.append(line);
		}
		return buffer.toString();
	}

	/**
	 * Each drawable id is stored under the key "image", which SimpleAdapter binds to the
	 * R.id.image view in each grid cell.
	 */
	private SimpleAdapter getExpressionAdapter(int[] expressionImages) {
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < expressionImages.length; i++) {
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("image", expressionImages[i]);
			listItems.add(listItem);
		}
		return new SimpleAdapter(mContext, listItems,
				R.layout.gridview_item_face, new String[] { "image" },
				new int[] { R.id.image });
	}

	/**
	 * 向输入框里添加表情
	 */
	private void setExpressionSpannableString2EditText(int[] expressionImages,
			String[] expressionImageNames, int position) {
		// The target is et_first if it has focus; otherwise the title if it has focus; otherwise
		// the first focused picture-row field. If nothing has focus, the last field checked is
		// used.
		EditText preEditText = null;
		for (int i = 0; i < contentViews.size(); i++) {
			if (i == 0) {
				preEditText = (EditText) contentViews.get(0);
				if (preEditText.isFocused()) {
					break;
				} else {
					preEditText = et_blog_title;
				}
			} else {
				preEditText = (EditText) contentViews.get(i).findViewById(
						R.id.et_text);
			}
			if (preEditText.isFocused()) {
				break;
			}
		}
		Editable e = preEditText.getText();
		int st = preEditText.getSelectionStart();
		int en = preEditText.getSelectionEnd();
		// The face name is inserted as text with an ImageSpan over its full length, so the stored
		// text keeps the code that handler later converts back. replace overwrites any selected
		// range.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				expressionImages[position % expressionImages.length]);
		ImageSpan imageSpan = new ImageSpan(mContext, bitmap);
		SpannableString spannableString = new SpannableString(
				expressionImageNames[position]);
		spannableString.setSpan(imageSpan, 0,
				expressionImageNames[position].length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		e.replace(st, en, spannableString);
	}

	/**
	 * Set when an upload reply arrives after the progress dialog has closed, which ends the chain
	 * of uploads and the post that would follow.
	 */
	private boolean stopUpLoad = false;

	/**
	 * 上传图片
	 */
	private void upLoadImage(final int index, String path) {
		// The file path is sent with "fileParameter" naming the multipart field "upfile" and with
		// type "forum".
		Parameters params = new Parameters();
		params.add("fileParameter", "upfile");
		params.add("file", path);
		params.add("type", "forum");
		ResponseListener responseListener = new ResponseListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onException(Exception e) {
				showToast("上传图片失败");
				if (pb != null && pb.isShowing()) {
					pb.dismiss();
				}

			}

			@Override
			public void onComplete(String response) {
				// A dialog that is no longer showing means the user left the progress, so the
				// chain stops after this reply.
				if (pb != null && !pb.isShowing()) {
					stopUpLoad = true;
				}
				try {
					JSONObject jsonObject = new JSONObject(response);
					String state = jsonObject.optString("state");
					if ("SUCCESS".equalsIgnoreCase(state)) {
						String url = jsonObject.optString("url");
						// The returned URL is wrapped in an img tag and stored on the same entry,
						// ready for getContent to join into the body.
						url = "<img src = \"" + url + "\"/>";
						blogInfos.get(index).setImageUrl(url);
						// Each success starts the next upload. After the last one, the dialog is
						// made non-cancelable and the post is submitted.
						if (index < blogInfos.size() - 1) {
							if (!stopUpLoad) {
								upLoadImage(index + 1, blogInfos.get(index + 1)
										.getPath());
							}
						} else {
							if (!stopUpLoad) {
								pb.setCancelable(false);
								Log.i("gongzuo", "图片上传成功");
								posting();
							}
						}
					} else {
						showToast("上传图片失败");
						if (pb != null && pb.isShowing()) {
							pb.dismiss();
						}
					}
				} catch (Exception e) {
					// A reply that is not JSON fails the upload like a network error.
					onException(e);
				}

			}
		};
		// Sent with the app id and key taken from string resources and RequestType.BOTH.
		HttpTaskManager
				.getInstance()
				.httpPost("http://img-upload.example/uploadImgForEdit.php", "",
						getString(R.string.appid), params, RequestType.BOTH,
						getString(R.string.secrectKey_passport),
						responseListener);
	}

	/**
	 * 发表帖子
	 */
	private void posting() {
		// getContent must run first because it fills the content field that is sent. The uid and
		// username come from the logged-in user.
		getContent();
		Parameters parameters = new Parameters();

		parameters.add("uid", ApplicationEx.getInstance().getUserInfo()
				.getLoginInfo().getUid());
		parameters.add("username", ApplicationEx.getInstance().getUserInfo()
				.getLoginInfo().getUsername());
		parameters.add("gid", gid);
		parameters.add("title", title);
		parameters.add("content", content);
		parameters.add("sendweibo", "0");
		parameters.add("genre", classid);
		ResponseListener listener = new ResponseListener() {

			@Override
			public void onStart() {

			}

			@Override
			public void onException(Exception e) {
				showToast("网络不给力");
				if (pb != null && pb.isShowing()) {
					pb.dismiss();
				}
			}

			@Override
			public void onComplete(String response) {
				if (pb != null && pb.isShowing()) {
					pb.dismiss();
				}
				try {
					JSONObject jsonObject = new JSONObject(response);
					int errorCode = jsonObject.optInt("errNo");
					// errNo 0 with status 0 or 1 is a plain success: the refresh flag is set on
					// Browser and the screen closes. Any other status means the post awaits
					// review. A non-zero errNo shows the server's msg.
					if (errorCode == 0) {
						int status = jsonObject.optInt("status");
						if ((status == 0) || (status == 1)) {
							showToast("发帖成功");
							Browser.isRefresh = true;
							finish();
						} else {
							showSensitiveDialog("发帖成功,该帖将进入审核");
						}
					} else {
						String msg = jsonObject.optString("msg");
						showToast(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		HttpTaskManager.getInstance().httpPost(this, PostUrl.BBS_API,
				"insertThreadForMobile", getString(R.string.appid), parameters,
				RequestType.SINGER, listener);
	}

	/**
	 * Closing the review notice sets the same refresh flag and releases the pictures before
	 * finishing.
	 */
	void showSensitiveDialog(String content) {
		Dialogs.alertInfoSensitive(this, "提示:", content,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Browser.isRefresh = true;
						ImageGC();
						finish();

					}
				});
	}

	/**
	 * 获得内容
	 */
	private void getContent() {
		// Entry 0 contributes only its text; each later entry adds its image markup and then its
		// text. So "intro" followed by a picture with "after" gives "intro<img src =
		// \"u\"/>after".
		content = "";
		if (blogInfos.size() == 0) {
			showToast("图片上传不成功,请重试");
			dialog.dismiss();
		} else {
			for (int i = 0; i < blogInfos.size(); i++) {
				if (i == 0) {
					content += blogInfos.get(i).getContent();
				} else {
					content += blogInfos.get(i).getImageUrl();
					content += blogInfos.get(i).getContent();
				}
			}
		}
	}

	/**
	 * 点返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks cancel to confirm and is spent there; the superclass would close the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Closes without asking only when the title is empty, no pictures were added, tv_blog_kind
	 * shows empty text and et_first is empty. Anything else brings up the discard dialog.
	 */
	private void cancel() {
		title = et_blog_title.getText().toString();
		if (!("".equals(title) && contentViews.size() == 1 && "".equals(tv_blog_kind
				.getText().toString()))
				|| !"".equals(et_first.getText().toString())) {
			dialog = Dialogs.Alert(this, null, "要放弃编辑的内容吗？", new String[] {
					"取消", "放弃" }, new View.OnClickListener[] {
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					}, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ImageGC();
							finish();
						}
					} });
		} else {
			ImageGC();
			finish();
		}
	}

	/**
	 * 图片回收
	 */
	private void ImageGC() {
		try {
			for (int i = 0; i < ll_content.getChildCount(); i++) {
				if (i > 0) {
					ScaleImageView scaleImageView = (ScaleImageView) ll_content
							.getChildAt(i).findViewById(R.id.image);
					scaleImageView.setImageBitmap(null);
					scaleImageView.setBackgroundDrawable(null);
					scaleImageView.recycle();
					System.gc();
				}
			}
			for (int j = 0; j < contentViews.size(); j++) {
				if (j > 0) {
					ScaleImageView scaleImageView = (ScaleImageView) contentViews
							.get(j).findViewById(R.id.image);
					scaleImageView.setImageBitmap(null);
					scaleImageView.setBackgroundDrawable(null);
					scaleImageView.recycle();
					System.gc();
				}
			}
			ll_content = null;
			contentViews = null;
			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * Marks the dot for the page being shown, with page0 and page1 matching the two face grids.
	 */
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
				page0.setImageDrawable(getResources().getDrawable(
						R.drawable.page_focused));
				page1.setImageDrawable(getResources().getDrawable(
						R.drawable.page_unfocused));
				break;
			case 1:
				page0.setImageDrawable(getResources().getDrawable(
						R.drawable.page_unfocused));
				page1.setImageDrawable(getResources().getDrawable(
						R.drawable.page_focused));
				break;
			}
		}
	}

	/**
	 * Decodes one picture file off the main thread into the ScaleImageView given to it. On
	 * finishing, it always reports back through mHandler.
	 */
	class LoadImageTask extends AsyncTask<String, Void, Bitmap> {

		/** 图片地址 */
		private String mImageUrl;
		/** 图片的控件 */
		private ScaleImageView mImageView;

		public LoadImageTask() {
		}

		public LoadImageTask(ScaleImageView scaleImageView) {
			mImageView = scaleImageView;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			try {
				long maxMemory = Runtime.getRuntime().maxMemory();
				long freeMemory = Runtime.getRuntime().freeMemory();
				long totalMemory = Runtime.getRuntime().totalMemory();
				// The same heap estimate as in onActivityResult, but tested with <=. On low memory
				// it returns null and sends message 2, which shows the warning.
				if ((maxMemory - totalMemory + freeMemory) <= maxMemory / 8) {
					mHandler.sendEmptyMessage(2);
					return bitmap;
				}
				mImageUrl = params[0];
				// The memory cache is keyed by file path, so choosing the same file again reuses
				// its bitmap instead of decoding it once more.
				bitmap = imageLoaderUtil.getBitmapFromMemoryCache(mImageUrl);
				if (bitmap == null) {
					bitmap = ImageLoaderUtil.decodeSampledBitmapFromResource(
							mImageUrl, imageWidth);
					imageLoaderUtil.addBitmapToMemoryCache(mImageUrl, bitmap);
				}
			} catch (OutOfMemoryError e) {
				mHandler.sendEmptyMessage(2);
				bitmap = null;
			} catch (Exception e) {
				bitmap = null;
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				mImageView.setImageBitmap(bitmap);
			}

			// The task is removed from taskCollection before message 1 is sent, so the handler
			// sees an empty set after the last task and only then reconciles the layout.
			taskCollection.remove(this);
			mHandler.sendEmptyMessage(1);
		}
	}
}

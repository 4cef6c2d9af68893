/*
 * Lets the user edit an existing forum thread whose title, category and body are loaded from the
 * server by the "tid" intent extra. getData fills the title and category, and updateContent splits
 * the body at image tags. Each image is downloaded to external storage, one after another, and is
 * then inserted into the editor as a picture row through message 3 of mHandler. The editor keeps
 * two index-aligned lists: contentViews, whose entry 0 is et_first and whose other entries are
 * inflated picture rows, and blogInfos, which holds each row's local path, uploaded image tag and
 * text. On send, sendPost uploads the pictures in order through upLoadImage, each success starting
 * the next, then editPosting joins the tags and texts into one body and submits it.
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
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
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
import com.dranemex.web.util.Utils;
import com.dranemex.web.view.ScaleImageView;
import com.zhy.imageloader.BlogAdapter;
import com.zhy.imageloader.BlogPhotoAlbum;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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

/** 编辑帖子 */
public class EditPost extends BaseActivity implements View.OnClickListener {
	public static boolean isAdd = false;
	/**
	 * Container that upDateLayout and checkOutLayout empty and refill from contentViews, so views
	 * added to it directly are lost on the next rebuild.
	 */
	private LinearLayout ll_content;
	private EditText et_blog_title, et_first;
	private Dialog pb;
	private TextView bt_back, tv_column, tv_blog_kind;
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Parallel to contentViews: entry i describes row i, so every insert or remove must hit both
	 * lists at the same index or sendPost and getContent pair texts with the wrong pictures.
	 */
	private List<BlogInfo> blogInfos;
	private String[] expressionImageNames, expressionImageNames1;
	private int[] expressionImages, expressionImages1;
	/**
	 * Ordered editor rows: position 0 is et_first itself, and every later view is a picture row
	 * whose text lives in its child R.id.et_text, which is why lookups special-case index 0.
	 */
	private LinkedList<View> contentViews;
	private LinearLayout ll_toolbar, ll_camera, ll_pic, ll_keyboard,
			ll_face, ll_at, ll_ht, ll_ys, ll_zj,
			ll_comment_emotion;
	private Button bt_pic, bt_face, bt_zj, bt_ys, bt_send;
	private View footer;
	DisplayImageOptions displayImageOptions;
	// -------------------表情-------------------
	private ViewPager viewPager;// 滑动控件
	private ArrayList<GridView> grids;
	private GridView gridView1, gridView2;
	private ImageView page0, page1;
	/**
	 * Static, so it is recreated in onCreate; a LoadImageTask stays here until its onPostExecute,
	 * and an empty set signals that every picture has finished loading.
	 */
	private static Set<LoadImageTask> taskCollection;// 用于存储异步任务的集合
	private ArrayList<String> mClassifies = new ArrayList<String>();
	/**
	 * classid holds the server genre as a 1-based string ("1" selects mClassifies entry 0); an
	 * empty string means no category has been picked yet.
	 */
	private String classid = "", title, content = "", firstText = "";
	/**
	 * Downloads queued by updateContent in the order of their images; position p holds the image
	 * from content segment p + 1, which DownloadPic.run relies on to start the next one.
	 */
	private ArrayList<DownloadPic> downloadPics = new ArrayList<EditPost.DownloadPic>();
	private ImageLoaderUtil imageLoaderUtil;
	/**
	 * Message 0 hides the emotion panel, 1 is sent after each picture load, 2 shows the low-memory
	 * toast and 3 is sent after each download has been saved.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (ll_comment_emotion.getVisibility() == View.VISIBLE) {
					ll_comment_emotion.setVisibility(View.GONE);
				}
			} else if (msg.what == 1) {
				// Only the last load to finish triggers checkOutLayout, so rows whose bitmaps
				// failed are pruned once rather than after every task; after ImageGC there are no
				// rows left.
				if ((taskCollection == null || taskCollection.size() == 0) && contentViews != null) {
					checkOutLayout();
				}
			} else if (msg.what == 2) {
				showToast("手机内存不够用，无法再加图片");
			} else if (msg.what == 3) {
				// Counts down the downloads still pending; the pictures are placed only when it
				// reaches zero, so they go in together in content order rather than in completion
				// order, unless ImageGC has already emptied the editor.
				picNum--;
				if (picNum <= 0 && contentViews != null) {
					// Downloads complete asynchronously, so infos is sorted by segment index
					// before insertion; each editInsertPicToIndex call leaves focus on the new
					// row, so the next picture goes after it.
					ComparatorBlogInfo comparatorBlogInfo = new ComparatorBlogInfo();
					Collections.sort(infos, comparatorBlogInfo);
					for (int i = 0; i < infos.size(); i++) {
						BlogInfo blogInfo = infos.get(i);
						editInsertPicToIndex(blogInfo.getPath(), blogInfo.getContent());
					}
					// editInsertPicToIndex truncates the focused text at its cursor, so the
					// leading text is written back into et_first after all pictures are placed.
					if (!"".equals(firstText)) {
						et_first.setText(handler(firstText));
					}
				}
			}
		}
	};

	/**
	 * Carries the text after the cursor through a multi-picture insert so that only the last new
	 * row receives it.
	 */
	private String nextString = "";
	/**
	 * Makes the "too many pictures" toast appear at most once per screen.
	 */
	boolean showTooManyTip = true;
	/**
	 * Set when the progress dialog is no longer showing as an upload completes, which halts the
	 * upload chain.
	 */
	private boolean stopUpLoad = false;
	/**
	 * Incremented once per queued download in updateContent and decremented by message 3, which
	 * every download sends, failed or not.
	 */
	private int picNum = 0;
	/**
	 * Downloaded images waiting to be inserted, each tagged with its content-segment index.
	 */
	private LinkedList<BlogInfo> infos = new LinkedList<BlogInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
		System.runFinalization();
		imageLoaderUtil =ImageLoaderUtil.getInstance();
		// Reset per activity because the set is static and would otherwise keep tasks from an
		// earlier instance.
		taskCollection = new HashSet<LoadImageTask>();
		setContentView(R.layout.activity_publish_post);
		mContext = this;
		ApplicationEx.getInstance().addActivity(this);
		// initUI must run first because the later steps use the views it looks up; getData is last
		// because its callback writes to those views.
		initUI();
		bindData();
		bindEvent();
		getData();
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
		// Releases the picture bitmaps before the activity is torn down.
		ImageGC();
		super.onDestroy();
	}

	private void initUI() {
		contentViews = new LinkedList<View>();
		blogInfos = new ArrayList<BlogInfo>();
		tv_column = (TextView) findViewById(R.id.tv_column);
		tv_column.setText(getResources().getString(
				R.string.edit_post));
		ll_toolbar = (LinearLayout) findViewById(R.id.ll_toolbar);
		pb = ActivityUtils.alertProgressNoShow(this);
		mInflater = LayoutInflater.from(this);
		ll_content = (LinearLayout) findViewById(R.id.ll_content);
		et_blog_title = (EditText) findViewById(R.id.et_blog_title);
		tv_blog_kind = (TextView) findViewById(R.id.tv_blog_kind);
		tv_blog_kind.setTextColor(Color.parseColor("#444444"));
		et_first = (EditText) findViewById(R.id.et_first);
		// et_first is registered as row 0, paired with the blank BlogInfo at blogInfos position 0
		// that holds the leading text.
		contentViews.add(et_first);
		blogInfos.add(new BlogInfo());
		// The thread id is used both to load the thread in getData and to target the edit in
		// editPosting.
		tid = getIntent().getStringExtra("tid");
		initFooter();
		initEmotionViewPager();
	}

	private void initFooter() {
		footer = mInflater.inflate(R.layout.activity_posting_footer, null);
		ll_toolbar.addView(footer);
		bt_back = (TextView) footer.findViewById(R.id.bt_back);
		ll_camera = (LinearLayout) footer.findViewById(R.id.ll_camera);
		// Looked up on the activity rather than on the footer, unlike its neighbours.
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
		ll_comment_emotion = (LinearLayout) footer.findViewById(R.id.ll_comment_emotion);
		// Only the picture and emotion buttons stay visible in this screen's toolbar.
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

	private void bindData() {
		// Replaces the list built in initUI, still with exactly one placeholder entry, so
		// blogInfos keeps one entry per row of contentViews.
		blogInfos = new ArrayList<BlogInfo>();
		BlogInfo blogInfo = new BlogInfo();
		blogInfo.setPath(null);
		blogInfo.setContent("");
		blogInfo.setFocus(false);
		blogInfos.add(blogInfo);
		// ARGB_4444 uses two bytes per pixel, half of ARGB_8888.
		displayImageOptions = new DisplayImageOptions.Builder()
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.ARGB_4444)
				.build();
		// Order matters: the server genre n maps to entry n - 1, both when loading in getData and
		// when choosing in onActivityResult.
		mClassifies.add("提问");
		mClassifies.add("讨论");
		mClassifies.add("资料");
		mClassifies.add("分享");
	}

	private void bindEvent() {
		et_blog_title.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ll_comment_emotion.setVisibility(View.GONE);
				showSoftInput(et_blog_title);
				return false;
			}
		});
		et_blog_title
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							// While the title has focus, the picture and emotion buttons are
							// invisible; they reappear when focus leaves it.
							ll_pic.setVisibility(View.INVISIBLE);
							ll_face.setVisibility(View.INVISIBLE);
						} else {
							ll_pic.setVisibility(View.VISIBLE);
							ll_face.setVisibility(View.VISIBLE);
						}
					}
				});
		et_first.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ll_comment_emotion.setVisibility(View.GONE);
				showSoftInput(et_blog_title);
				return false;
			}
		});
		tv_blog_kind.setOnClickListener(this);
	}

	private String tid;

	/**
	 * Requests the thread by tid; on errNo 0 the callback fills the title, category and body, and
	 * any other code shows a notification instead.
	 */
	private void getData() {
		Parameters params = new Parameters();
		params.add("tid", tid);
		ResponseListener listener = new ResponseListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onException(Exception e) {
			}

			@Override
			public void onComplete(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					int errorCode = jsonObject.optInt("errNo");
					if (errorCode == 0) {
						JSONObject result = jsonObject.optJSONObject("result");
						title = result.optString("title");
						et_blog_title.setText(title);
						// Genre is a 1-based string; a non-numeric or out-of-range value throws
						// inside the try, which skips updateContent and leaves the body unloaded.
						classid = result.optString("genre");
						tv_blog_kind.setText(mClassifies.get(Integer
								.parseInt(classid) - 1));
						String content = result.optString("message");
						updateContent(content);
					} else {
						showNotification("发送失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		HttpTaskManager
				.getInstance()
				.httpPost(this, PostUrl.BBS_API, "getThreadForEditNew", getString(R.string.appid), params, RequestType.SINGER, listener);
	}

	/**
	 * Splits the body at image tags: the text before the first tag goes to et_first, and each
	 * later segment is "url\"/>text". For "a<img src=\"u1\"/>b<img src=\"u2\"/>" the segments are
	 * "a", "u1\"/>b" and "u2\"/>", so downloads with indexes 1 and 2 are queued with trailing
	 * texts "b" and "".
	 */
	private void updateContent(String content) {
		String[] arrs;
		// The spaced tag form is the one upLoadImage writes; the unspaced form is tried only when
		// no spaced tag exists.
		if (content.contains("<img src = \"")) {
			arrs = content.split("<img src = \"");
		} else {
			arrs = content.split("<img src=\"");
			if (!"".equals(content)) {
				// Shows the whole body at first; message 3 later overwrites it with firstText once
				// the pictures are placed.
				et_first.setText(handler(content));
			}
		}
		ArrayList<BlogInfo> infos = new ArrayList<BlogInfo>();
		for (int i = 0; i < arrs.length; i++) {
			BlogInfo blogInfo = new BlogInfo();
			// Segments without a closing "\"/>" are treated as plain text.
			if (arrs[i].contains("\"/>")) {
				String[] ss = arrs[i].split("\"/>");
				// split drops trailing empty strings, so a picture with nothing after it yields a
				// single element and its text is set to "".
				if (ss.length == 1) {
					blogInfo.setImageUrl(ss[0]);
					blogInfo.setContent("");
					String[] imgName = ss[0].split("/");
					// The file name is the last "/" part of the URL, and i is the segment position
					// used later for sorting and chaining.
					DownloadPic downloadPic = new DownloadPic(i, blogInfo, imgName[imgName.length - 1]);
					downloadPics.add(downloadPic);
					picNum++;
				} else {
					blogInfo.setImageUrl(ss[0]);
					blogInfo.setContent(ss[1]);
					String[] imgName = ss[0].split("/");
					DownloadPic downloadPic = new DownloadPic(i, blogInfo, imgName[imgName.length - 1]);
					downloadPics.add(downloadPic);
					picNum++;
				}
			} else {
				blogInfo.setContent(arrs[i]);
				// A text-only segment, normally segment 0, becomes the text restored into
				// et_first.
				firstText = arrs[i];
			}
			infos.add(blogInfo);
		}
		// Only the first download is started here; each finished download starts the next one.
		if (downloadPics != null && downloadPics.size() > 0) {
			downloadPics.get(0).threadRun();
		}
	}

	/**
	 * Inserts one album picture after the focused row, splitting that row's text at the cursor.
	 * With et_first holding "abcdef", the cursor at 3 and two pictures selected, the first call
	 * leaves "abc", stores "def" in nextString and gives the new row ""; the second call finds
	 * that row empty and gives its own new row "def".
	 */
	private void insertPicToIndex(boolean isFinish, String picPath) {
		EditText preEditText = null;
		int focusIndex = contentViews.size() - 1;
		// Finds the focused row; if none has focus, focusIndex and preEditText both end at the last
		// row, so the insert goes after it.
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
		int start = preEditText.getSelectionStart();
		String text = preEditText.getText().toString();
		String nextText = "";
		// Empty text skips the split, so nextString keeps what an earlier call in the batch
		// stored.
		if (text != null && !"".equals(text)) {
			preEditText.setText(handler(text.substring(0,
					start)));
			nextText = text.substring(start);
			if (!isFinish) {
				nextString = nextText;
			}
		}
		// When the focused row is last, the picture is appended; otherwise both lists get it at
		// focusIndex + 1 so they stay aligned.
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
		// The whole selection size decides: a single picture takes the split-off text at once,
		// while in a batch only the final call (isFinish) places nextString.
		if (BlogAdapter.mSelectedImage.size() == 1) {
			insertEt.setText(handler(nextText));
		} else {
			if (isFinish) {
				insertEt.setText(handler(nextString));
			} else {
				insertEt.setText(handler(""));
			}
		}
		// 更新布局
		upDateLayout();
		insertEt.requestFocus();
	}

	private int imageWidth;

	/**
	 * Creates a picture row, sizes its image view, starts the bitmap load and places the row at
	 * insertIndex, or at the end when it is -1.
	 */
	private void addPic(String picPath, int insertIndex) {
		final View view = mInflater.inflate(
				R.layout.listview_item_public_blog, null);
		ScaleImageView scaleImageView = (ScaleImageView) view.findViewById(R.id.image);
		scaleImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		final ImageButton ib_del = (ImageButton) view.findViewById(R.id.ib_del);
        BitmapFactory.Options options= new BitmapFactory.Options();
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picPath, options);
		// The display width is (screen width - dip2px(60)) / 2; imageWidth is a field because
		// LoadImageTask reads it to size the decoded bitmap.
		imageWidth = ApplicationEx.getInstance().getAppInfo().getDevice().getScreenWidth();
		imageWidth = imageWidth - DipPx.dip2px(this, 60);
		imageWidth = imageWidth / 2;
        // Keeps the aspect ratio: a 1200x900 file shown 300 wide gives 0.25 and a height of 225.
        float ratio=(float) imageWidth /(float) options.outWidth;
		int height=(int)(ratio*options.outHeight);
		scaleImageView.setImageHeight(height);
		scaleImageView.setImageWidth(imageWidth);
		LoadImageTask task = new LoadImageTask(scaleImageView);
		// Registering the task before it runs keeps taskCollection non-empty until its
		// onPostExecute, which delays the checkOutLayout sweep.
		taskCollection.add(task);
		task.execute(picPath);
		ib_del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The current position is looked up at click time because earlier inserts and
				// deletes shift rows; the row's text is appended to the row above it so nothing
				// typed is lost.
				int index = contentViews.indexOf(view);
				View view1 = contentViews.get(index);
				EditText et_text = (EditText) view1
						.findViewById(R.id.et_text);
				EditText preEditText;
				// Row 0 is the EditText itself, while any other row keeps its EditText as a child.
				if (index - 1 == 0) {
					preEditText = (EditText) contentViews.get(index - 1);
				} else {
					preEditText = (EditText) contentViews.get(index - 1)
							.findViewById(R.id.et_text);
				}
				preEditText.setText(handler(preEditText
						.getText().toString()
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
		// Views are only added to contentViews here; upDateLayout then makes ll_content show the
		// new order.
		if (insertIndex == -1) {
			contentViews.add(view);
		} else {
			contentViews.add(insertIndex, view);
		}
		upDateLayout();
	}

	// 更新布局
	private void upDateLayout() {
		ll_content.removeAllViews();
		for (int i = 0; i < contentViews.size(); i++) {
			View view = contentViews.get(i);
			ll_content.addView(view);
			// Index 10 is the eleventh view, that is et_first plus ten pictures.
			if (showTooManyTip && i == 10) {
				showToast("提示：图片太多不容易发布成功");
				showTooManyTip = false;
			}
		}
	}

	/**
	 * Rebuilds the layout and collects picture rows whose ScaleImageView has no bitmap, meaning
	 * the load failed or was refused for memory, so removeOutView can drop them.
	 */
	private void checkOutLayout() {
		ll_content.removeAllViews();
		ArrayList<View> views = new ArrayList<View>();
		for (int i = 0; i < contentViews.size(); i++) {
			View view = contentViews.get(i);
			// Row 0 is et_first and has no image, so it is always kept.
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
	 * Removes each failed picture row the same way the delete button does: its text joins the row
	 * above, and the row leaves both lists.
	 */
	private void removeOutView(ArrayList<View> views) {
		for (int i = 0; i < views.size(); i++) {
			// The index is looked up again for every view, because each removal shifts the later
			// positions down.
			int index = contentViews.indexOf(views.get(i));
			if (index >= 0) {
				View view = contentViews.get(index);
				EditText et_text = (EditText) view
						.findViewById(R.id.et_text);
				EditText preEditText;
				if (index - 1 == 0) {
					preEditText = (EditText) contentViews.get(index - 1);
				} else {
					preEditText = (EditText) contentViews.get(index - 1)
							.findViewById(R.id.et_text);
				}
				preEditText.setText(handler(preEditText
						.getText().toString()
						+ et_text.getText().toString()));
				ScaleImageView scaleImageView = (ScaleImageView) contentViews
						.get(index).findViewById(R.id.image);
				// Recycled before removal because the row is discarded for good.
				scaleImageView.recycle();
				System.gc();
				contentViews.remove(index);
				blogInfos.remove(index);
			}
		}
		upDateLayout();
	}

	@Override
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
		case R.id.tv_blog_kind:
			Intent intent = new Intent(this, PublishListView.class);
			intent.putExtra("flag", 34);
			intent.putStringArrayListExtra("item", mClassifies);
			// The picker receives a 0-based selection, or -1 when no category is set yet.
			if ("".equals(classid)) {
				intent.putExtra("selectItem", -1);
			} else {
				intent.putExtra("selectItem", Integer.parseInt(classid) - 1);
			}
			startActivityForResult(intent, ActivityRequestCode.REQUEST_POST_CLASS);
			break;
		default:
			break;
		}
	}

	/**
	 * Checks the title, the category and that some content exists, copies each row's text into
	 * blogInfos, then shows the progress dialog and either uploads the pictures or posts directly.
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
		// One row with an empty et_first means no text and no pictures.
		if (contentViews.size() == 1
				&& "".equals(et_first.getText().toString())) {
			showToast("请添加内容");
			return;
		} else {
			// Texts are copied only while the two lists have the same length, since a mismatch
			// would pair texts with the wrong pictures.
			if (blogInfos.size() == contentViews.size()) {
				for (int i = 0; i < contentViews.size(); i++) {
					EditText editText;
					if (i == 0) {
						editText = (EditText) contentViews.get(0);
					} else {
						editText = (EditText) contentViews.get(i)
								.findViewById(R.id.et_text);
					}
					BlogInfo blogInfo = blogInfos.get(i);
					blogInfo.setContent(editText.getText().toString());
				}
			}
		}
		pb.show();
		stopUpLoad = false;
		// Entry 0 is the leading text with no picture, so uploads start at 1; each success in
		// upLoadImage starts the next, and the last one calls editPosting.
		if (blogInfos.size() > 1) {
			upLoadImage(1, blogInfos.get(1).getPath());
		} else {
			editPosting();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ActivityRequestCode.REQUEST_POST_CLASS) {
			if (resultCode == RESULT_OK) {
				// The picker returns a 0-based index; classid stores it plus 1 to match the server
				// genre.
				int index = data.getIntExtra("index", -1);
				if (index != -1) {
					classid = String.valueOf(index + 1);
					tv_blog_kind.setText(mClassifies.get(index));
				}
			}
		} else if (requestCode == ActivityRequestCode.REQUEST_PHOTO_TYPE) {
			if (resultCode == RESULT_OK) {
				// Cleared so a text left over from an earlier batch is not placed into this
				// batch's last row.
				nextString = "";
				long maxMemory = Runtime.getRuntime().maxMemory();// 获得系统可分配的内存
				long freeMemory = Runtime.getRuntime().freeMemory();// 获得系统空闲内存
				long totalMemory = Runtime.getRuntime().totalMemory();// 获得当前已分配的内存
				int picSize = BlogAdapter.mSelectedImage.size();
				int index = 0;
				for (int i = 0; i < picSize; i++) {
					// Headroom is max - total + free. With a 64 MB maximum, 60 MB allocated and 4
					// MB free, the headroom is 8 MB, exactly one eighth, so the picture is still
					// inserted.
					if ((maxMemory - totalMemory + freeMemory) < maxMemory / 8) {
						showToast("手机内存不够用，无法再加图片");
						index = i;
						break;
					} else {
						if (i == picSize - 1) {
							insertPicToIndex(true, BlogAdapter.mSelectedImage
									.get(i).getPhotoPath());
						} else {
							insertPicToIndex(false, BlogAdapter.mSelectedImage
									.get(i).getPhotoPath());
						}
					}
				}
				// Pictures from the one that failed the check onward are dropped from the shared
				// selection; when the very first picture fails, index stays 0 and nothing is
				// removed.
				if (index != 0) {
					// 从末尾删除，避免下标偏移
					for (int j = picSize - 1; j >= index; j--) {
						BlogAdapter.mSelectedImage.remove(j);
					}
				}
			}
		}
	}

	public void changePic() {
		// The album screen fills BlogAdapter.mSelectedImage, which onActivityResult reads for
		// request code 1.
		BlogAdapter.mSelectedImage.clear();
		Intent intent = new Intent(this, BlogPhotoAlbum.class);
		startActivityForResult(intent, ActivityRequestCode.REQUEST_PHOTO_TYPE);
	}

	/*** 把带表情的文字显示在输入框里面 ***/
	private void setExpressionSpannableString2EditText(int[] expressionImages,
			String[] expressionImageNames, int position) {
		// 获取响应ImageSpan
		EditText preEditText = null;
		// The target is et_first if it has focus, else the title if it has focus, else the first
		// focused picture row; with nothing focused the loop ends on the last row checked.
		for (int i = 0; i < contentViews.size(); i++) {
			if (i == 0) {
				preEditText = (EditText) contentViews.get(0);
				if (preEditText.isFocused()) {
					break;
				}
				preEditText = et_blog_title;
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
		// The modulo keeps the image index within the array, while the name is taken from the
		// unwrapped position.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				expressionImages[position % expressionImages.length]);
		ImageSpan imageSpan = new ImageSpan(mContext, bitmap);
		SpannableString spannableString = new SpannableString(
				expressionImageNames[position]);
		// The emotion's name text is inserted with an ImageSpan over it, so the text sent keeps
		// the name while the field shows the picture.
		spannableString.setSpan(imageSpan, 0,
				expressionImageNames[position].length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		e.replace(st, en, spannableString);
	}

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
	 * Wraps the text in a builder and puts an ImageSpan over every "{男-…}" token of one to three
	 * inner characters, using the image Expressions.getExpressionMap gives for it.
	 */
	private SpannableStringBuilder handler(String content) {
		SpannableStringBuilder sb = new SpannableStringBuilder(content);
		Pattern p = Pattern.compile("\\{男\\-.{1,3}\\}");
		Matcher m = p.matcher(content);
		while (m.find()) {
			String tempText = m.group();
			try {
				// Failures are swallowed, so a token whose image cannot be made stays as plain
				// text.
				sb.setSpan(
						new ImageSpan(this, Expressions
								.getExpressionMap(tempText)),
						m.start(), m.end(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (Exception e) {
			}
		}
		return sb;
	}

	/**
	 * Builds a two-page emotion pager: each page is a GridView over one pair of image and name
	 * arrays, and clicking a cell inserts that emotion into the focused field.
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
			@Override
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
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				setExpressionSpannableString2EditText(expressionImages1,
						expressionImageNames1, arg2);
			}
		});
		grids.add(gridView2);
		// 填充ViewPager的数据适配器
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

	// 读取assets中的文本文件
	public static String read(Context context, String fileName)
			throws Exception {
		// Lines are joined with no separators, so line breaks in the asset file are lost.
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.getAssets().open(fileName)));
		StringBuffer sb = new StringBuffer();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		return sb.toString();
	}

	// 页卡切换监听
	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// Only pages 0 and 1 exist, and each selection highlights its own indicator and dims
			// the other.
			switch (arg0) {
			case 0:
				page0.setImageDrawable(EditPost.this.getResources().getDrawable(
						R.drawable.page_focused));
				page1.setImageDrawable(EditPost.this.getResources().getDrawable(
						R.drawable.page_unfocused));

				break;
			case 1:
				page0.setImageDrawable(EditPost.this.getResources().getDrawable(
						R.drawable.page_unfocused));
				page1.setImageDrawable(EditPost.this.getResources().getDrawable(
						R.drawable.page_focused));
				break;
			}
		}
	}

	/*** 将表情数组添加到Adapter ***/
	private SimpleAdapter getExpressionAdapter(int[] expressionImages) {
		// Each grid cell is a one-key map whose drawable id the SimpleAdapter binds to R.id.image.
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
	 * Decodes one local picture off the UI thread into its row's ScaleImageView, removing itself
	 * from taskCollection when done so the last task can trigger the failed-row sweep.
	 */
	class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
		private String mImageUrl;
		private ScaleImageView mImageView;

		public LoadImageTask() {
		}

		public LoadImageTask(ScaleImageView imageView) {
			this.mImageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			try {
				long maxMemory = Runtime.getRuntime().maxMemory();// 获得系统可分配的内存
				long freeMemory = Runtime.getRuntime().freeMemory();// 获得系统空闲内存
				long totalMemory = Runtime.getRuntime().totalMemory();// 获得当前已分配的内存
				// Loads only while headroom exceeds one eighth of the maximum heap; otherwise it
				// returns null and message 2 shows the low-memory toast.
				if ((maxMemory - totalMemory + freeMemory) > maxMemory / 8) {
					mImageUrl = params[0];
					bitmap = imageLoaderUtil
							.getBitmapFromMemoryCache(mImageUrl);
					if (bitmap == null) {
						// A memory-cache miss decodes a bitmap sampled to imageWidth and caches it
						// under the path.
						bitmap = ImageLoaderUtil.decodeSampledBitmapFromResource(mImageUrl, imageWidth);
						imageLoaderUtil.addBitmapToMemoryCache(mImageUrl, bitmap);
					}
				} else {
					mHandler.sendEmptyMessage(2);
				}
			} catch (OutOfMemoryError error) {
				// An out-of-memory error is reported like low memory, and the row is left without
				// a bitmap for checkOutLayout to prune.
				mHandler.sendEmptyMessage(2);
			} catch (Exception e) {
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				mImageView.setImageBitmap(bitmap);
			}
			// Removing before sending message 1 lets the handler see an empty set after the last
			// task.
			taskCollection.remove(this);
			mHandler.sendEmptyMessage(1);
		}
	}

	/*** 上传图片 ****/
	private void upLoadImage(final int index, String photoPath) {
		// Uploads the picture for blogInfos[index] and, on success, stores its image tag there and
		// chains to index + 1; a failed state, an exception or a closed progress dialog ends the
		// chain.
		Parameters params = new Parameters();
		params.add("fileParameter", "upfile");
		params.add("file", photoPath);
		params.add("type", "forum");
		ResponseListener listener = new ResponseListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onException(Exception e) {
				showToast("上传图片失败");
				showToast("第" + index + "张图片上传失败");
				if (pb != null && pb.isShowing()) {
					pb.dismiss();
				}
			}

			@Override
			public void onComplete(String response) {
				// A dialog that is no longer showing means the user closed it, so no further
				// uploads or posting happen.
				if (pb != null && !pb.isShowing()) {
					stopUpLoad = true;
				}
				try {
					JSONObject object = new JSONObject(response);
					String state = object.optString("state");
					if ("SUCCESS".equalsIgnoreCase(state)) {
						String url = object.optString("url");
						// Stored in the spaced tag form, the same form updateContent splits on
						// when the thread is loaded again.
						url = "<img src = \"" + url + "\"/>";
						blogInfos.get(index).setImageUrl(url);
						// Each upload starts the next only after its own response, so pictures go
						// up strictly in order.
						if (index < blogInfos.size() - 1) {
							if (!stopUpLoad) {
								upLoadImage(index + 1, blogInfos.get(index + 1).getPath());
							}
						} else {
							if (!stopUpLoad) {
								showToast("图片上传成功");
								pb.setCancelable(false);
								editPosting();
							}
						}
					} else {
						// A failed state dismisses the dialog, so later pictures are not uploaded
						// and the post is not sent.
						showToast("上传图片失败");
						if (pb != null && pb.isShowing()) {
							pb.dismiss();
						}
					}
				} catch (Exception e) {
				}
			}
		};
		HttpTaskManager
				.getInstance()
				.httpPost(
						"http://upload.example/uploadImgForEdit.php",
						"",
						getString(R.string.appid),
						params,
						RequestType.BOTH,
						getString(R.string.secrectKey_passport), listener);
	}

	private void editPosting() {
		// content must be rebuilt from blogInfos before it is put into the parameters below.
		getContent();
		Parameters parameters = new Parameters();
		parameters.add("uid", ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid());
		parameters.add("username", ApplicationEx.getInstance().getUserInfo().getLoginInfo()	.getUsername());
		parameters.add("tid", tid);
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
					JSONObject object = new JSONObject(response);
					int errorCode = object.optInt("errNo");
					if (errorCode == 0) {
						// Statuses 0 and 1 close the editor at once; any other status shows the
						// review dialog, whose button closes it.
						int status = object.optInt("status");
						// 编辑发帖成功，且该帖子无需审核
						if (status == 0 || status == 1) {
							showToast("编辑发帖成功");
							Browser.isRefresh = true;
							finish();
						}
						// 编辑发帖成功，但该帖子进入审核
						else {
							showSensitiveDialog("编辑发帖成功,该帖将进入审核");
						}
					} else {// 编辑发帖失败
						String msg = object.optString("msg");
						showToast(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		HttpTaskManager
				.getInstance()
				.httpPost(this, PostUrl.BBS_API, "editThreadForMobileNew", getString(R.string.appid), parameters, RequestType.SINGER, listener);
	}

	/**
	 * Tells the user the post awaits review; confirming marks Browser for refresh, frees the
	 * bitmaps and closes the editor.
	 */
	void showSensitiveDialog(String content) {
		Dialogs.alertInfoSensitive(EditPost.this, "提示:", content,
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
	 * Joins the leading text, then each picture's tag and text in row order; ["a"], [tag u1, "b"]
	 * gives "a<img src = \"u1\"/>b".
	 */
	private void getContent() {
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through the discard check in cancel and is consumed, so only cancel finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void cancel() {
		title = et_blog_title.getText().toString();
		// Closes at once only when the title, category, body text and picture rows are all empty;
		// otherwise the user must confirm discarding.
		if ("".equals(title) && contentViews.size() == 1
				&& "".equals(tv_blog_kind.getText().toString())) {
			String string = et_first.getText().toString();
			if ("".equals(string)) {
				ImageGC();
				finish();
				return;
			}
		}
		dialog = Dialogs.Alert(this, null, "要放弃编辑的内容吗？",
				new String[] { "取消", "放弃" }, new View.OnClickListener[] {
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
	}

	/**
	 * Inserts a downloaded picture after the focused row with its saved trailing text, then
	 * focuses the new row so the next sorted picture lands after it.
	 */
	private void editInsertPicToIndex(String picPath, String content) {
		EditText preEditText = null;
		int focusIndex = 0;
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
		int start = preEditText.getSelectionStart();
		String text = preEditText.getText().toString();
		if (text != null && !"".equals(text)) {
			preEditText.setText(handler(text.substring(0,
					start)));
			text.substring(start);
		}
		// As in insertPicToIndex, appending when the focused row is last keeps both lists aligned.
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
		// Unlike album inserts, the row gets the text that followed this image in the loaded body.
		insertEt.setText(handler(content));
		// 更新布局
		upDateLayout();
		// Moving focus here is what makes successive calls from message 3 place pictures in
		// content order.
		insertEt.requestFocus();
	}

	/**
	 * Downloads one image of the loaded body to external storage, then queues it for insertion on
	 * the UI thread and starts the next download.
	 */
	class DownloadPic implements Runnable {
		int index;
		BlogInfo blogInfo;
		String fileName;
		String path;
		File sdcardPath;

		DownloadPic(int index, BlogInfo blogInfo, String fileName) {
			super();
			// sdcardPath is set only when external storage is mounted.
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				sdcardPath = Environment.getExternalStorageDirectory();
			}
			this.blogInfo = blogInfo;
			this.fileName = fileName;
			// Files go into a "com.dranemex.web" folder under external storage, named after the
			// last URL segment.
			path = sdcardPath.getAbsolutePath() + File.separator + "com.dranemex.web" + File.separator + fileName;
			this.index = index;
		}

		public void threadRun() {
			new Thread(this).start();
		}

		@Override
		public void run() {
			InputStream is;
			try {
				is = Utils.URL(blogInfo.getImageUrl());
				byte[] bs = new byte[1024];
				File file = new File(path);
				file.getParentFile().mkdirs(); // the folder may not exist yet
				// An existing file with the same name is deleted and recreated, so it is
				// overwritten rather than appended to.
				if (!file.exists()) {
					file.createNewFile();
				} else {
					file.delete();
					file.createNewFile();
				}
				FileOutputStream os = new FileOutputStream(file);
				int len = 0;
				while ((len = is.read(bs)) != -1) {
					os.write(bs, 0, len);
				}
				// Position index in downloadPics holds the image from segment index + 1, so this
				// starts the next image; the last image has index equal to the list size and stops
				// the chain.
				if (index < downloadPics.size()) {
					downloadPics.get(index).threadRun();
				}
				// infos and the message are handled on the UI thread, where mHandler and the
				// editor views live.
				runOnUiThread(new Runnable() {
					public void run() {
						blogInfo.setIndex(index);
						blogInfo.setPath(path);
						infos.add(blogInfo);
						mHandler.sendEmptyMessage(3);
					}
				});
				os.close();
				is.close();
			} catch (Exception e) {
				// A failed download still starts the next one and reports through message 3 on the
				// UI thread. Its row gets no bitmap, so checkOutLayout drops it and keeps its text.
				if (index < downloadPics.size()) {
					downloadPics.get(index).threadRun();
				}
				runOnUiThread(new Runnable() {
					public void run() {
						blogInfo.setIndex(index);
						blogInfo.setPath(path);
						infos.add(blogInfo);
						mHandler.sendEmptyMessage(3);
					}
				});
			}
		}

	}

	/**
	 * Clears the images of every picture row both in the layout and in contentViews, then nulls
	 * both fields, so nothing may touch ll_content or contentViews afterwards; a second call
	 * throws on the nulls, and the catch absorbs it.
	 */
	private void ImageGC() {
		try {
			for (int i = 0; i < ll_content.getChildCount(); i++) {
				if (i > 0) {
					View view = ll_content.getChildAt(i);
					ScaleImageView scaleImageView = (ScaleImageView) view
							.findViewById(R.id.image);
					scaleImageView.setImageBitmap(null);
					scaleImageView.setBackgroundDrawable(null);
				}
			}
			for (int j = 0; j < contentViews.size(); j++) {
				if (j > 0) {
					View view = contentViews.get(j);
					ScaleImageView scaleImageView = (ScaleImageView) view.findViewById(R.id.image);
					scaleImageView.setImageBitmap(null);
					scaleImageView.setBackgroundDrawable(null);
				}
			}
			ll_content = null;
			contentViews = null;
			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * Orders BlogInfo by segment index; it returns only 1 or -1, never 0, which is enough here
	 * because each download has its own segment index.
	 */
	class ComparatorBlogInfo implements Comparator<BlogInfo> {

		@Override
		public int compare(BlogInfo arg0, BlogInfo arg1) {
			return arg0.getIndex() > arg1.getIndex() ? 1 : -1;
		}

	}
}

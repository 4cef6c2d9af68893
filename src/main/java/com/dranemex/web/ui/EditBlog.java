/*
 * Loads an existing blog post by id, turns it into an editable stack of text fields and image
 * blocks, and sends it back as an edit. getData fetches the post; updateContent splits its HTML at
 * image tags and downloads each image through a chain of DownloadPic threads; once every download
 * has reported to mHandler, the blocks are rebuilt in order. contentViews and blogInfos are
 * parallel lists that must keep the same length: entry 0 is always et_first, and each later entry
 * is an inflated block holding an image, a delete button and a follow-on text field. Sending
 * copies each field's text into blogInfos, uploads the images one after another from index 1, and
 * then joins text and image tags into message for mobileaddblog. Emoji tokens are shown as
 * ImageSpans by handler and are inserted from a two-page emoji pager.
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
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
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
import com.dranemex.web.util.Utils;
import com.dranemex.web.view.ScaleImageView;
import com.zhy.imageloader.BlogAdapter;
import com.zhy.imageloader.BlogPhotoAlbum;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 编辑博客
 */
public class EditBlog extends BaseActivity implements OnClickListener {
	/**
	 * Read in onActivityResult for request 21. When set, the class list is fetched again and the
	 * chosen index is applied by getBlogHomeclass rather than looked up in mClassifies. It is
	 * cleared after one use.
	 */
	public static boolean isAdd = false;
	private TextView tv_column, tv_blog_kind, tv_blog_zy, bt_back;
	private Button bt_face, bt_pic, bt_ys, bt_send;
	private EditText et_blog_title, et_first;

	private LinearLayout ll_content;
	private LinearLayout ll_camera, ll_pic, ll_keyboard, ll_face, ll_at, ll_zj, ll_ht, ll_ys;
	private LinearLayout ll_toolbar;
	private View footer;

	/**
	 * Blog classes from the last getBlogHomeclass response. The picker returns a position into
	 * this list, so the list must still be the one that was shown.
	 */
	private ArrayList<Classify> mClassifies = new ArrayList<Classify>();
	/**
	 * Empty means no class is chosen, and sendBlog refuses to send in that case. getData fills it
	 * from the loaded post.
	 */
	private String classid = "";
	/**
	 * Parsed from the asset resource/project.json on every openProfess call. Picker positions
	 * index into this list.
	 */
	private ArrayList<Profession> mProfessions = new ArrayList<Profession>();
	private String professid = "";
	/**
	 * Visibility labels. Their positions 0, 1 and 2 are stored directly as friendid, so their
	 * order must match the server's values.
	 */
	private ArrayList<String> privateStrings = new ArrayList<String>();
	/**
	 * The visibility choice as a decimal position string. The loaded post's value overwrites the
	 * default.
	 */
	private String friendid = "0";
	private String title; // 标题
	/**
	 * Built by getContent just before sending: the first text, then each image tag followed by its
	 * text.
	 */
	private String message = "";
	/**
	 * Taken from the launching intent. It is sent both when loading and when saving, which makes
	 * the save an edit of this post.
	 */
	private String blogid; // 博文id
	private LayoutInflater mInflater;
	private Dialog pb;

	private LinearLayout ll_comment_emotion;
	private ViewPager viewPager;

	/**
	 * The image and name arrays are parallel: position i of the names is the token inserted for
	 * image i.
	 */
	private int[] expressionImages; // 小脸
	private String[] expressionImageNames;
	private int[] expressionImages1; // 大脸
	private String[] expressionImageNames1;
	private ArrayList<GridView> grids;
	private GridView gridView1;
	private GridView gridView2;
	private ImageView page0, page1;
	private Context mContext;
	private ImageLoaderUtil imageLoaderUtil;

	/**
	 * Half of the screen width after a margin. addPic computes it, and LoadImageTask reuses it as
	 * the decode target width.
	 */
	private int imageWidth;
	/**
	 * The views shown in ll_content, in order. Index 0 is et_first itself; every later entry is an
	 * inflated block whose text sits in R.id.et_text.
	 */
	private LinkedList<View> contentViews;
	/**
	 * One BlogInfo per entry of contentViews, at the same index. Insertions and removals must
	 * touch both lists.
	 */
	private List<BlogInfo> blogInfos;
	// 图片容错提示 标示
	boolean showTooManyTip = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_blog);
		System.gc();
		System.runFinalization();
		imageLoaderUtil = ImageLoaderUtil.getInstance();
		// The static set of running image decodes is recreated here. mHandler message 1 waits
		// until it is empty before pruning blocks.
		taskCollection = new HashSet<LoadImageTask>();
		mContext = this;
		ApplicationEx.getInstance().addActivity(this);
		// initUI must run before bindData, because bindData starts the network load whose callback
		// writes into the views and lists that initUI creates.
		initUI();
		bindData();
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

	@Override
	protected void onDestroy() {
		// ImageGC sets ll_content and contentViews to null, so nothing may use them after this
		// point.
		ImageGC();
		super.onDestroy();
	}

	private void initUI() {
		contentViews = new LinkedList<View>();
		blogInfos = new ArrayList<BlogInfo>();

		tv_column = (TextView) findViewById(R.id.tv_column);
		tv_column.setText(getResources().getString(R.string.edit_blog));

		ll_content = (LinearLayout) findViewById(R.id.ll_content);

		et_blog_title = (EditText) findViewById(R.id.et_blog_title);
		tv_blog_kind = (TextView) findViewById(R.id.tv_blog_kind);
		tv_blog_zy = (TextView) findViewById(R.id.tv_blog_zy);

		et_first = (EditText) findViewById(R.id.et_first);
		// et_first is entry 0 and is paired with an empty BlogInfo, so both lists start with
		// length 1.
		contentViews.add(et_first);
		blogInfos.add(new BlogInfo());

		// 软键盘框架init
		ll_toolbar = (LinearLayout) findViewById(R.id.ll_toolbar);
		// Created hidden. It is shown during class loading and sending, and the upload chain
		// checks whether it is still showing.
		pb = ActivityUtils.alertProgressNoShow(this);
		mInflater = LayoutInflater.from(this);

		tv_blog_kind.setTextColor(Color.parseColor("#444444"));
		tv_blog_zy.setTextColor(Color.parseColor("#444444"));

		// The footer must exist before initEmotionViewPager, because the pager and its page dots
		// are looked up inside the footer.
		initFooter();

		initEmotionViewPager();
	}

	private void initFooter() {

		// Inflated with no parent and then added to the toolbar. Every toolbar control is found
		// inside this footer view.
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

		// For editing, only the picture, emoji and visibility entries are shown; the other toolbar
		// entries are hidden.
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

	private void bindData() {

		// 图片加载 options
		displayImageOptions = new DisplayImageOptions.Builder().cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		blogid = getIntent().getStringExtra("blogid");

		// The order matters: a label's position is the value that goes into friendid and to the
		// server.
		privateStrings.add("全站用户可见");
		privateStrings.add("仅好友可见");
		privateStrings.add("仅自己可见");

		getData();
	}

	private void bindEvent() {

		// Hides the emoji panel and raises the keyboard. Returning false lets the EditText still
		// handle the touch, so focus and cursor placement still work.
		et_blog_title.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				ll_comment_emotion.setVisibility(View.GONE);
				showSoftInput(et_blog_title);
				return false;
			}
		});
		// While the title has focus, the picture and emoji buttons are INVISIBLE. This keeps their
		// layout space while stopping inserts aimed at the body.
		et_blog_title.setOnFocusChangeListener(new OnFocusChangeListener() {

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
		// The same handling as the title field, applied to the first body field.
		et_first.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				ll_comment_emotion.setVisibility(View.GONE);
				showSoftInput(et_blog_title);
				return false;
			}
		});

		tv_blog_zy.setOnClickListener(this);
		tv_blog_kind.setOnClickListener(this);
	}

	private void getData() {
		Parameters params = new Parameters();
		params.add("blogId", blogid);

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

					// errNo 0 means success. Anything else leaves the form empty and shows a
					// notification.
					int errorCode = jsonObject.optInt("errNo");
					if (errorCode == 0) {
						JSONObject result = jsonObject.optJSONObject("result");
						title = result.optString("title");
						et_blog_title.setText(title);
						classid = result.optString("classid");
						professid = result.optString("proid");

						// The server's visibility value is used as-is. The visibility button later
						// parses it as an int to preselect a row.
						friendid = result.optString("friend");

						String classname = result.optString("classname");
						String content = result.optString("content");

						Log.i("gongzuo", title);
						Log.i("gongzuo", classid);
						Log.i("gongzuo", professid);
						Log.i("gongzuo", friendid);
						Log.i("gongzuo", classname);
						Log.i("gongzuo", content);

						tv_blog_kind.setText(classname);

						// Rebuilds the body from the HTML content and starts the image downloads.
						updateContent(content);

						// With isFirst still true, this only sets the profession label when
						// professid matches an entry. If nothing matches, the picker opens at
						// once.
						openProfess();
					} else {
						showNotification("发送失败");
					}
				} catch (Exception e) {
					// Parse and view errors are only printed, and the form stays as it was.
					e.printStackTrace();
				}
			}
		};

		HttpTaskManager.getInstance().httpGet(getString(R.string.blog_open_url), "getInfoByIdForMobile", params,
				RequestType.SINGER, listener);
	}

	/**
	 * Worked example: "intro<img src=\"a/b/x.jpg\"/>after" splits into "intro" and
	 * "a/b/x.jpg\"/>after". The first segment has no tag end and becomes firstText. The second
	 * splits into the URL "a/b/x.jpg" and the text "after", and gets a DownloadPic with index 1
	 * and file name "x.jpg".
	 */
	private void updateContent(String content) {
		String[] arrs = null;
		// Two spellings of the tag are recognised. The spaced one is the form that upLoadImage
		// writes.
		if (content.contains("<img src = \"")) {
			arrs = content.split("<img src = \"");
		} else {
			arrs = content.split("<img src=\"");
			// In this branch, et_first shows the whole raw content at once. When downloads
			// complete, mHandler replaces it with firstText.
			if (!"".equals(content)) {
				et_first.setText(handler(content));
			}
		}
		ArrayList<BlogInfo> infos = new ArrayList<BlogInfo>();
		for (int i = 0; i < arrs.length; i++) {
			BlogInfo blogInfo = new BlogInfo();
			if (arrs[i].contains("\"/>")) {
				String[] ss = arrs[i].split("\"/>");

				// A length of 1 means nothing follows the tag, because split drops trailing empty
				// strings.
				if (ss.length == 1) {
					blogInfo.setImageUrl(ss[0]);
					blogInfo.setContent("");
					// The local file name is the last path segment of the URL.
					String[] imgName = ss[0].split("/");
					DownloadPic downloadPic = new DownloadPic(i, blogInfo, imgName[imgName.length - 1]);

					downloadPics.add(downloadPic);
					// Counts the downloads still pending. mHandler message 3 counts them down, and
					// the rebuild runs when the count reaches zero.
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
				// A segment without a tag is the text before the first image. It is saved so it
				// can be put into et_first after the images are rebuilt.
				firstText = arrs[i];
			}
			infos.add(blogInfo);
		}

		if (downloadPics != null && downloadPics.size() > 0) {
			// Only the first download starts here. Each DownloadPic starts the next one after
			// writing its file.
			downloadPics.get(0).threadRun();
		}
	}

	/**
	 * Splits the focused field at its cursor, keeps the left part, and inserts a new image block
	 * right after that field, with content as the block's text. The new field takes focus. Because
	 * of this, repeated calls from mHandler append blocks in order.
	 */
	private void editInsertPicToIndex(String picPath, String content) {
		EditText preEditText = null;
		int focusIndex = 0;
		for (int i = 0; i < contentViews.size(); i++) {
			if (i == 0) {
				preEditText = (EditText) contentViews.get(0);
			} else {
				View view = contentViews.get(i);
				preEditText = (EditText) view.findViewById(R.id.et_text);
			}
			if (preEditText.isFocused()) {
				focusIndex = i;
				break;

			}
		}
		int start = preEditText.getSelectionStart();
		String text = preEditText.getText().toString();
		if (text != null && !"".equals(text)) {
			preEditText.setText(handler(text.substring(0, start)));
			// The remainder goes into nextText, which insertPicToIndex reads. Here the new block's
			// text comes from content instead.
			nextText = text.substring(start);
		}

		// If the focused field is the last entry, the block is appended. Otherwise it is inserted
		// at focusIndex + 1 in both lists, keeping them parallel.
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
		// The new block always sits at focusIndex + 1.
		EditText insertEt = (EditText) contentViews.get(focusIndex + 1).findViewById(R.id.et_text);
		insertEt.setText(handler(content));
		upDateLayout();
		insertEt.requestFocus();
	}

	/**
	 * Re-adds et_first and every block whose bitmap loaded. Blocks with a null bitmap are
	 * collected and handed to removeOutView. mHandler calls this only once no LoadImageTask is
	 * running.
	 */
	private void checkOutLayout() {
		ll_content.removeAllViews();
		ArrayList<View> views = new ArrayList<View>();
		for (int i = 0; i < contentViews.size(); i++) {
			View view = contentViews.get(i);
			if (i > 0) {
				ScaleImageView scaleImageView = (ScaleImageView) view.findViewById(R.id.image);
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

	private void removeOutView(ArrayList<View> views) {
		for (int i = 0; i < views.size(); i++) {
			// The index is looked up again for each view, because earlier removals shift
			// positions.
			int index = contentViews.indexOf(views.get(i));
			if (index >= 0) {
				View view = contentViews.get(index);
				EditText et_text = (EditText) view.findViewById(R.id.et_text);
				EditText preEditText;
				// When the previous entry is index 0, it is et_first itself rather than a block,
				// so no inner lookup is needed.
				if (index - 1 == 0) {
					preEditText = (EditText) contentViews.get(index - 1);
				} else {
					preEditText = (EditText) contentViews.get(index - 1).findViewById(R.id.et_text);
				}
				// The removed block's text is appended to the previous field, so no typed text is
				// lost when its image is dropped.
				preEditText.setText(handler(preEditText.getText().toString() + et_text.getText().toString()));
				ScaleImageView scaleImageView = (ScaleImageView) contentViews.get(index).findViewById(R.id.image);
				scaleImageView.recycle();
				System.gc();
				contentViews.remove(index);
				blogInfos.remove(index);
			}
		}
		upDateLayout();
	}

	/**
	 * 插入文件
	 * 
	 * @param picPath
	 */
	private void insertPicToIndex(String picPath, int index) {
		// Works like editInsertPicToIndex, but only the last picture of the selection receives
		// nextText. Example: with "abc|def", the first picture leaves "abc", stores "def" and
		// focuses its own empty field. The second picture finds that field empty, so nextText
		// stays "def". It is the last picture, so its field gets "def".
		EditText preEditText = null;
		int focusIndex = contentViews.size() - 1; // with no focused field, the last one
		for (int i = 0; i < contentViews.size(); i++) {
			if (i == 0) {
				preEditText = (EditText) contentViews.get(0);
			} else {
				View view = contentViews.get(i);
				preEditText = (EditText) view.findViewById(R.id.et_text);
			}
			if (preEditText.isFocused()) {
				focusIndex = i;
				break;

			}
		}
		int start = preEditText.getSelectionStart();
		String text = preEditText.getText().toString();
		if (text != null && !"".equals(text)) {
			preEditText.setText(handler(text.substring(0, start)));
			nextText = text.substring(start);
		}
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
		EditText insertEt = (EditText) contentViews.get(focusIndex + 1).findViewById(R.id.et_text);
		// index is the picture's position in BlogAdapter.mSelectedImage, as passed by
		// onActivityResult.
		if (index == BlogAdapter.mSelectedImage.size() - 1) {
			insertEt.setText(handler(nextText));
		}
		upDateLayout();
		insertEt.requestFocus();

	}

	private void addPic(String picPath, int insertIndex) {

		// One block per picture: a ScaleImageView, a delete button and a text field for the text
		// that follows.
		final View view = mInflater.inflate(R.layout.listview_item_public_blog, null);
		ScaleImageView scaleImageView = (ScaleImageView) view.findViewById(R.id.image);
		scaleImageView.setScaleType(ScaleType.CENTER_INSIDE);
		ImageButton ib_del = (ImageButton) view.findViewById(R.id.ib_del);

		// 对图片进行尺寸改变
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes only the image bounds, so outWidth and outHeight are known without loading
		// pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picPath, options);
		// The height keeps the aspect ratio. For example, with a width of 500 and a 1000 by 800
		// photo, ratio is 0.5 and the height is 400.
		imageWidth = ApplicationEx.getInstance().getAppInfo().getDevice().getScreenWidth()
				- DipPx.dip2px(EditBlog.this, 60);
		imageWidth = imageWidth / 2;
		float ratio = (float) imageWidth / options.outWidth;
		int height = (int) (options.outHeight * ratio);

		scaleImageView.setImageHeight(height);
		scaleImageView.setImageWidth(imageWidth);

		LoadImageTask task = new LoadImageTask(scaleImageView);
		// The task joins taskCollection before it runs, so mHandler message 1 waits for every
		// decode in flight.
		taskCollection.add(task);
		task.execute(picPath);

		ib_del.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is looked up at click time, because later insertions and removals
				// shift it. The block's text is merged into the previous field, and both list
				// entries are removed.
				int index = contentViews.indexOf(view);
				View view = contentViews.get(index);
				EditText et_text = (EditText) view.findViewById(R.id.et_text);
				EditText preEditText;
				if (index - 1 == 0) {
					preEditText = (EditText) contentViews.get(index - 1);
				} else {
					preEditText = (EditText) contentViews.get(index - 1).findViewById(R.id.et_text);
				}
				preEditText.setText(handler(preEditText.getText().toString() + et_text.getText().toString()));
				contentViews.remove(index);
				blogInfos.remove(index);
				upDateLayout();
			}
		});
		EditText et_text = (EditText) view.findViewById(R.id.et_text);
		// Removes the field background, so the text area blends into the block.
		et_text.setBackgroundDrawable(null);
		et_text.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				ll_comment_emotion.setVisibility(View.GONE);
				showSoftInput(et_blog_title);
				return false;
			}
		});

		// An insertIndex of -1 means append. Any other value is a position in contentViews, and
		// the caller inserts at the same position in blogInfos.
		if (insertIndex == -1) {
			contentViews.add(view);
		} else {
			contentViews.add(insertIndex, view);
		}
		upDateLayout();
	}

	private void upDateLayout() {
		ll_content.removeAllViews();
		for (int i = 0; i < contentViews.size(); i++) {
			View view = contentViews.get(i);
			ll_content.addView(view);
			// The warning appears once per activity, when the loop reaches index 10. That means
			// et_first plus ten image blocks.
			if (showTooManyTip && i == 10) {
				showToast("提示：图片太多不容易发布成功");
				showTooManyTip = false;
			}

		}
	}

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
		// Opens the visibility picker with request code 23. The current friendid is preselected,
		// or no row is preselected when it is empty.
		case R.id.bt_ys:
			Intent intent = new Intent(this, PublishListView.class);
			intent.putExtra("flag", 23);
			intent.putStringArrayListExtra("item", privateStrings);
			if ("".equals(friendid)) {
				intent.putExtra("selectItem", -1);
			} else {
				intent.putExtra("selectItem", Integer.parseInt(friendid));
			}
			startActivityForResult(intent, ActivityRequestCode.REQUEST_BLOG_PRIVATE);
			break;
		case R.id.tv_blog_kind:
			// A position of -1 means fetch the classes and then open the picker.
			getBlogHomeclass(-1);
			break;

		case R.id.tv_blog_zy:
			openProfess();
			break;
		default:
			break;
		}
	}

	/**
	 * Checks title, class, profession and visibility in that order, and only the first missing
	 * item shows a toast.
	 */
	private void sendBlog() {
		title = et_blog_title.getText().toString();
		if (title != null && !title.equals("")) {
			if (classid != null && !classid.equals("")) {
				if (professid != null && !professid.equals("")) {
					if (friendid != null && !friendid.equals("")) {
						// The body counts as empty only when there are no image blocks and
						// et_first has no text.
						if (contentViews.size() == 1 && "".equals(et_first.getText().toString())) {
							showToast("请添加内容");
						} else {
							// Copies each field's current text into the BlogInfo at the same
							// index. This is skipped if the two lists have different lengths.
							if (blogInfos.size() == contentViews.size()) {
								for (int i = 0; i < contentViews.size(); i++) {
									EditText editText;
									if (i == 0) {
										editText = (EditText) contentViews.get(0);
									} else {
										View view = contentViews.get(i);
										editText = (EditText) view.findViewById(R.id.et_text);
									}
									BlogInfo blogInfo = blogInfos.get(i);
									blogInfo.setContent(editText.getText().toString());
								}
							}
							pb.show();
							// Cleared so that a progress dialog dismissed on an earlier attempt
							// does not block this send.
							stopUpLoad = false;
							// Entry 0 is text only, so uploads start at 1. Loaded images also
							// carry a local path, so every image is uploaded again. With no
							// images, the post is sent directly.
							if (blogInfos.size() > 1) {
								upLoadImage(1, blogInfos.get(1).getPath());
							} else {
								mobileaddblog();
							}
						}
					} else {
						showToast("请隐私设置");
					}
				} else {
					showToast("请选择专业分类");
				}
			} else {
				showToast("请选择分类");
			}
		} else {
			showToast("请输入标题");
		}
	}

	/**
	 * With position -1, opens the class picker with the current classid preselected. Otherwise,
	 * applies the class at that position from the freshly fetched list.
	 */
	private void getBlogHomeclass(final int position) {
		Parameters parameters = new Parameters();
		parameters.add("uid", ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid());

		HttpTaskManager.getInstance().httpPost(this, PostUrl.BLOG_API, "getBlogHomeclass", getString(R.string.appid),
				parameters, RequestType.BOTH, new ResponseListener() {

					@Override
					public void onStart() {
						pb.show();
					}

					@Override
					public void onException(Exception e) {
						pb.dismiss();
					}

					@Override
					public void onComplete(String response) {
						pb.dismiss();
						try {
							JSONObject object = new JSONObject(response);
							int errorCode = object.optInt("errNo");
							if (errorCode == 0) {
								JSONArray result = object.optJSONArray("result");
								ArrayList<Classify> classifies = new ArrayList<Classify>();
								if (result != null && result.length() > 0) {
									for (int i = 0; i < result.length(); i++) {
										Classify classify = new Classify();
										JSONObject jsonObject = result.optJSONObject(i);
										classify.setClassid(jsonObject.optString("classid"));
										classify.setClassname(jsonObject.optString("classname"));
										classify.setUid(jsonObject.optString("uid"));
										classify.setDateline(jsonObject.optString("dateline"));
										classify.setCount(jsonObject.optString("count"));
										classifies.add(classify);
									}
								}
								// The list is replaced even when the response holds no classes.
								mClassifies = classifies;
								if (mClassifies != null) {
									if (position == -1) {
										int index = -1;
										ArrayList<String> classname = new ArrayList<String>();

										for (int i = 0; i < mClassifies.size(); i++) {
											classname.add(mClassifies.get(i).getClassname());
											// index stays -1 when the current classid is not in
											// the list, and then no row is preselected.
											if (classid.equals(mClassifies.get(i).getClassid())) {
												index = i;
											}
										}

										Intent intent = new Intent(EditBlog.this, PublishListView.class);
										intent.putExtra("flag", 21);
										intent.putStringArrayListExtra("item", classname);
										intent.putExtra("selectItem", index);
										startActivityForResult(intent, ActivityRequestCode.REQUEST_BLOG_CLASSIFY);
									} else {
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
				});
	}

	/**
	 * Stays true until openProfess first finds the saved profession. After that, each call opens
	 * the picker.
	 */
	private boolean isFirst = true;

	/**
	 * Reads the profession list from the asset on each call. On the first call, a matching
	 * professid only updates the label and returns. In every other case, the picker opens with
	 * request code 22.
	 */
	private void openProfess() {
		try {
			String json = EditBlog.read(this, "resource/project.json");
			JSONArray array = new JSONArray(json);
			ArrayList<Profession> professions = new ArrayList<Profession>();
			int size = array.length();
			for (int i = 0; i < size; i++) {
				Profession profession = new Profession();
				JSONObject obj = array.optJSONObject(i);
				profession.setId(obj.optString("id"));
				profession.setName(obj.optString("name"));
				professions.add(profession);
			}

			mProfessions = professions;
			if (mProfessions != null) {
				int index = -1;
				ArrayList<String> strings = new ArrayList<String>();
				for (int j = 0; j < mProfessions.size(); j++) {
					strings.add(mProfessions.get(j).getName());
					if (professid.equals(mProfessions.get(j).getId())) {
						index = j;
						if (isFirst) {
							tv_blog_zy.setText(mProfessions.get(j).getName());
							isFirst = false;
							return;
						}
					}
				}

				Intent intent = new Intent(EditBlog.this, PublishListView.class);
				intent.putExtra("flag", 22);
				intent.putStringArrayListExtra("item", strings);
				intent.putExtra("selectItem", index);
				startActivityForResult(intent, ActivityRequestCode.REQUEST_BLOG_PROFESS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Request codes: 21 class, 22 profession, 23 visibility, 1 photo album. The pickers return
	 * "index", where -1 means nothing was chosen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ActivityRequestCode.REQUEST_BLOG_CLASSIFY) {
			if (resultCode == RESULT_OK) {
				int index = data.getIntExtra("index", -1);
				if (index != -1) {
					if (isAdd) {
						getBlogHomeclass(index);
						isAdd = false;
					} else {
						// Uses the list fetched before the picker opened, so the picker's position
						// refers to it.
						Classify classify = mClassifies.get(index);
						classid = classify.getClassid();
						tv_blog_kind.setText(classify.getClassname());
						tv_blog_kind.setTextColor(Color.parseColor("#444444"));
					}
				}
			}
		} else if (requestCode == ActivityRequestCode.REQUEST_BLOG_PROFESS) {
			if (resultCode == RESULT_OK) {
				int index = data.getIntExtra("index", -1);
				if (index != -1) {
					Profession profession = mProfessions.get(index);
					professid = profession.getId();
					tv_blog_zy.setText(profession.getName());
					tv_blog_zy.setTextColor(Color.parseColor("#444444"));
				}
			}
		} else if (requestCode == ActivityRequestCode.REQUEST_BLOG_PRIVATE) {
			if (resultCode == RESULT_OK) {
				int index = data.getIntExtra("index", -1);
				if (index != -1) {
					// The chosen row's position becomes the visibility value, in the order of
					// privateStrings.
					friendid = String.valueOf(index);
				}
			}
		} else if (requestCode == ActivityRequestCode.REQUEST_PHOTO_TYPE) {

			if (resultCode == RESULT_OK) {
				// Headroom is maxMemory minus the used heap (totalMemory minus freeMemory). For
				// example, max 256 MB, total 200 and free 20 give 76 MB, which is above 256 / 8 =
				// 32, so the pictures are inserted.
				long maxMemory = Runtime.getRuntime().maxMemory();
				long freeMemory = Runtime.getRuntime().freeMemory();
				long totalMemory = Runtime.getRuntime().totalMemory();
				int picSize = BlogAdapter.mSelectedImage.size();
				// 插入的图片数量
				int index = 0;
				// Each run of pictures starts without text split off by an earlier one.
				nextText = "";
				for (int i = 0; i < picSize; i++) {
					if (maxMemory - totalMemory + freeMemory < maxMemory / 8) {
						showToast("手机内存不够用，无法再加图片");
						index = i;
						break;
					} else {
						// i is passed so insertPicToIndex can tell when it is handling the last
						// selected picture.
						insertPicToIndex(BlogAdapter.mSelectedImage.get(i).getPhotoPath(), i);
					}
				}
				if (index != 0) {
					// 从末尾删除未插入的图片
					for (int j = picSize - 1; j >= index; j--) {
						BlogAdapter.mSelectedImage.remove(j);
					}
				}
			}
		}
	}

	private int nowPosition = 0;
	private int cursor;

	public void changePic() {
		// Clamps nowPosition into range before it is used as a blogInfos index.
		if (nowPosition > blogInfos.size() - 1) {
			nowPosition = blogInfos.size() - 1;
		}
		if (et_first == null) {
			cursor = 0;
		} else {
			cursor = et_first.getSelectionStart();
			blogInfos.get(nowPosition).setIndex(cursor);
		}

		// The shared selection is cleared, so the album result holds only this round's picks.
		BlogAdapter.mSelectedImage.clear();
		Intent intent = new Intent(this, BlogPhotoAlbum.class);
		startActivityForResult(intent, ActivityRequestCode.REQUEST_PHOTO_TYPE);
	}

	/**
	 * Text after the cursor, split off when pictures are inserted. It is shared across calls of
	 * insertPicToIndex, so a run of pictures ends with it; onActivityResult clears it before each
	 * run.
	 */
	String nextText = "";

	/**
	 * @Description: 显示或关闭表情
	 */
	private void showOrCloseEmotion() {

		// On opening, the cursor of et_first is recorded and the keyboard is hidden before the
		// panel shows. On closing, the panel is hidden.
		if (ll_comment_emotion.getVisibility() == View.GONE) {

			if (et_first == null) {
				cursor = 0;
			} else {
				cursor = et_first.getSelectionStart();
				blogInfos.get(nowPosition).setIndex(cursor);
			}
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key runs cancel and is consumed, so only cancel decides whether to finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancel();
			return true;
		}
		// This branch only resets nowPosition when there is a single entry.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			if (blogInfos.size() == 1) {
				nowPosition = 0;
			}
			if (nowPosition > 0) {
				et_first.getSelectionStart();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Finishes at once only when there is a single entry, its text is empty, and both the title
	 * and classid are empty. Otherwise it asks for confirmation first. A loaded post sets classid,
	 * so editing normally shows the dialog.
	 */
	private void cancel() {
		boolean isNull = false;
		title = et_blog_title.getText().toString();
		if (et_first != null) {
			String string = et_first.getText().toString();
			if (blogInfos.size() == 1) {
				nowPosition = 0;
			}
			blogInfos.get(nowPosition).setContent(string);
		}
		if (blogInfos.size() == 1
				&& (blogInfos.get(0).getContent() == null || blogInfos.get(0).getContent().equals(""))
				&& (title == null || title.equals("")) && (classid == null || classid.equals(""))) {
			isNull = true;
		}
		if (isNull) {
			ImageGC();
			finish();
		} else {
			// Two buttons: the first only closes the dialog, and the second frees the images and
			// finishes.
			dialog = Dialogs.Alert(this, null, "要放弃编辑的内容吗？", new String[] { "取消", "放弃" },
					new OnClickListener[] { new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					}, new OnClickListener() {
						@Override
						public void onClick(View v) {
							ImageGC();
							finish();
						}
					} });
		}
	}

	/**
	 * 图片回收
	 */
	private void ImageGC() {
		// Recycles the bitmaps of the image blocks, empties both the layout and contentViews, and
		// sets them to null. Any exception is ignored, so a second call after finish, such as from
		// onDestroy, does nothing harmful.
		try {

			for (int i = 0; i < ll_content.getChildCount(); i++) {
				if (i > 0) {
					View view = ll_content.getChildAt(i);
					ScaleImageView scaleImageView = (ScaleImageView) view.findViewById(R.id.image);
					scaleImageView.recycle();
					ImageButton ib_del = (ImageButton) view.findViewById(R.id.ib_del);
					ib_del.setBackgroundDrawable(null);
					ll_content.removeViewAt(i);
				}

			}

			for (int i = 0; i < contentViews.size(); i++) {
				if (i > 0) {
					View view = contentViews.get(i);
					ScaleImageView scaleImageView = (ScaleImageView) view.findViewById(R.id.image);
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
	 * 识别字符串中的表情并替换为对应的图片
	 * 
	 * @param s
	 */
	private SpannableStringBuilder handler(String s) {
		// 正则表达式匹配字符串里的表情，如： {男-xx}
		SpannableStringBuilder sb = new SpannableStringBuilder(s);
		// Matches tokens such as "{男-ab}": the prefix, one to three characters, then a closing
		// brace. Each match gets an ImageSpan from Expressions. If a lookup fails, that token is
		// left as plain text.
		Pattern p = Pattern.compile("\\{男\\-.{1,3}\\}");
		Matcher m = p.matcher(s);
		while (m.find()) {
			final String tempText = m.group();

			try {
				// 使用ImageSpan替换掉相对应的图片
				sb.setSpan(new ImageSpan(EditBlog.this, Expressions.getExpressionMap(tempText)), m.start(), m.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (Exception e) {

			}
		}
		return sb;
	}

	/**
	 * 表情页改变时，dots效果也要跟着改变
	 * 
	 */
	class GuidePageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			// Only two pages exist, and each page highlights its own dot.
			switch (arg0) {
			case 0:
				page0.setImageDrawable(getResources().getDrawable(R.drawable.page_focused));
				page1.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
				break;
			case 1:
				page0.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
				page1.setImageDrawable(getResources().getDrawable(R.drawable.page_focused));
				break;
			default:
				break;
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void initEmotionViewPager() {

		// Page 0 uses the small face set and page 1 the large set. A click inserts the name token
		// at the same position in the matching set.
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
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				setExpressionSpannableString2EditText(expressionImages, expressionImageNames, arg2);
			}
		});
		grids.add(gridView1);

		SimpleAdapter simpleAdapter1 = getExpressionAdapter(expressionImages1);
		gridView2.setAdapter(simpleAdapter1);
		gridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				setExpressionSpannableString2EditText(expressionImages1, expressionImageNames1, arg2);
			}
		});
		grids.add(gridView2);
		// Each page's key is the GridView itself, so isViewFromObject compares identity. The
		// View-container overloads are the deprecated ones covered by the annotation.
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

	/**
	 * Reads an asset line by line and joins the lines without separators, which is enough for the
	 * JSON read here.
	 */
	public static String read(Context context, String urlString) throws Exception {
		Reader reader = new InputStreamReader(context.getAssets().open(urlString));
		BufferedReader bufferedReader = new BufferedReader(reader);
		StringBuffer buffer = new StringBuffer();
		while (true) {
			String content = bufferedReader.readLine();
			if (content == null) {
				break;
			}
			buffer.append(content);
		}
		return buffer.toString();
	}

	private SimpleAdapter getExpressionAdapter(int[] expressionImages) {

		// One map per image under the key "image", which SimpleAdapter binds to R.id.image in each
		// cell.
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < expressionImages.length; i++) {
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("image", expressionImages[i]);
			listItems.add(listItem);
		}
		return new SimpleAdapter(mContext, listItems, R.layout.gridview_item_face,
				new String[] { "image" }, new int[] { R.id.image });
	}

	private void setExpressionSpannableString2EditText(int[] expressionImages, String[] expressionImageNames,
			int position) {
		// Picks the target field. It uses et_first if focused, then the title if focused, then the
		// first focused block field. If nothing has focus, the last candidate checked is used.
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
				View view = contentViews.get(i);
				preEditText = (EditText) view.findViewById(R.id.et_text);
			}
			if (preEditText.isFocused()) {
				break;

			}
		}
		Editable e = preEditText.getText();

		// 获取光标位置
		int st = preEditText.getSelectionStart();
		int en = preEditText.getSelectionEnd();

		// The image index wraps with modulo, but the name lookup does not, so position must stay
		// within the names array.
		Bitmap bitmap = BitmapFactory
				.decodeResource(getResources(), expressionImages[position % expressionImages.length]);
		ImageSpan imageSpan = new ImageSpan(mContext, bitmap);
		SpannableString spannableString = new SpannableString(expressionImageNames[position]);
		spannableString.setSpan(imageSpan, 0, expressionImageNames[position].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Replaces the selection with the name token and draws it as an image. The saved text
		// therefore holds the token, which handler turns back into an image.
		e.replace(st, en, spannableString);
	}

	// 读取路径, 开启线程下载图片
	private int picNum = 0;
	/**
	 * One entry per image segment of the loaded post, in split order. The chain in DownloadPic.run
	 * walks this list.
	 */
	private ArrayList<DownloadPic> downloadPics = new ArrayList<DownloadPic>();

	/**
	 * Downloads one image of the loaded post to external storage and then passes its path and
	 * segment index to the UI thread.
	 */
	class DownloadPic implements Runnable {
		String fileName;
		String path;
		BlogInfo blogInfo;
		int index;
		File sdcardPath;

		/**
		 * The target path is the external storage root, then an app-named folder, then the file
		 * name from the URL.
		 */
		DownloadPic(int index, BlogInfo blogInfo, String fileName) {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				sdcardPath = Environment.getExternalStorageDirectory();
			}

			this.fileName = fileName;
			path = sdcardPath.getAbsolutePath() + File.separator + "com.dranemex.web" + File.separator + fileName;
			this.blogInfo = blogInfo;
			this.index = index;

		}

		public void threadRun() {
			// Each call starts a new thread running this object's run method.
			Thread th = new Thread(this);
			th.start();
		}

		public void run() {
			try {
				InputStream is = Utils.URL(this.blogInfo.getImageUrl());
				byte[] bs = new byte[1024];
				int len = 0;
				File file = new File(path);
				file.getParentFile().mkdirs();
				// An existing file is deleted and created again, so each download starts from an
				// empty file.
				if (!file.exists()) {
					file.createNewFile();
				} else {
					file.delete();
					file.createNewFile();
				}
				FileOutputStream os = new FileOutputStream(file);
				// Copies the stream in 1 KB chunks until read returns -1.
				while ((len = is.read(bs)) != -1) {
					os.write(bs, 0, len);
				}
				// Starts the entry whose list position equals this segment's index. Example:
				// segments text, img1 and img2 give downloadPics d(1) and d(2). d(1) starts
				// downloadPics[1], which is d(2); d(2) has index 2, which equals the size, so the
				// chain stops.
				if (index < downloadPics.size()) {
					downloadPics.get(index).threadRun();

				}

				// The shared infos list and mHandler are touched on the UI thread, one message per
				// finished download.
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
				// UI thread. Its block gets no bitmap, so checkOutLayout drops it and keeps its text.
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
	 * Downloaded images in completion order. They are sorted by segment index before the blocks
	 * are rebuilt.
	 */
	private LinkedList<BlogInfo> infos = new LinkedList<BlogInfo>();
	private String firstText = "";
	/**
	 * Message codes: 0 hides the emoji panel, 1 means a LoadImageTask finished, 2 means memory is
	 * low, and 3 means a download finished.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (ll_comment_emotion.getVisibility() == View.VISIBLE) {
					ll_comment_emotion.setVisibility(View.GONE);
				}
			} else if (msg.what == 1) {
				// Pruning waits until no decode is running. Then checkOutLayout removes the blocks
				// whose bitmap came back null; after ImageGC there are no blocks left to prune.
				if (taskCollection != null && taskCollection.size() != 0) {

				} else if (contentViews != null) {
					checkOutLayout();
				}
			} else if (msg.what == 2) {
				showToast("手机内存不够用，无法再加图片");
			} else if (msg.what == 3) {
				picNum--;
				// When the last pending download reports, images are inserted in segment order,
				// unless ImageGC has already emptied the editor. Each insertion focuses its new
				// field, so the next one lands after it.
				if (picNum <= 0 && contentViews != null) {
					// 进行排序
					ComparatorBlogInfo comparatorBlogInfo = new ComparatorBlogInfo();
					Collections.sort(infos, comparatorBlogInfo);
					for (int i = 0; i < infos.size(); i++) {
						BlogInfo blogInfo = infos.get(i);
						editInsertPicToIndex(blogInfo.getPath(), blogInfo.getContent());
					}
					// The leading text goes into et_first last, after the blocks exist.
					if (!"".equals(firstText)) {
						et_first.setText(handler(firstText));
					}

				}
			}
		}
	};

	class ComparatorBlogInfo implements Comparator<BlogInfo> {
		@Override
		public int compare(BlogInfo arg0, BlogInfo arg1) {
			// Orders by ascending segment index.
			return arg0.getIndex() > arg1.getIndex() ? 1 : -1;
		}
	}

	// 图片加载
	private static Set<LoadImageTask> taskCollection;

	DisplayImageOptions displayImageOptions;

	/**
	 * Decodes a picture file off the UI thread and sets it on its block's image view.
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
				long maxMemory = Runtime.getRuntime().maxMemory();
				long freeMemory = Runtime.getRuntime().freeMemory();
				long totalMemory = Runtime.getRuntime().totalMemory();

				// Decodes only while heap headroom stays above one eighth of maxMemory. Otherwise
				// it posts the memory warning and returns null.
				if (maxMemory - totalMemory + freeMemory > maxMemory / 8) {
					mImageUrl = params[0];
					// The memory cache is keyed by file path. A miss decodes a bitmap sampled to
					// imageWidth and caches it.
					bitmap = imageLoaderUtil.getBitmapFromMemoryCache(mImageUrl);
					if (bitmap == null) {
						bitmap = ImageLoaderUtil.decodeSampledBitmapFromResource(mImageUrl, imageWidth);
						imageLoaderUtil.addBitmapToMemoryCache(mImageUrl, bitmap);
					}
				} else {
					mHandler.sendEmptyMessage(2);
				}

			} catch (OutOfMemoryError e) {
				// Running out of memory leaves the bitmap null and triggers the same warning.
				mHandler.sendEmptyMessage(2);
			} catch (Exception e) {

			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A null result leaves the block empty. After message 1, checkOutLayout removes that
			// block and merges its text into the previous field.
			if (bitmap != null) {
				mImageView.setImageBitmap(bitmap);
			}
			taskCollection.remove(this);
			mHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * Set when an upload response arrives after the progress dialog is gone, which stops the rest
	 * of the upload chain.
	 */
	private boolean stopUpLoad = false;

	// 上传图片
	private void upLoadImage(final int index, final String imgPath) {
		// Uploads the file at blogInfos[index]. On success, the returned URL is wrapped in the
		// spaced img tag that updateContent recognises, and the chain moves on to the next index
		// or to mobileaddblog.
		Parameters params = new Parameters();
		params.add("fileParameter", "upfile");
		params.add("file", imgPath);
		params.add("type", "blog");

		ResponseListener listener = new ResponseListener() {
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
				// A dialog that is no longer showing counts as cancelled by the user, so no
				// further step of the chain runs.
				if (pb != null && !pb.isShowing()) {
					stopUpLoad = true;
				}
				try {
					JSONObject object = new JSONObject(response);
					String state = object.optString("state");

					if ("SUCCESS".equalsIgnoreCase(state)) {
						String url = object.optString("url");
						url = "<img src = \"" + url + "\"/>";

						BlogInfo blogInfo = blogInfos.get(index);
						blogInfo.setImageUrl(url);
						// 更新图片地址
						if (index < blogInfos.size() - 1) {
							if (!stopUpLoad) {
								upLoadImage(index + 1, blogInfos.get(index + 1).getPath());
							}
						} else {
							if (!stopUpLoad) {
								// The dialog is made non-cancelable just before the final post.
								pb.setCancelable(false);
								mobileaddblog();
							}
						}

					} else {
						// A failed upload ends the chain and hides the dialog. Nothing is posted.
						showToast("上传图片失败");
						if (pb != null && pb.isShowing()) {
							pb.dismiss();
						}
					}
				} catch (Exception e) {
				}
			}

		};

		// The upload call passes the app id and a second string resource along with the
		// parameters.
		HttpTaskManager.getInstance().httpPost("http://upload.example/uploadImgForEdit.php", "",
				getString(R.string.appid), params, RequestType.BOTH, getString(R.string.secrectKey_passport), listener);

	}

	private void mobileaddblog() {
		// getContent must run first, so that message matches the current blocks and uploaded URLs.
		getContent();
		Parameters params = new Parameters();
		params.add("uid", ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid());
		String user = ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUsername();
		params.add("username", user);
		params.add("title", title);
		params.add("classid", classid);
		params.add("proid", professid);
		params.add("friend", friendid);
		params.add("message", message);
		params.add("noreply", "0");
		params.add("catid", "0");
		params.add("type", "blog");
		// Sending blogid with mobileEditBlog updates the existing post.
		params.add("blogid", blogid);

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

					// On success, the activity returns RESULT_OK, frees the images and finishes.
					// On failure, the server's msg is shown and the form stays open.
					if (errorCode == 0) {
						showToast("编辑博文发布成功");
						setResult(RESULT_OK, new Intent());
						ImageGC();
						finish();
					} else {
						String msg = object.optString("msg");
						showToast(msg);

					}
				} catch (Exception e) {
				}
			}
		};

		HttpTaskManager.getInstance().httpPost(this, PostUrl.BLOG_API, "mobileEditBlog", getString(R.string.appid),
				params, RequestType.BOTH, listener);
	}

	private void getContent() {
		// Example: blogInfos holding {content "intro"} and {imageUrl "<img src = \"u1\"/>",
		// content "after"} give "intro<img src = \"u1\"/>after". The imageUrl of entry 0 is never
		// used.
		message = "";
		for (int i = 0; i < blogInfos.size(); i++) {
			if (i == 0) {
				message += blogInfos.get(i).getContent();
			} else {
				message += blogInfos.get(i).getImageUrl();
				message += blogInfos.get(i).getContent();
			}
		}

	}
}

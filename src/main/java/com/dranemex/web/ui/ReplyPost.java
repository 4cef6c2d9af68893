/*
 * Composes a reply to the thread whose id arrives as the "tid" intent extra, where the body is a
 * column of text boxes separated by pictures picked on the album screen. contentViews and
 * blogInfos are parallel lists: index 0 holds the first text box and an empty BlogInfo, and each
 * later index holds one inflated picture item with its own trailing text box plus a BlogInfo
 * carrying the picture path. Pictures are decoded in LoadImageTask, whose completion messages to
 * mHandler trigger removal of items that failed to load. Sending copies every text into blogInfos,
 * uploads the pictures one at a time in index order, then posts the joined content.
 */
package com.dranemex.web.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

/**
 * 
 * @Description 回复页面
 * @Encoding UTF-8
 */

public class ReplyPost extends BaseActivity implements OnClickListener {
	
	private Context mContext;
	private LayoutInflater mInflater;

	private LinearLayout ll_content;
	private EditText et_first;
	/**
	 * 分享栏
	 */
	private LinearLayout ll_toolbar;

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
	private LinearLayout ll_comment_emotion;

	private View footer;

	/**
	 * 文章ID
	 */
	private String tid;
	/**
	 * 回复内容
	 */
	private String content = "";

	/**
	 * 返回按钮
	 */
	private TextView bt_back;
	/**
	 * 等待框
	 */
	private Dialog pb;
	/**
	 * 回复的各段内容（文字与图片）
	 */
	private List<BlogInfo> blogInfos;
	/**
	 * Text that stood after the cursor when the first of several selected pictures was inserted;
	 * it is held back and placed in the box under the last picture of that batch, and reset on
	 * every album result.
	 */
	private String nextString = "";

	/**
	 * Pending decode tasks. The set is static, so all instances share it, and onCreate replaces
	 * it. mHandler treats an empty set as "every picture has reported" and only then removes
	 * failed items.
	 */
	private static Set<LoadImageTask> taskCollection;
	private ImageLoaderUtil imageLoaderUtil;
	/**
	 * Display width for inserted pictures, recomputed by every addPic and read by LoadImageTask on
	 * its worker thread as the target width for sampling.
	 */
	private int imageWidth;
	/**
	 * Lets the "too many pictures" toast in upDateLayout appear only once per screen.
	 */
	boolean showTooManyTip = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 垃圾回收机
		System.gc();
		System.runFinalization();
		imageLoaderUtil = ImageLoaderUtil.getInstance();
		taskCollection = new HashSet<LoadImageTask>();
		// The layout must be set before initUI looks up views, and bindEvent needs et_first, which
		// initUI assigns, so these calls keep this order.
		setContentView(R.layout.activity_reply_post);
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

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy() {
		ImageGC();
		super.onDestroy();
	}

	private void initUI() {
		// Both lists start with one entry each so their indexes line up from the start; every
		// later insert or removal must touch both at the same index.
		contentViews = new LinkedList<View>();
		blogInfos = new ArrayList<BlogInfo>();

		ll_content = (LinearLayout) findViewById(R.id.ll_content);

		et_first = (EditText) findViewById(R.id.et_first);
		contentViews.add(et_first);
		blogInfos.add(new BlogInfo());
		
		ll_toolbar = (LinearLayout) findViewById(R.id.ll_toolbar);

		pb = ActivityUtils.alertProgressNoShow(this);
		mInflater = LayoutInflater.from(this);

		tid = getIntent().getStringExtra("tid");
		initFooter();
		initEmotionViewPager();
	}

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

		// Only the picture and emoticon entries are shown on this screen; the other footer entries
		// stay hidden, and clicks from bt_zj and bt_ys reach the default branch of onClick.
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

	DisplayImageOptions displayImageOptions;

	private void bindData() {
		displayImageOptions = new DisplayImageOptions.Builder()
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.ARGB_4444)
				.build();
	}

	private void bindEvent() {
		et_first.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the text hides the emoticon panel and brings up the keyboard; returning
				// false lets the EditText still handle the touch and place its cursor.
				ll_comment_emotion.setVisibility(View.GONE);
				showSoftInput(et_first);
				return false;
			}

		});
	}

	private LinkedList<View> contentViews;

	/**
	 * Splits the focused text box at its cursor and puts a picture item right after it. Example:
	 * the first box holds "abcdef" with the cursor after "ab" and two pictures are chosen. The
	 * first call leaves "ab", stores "cdef" in nextString and gives picture 1 an empty box that
	 * takes focus. The second call, with isFinish true, finds that box empty, adds picture 2 after
	 * it and fills picture 2's box with "cdef".
	 */
	private void insertPicToIndex(boolean isFinish, String picPath) {
		EditText preEditText = null;
		int focusIndex = contentViews.size() - 1;
		// Index 0 is the bare EditText, later entries hold one inside the item. If no box has
		// focus, preEditText and focusIndex both end at the last box.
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
		// The part before the cursor stays in the box, run through handler so emoticon codes show
		// as images again; the part after the cursor is moved out, and only non-final calls of a
		// batch record it in nextString.
		if (text != null && !"".equals(text)) {
			preEditText.setText(handler(text.substring(0, start)));
			nextText = text.substring(start);
			if (!isFinish) {
				nextString = nextText;
			}
		}

		// When the focused box is the last entry the picture is appended; otherwise it goes at
		// focusIndex + 1, with blogInfos changed at the same index so the lists stay aligned.
		if (focusIndex == contentViews.size() - 1) {
			// 追加
			BlogInfo blogInfo = new BlogInfo();
			blogInfo.setPath(picPath);
			blogInfos.add(blogInfo);

			addPic(picPath, -1);
		} else {
			// 插入
			BlogInfo blogInfo = new BlogInfo();
			blogInfo.setPath(picPath);
			blogInfos.add(focusIndex + 1, blogInfo);
			addPic(picPath, focusIndex + 1);
		}
		// 设置文字
		// 重新设置光标到下一个EditText
		EditText insertEt = (EditText) contentViews.get(focusIndex + 1)
				.findViewById(R.id.et_text);
		// A single picture takes the split-off text at once; in a batch, only the last picture
		// receives the held nextString and earlier ones get an empty box.
		if (BlogAdapter.mSelectedImage.size() == 1) {
			insertEt.setText(handler(nextText));
		} else if (isFinish) {
			insertEt.setText(handler(nextString));
		} else {
			insertEt.setText(handler(""));
		}
		upDateLayout();
		// Moving focus into the new box makes the next picture of a batch land after this one,
		// keeping the selection order.
		insertEt.requestFocus();
	}

	/**
	 * 加入图片的功能
	 * 
	 * @param picPath
	 */
	private void addPic(String picPath, int insertIndex) {
		final View view = mInflater.inflate(
				R.layout.listview_item_public_blog, null);
		ScaleImageView scaleImageView = (ScaleImageView) view
				.findViewById(R.id.image);
		scaleImageView.setScaleType(ScaleType.CENTER_INSIDE);

		ImageButton ib_del = (ImageButton) view.findViewById(R.id.ib_del);

		// Only the bounds are decoded (inJustDecodeBounds), so no pixels load here; outWidth and
		// outHeight size the view before the task delivers the bitmap.
		Options options = new Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picPath, options);
		float ratio = 0;
		// Width is the screen width less dip2px(60), then halved. Example with a result of 300: a
		// 600x400 picture gives a ratio of 2 and height 200; a 150x100 picture is scaled up by 2.0
		// to height 200.
		imageWidth = ApplicationEx.getInstance().getAppInfo().getDevice()
				.getScreenWidth()
				- DipPx.dip2px(this, 60.0F);
		imageWidth = imageWidth / 2;
		if (options.outWidth > imageWidth) {
			ratio = (float) options.outWidth / imageWidth;
			int height = (int) (options.outHeight / ratio);
			scaleImageView.setImageHeight(height);
		} else {
			ratio = (float) imageWidth / options.outWidth;
			int height = (int) (options.outHeight * ratio);
			scaleImageView.setImageHeight(height);
		}
		scaleImageView.setImageWidth(imageWidth);

		// The task is added to taskCollection before it runs, so the set is not empty while this
		// picture is still pending.
		LoadImageTask task = new LoadImageTask(scaleImageView);
		taskCollection.add(task);
		task.execute(picPath);
		ib_del.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deleting a picture merges its trailing text onto the previous box and removes
				// the same index from both lists. When the previous index is 0 the entry itself is
				// the EditText, so it is cast directly rather than searched.
				int index = contentViews.indexOf(view);
				View view2 = contentViews.get(index);
				EditText et_text = (EditText) view2.findViewById(R.id.et_text);
				EditText preEditText = null;
				if ((index - 1) == 0) {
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
		et_text.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ll_comment_emotion.setVisibility(View.GONE);
				showSoftInput(et_first);

				return false;
			}
		});
		// -1 means append at the end; any other value is a position in contentViews.
		if (insertIndex == -1) {
			contentViews.add(view);
		} else {
			contentViews.add(insertIndex, view);
		}

		upDateLayout();
	}

	/**
	 * 更新视图
	 */
	private void upDateLayout() {
		// Rebuilds ll_content in contentViews order. Index 10 is reached only when ten pictures
		// follow the first box, which is when the warning appears.
		ll_content.removeAllViews();
		for (int i = 0; i < contentViews.size(); i++) {
			View view = contentViews.get(i);
			ll_content.addView(view);
			if (showTooManyTip && i == 10) {
				showToast("提示：图片太多不容易发布成功");
				showTooManyTip = false;
			}
		}
	}

	/**
	 * 移除未能加载出图片的视图
	 */
	private void checkOutLayout() {
		// Entries after index 0 whose ScaleImageView has no bitmap are set aside rather than
		// shown, then removed by removeOutView in the same way as a manual delete.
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
	 * 删除不能显示的界面集合
	 * 
	 * @param views
	 */
	private void removeOutView(ArrayList<View> views) {
		for (int i = 0; i < views.size(); i++) {
			// Each view's index is looked up again because earlier removals shift the list; a view
			// no longer present gives -1 and is skipped.
			int index = contentViews.indexOf(views.get(i));
			if (index >= 0) {
				View view2 = contentViews.get(index);
				EditText et_text = (EditText) view2.findViewById(R.id.et_text);
				EditText preEditText = null;
				if ((index - 1) == 0) {
					preEditText = (EditText) contentViews.get(index - 1);
				} else {
					preEditText = (EditText) contentViews.get(index - 1)
							.findViewById(R.id.et_text);
				}

				preEditText.setText(handler(preEditText.getText().toString()
						+ et_text.getText().toString()));
				ScaleImageView scaleImageView = (ScaleImageView) contentViews
						.get(index).findViewById(R.id.image);
				// The failed item's image is recycled before the item is dropped from both lists.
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
			sendReply();
			break;
		case R.id.bt_pic:
			changePic();
			break;
		case R.id.bt_face:
			showOrCloseEmotion();
			break;

		default:
			break;
		}
	}

	private boolean stopUpLoad = false;

	private void sendReply() {
		// Nothing to send means just the first box and it is empty; text of only spaces still
		// counts as content.
		if (contentViews.size() == 1 && "".equals(et_first.getText().toString())) {
			showToast("请添加内容");
		} else {
			// Each box's current text is written into the BlogInfo at the same index, so a box's
			// text follows its picture in getContent.
			if (blogInfos.size() == contentViews.size()) {
				for (int i = 0; i < contentViews.size(); i++) {
					EditText editText = null;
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
			pb.show();
			// Cleared so a new send after an aborted one can chain its uploads again.
			stopUpLoad = false;
			// Uploading starts at index 1, the first picture; without pictures the reply is posted
			// at once.
			if (blogInfos.size() > 1) {
				upLoadImage(1, blogInfos.get(1).getPath());
			} else {
				reply();
			}
		}
	}

	public void changePic() {
		// The album screen fills this shared static selection, and onActivityResult reads its size
		// and entries, so old picks are cleared first.
		BlogAdapter.mSelectedImage.clear();
		Intent intent = new Intent(this, BlogPhotoAlbum.class);
		startActivityForResult(intent, ActivityRequestCode.REQUEST_PHOTO_TYPE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REQUEST_PHOTO_TYPE matches changePic.
		if (requestCode == ActivityRequestCode.REQUEST_PHOTO_TYPE && resultCode == RESULT_OK) {
			nextString = "";
			// One memory snapshot decides every iteration. Headroom is max - total + free; with
			// max 64 MB, total 60 MB and free 4 MB it is 8 MB, equal to max/8, so insertion goes
			// on, while LoadImageTask's strict > test would then refuse to decode.
			long maxMemory = Runtime.getRuntime().maxMemory();
			long freeMemory = Runtime.getRuntime().freeMemory();
			long totalMemory = Runtime.getRuntime().totalMemory();
			int picSize = BlogAdapter.mSelectedImage.size();
			int index = 0;
			for (int i = 0; i < picSize; i++) {
				if (maxMemory - totalMemory + freeMemory < maxMemory / 8) {
					// 内存不足
					showToast("手机内存不够用，无法再加图片");
					index = i;
					break;
				}
				// Only the last picture of the batch is inserted with isFinish true, which hands
				// it the held nextString.
				if (i == picSize - 1) {
					insertPicToIndex(true, BlogAdapter.mSelectedImage.get(i)
							.getPhotoPath());
				} else {
					insertPicToIndex(false, BlogAdapter.mSelectedImage.get(i)
							.getPhotoPath());
				}
			}
			// Example: five pictures chosen and memory runs short at i = 3, so entries 4 and 3 are
			// removed from the selection. A stop at i = 0 leaves index 0 and nothing is removed.
			if (index != 0) {
				// 从后往前删除未加入的图片
				for (int i = picSize - 1; i >= index; i--) {
					BlogAdapter.mSelectedImage.remove(i);
				}
			}
		}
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
	 * 将内容中的{男-X}替换为相应的表情图片
	 * 
	 * @param content
	 *            内容
	 * @return
	 */
	private SpannableStringBuilder handler(String content) {
		// Every "{男-" code with one to three characters before "}", such as "{男-12}", gets an
		// ImageSpan from Expressions. A code with no picture throws into the empty catch and stays
		// plain text.
		SpannableStringBuilder sb = new SpannableStringBuilder(content);

		String regex = "\\{男\\-.{1,3}\\}";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(content);
		while (m.find()) {
			String tempText = m.group();
			try {
				sb.setSpan(new ImageSpan(this, Expressions
						.getExpressionMap(tempText)), m.start(), m.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (Exception e) {

			}
		}
		return sb;
	}

	private ArrayList<GridView> grids;
	private GridView gridView1;
	private GridView gridView2;
	private int[] expressionImages;
	private int[] expressionImages1;
	private String[] expressionImageNames;
	private String[] expressionImageNames1;
	private ViewPager viewPager;
	private ImageView page0;
	private ImageView page1;

	/**
	 * Builds a two-page emoticon pager, each page a GridView of face images; tapping a face
	 * inserts its name, drawn as its image, into the focused box.
	 */
	private void initEmotionViewPager() {
		grids = new ArrayList<GridView>();
		expressionImages = Expressions.expressionImgs;
		expressionImageNames = Expressions.expressionImgNames;
		expressionImages1 = Expressions.expressionImgs1;
		expressionImageNames1 = Expressions.expressionImgNames1;
		// 通过LayoutInflater来加载一个xml的布局文件作为一个View对象
		// 第一个表情页
		gridView1 = (GridView) mInflater.inflate(R.layout.gridview_face, null);
		gridView2 = (GridView) mInflater.inflate(R.layout.gridview_face, null);
		SimpleAdapter simpleAdapter = getExpressionAdapter(expressionImages);
		gridView1.setAdapter(simpleAdapter);
		gridView1.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				setExpressionSpannableString2EditText(expressionImages,
						expressionImageNames, arg2);
			}
		});
		// 装入集合
		grids.add(gridView1);

		SimpleAdapter simpleAdapter1 = getExpressionAdapter(expressionImages1);
		gridView2.setAdapter(simpleAdapter1);
		gridView2.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				setExpressionSpannableString2EditText(expressionImages1,
						expressionImageNames1, arg2);
			}
		});
		grids.add(gridView2);

		// Each page's GridView serves as both the page and its key, so isViewFromObject compares
		// identity and the same grid is added and removed as pages come and go.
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
		// 视图的适配器
		viewPager.setAdapter(mPagerAdapter);
		// 视图的页面切换监听器
		viewPager.setOnPageChangeListener(new GuidePageChangeListener());
	}

	/**
	 * 读取assets中的txt文本信息
	 */
	public static String read(Context context, String fileName)
			throws Exception {
		// Lines are joined without separators, so "a" and "b" on two lines read as "ab".
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.getAssets().open(fileName)));
		String line;
		StringBuffer sb = new StringBuffer();
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		return sb.toString();
	}

	/**
	 * 获取表情
	 * 
	 * @return
	 */
	private SimpleAdapter getExpressionAdapter(int[] expressionImages) {
		// 生成动态数组，并且转载数据
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		// Each resource id is stored under "image" and bound to the R.id.image view of the grid
		// item.
		for (int i = 0; i < expressionImages.length; i++) {
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("image", expressionImages[i]);
			listItems.add(listItem);
		}
		// 生成适配器
		return new SimpleAdapter(mContext, listItems,
				R.layout.gridview_item_face, new String[] { "image" },
				new int[] { R.id.image });
	}

	/**
	 * 表情点击之后，插入到输入框
	 * 
	 * @param expressionImages
	 * @param expressionImageNames
	 * @param position
	 */
	private void setExpressionSpannableString2EditText(int[] expressionImages,
			String[] expressionImageNames, int position) {
		// Same focus search as insertPicToIndex; with no focused box the last box receives the
		// face.
		EditText preEditText = null;
		for (int i = 0; i < contentViews.size(); i++) {
			if (i == 0) {
				preEditText = (EditText) contentViews.get(0);
			} else {
				preEditText = (EditText) contentViews.get(i).findViewById(
						R.id.et_text);
			}
			if (preEditText.isFocused()) {
				break;
			}
		}
		Editable e = preEditText.getText();// 先获取Edittext中的内容
		int st = preEditText.getSelectionStart();
		int en = preEditText.getSelectionEnd();
		// 以下3句获得相对应的图片的Spannablestring
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				expressionImages[position % expressionImages.length]);
		ImageSpan imageSpan = new ImageSpan(mContext, bitmap);
		SpannableString spannableString = new SpannableString(
				expressionImageNames[position]);
		spannableString.setSpan(imageSpan, 0, expressionImageNames[position]
				.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Replaces the selection with the name carrying the image span; when st equals en this is
		// a plain insert at the cursor.
		e.replace(st, en, spannableString);
	}

	/**
	 * 上传图片
	 * 
	 * @param index
	 *            图片在内容中的位置
	 * @param photoPath
	 *            图片的地址
	 */
	private void upLoadImage(final int index, String photoPath) {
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
				if (pb != null && pb.isShowing()) {
					pb.dismiss();
				}
			}

			@Override
			public void onComplete(String response) {
				// A waiting dialog that is no longer showing means the user dismissed it, so
				// stopUpLoad halts the chain after this response.
				if (pb != null && !pb.isShowing()) {
					stopUpLoad = true;
				}
				try {
					JSONObject object = new JSONObject(response);
					String state = object.optString("state");
					if ("SUCCESS".equalsIgnoreCase(state)) {
						String url = object.optString("url");
						// The server URL is wrapped in an img tag and stored on this picture's
						// BlogInfo; getContent puts it before that entry's text.
						url = "<img src = \"" + url + "\"/>";
						blogInfos.get(index).setImageUrl(url);
						// Success for one picture starts the next index; after the last one the
						// reply itself is posted.
						if (index < blogInfos.size() - 1) {
							if (!stopUpLoad) {
								upLoadImage(index + 1, blogInfos.get(index + 1)
										.getPath());
							}
						} else {
							// 进行回复
							if (!stopUpLoad) {
								// The dialog is made non-cancelable before the final post so it
								// can no longer be dismissed once the reply goes out.
								pb.setCancelable(false);
								reply();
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

		// Posts the file parameters to the upload endpoint with the app id and a key read from
		// string resources; the response goes to the listener above.
		HttpTaskManager
				.getInstance()
				.httpPost("http://upload.example/uploadImgForEdit.php",
						"", getString(R.string.appid), params,
						RequestType.BOTH, getString(R.string.secrectKey_passport), listener);
	}

	/**
	 * 回复接口
	 */
	private void reply() {
		// content is rebuilt from blogInfos first, so every picture URL must already be set by the
		// upload chain.
		getContent();
		Parameters parameters = new Parameters();
		parameters.add("uid", ApplicationEx.getInstance().getUserInfo()
				.getLoginInfo().getUid());
		parameters.add("username", ApplicationEx.getInstance().getUserInfo()
				.getLoginInfo().getUsername());
		parameters.add("tid", tid);
		parameters.add("content", content);
		parameters.add("sendweibo", "0");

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

					// errNo 0 with status 0 or 1 closes the screen and flags the browser to
					// refresh; another status opens the review notice; a non-zero errNo shows the
					// server message and keeps the screen open.
					int errorCode = object.optInt("errNo");
					if (errorCode == 0) {
						int status = object.optInt("status");
						if (status == 0 || status == 1) {
							showToast("回复成功");
							Browser.isRefresh = true;
							ImageGC();
							finish();
						} else {
							showSensitiveDialog("回复成功,该帖将进入审核");
						}
						
					} else {
						String msg = object.optString("msg");
						showToast(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		HttpTaskManager.getInstance().httpPost(this, PostUrl.BBS_API,
				"addpost", getString(R.string.appid), parameters,
				RequestType.SINGER, listener);
	}
	
	/**
	 * The notice's button does what a plain success does: flag the browser refresh, free the
	 * pictures and close.
	 */
	void showSensitiveDialog(String content){
		Dialogs.alertInfoSensitive(this, "提示:", content, new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Browser.isRefresh = true;
				ImageGC();
				finish();				
			}
		});
	}

	/**
	 * 进行拼凑
	 */
	private void getContent() {
		// Joins the first box's text, then each picture's img tag followed by its trailing text.
		// Example: "hi", then a picture with URL u and text "x", gives hi<img src = "u"/>x.
		content = "";
		for (int i = 0; i < blogInfos.size(); i++) {
			if (i == 0) {
				content += blogInfos.get(i).getContent();
			} else {
				content += blogInfos.get(i).getImageUrl();
				content += blogInfos.get(i).getContent();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void cancel() {
		// Closes at once only when the first box is empty and no picture was added; anything else
		// asks first.
		String string = et_first.getText().toString();
		if ("".equals(string) && contentViews.size() == 1) {
			ImageGC();
			finish();
		} else {
			dialog = Dialogs.Alert(this, null, "要放弃编辑的内容吗？",
					new String[] { "取消", "放弃" }, new OnClickListener[] {
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							}, new OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									ImageGC();
									finish();
								}
							} });
		}
	}

	/**
	 * Clears the bitmaps of shown children and of list entries, skipping index 0 because that is
	 * the plain EditText. Afterwards both fields are null, so a repeat call, such as onDestroy
	 * after finish, ends in the empty catch.
	 */
	private void ImageGC() {
		try {
			for (int i = 0; i < ll_content.getChildCount(); i++) {
				if (i > 0) {
					ScaleImageView scaleImageView = (ScaleImageView) ll_content
							.getChildAt(i).findViewById(R.id.image);
					scaleImageView.setImageBitmap(null);
					scaleImageView.setBackgroundDrawable(null);
				}
			}
			for (int i = 0; i < contentViews.size(); i++) {
				if (i > 0) {
					ScaleImageView scaleImageView = (ScaleImageView) contentViews
							.get(i).findViewById(R.id.image);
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

	class GuidePageChangeListener implements OnPageChangeListener {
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

	class LoadImageTask extends AsyncTask<String, Void, Bitmap> {

		private ScaleImageView mImageView;
		private String mImageUrl;

		public LoadImageTask() {
		}

		public LoadImageTask(ScaleImageView imageView) {
			this.mImageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			try {
				long maxMemory = Runtime.getRuntime().maxMemory();
				long freeMemory = Runtime.getRuntime().freeMemory();
				long totalMemory = Runtime.getRuntime().totalMemory();

				// Decoding runs only while heap headroom is strictly above one eighth of the
				// maximum; otherwise the bitmap stays null and the item is removed later.
				if (maxMemory - totalMemory + freeMemory > maxMemory / 8) {
					// 内存足够用
					// 传入图片的位置
					mImageUrl = params[0];
					// The memory cache is keyed by file path, so a picture chosen twice is decoded
					// once.
					bitmap = imageLoaderUtil.getBitmapFromMemoryCache(mImageUrl);
					if (bitmap == null) {
						// 加载图片
						bitmap = ImageLoaderUtil.decodeSampledBitmapFromResource(mImageUrl, imageWidth);
						imageLoaderUtil.addBitmapToMemoryCache(mImageUrl, bitmap);
					}
				} else {
					// The toast must run on the main thread, so the worker sends message 2 to
					// mHandler instead of showing it.
					mHandler.sendEmptyMessage(2);
				}
			} catch (OutOfMemoryError e) {
				mHandler.sendEmptyMessage(2);
			} catch (Exception e) {
				
			}
			return bitmap;

		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				mImageView.setImageBitmap(result);
			}
			// The task leaves the set before message 1 is sent, so the last task to finish sees an
			// empty set and triggers the cleanup.
			taskCollection.remove(this);
			mHandler.sendEmptyMessage(1);
		}
	}

	// 0：收起表情栏；1：图片全部加载完毕后移除加载失败的图片；2：提示内存不足
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (ll_comment_emotion.getVisibility() == View.VISIBLE) {
					ll_comment_emotion.setVisibility(View.GONE);
				}
			} else if (msg.what == 1) {
				// Removal of failed items waits until no decode task is still pending, and is skipped
				// once ImageGC (the screen is left) has nulled ll_content.
				if (ll_content != null && (taskCollection == null || taskCollection.size() == 0)) {
					checkOutLayout();
				}
			} else if (msg.what == 2) {
				showToast("手机内存不够用，无法再加图片");
			}
		}
	};
}

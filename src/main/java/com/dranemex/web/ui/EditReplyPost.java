/*
 * Lets the user edit an existing forum reply as alternating text and images, then resubmits it. On
 * start it fetches the reply by pid and splits the message at image tags. It then downloads each
 * image to external storage one after another, and when the last one lands it rebuilds the editor
 * in the original order. contentViews and blogInfos are parallel lists: position 0 is et_first
 * with a text-only BlogInfo, and each later position is an image item with its own editor and a
 * BlogInfo holding the local path. Sending uploads every image in turn, stores each returned tag,
 * joins tags and text into one message and posts it.
 */
package com.dranemex.web.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

/**
 * 编辑回复页面
 * 
 */
public class EditReplyPost extends BaseActivity implements OnClickListener {

	private Context mContext;

	private TextView tv_column;

	// content区
	private LinearLayout ll_content;
	private EditText et_first;
	/**
	 * Ordered editor items. Index 0 is et_first itself; every later entry is an inflated item view
	 * holding an image (R.id.image) and an editor (R.id.et_text). It must stay index-aligned with
	 * blogInfos, so every insert or remove has to touch both lists at the same position.
	 */
	private LinkedList<View> contentViews;
	/**
	 * Pending LoadImageTask instances. It is static, so it is shared by every instance of this
	 * screen and is replaced with a new set in onCreate. Message 1 only runs checkOutLayout once
	 * this set is empty, meaning every decode has finished.
	 */
	private static Set<LoadImageTask> taskCollection;
	/**
	 * One BlogInfo per contentViews entry, at the same index. Entry 0 carries only text; later
	 * entries carry the local image path, the trailing text and, after upload, the image tag.
	 */
	private List<BlogInfo> blogInfos;
	// 底部菜单选项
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

	// emotion
	private ViewPager viewPager;
	private ArrayList<GridView> grids;
	private GridView gridView1;
	private GridView gridView2;
	private ImageView page0;
	private ImageView page1;

	/**
	 * Final message body assembled by getContent and sent by editReply.
	 */
	private String content = "";
	private String[] expressionImageNames; // 表情文字
	private String[] expressionImageNames1;
	private int[] expressionImages; // 表情图标
	private int[] expressionImages1;
	private LinearLayout ll_comment_emotion;
	private LayoutInflater mInflater;

	private String tid;

	private TextView bt_back;

	/**
	 * Text that sat after the cursor when a multi-image pick began. insertPicToIndex saves it on
	 * the first non-final insert and restores it into the editor after the last picture.
	 */
	private String nextString = "";

	/**
	 * Display width for inserted pictures, set in addPic. LoadImageTask also uses it as the decode
	 * target width.
	 */
	private int imageWidth;
	// imageLoader
	DisplayImageOptions displayImageOptions;

	/**
	 * Lets the "too many pictures" hint in upDateLayout appear only once per screen.
	 */
	boolean showTooManyTip = true;

	private Dialog pb;

	private ImageLoaderUtil imageLoaderUtil;

	/**
	 * Runs on the main thread and dispatches on msg.what. 0 hides the emotion panel. 1 is sent
	 * after each image decode. 2 shows the low-memory toast. 3 is sent after each downloaded
	 * picture of the post being edited.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (ll_comment_emotion.getVisibility() == View.VISIBLE) {
					ll_comment_emotion.setVisibility(View.GONE);
				}
			} else if (msg.what == 1) {
				// Cleanup waits until the last pending decode has finished, so checkOutLayout
				// never sees an image that is still loading; after ImageGC there is nothing left.
				if ((taskCollection == null || taskCollection.size() == 0) && contentViews != null) {
					checkOutLayout();
				}
			} else if (msg.what == 2) {
				showToast("手机内存不够用，无法再加图片");
			} else if (msg.what == 3) {
				// picNum counts downloads still outstanding. The rebuild below runs once, when the
				// last one reports, unless ImageGC has already emptied the editor.
				picNum--;

				if (picNum <= 0 && contentViews != null) {

					// 排序
					ComparatorBlogInfo comparatorBlogInfo = new ComparatorBlogInfo();
					// Downloads may finish in any order. Sorting by the index each one stored
					// restores the order the images had in the message. Example: pieces at split
					// positions 2 and 1 sort to 1, 2.
					Collections.sort(infos, comparatorBlogInfo);

					BlogInfo blogInfo;
					for (int i = 0; i < infos.size(); i++) {
						blogInfo = infos.get(i);
						// Each call inserts after the focused editor and then focuses the new
						// item's editor, so looping in sorted order appends the images one after
						// another.
						editInsertPicToIndex(blogInfo.getPath(),
								blogInfo.getContent());
					}

					// firstText holds the text that came before the first image; it goes into
					// et_first once every image is in place.
					if (!"".equals(firstText)) {
						et_first.setText(handler(firstText));
					}

				}
			}
		}
	};
	/**
	 * Set by an upload callback when it finds the progress dialog already closed, which tells the
	 * upload chain to stop before the next image or the final post.
	 */
	private boolean stopUpLoad = false;

	private String pid = "";

	/**
	 * Text piece of the loaded message that has no image tag, written by updateContent and placed
	 * in et_first after the downloads finish.
	 */
	private String firstText = "";

	/**
	 * Keeps the two page dots of the emotion pager in sync with the selected page.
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
	 * One downloader per image tag found in the loaded message, in message order. Each downloader
	 * starts the next, so only one download runs at a time.
	 */
	private ArrayList<DownloadPic> downloadPics = new ArrayList<DownloadPic>();
	private int picNum = 0;
	/**
	 * Field that collects downloaded BlogInfos on the main thread, for message 3 to sort. The
	 * method updateContent declares a local list with the same name, which is separate from this
	 * field.
	 */
	private LinkedList<BlogInfo> infos = new LinkedList<BlogInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Asks for a collection before the image-heavy layout is inflated.
		System.gc();
		System.runFinalization();
		imageLoaderUtil = ImageLoaderUtil.getInstance();
		// Must be created before bindData starts any load, because addPic and LoadImageTask read
		// this set.
		taskCollection = new HashSet<LoadImageTask>();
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

	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	private void initUI() {
		contentViews = new LinkedList<View>();
		blogInfos = new ArrayList<BlogInfo>();
		tv_column = (TextView) findViewById(R.id.tv_column);
		tv_column.setText(getResources().getString(R.string.edit_reply_post));
		ll_content = (LinearLayout) findViewById(R.id.ll_content);
		et_first = (EditText) findViewById(R.id.et_first);
		contentViews.add(et_first);
		// The placeholder for et_first keeps index 0 of blogInfos paired with index 0 of
		// contentViews.
		blogInfos.add(new BlogInfo());
		ll_toolbar = (LinearLayout) findViewById(R.id.ll_toolbar);
		pb = ActivityUtils.alertProgressNoShow(EditReplyPost.this);
		mInflater = LayoutInflater.from(this);
		// Id of the reply being edited; getData and editReply both send it.
		pid = getIntent().getStringExtra("pid");
		initFooter();
		initEmotionViewPager();
	}

	private View footer;

	private void initFooter() {
		// A shared posting toolbar is reused here. Only the picture and emotion entries are made
		// visible below; the rest are hidden.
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

	private void bindData() {
		displayImageOptions = new DisplayImageOptions.Builder()
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.ARGB_4444)
				.build();

		// Starts loading the existing reply. The editor fills in asynchronously from the response
		// and the downloads.
		getData();
	}

	private void bindEvent() {
		et_first.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ll_comment_emotion.setVisibility(View.GONE);
				showSoftInput(et_first);
				return false;
			}
		});
	}

	/**
	 * 当前光标之前的文字替换到之前位置，之后的放到后面，如果只选择了一张图片，后面的为空，当选择多张时，后面的文字加到新建的EditText上，
	 * 并获得焦点，全部选择完成后，向新建EditText加文字，获取焦点。
	 * 
	 * @param isFinish
	 *            最后一张
	 */
	private void insertPicToIndex(boolean isFinish, String picPath) {
		// Finds the editor that has focus. If none has focus, focusIndex and preEditText both end at
		// the last editor.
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

		int start = preEditText.getSelectionStart();
		// 获取编辑框里所有文字
		String text = preEditText.getText().toString();
		String nextText = "";
		// Splits the text at the cursor. The part before stays here and the part after moves below
		// the new picture. Example: "abcdef" with the cursor at 3 keeps "abc" and carries "def".
		if (text != null && !"".equals(text)) {
			preEditText.setText(handler(text.substring(0, start)));
			nextText = text.substring(start);
			// During a multi-image pick only a non-final insert records the tail. Later inserts
			// start in an empty editor, so text is empty and nextString keeps the first tail.
			if (!isFinish) {
				nextString = nextText;
			}
		}

		if (focusIndex == contentViews.size() - 1) {// 最后一层
			BlogInfo blogInfo = new BlogInfo();
			blogInfo.setPath(picPath);
			blogInfos.add(blogInfo);
			addPic(picPath, -1);
		} else {// 中间层
			BlogInfo blogInfo = new BlogInfo();
			blogInfo.setPath(picPath);
			// Inserting at focusIndex + 1 in both lists keeps blogInfos aligned with the view that
			// addPic places at the same index.
			blogInfos.add(focusIndex + 1, blogInfo);
			addPic(picPath, focusIndex + 1);
		}
		EditText insertEt = (EditText) contentViews.get(focusIndex + 1)
				.findViewById(R.id.et_text);
		// 当选择超过1张时，新的EditText也有值
		if (BlogAdapter.mSelectedImage.size() == 1) {
			insertEt.setText(handler(nextText));
		} else {
			if (isFinish) {
				insertEt.setText(handler(nextString));
			} else {
				insertEt.setText(handler(""));
			}

		}

		upDateLayout();

		// Focus moves to the new editor, so the next insert of the same pick lands after this
		// picture.
		insertEt.requestFocus();
	}

	/**
	 * 插入一张图片，默认在最后一层 根据图片的 路径生成一个view，并将其添加到contentviews
	 * 
	 * @param picPath
	 */
	private void addPic(String picPath, final int insertIndex) {
		final View view = mInflater.inflate(
				R.layout.listview_item_public_blog, null);
		ScaleImageView scaleImageView = (ScaleImageView) view
				.findViewById(R.id.image);
		scaleImageView.setScaleType(ScaleType.CENTER_INSIDE);
		final ImageButton ib_del = (ImageButton) view.findViewById(R.id.ib_del);
		// inJustDecodeBounds reads only outWidth and outHeight, so the file's size is known
		// without loading its pixels.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picPath, options);
		imageWidth = ApplicationEx.getInstance().getAppInfo().getDevice()
				.getScreenWidth();
		imageWidth = imageWidth - DipPx.dip2px(this, 60.0F);
		imageWidth = imageWidth / 2;
		// Sets the view height so the picture keeps its aspect ratio at imageWidth. Example: a
		// 1200x800 image with imageWidth 300 gives ratio 4 and height 200; a 200x100 image gives
		// ratio 1.5 and height 150.
		if (options.outWidth > imageWidth) {
			float ratio = (float) options.outWidth / imageWidth;
			int height = (int) (options.outHeight / ratio);
			scaleImageView.setImageHeight(height);
		} else {
			float ratio = (float) imageWidth / (float) options.outWidth;
			int height = (int) (options.outHeight * ratio);
			scaleImageView.setImageHeight(height);
		}
		scaleImageView.setImageWidth(imageWidth);
		// The actual pixels are decoded off the main thread. The task is tracked in taskCollection
		// until onPostExecute removes it.
		LoadImageTask task = new LoadImageTask(scaleImageView);
		taskCollection.add(task);
		task.execute(picPath);
		ib_del.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The index is looked up when the button is clicked, not when the item is created,
				// because earlier inserts or removals may have shifted it.
				int index = contentViews.indexOf(view);
				View view1 = contentViews.get(index);
				EditText et_text = (EditText) view1.findViewById(R.id.et_text);
				EditText preEditText;
				int preIndex = index - 1;
				if (preIndex == 0) {
					preEditText = (EditText) contentViews.get(preIndex);
				} else {
					preEditText = (EditText) contentViews.get(preIndex)
							.findViewById(R.id.et_text);
				}

				// Deleting a picture joins its trailing text onto the editor above it, so no typed
				// text is lost. Index 0 is et_first itself rather than an item view, so it is
				// taken directly.
				preEditText.setText(handler(preEditText.getText().toString()
						+ et_text.getText().toString()));

				// 回收bitmap
				ScaleImageView scaleImageView = (ScaleImageView) view1
						.findViewById(R.id.image);
				scaleImageView.setImageBitmap(null);

				// Removing the same index from both lists keeps them aligned.
				contentViews.remove(index);
				blogInfos.remove(index);
				upDateLayout();
				System.gc();
			}
		});
		EditText et_text = (EditText) view.findViewById(R.id.et_text);
		et_text.setBackgroundDrawable(null);
		// Touching any item editor closes the emotion panel and brings up the keyboard, the same
		// as touching et_first.
		et_text.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ll_comment_emotion.setVisibility(View.GONE);
				showSoftInput(et_first);
				return false;
			}
		});
		// -1 means append at the end; any other value is the position in contentViews.
		if (insertIndex == -1) {
			contentViews.add(view);
		} else {
			contentViews.add(insertIndex, view);
		}

		upDateLayout();
	}

	/**
	 * 更新整体布局
	 */
	private void upDateLayout() {
		// Rebuilds the container from contentViews on every change, so the visible order always
		// follows the list.
		ll_content.removeAllViews();
		for (int i = 0; i < contentViews.size(); i++) {
			View view = contentViews.get(i);
			ll_content.addView(view);
			if (showTooManyTip) {
				// i reaches 10 only when there are at least 11 entries, meaning et_first plus 10
				// pictures.
				if (i == 10) {
					showToast("提示：图片太多不容易发布成功");
					showTooManyTip = false;
				}
			}
		}
	}

	/**
	 * 排查未正确加载的图片，删除
	 */
	private void checkOutLayout() {
		// Redraws the container with only the items whose image decoded, then drops the failed
		// ones from both lists.
		ll_content.removeAllViews();

		ArrayList<View> views = new ArrayList<View>();

		for (int i = 0; i < contentViews.size(); i++) {
			View view = contentViews.get(i);
			// Index 0 is et_first and has no image, so it is always kept.
			if (i > 0) {// 判断图片是否正确加载，如果没有就删除该imageview及上面的editext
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

	private void removeOutView(ArrayList<View> views) {
		for (int i = 0; i < views.size(); i++) {
			// The index is looked up again for each view, because each removal shifts the items
			// after it.
			int index = contentViews.indexOf(views.get(i));
			if (index >= 0) {
				View view = contentViews.get(index);
				EditText et_text = (EditText) view.findViewById(R.id.et_text);

				EditText preEditText;
				int preIndex = index - 1;
				if (preIndex == 0) {
					preEditText = (EditText) contentViews.get(preIndex);
				} else {
					preEditText = (EditText) contentViews.get(preIndex)
							.findViewById(R.id.et_text);
				}
				// Same text merge as the delete button: the failed item's text is appended to the
				// editor above it.
				preEditText.setText(handler(preEditText.getText().toString()
						+ et_text.getText().toString()));

				// 回收bitmap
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
		}
	}

	private void sendReply() {
		// Only an empty et_first with no pictures counts as empty content.
		if (contentViews.size() == 1
				&& "".equals(et_first.getText().toString())) {
			showToast("请添加内容");
		} else {
			// Editor text is copied into the matching BlogInfo only when both lists have the same
			// length, so the index pairing holds.
			if (blogInfos.size() == contentViews.size()) {// 防止在保存内容时，blogInfos
															// 有未添加的BlogInfo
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
			pb.show();
			stopUpLoad = false;
			// When there are pictures, upload starts at index 1 and each success triggers the
			// next; editReply runs after the last. With no pictures the reply is posted directly.
			if (blogInfos.size() > 1) {
				upLoadImage(1, blogInfos.get(1).getPath());
			} else {
				editReply();
			}

		}

	}

	/**
	 * 更换图片
	 */
	public void changePic() {
		// Clears the album's static selection so this pick starts empty; onActivityResult reads
		// the same list.
		BlogAdapter.mSelectedImage.clear();
		Intent intent = new Intent(this, BlogPhotoAlbum.class);
		startActivityForResult(intent, ActivityRequestCode.REQUEST_PHOTO_TYPE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ActivityRequestCode.REQUEST_PHOTO_TYPE && resultCode == RESULT_OK) {
			nextString = "";

			long maxMemory = Runtime.getRuntime().maxMemory();
			long freeMemory = Runtime.getRuntime().freeMemory();
			long totalMemory = Runtime.getRuntime().totalMemory();
			int picSize = BlogAdapter.mSelectedImage.size();
			int index = 0;
			for (int i = 0; i < picSize; i++) {
				// Free headroom is max minus total plus free heap. Example: max 64 MB, total 40
				// MB, free 4 MB gives 28 MB, which is above the 8 MB floor (one eighth of max), so
				// inserting continues. The three values are read once before the loop.
				if (maxMemory - totalMemory + freeMemory < maxMemory / 8) {
					showToast("手机内存不够用，无法再加图片");
					index = i;
					break;
				}
				// Only the last picture is inserted with isFinish true, which puts the saved tail
				// text back.
				if (i == picSize - 1) {
					insertPicToIndex(true, BlogAdapter.mSelectedImage.get(i)
							.getPhotoPath());
				} else {
					insertPicToIndex(false, BlogAdapter.mSelectedImage.get(i)
							.getPhotoPath());
				}
			}
			if (index != 0) {
				// 从后往前删除未插入的图片
				for (int j = picSize - 1; j >= index; j--) {
					BlogAdapter.mSelectedImage.remove(j);
				}
				return;
			}

		}
	}

	/**
	 * 显示或隐藏图标按钮页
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
	 * Turns emotion tokens in plain text back into images. The pattern matches a brace, a fixed
	 * leading character, a hyphen, one to three characters and a closing brace. Each match gets an
	 * ImageSpan from Expressions.getExpressionMap; if the lookup throws, the token stays as plain
	 * text.
	 */
	private SpannableStringBuilder handler(String content) {
		SpannableStringBuilder sb = new SpannableStringBuilder(content);
		Pattern p = Pattern.compile("\\{\u7537\\-.{1,3}\\}");
		Matcher m = p.matcher(content);
		while (m.find()) {
			String tempText = m.group();
			try {
				sb.setSpan(
						new ImageSpan(EditReplyPost.this, Expressions
								.getExpressionMap(tempText)), m.start(),
						m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (Exception e) {
			}
		}

		return sb;
	}

	private void initEmotionViewPager() {
		// Builds two pages of emotion grids. Each page's click handler inserts from its own icon
		// and name arrays, and the arrays must be index-aligned.
		grids = new ArrayList<GridView>();
		expressionImages = Expressions.expressionImgs;
		expressionImageNames = Expressions.expressionImgNames;
		expressionImages1 = Expressions.expressionImgs1;
		expressionImageNames1 = Expressions.expressionImgNames1;
		// 第一个表情板
		gridView1 = (GridView) mInflater.inflate(R.layout.gridview_face, null);
		gridView2 = (GridView) mInflater.inflate(R.layout.gridview_face, null);
		SimpleAdapter simpleAdapter = getExpressionAdapter(expressionImages);
		gridView1.setAdapter(simpleAdapter);
		gridView1.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// 光标插入
				setExpressionSpannableString2EditText(expressionImages,
						expressionImageNames, arg2);
			}
		});
		grids.add(gridView1);

		// 第二个表情板
		SimpleAdapter simpleAdapter1 = getExpressionAdapter(expressionImages1);
		gridView2.setAdapter(simpleAdapter1);
		gridView2.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// 光标插入
				setExpressionSpannableString2EditText(expressionImages1,
						expressionImageNames1, arg2);
			}
		});
		grids.add(gridView2);
		// 填充ViewPager
		PagerAdapter mPagerAdapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// The page object returned by instantiateItem is the GridView itself, so identity
				// comparison is enough.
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
	 * Reads a text asset and joins its lines with no separator, since readLine drops line endings.
	 */
	public static String read(Context context, String path) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.getAssets().open(path)));
		StringBuffer sb = new StringBuffer();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		return sb.toString();
	}

	private SimpleAdapter getExpressionAdapter(int[] expressionImages) {
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < expressionImages.length; i++) {
			Map<String, Object> listItem = new HashMap<String, Object>();
			// The "image" key is bound to R.id.image in each grid cell by the SimpleAdapter
			// mapping below.
			listItem.put("image", expressionImages[i]);
			listItems.add(listItem);
		}
		return new SimpleAdapter(mContext, listItems,
				R.layout.gridview_item_face, new String[] { "image" },
				new int[] { R.id.image });
	}

	private void setExpressionSpannableString2EditText(int[] expressionImages,
			String[] expressionImageNames, int position) {
		// Uses the same focus search as insertPicToIndex; if no editor has focus, the last one
		// checked receives the emotion.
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
		Editable e = preEditText.getText();
		int st = preEditText.getSelectionStart();
		int en = preEditText.getSelectionEnd();
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				expressionImages[position % expressionImages.length]);
		ImageSpan imageSpan = new ImageSpan(mContext, bitmap);
		SpannableString spannableString = new SpannableString(
				expressionImageNames[position]);
		spannableString.setSpan(imageSpan, 0, expressionImageNames[position]
				.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Replaces the current selection, or inserts at the cursor when start equals end. The name
		// text carries the icon as its span, so the token is what ends up in the message.
		e.replace(st, en, spannableString);
	}

	/**
	 * Uploads one picture. On success it stores the returned URL as an image tag on
	 * blogInfos[index] and chains to the next index, or to editReply after the last. Any failure
	 * toasts and closes the progress dialog, which ends the chain.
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
				// A progress dialog that is already closed means the user left the sending state,
				// so the chain stops at this step.
				if (pb != null && !pb.isShowing()) {
					stopUpLoad = true;
				}
				try {
					JSONObject json = new JSONObject(response);
					String state = json.optString("state");
					if ("SUCCESS".equalsIgnoreCase(state)) {
						String url = json.optString("url");
						// The tag is built with spaces around '=', which is the first form
						// updateContent looks for when it splits a loaded message.
						url = "<img src = \"" + url + "\"/>";
						blogInfos.get(index).setImageUrl(url);
						if (index < blogInfos.size() - 1) {
							if (!stopUpLoad) {
								upLoadImage(index + 1, blogInfos.get(index + 1)
										.getPath());
							}

						} else {
							if (!stopUpLoad) {
								// The dialog is made non-cancelable just before the final post, so
								// the reply request is not interrupted from the dialog.
								pb.setCancelable(false);
								editReply();
							}
						}
					} else {
						showToast("上传图片失败");
						if (pb != null && pb.isShowing()) {
							pb.dismiss();
						}
					}
				} catch (Exception e) {

				}

			}

		};
		HttpTaskManager.getInstance().httpPost(
				"http://aup.upload.example/uploadImgForEdit.php", "", getString(R.string.appid),
				params, RequestType.BOTH,
				getString(R.string.secrectKey_passport), listener);
	}

	/**
	 * 编辑回复.
	 */
	private void editReply() {
		// Builds content from blogInfos, whose text and image tags were filled by sendReply and
		// the uploads.
		getContent();
		Parameters parameters = new Parameters();
		parameters.add("uid", ApplicationEx.getInstance().getUserInfo()
				.getLoginInfo().getUid());
		parameters.add("pid", pid);
		parameters.add("message", content);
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
					JSONObject json = new JSONObject(response);

					int errorCode = json.optInt("errNo");
					// errNo 0 means the request succeeded. status 0 or 1 finishes at once; any
					// other status shows a dialog saying the post will be reviewed, and that
					// dialog finishes the screen.
					if (errorCode == 0) {
						int status = json.optInt("status");
						if (status == 0 || status == 1) {
							showToast("编辑回复成功");
							// Browser.isRefresh is set before finishing, on both success paths.
							Browser.isRefresh = true;
							ImageGC();
							finish();
						} else {
							showSensitiveDialog("编辑回复成功,该帖将进入审核");
						}
					} else {
						String msg = json.optString("msg");
						showToast(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		HttpTaskManager.getInstance().httpPost(this,
				PostUrl.BBS_API, "editPostForMobileNew",
				getString(R.string.appid), parameters, RequestType.SINGER,
				listener);
	}

	/**
	 * The dialog's button sets the same refresh flag and finishes the screen, like the direct
	 * success path.
	 */
	void showSensitiveDialog(String content) {
		Dialogs.alertInfoSensitive(this, "提示:", content,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Browser.isRefresh = true;
						ImageGC();
						finish();
					}
				});
	}

	/**
	 * 上传编辑内容 组装
	 */
	private void getContent() {
		BlogInfo blogInfo;
		// Joins the pieces in list order: entry 0's text, then for each picture its tag followed
		// by its text. Example: "hi" plus one picture with "bye" gives "hi" + tag + "bye".
		content = "";
		for (int i = 0; i < blogInfos.size(); i++) {
			if (i == 0) {
				content = content + blogInfos.get(i).getContent();
			} else {
				blogInfo = blogInfos.get(i);
				content = content + blogInfo.getImageUrl();
				content = content + blogInfo.getContent();
			}
		}
	}

	/**
	 * Fetches the reply by pid and hands result.message to updateContent. Network exceptions are
	 * ignored here, so the editor just stays empty.
	 */
	private void getData() {

		Parameters params = new Parameters();

		params.add("pid", pid);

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

		HttpTaskManager.getInstance().httpPost(this,
				PostUrl.BBS_API, "getPostForEditNew", getString(R.string.appid),
				params, RequestType.SINGER, listener);
	}

	private void updateContent(String content) {

		String[] strings;
		// Splits at the image tag opening, using the spaced form if the message contains it and
		// the compact form otherwise. Example: hi<img src = "p/a.jpg"/>bye gives "hi" and
		// p/a.jpg"/>bye.
		if (content.contains("<img src = \"")) {
			strings = content.split("<img src = \"");
		} else {
			strings = content.split("<img src=\"");

			// Only in the compact-form branch is the whole message shown in et_first right away,
			// with emotion tokens turned into images.
			if (!"".equals(content)) {
				et_first.setText(handler(content));
			}

		}

		String[] temp;
		ArrayList<BlogInfo> infos = new ArrayList<BlogInfo>();
		BlogInfo blogInfo;
		for (int i = 0; i < strings.length; i++) {
			blogInfo = new BlogInfo();
			// A piece that contains the tag end holds a URL, optionally followed by text. The file
			// name is the part after the last '/'. Example: p/a.jpg"/>bye gives URL p/a.jpg, text
			// "bye" and file a.jpg.
			if (strings[i].contains("\"/>")) {
				temp = strings[i].split("\"/>");
				if (temp.length == 1) {
					blogInfo.setImageUrl(temp[0]);
					blogInfo.setContent("");
					String[] str = temp[0].split("/");
					DownloadPic downloadPic = new DownloadPic(i, blogInfo,
							str[str.length - 1]);
					downloadPics.add(downloadPic);
					// One pending download is counted for each image; message 3 decrements the
					// count after each download.
					picNum++;
				} else {
					blogInfo.setImageUrl(temp[0]);
					blogInfo.setContent(temp[1]);
					String[] str = temp[0].split("/");
					DownloadPic downloadPic = new DownloadPic(i, blogInfo,
							str[str.length - 1]);
					downloadPics.add(downloadPic);
					picNum++;
				}

			} else {
				blogInfo.setContent(strings[i]);
				// A piece without a tag end is treated as leading text; if there are several, the
				// last one wins.
				firstText = strings[i];
			}
			infos.add(blogInfo);
		}
		// Only the first download is started here; each finished download starts the next one.
		if (downloadPics != null && downloadPics.size() > 0) {
			downloadPics.get(0).threadRun();
		}
	}

	/**
	 * Downloads one image of the loaded message into the app's folder on external storage. It then
	 * hands the result to the main thread, which records the split position and local path and
	 * posts message 3.
	 */
	class DownloadPic implements Runnable {
		File sdcardPath;
		BlogInfo blogInfo;
		String fileName;
		String path;
		int index;

		DownloadPic(int index, BlogInfo blogInfo, String fileName) {
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState()))
				sdcardPath = Environment.getExternalStorageDirectory();

			this.blogInfo = blogInfo;
			this.fileName = fileName;
			// The local file name is the last segment of the image URL, so two URLs ending in the
			// same name map to the same file.
			this.path = sdcardPath.getAbsolutePath() + File.separator
					+ "com.dranemex.web" + File.separator + fileName;
			this.index = index;
		}

		public void threadRun() {
			new Thread(this).start();
		}

		@Override
		public void run() {

			try {
				InputStream input = Utils.URL(blogInfo.getImageUrl());
				byte[] buffer = new byte[1024];
				int len;
				File file = new File(path);
				file.getParentFile().mkdirs(); // the folder may not exist yet
				// An existing file is deleted and recreated, so each download starts from an empty
				// file.
				if (!file.exists()) {
					file.createNewFile();
				} else {
					file.delete();
					file.createNewFile();
				}

				FileOutputStream output = new FileOutputStream(file);
				while ((len = input.read(buffer)) != -1) {

					output.write(buffer, 0, len);
				}
				// index is the piece's position in the split, and piece 0 is always text. So
				// images sit one position behind in downloadPics, and get(index) is the next
				// download. Example: the image at split position 1 starts downloadPics[1], the
				// second image.
				if (index < downloadPics.size()) {
					downloadPics.get(index).threadRun();
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The split position becomes the sort key used by ComparatorBlogInfo when
						// message 3 rebuilds the editor.
						blogInfo.setIndex(index);
						blogInfo.setPath(path);
						infos.add(blogInfo);
						mHandler.sendEmptyMessage(3);
					}
				});
				output.close();
				input.close();
			} catch (Exception e) {
				// A failed download still starts the next one and reports through message 3 on the
				// main thread. Its item gets no bitmap, so checkOutLayout drops it and keeps its text.
				if (index < downloadPics.size()) {
					downloadPics.get(index).threadRun();
				}
				runOnUiThread(new Runnable() {
					@Override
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
	 * 把编辑内容插入到首页
	 * 
	 * @param picPath
	 * @param content
	 */
	private void editInsertPicToIndex(String picPath, String content) {
		// Inserts a downloaded picture after the focused editor and gives its editor the text that
		// followed that picture in the loaded message. The focus search and split at the cursor
		// work as in insertPicToIndex.
		int focusIndex = 0;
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

		int start = preEditText.getSelectionStart();
		// 获取编辑框里所有文字
		String text = preEditText.getText().toString();
		String nextText = "";
		if (text != null && !"".equals(text)) {
			preEditText.setText(handler(text.substring(0, start)));
			nextText = text.substring(start);
		}

		if (focusIndex == contentViews.size() - 1) {// 最后一层
			BlogInfo blogInfo = new BlogInfo();
			blogInfo.setPath(picPath);
			blogInfos.add(blogInfo);
			addPic(picPath, -1);
		} else {// 中间层
			BlogInfo blogInfo = new BlogInfo();
			blogInfo.setPath(picPath);
			blogInfos.add(focusIndex + 1, blogInfo);
			addPic(picPath, focusIndex + 1);
		}
		EditText insertEt = (EditText) contentViews.get(focusIndex + 1)
				.findViewById(R.id.et_text);

		insertEt.setText(handler(content));
		upDateLayout();

		insertEt.requestFocus();
	}

	/**
	 * Orders BlogInfos by ascending index. The comparison never returns 0; equal indexes do not
	 * occur because each split position is used once.
	 */
	class ComparatorBlogInfo implements Comparator<BlogInfo> {

		@Override
		public int compare(BlogInfo arg0, BlogInfo arg1) {
			return arg0.getIndex() > arg1.getIndex() ? 1 : -1;
		}
	}

	/**
	 * 异步加载图片
	 * 
	 * @ClassName: LoadImageTask
	 */
	class LoadImageTask extends AsyncTask<String, Void, Bitmap> {

		/**
		 * ImageView控件
		 */
		private ScaleImageView mImageView;

		/**
		 * 图片的路径
		 */
		private String mImageUrl;

		public LoadImageTask() {

		}

		public LoadImageTask(ScaleImageView imageView) {
			mImageView = imageView;

		}

		/*
		 * 后台执行具体的图片加载逻辑
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			try {
				long maxMemory = Runtime.getRuntime().maxMemory();
				long freeMemory = Runtime.getRuntime().freeMemory();
				long totalMemory = Runtime.getRuntime().totalMemory();
				// A decode is attempted only while free headroom is above one eighth of the
				// maximum heap; otherwise message 2 warns the user and the result stays null.
				if (maxMemory - totalMemory + freeMemory > maxMemory / 8) {
					mImageUrl = params[0];
					// A cached bitmap for the same path is reused; a new decode is added to the
					// cache under that path.
					bitmap = imageLoaderUtil.getBitmapFromMemoryCache(mImageUrl);
					if (bitmap == null) {

						bitmap = ImageLoaderUtil.decodeSampledBitmapFromResource(mImageUrl,
								imageWidth);
						imageLoaderUtil.addBitmapToMemoryCache(mImageUrl,
								bitmap);

					}
				} else {
					mHandler.sendEmptyMessage(2);
				}

			} catch (OutOfMemoryError e) {
				mHandler.sendEmptyMessage(2);
			} catch (Exception e) {

			}

			return bitmap;
		}

		/*
		 * 根据传入的参数，更新UI
		 */

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// 将加载好的图片显示出来。
			if (bitmap != null) {
				mImageView.setImageBitmap(bitmap);
			}

			// The task is removed before message 1 is sent, so the handler sees the set without
			// this task and knows whether it was the last one.
			taskCollection.remove(this);

			mHandler.sendEmptyMessage(1);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back runs the same discard check as the back button and is consumed, so only cancel
		// finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void cancel() {
		String string = et_first.getText().toString();
		// Only et_first is checked: with it empty the screen closes at once, otherwise the user
		// confirms discarding first.
		if ("".equals(string)) {
			ImageGC();
			finish();
		} else {
			dialog = Dialogs.Alert(this, null, "要放弃编辑的内容吗？",
					new String[] { "取消", "放弃" }, new OnClickListener[] {
							new OnClickListener() {
								@Override
								public void onClick(View view) {
									dialog.dismiss();
								}
							}, new OnClickListener() {
								@Override
								public void onClick(View view) {
									dialog.dismiss();
									ImageGC();
									finish();
								}
							} });
		}
	}

	/**
	 * 回收内存
	 */
	private void ImageGC() {
		try {
			ScaleImageView scaleImageView;
			// Child 0 is et_first, which has no image, so only later children are cleared, first
			// in the container and then in contentViews.
			for (int i = 0; i < ll_content.getChildCount(); i++) {
				if (i > 0) {
					scaleImageView = (ScaleImageView) ll_content.getChildAt(i)
							.findViewById(R.id.image);
					scaleImageView.setImageBitmap(null);
					scaleImageView.setBackgroundDrawable(null);
				}
			}
			for (int j = 0; j < contentViews.size(); j++) {
				if (j > 0) {
					scaleImageView = (ScaleImageView) contentViews.get(j)
							.findViewById(R.id.image);
					scaleImageView.setImageBitmap(null);
					scaleImageView.setBackgroundDrawable(null);
				}
			}
			// The container and list are nulled after clearing. Every shown caller finishes the
			// screen right after this call, because later layout updates would fail on these
			// fields.
			ll_content = null;
			contentViews = null;
			System.gc();
		} catch (Exception e) {

		}
	}

}

/*
 * Composes a short post ("weibo"): text with a remaining-characters counter, up to nine pictures
 * and @contacts / #topics# inserted at the cursor. Pictures come from the draggable picker grid
 * (MyWeiboGridView with WeiboMyAdapter; positions 0 and 1 are the camera and folder tiles) or from
 * the camera. The pictures to post are WeiboMyAdapter.mImageItems: the very items the adapter puts
 * in mSelectedImage plus camera items, whose file names end in "myCamera5.jpg"; the strip shows
 * them and opens PhotoViewImageWeibo. Sending uploads them one at a time, then posts the text and
 * the comma-joined URLs with addWeiboForMobile and returns RESULT_OK.
 */
package com.dranemex.web.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.constant.ActivityRequestCode;
import com.dranemex.web.constant.PostUrl;
import com.dranemex.web.entity.Contact;
import com.dranemex.web.entity.ImageItem;
import com.dranemex.web.manager.HttpTaskManager;
import com.dranemex.web.net.Parameters;
import com.dranemex.web.net.RequestType;
import com.dranemex.web.net.ResponseListener;
import com.dranemex.web.ui.base.BaseActivity;
import com.dranemex.web.util.ActivityUtils;
import com.dranemex.web.util.Dialogs;
import com.dranemex.web.util.DipPx;
import com.dranemex.web.util.ImageUtils;
import com.dranemex.web.util.Utils;
import com.zhy.bean.ImageFloder;
import com.zhy.imageloader.WeiboMyAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** 发布微博 */
public class PublishWeibo extends BaseActivity implements OnClickListener {
	/** The picker panel; MyWeiboGridView drags it and snaps it to 0 or WeiboMyAdapter.botton_Y. */
	public static LinearLayout rl_menu_botton;
	public static GridView mGridView;
	/** Camera pictures in WeiboMyAdapter.mImageItems; they count towards the limit of nine. */
	public static int TakePhotoNum = 0;
	/** Ends every camera file name; PhotoViewImageWeibo tells camera pictures apart by it. */
	private static final String CAMERA_SUFFIX = "myCamera5.jpg";
	/** The pseudo folder AlbumActivity offers for all scanned images. */
	private static final String ALL_IMAGES = "files:/全部图片";
	private static final int MAX_TEXT = 140;

	private TextView tv_back;
	private TextView tv_send;
	private TextView tv_textNum;
	private EditText et_weibo_content;
	private LinearLayout ll_post_image;
	private WeiboMyAdapter mAdapter;
	/** Items bound to the picker grid: two tile placeholders, then the shown folder's images. */
	private List<ImageItem> mImgs = new ArrayList<ImageItem>();
	/** Every scanned image path, newest first. */
	private List<String> allFilePath = new ArrayList<String>();
	/** Scanned folders for AlbumActivity, the pseudo folder ALL_IMAGES first. */
	private ArrayList<ImageFloder> mImageFloders = new ArrayList<ImageFloder>();
	/** Path of the folder shown in the grid. */
	private String mImgDir = ALL_IMAGES;
	private String newCapturePhotoPath;
	private ProgressDialog mProgressDialog;
	/** Screen size, the decode target for uploads. */
	private DisplayMetrics metrics;
	private String content;
	/** URLs of the uploaded pictures, in mImageItems order. */
	private List<String> photoBackUrl = new ArrayList<String>();

	/**
	 * 2 opens the camera, 18 the folder chooser (both from the grid tiles), 102 follows a change of
	 * the grid selection; anything else (the scan sends 0x0110) fills the grid.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 2) {
				takePhoto();
			} else if (msg.what == 18) {
				Intent intent = new Intent(PublishWeibo.this, AlbumActivity.class);
				intent.putParcelableArrayListExtra("imagefloder", mImageFloders);
				intent.putExtra("selectedfile", mImgDir);
				startActivityForResult(intent, ActivityRequestCode.REQUEST_LOCAL_TYPE);
			} else if (msg.what == 102) {
				syncImageItems();
				showPostImages();
			} else {
				mProgressDialog.dismiss();
				data2View();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_weibo);
		// The selection is static, so a new screen starts from an empty one.
		WeiboMyAdapter.mSelectedImage.clear();
		WeiboMyAdapter.mImageItems.clear();
		WeiboMyAdapter.numText.clear();
		WeiboMyAdapter.isDelSelect = false;
		WeiboMyAdapter.canClick = true;
		TakePhotoNum = 0;
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		initView();
		getImages();
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	private void initView() {
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_send = (TextView) findViewById(R.id.tv_send);
		tv_textNum = (TextView) findViewById(R.id.tv_textNum);
		et_weibo_content = (EditText) findViewById(R.id.et_weibo_content);
		ll_post_image = (LinearLayout) findViewById(R.id.ll_post_image);
		rl_menu_botton = (LinearLayout) findViewById(R.id.rl_menu_botton);
		mGridView = (GridView) findViewById(R.id.id_gridView);
		int mScreenHeight = ApplicationEx.getInstance().getAppInfo().getDevice()
				.getScreenHeight();
		rl_menu_botton.setY(WeiboMyAdapter.botton_Y != 0 ? WeiboMyAdapter.botton_Y
				: mScreenHeight / 2);
		// Bound at once with just the two tiles, so the grid has a child before the scan ends.
		mImgs.add(new ImageItem());
		mImgs.add(new ImageItem());
		mAdapter = new WeiboMyAdapter(mHandler, this, mImgs, R.layout.grid_item_weibo);
		mGridView.setAdapter(mAdapter);

		tv_back.setOnClickListener(this);
		tv_send.setOnClickListener(this);
		findViewById(R.id.bt_at).setOnClickListener(this);
		findViewById(R.id.bt_ht).setOnClickListener(this);
		et_weibo_content.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				tv_textNum.setText(String.valueOf(MAX_TEXT - s.length()));
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			cancel();
			break;
		case R.id.tv_send:
			sendWeibo();
			break;
		case R.id.bt_at:
			startActivityForResult(new Intent(this, ChoiceWeiboChat.class),
					ActivityRequestCode.REQUEST_WEIBO_FRIEND);
			break;
		case R.id.bt_ht:
			startActivityForResult(new Intent(this, ChoiceWeiboTopic.class),
					ActivityRequestCode.REQUEST_WEIBO_TOPIC);
			break;
		default:
			break;
		}
	}

	private void takePhoto() {
		if (TakePhotoNum + WeiboMyAdapter.mSelectedImage.size() > 8) {
			showToast("图片不能超过9张");
			return;
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String sdCardDir = Utils.getSDCardPath() + File.separator + "com.dranemex.web"
				+ File.separator + "image";
		File dirFile = new File(sdCardDir);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		// A random prefix keeps the shots apart; onActivityResult reads this path.
		newCapturePhotoPath = sdCardDir + File.separator + UUID.randomUUID().toString()
				+ CAMERA_SUFFIX;
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(newCapturePhotoPath)));
		startActivityForResult(intent, ActivityRequestCode.REQUEST_CAMERA_TYPE);
	}

	/**
	 * Keeps mImageItems equal to the camera items plus the grid selection, as the same objects
	 * (PhotoViewImageWeibo finds them in mSelectedImage by identity); new picks go to the end.
	 */
	private void syncImageItems() {
		List<ImageItem> items = WeiboMyAdapter.mImageItems;
		for (int i = items.size() - 1; i >= 0; i--) {
			if (!items.get(i).getPhotoPath().endsWith(CAMERA_SUFFIX)
					&& !WeiboMyAdapter.mSelectedImage.contains(items.get(i))) {
				items.remove(i);
			}
		}
		for (ImageItem item : WeiboMyAdapter.mSelectedImage) {
			if (!items.contains(item)) {
				items.add(item);
			}
		}
	}

	/** Rebuilds the strip of pictures to post; a tap opens the viewer at that picture. */
	private void showPostImages() {
		ll_post_image.removeAllViews();
		DisplayMetrics thumb = new DisplayMetrics();
		thumb.widthPixels = 240;
		thumb.heightPixels = 240;
		int size = DipPx.dip2px(this, 56);
		for (int i = 0; i < WeiboMyAdapter.mImageItems.size(); i++) {
			ImageItem item = WeiboMyAdapter.mImageItems.get(i);
			ImageView iv = new ImageView(this);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Bitmap bitmap = ImageUtils.decodeBitmapFromFile(item.getPhotoPath(), thumb);
			if (bitmap != null) {
				iv.setImageBitmap(ImageUtils.changeRotate(bitmap, showAngle(item)));
			}
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.rightMargin = DipPx.dip2px(this, 4);
			final int position = i;
			iv.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(PublishWeibo.this, PhotoViewImageWeibo.class);
					intent.putExtra("position", position);
					startActivityForResult(intent, ActivityRequestCode.PHOTO_VIEW);
				}
			});
			ll_post_image.addView(iv, lp);
		}
	}

	/** Inserts text at the cursor, or at the start when the field has none. */
	private void insertText(String text) {
		int start = Math.max(et_weibo_content.getSelectionStart(), 0);
		et_weibo_content.getText().insert(start, text);
	}

	/**
	 * Fills the grid with the images of mImgDir (all scanned images for ALL_IMAGES) behind the two
	 * tile placeholders.
	 */
	private void data2View() {
		List<String> paths = allFilePath;
		if (!ALL_IMAGES.equals(mImgDir)) {
			paths = new ArrayList<String>();
			for (String name : new File(mImgDir).list()) {
				paths.add(mImgDir + File.separator + name);
			}
		}
		mImgs.subList(2, mImgs.size()).clear();
		for (String path : paths) {
			if (ImageUtils.isImage(path)) {
				ImageItem imageItem = new ImageItem();
				imageItem.setPhotoPath(path);
				mImgs.add(imageItem);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Scans the media store on a worker thread into allFilePath and per-folder summaries (cover =
	 * newest image), then messages mHandler.
	 */
	private void getImages() {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
			return;
		}
		mProgressDialog = ProgressDialog.show(this, null, "正在加载...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				Cursor mCursor = getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Images.Media.DATA }, null, null,
						MediaStore.Images.Media.DATE_MODIFIED + " DESC");
				LinkedHashMap<String, ImageFloder> floders = new LinkedHashMap<String, ImageFloder>();
				while (mCursor.moveToNext()) {
					String path = mCursor.getString(0);
					allFilePath.add(path);
					File parentFile = new File(path).getParentFile();
					if (parentFile == null)
						continue;
					ImageFloder imageFloder = floders.get(parentFile.getAbsolutePath());
					if (imageFloder == null) {
						imageFloder = new ImageFloder();
						imageFloder.setDir(parentFile.getAbsolutePath());
						imageFloder.setFirstImagePath(path);
						floders.put(imageFloder.getDir(), imageFloder);
					}
					imageFloder.setCount(imageFloder.getCount() + 1);
				}
				mCursor.close();
				ImageFloder all = new ImageFloder();
				all.setDir(ALL_IMAGES);
				all.setFirstImagePath(allFilePath.isEmpty() ? "" : allFilePath.get(0));
				all.setCount(allFilePath.size());
				mImageFloders.add(all);
				mImageFloders.addAll(floders.values());
				mHandler.sendEmptyMessage(0x0110);
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ActivityRequestCode.REQUEST_CAMERA_TYPE && resultCode == RESULT_OK) {
			ImageItem imageItem = new ImageItem();
			imageItem.setPhotoPath(newCapturePhotoPath);
			imageItem.setTakePhoto(true);
			WeiboMyAdapter.mImageItems.add(imageItem);
			TakePhotoNum++;
			showPostImages();
		} else if (requestCode == ActivityRequestCode.REQUEST_LOCAL_TYPE
				&& resultCode == RESULT_OK && data != null) {
			mImgDir = data.getStringExtra("filePath");
			data2View();
		} else if (requestCode == ActivityRequestCode.PHOTO_VIEW) {
			// Whatever the result: closing the viewer by tapping the picture gives RESULT_CANCELED
			// after deletions too. The viewer does not touch TakePhotoNum, so it is recounted.
			TakePhotoNum = 0;
			for (ImageItem item : WeiboMyAdapter.mImageItems) {
				if (item.getPhotoPath().endsWith(CAMERA_SUFFIX)) {
					TakePhotoNum++;
				}
			}
			mAdapter.notifyDataSetChanged();
			showPostImages();
		} else if (requestCode == ActivityRequestCode.REQUEST_WEIBO_FRIEND
				&& resultCode == RESULT_OK) {
			Contact contact = (Contact) data.getSerializableExtra("contact");
			insertText("@" + contact.getUsername() + " ");
		} else if (requestCode == ActivityRequestCode.REQUEST_WEIBO_TOPIC
				&& resultCode == RESULT_OK) {
			// Arrives already wrapped as #name#.
			insertText(data.getStringExtra("topicName"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * How far the stored picture is turned clockwise from upright, by its EXIF orientation: 0, 90,
	 * 180 or 270. Turning it by 360 - degree shows it upright (ImageDetailFragmentWeibo does so).
	 */
	public static int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			switch (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 90;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/** The turn that shows item as the viewer does: upright plus the user's angle. */
	private static int showAngle(ImageItem item) {
		int degree = readPictureDegree(item.getPhotoPath());
		return degree != 0 ? item.getAngle() + 360 - degree : item.getAngle();
	}

	/** Needs text or a picture; the send button stays off until the post ends either way. */
	private void sendWeibo() {
		content = et_weibo_content.getText().toString();
		if (content.trim().length() == 0 && WeiboMyAdapter.mImageItems.size() == 0) {
			showToast("请输入内容");
			return;
		}
		tv_send.setClickable(false);
		dialog = ActivityUtils.alertProgress(this);
		photoBackUrl.clear();
		upLoadImage(0);
	}

	/**
	 * Uploads picture index (turned as the viewer shows it, JPEG 80) and, on success, the next;
	 * past the last one posts the text. A failed picture ends the send.
	 */
	private void upLoadImage(final int index) {
		if (index >= WeiboMyAdapter.mImageItems.size()) {
			addWeibo();
			return;
		}
		ImageItem item = WeiboMyAdapter.mImageItems.get(index);
		ByteArrayOutputStream bStreams = new ByteArrayOutputStream();
		Bitmap bitmap = ImageUtils.decodeBitmapFromFile(item.getPhotoPath(), metrics);
		bitmap = ImageUtils.changeRotate(bitmap, showAngle(item));
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bStreams);
		if (!bitmap.isRecycled()) {// 回收图片
			bitmap.recycle();
		}
		Parameters parameter = new Parameters();
		parameter.add("fileParameter", "upfile");
		parameter.add("file", item.getPhotoPath());
		parameter.add("type", "weibo");
		HttpTaskManager.getInstance().httpPost("http://upload.example/uploadImgForEdit.php", "",
				getString(R.string.appid), parameter, RequestType.BOTH,
				getString(R.string.secrectKey_passport), new ResponseListener() {

					@Override
					public void onStart() {
					}

					@Override
					public void onException(Exception e) {
						sendFailed("第" + (index + 1) + "张图片上传失败");
					}

					@Override
					public void onComplete(String response) {
						try {
							JSONObject json = new JSONObject(response);
							if ("SUCCESS".equalsIgnoreCase(json.optString("state"))) {
								photoBackUrl.add(json.optString("url"));
								upLoadImage(index + 1);
							} else {
								sendFailed("第" + (index + 1) + "张图片上传失败");
							}
						} catch (JSONException e) {
							sendFailed("第" + (index + 1) + "张图片上传失败");
						}
					}
				}, bStreams);
	}

	/** 发布微博: content and the comma-joined picture URLs to the short-post API. */
	private void addWeibo() {
		Parameters parameters = new Parameters();
		parameters.add("content", content);
		parameters.add("pics", TextUtils.join(",", photoBackUrl));
		HttpTaskManager.getInstance().httpPost(this, PostUrl.T_API, "addWeiboForMobile",
				getString(R.string.appid), parameters, RequestType.BOTH, new ResponseListener() {

					@Override
					public void onStart() {
					}

					@Override
					public void onException(Exception e) {
						sendFailed("网络不给力");
					}

					@Override
					public void onComplete(String response) {
						try {
							JSONObject json = new JSONObject(response);
							if (json.optInt("errNo") == 0) {
								dialog.dismiss();
								showToast("发布成功");
								// Browser reloads the user's short-post page on RESULT_OK.
								setResult(RESULT_OK);
								finish();
							} else {
								sendFailed(json.optString("msg"));
							}
						} catch (JSONException e) {
							sendFailed("发布失败");
						}
					}
				});
	}

	private void sendFailed(String msg) {
		showToast(msg);
		tv_send.setClickable(true);
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	public void onBackPressed() {
		cancel();
	}

	/** Closes at once when there is neither text nor a picture, otherwise asks first. */
	private void cancel() {
		if (et_weibo_content.getText().length() == 0
				&& WeiboMyAdapter.mImageItems.size() == 0) {
			finish();
		} else {
			dialog = Dialogs.Alert(this, null, "要放弃编辑的内容吗？", new String[] { "取消", "放弃" },
					new OnClickListener[] { new OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					}, new OnClickListener() {
						public void onClick(View v) {
							finish();
						}
					} });
		}
	}
}

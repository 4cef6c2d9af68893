/*
 * Lets the user pick local images or take a photo, shows the chosen ones in a strip, and publishes
 * them to a server album. getImages scans the media store on a worker thread, building per-folder
 * summaries and a flat path list, then messages mHandler, which fills the picker grid through
 * data2View. The selection is held in MyAdapter's static mSelectedImage and mImageItems lists,
 * which are parallel by index and shared with the picker adapter. Sending compresses and uploads
 * one image at a time, each response starting the next, and collects the returned URLs.
 * mobileaddpic then posts them with albumid, which comes from getPicHomeclass or from
 * PhotoCategory's result.
 */
package com.dranemex.web.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.constant.ActivityRequestCode;
import com.dranemex.web.constant.PostUrl;
import com.dranemex.web.entity.Album;
import com.dranemex.web.entity.ImageItem;
import com.dranemex.web.json.AlbumJson;
import com.dranemex.web.manager.HttpTaskManager;
import com.dranemex.web.net.Parameters;
import com.dranemex.web.net.RequestType;
import com.dranemex.web.net.ResponseListener;
import com.dranemex.web.ui.base.BaseActivity;
import com.dranemex.web.util.ActivityUtils;
import com.dranemex.web.util.Dialogs;
import com.dranemex.web.util.ImageUtils;
import com.dranemex.web.util.Utils;
import com.zhy.bean.ImageFloder;
import com.zhy.imageloader.ListImageDirPopupWindow;
import com.zhy.imageloader.MyAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** 相册 */
public class PublishPhoto extends BaseActivity implements ListImageDirPopupWindow.OnImageDirSelected {
	private ImageView tv_send;// 发送
	private GridView gv_photo;
	/**
	 * Picker grid of scanned images backed by mAdapter; gv_photo, by contrast, shows only the
	 * current selection through imageAdapter.
	 */
	public static GridView mGridView;
	public static LinearLayout rl_menu_botton;
	private FrameLayout frameLayout;

	private List<File> listFiles = new ArrayList<File>();
	/**
	 * Every image path returned by the media query, oldest first, used by data2View(true) for the
	 * all-images view.
	 */
	private List<String> allFilePath = new ArrayList<String>();
	private ProgressDialog mProgressDialog;
	/**
	 * Items bound to the picker grid; data2View and selected append to it, so callers clear it
	 * first when switching folders.
	 */
	private List<ImageItem> mImgs = new ArrayList<ImageItem>();

	private ScrollView sv_seleted_photo;// 滚动视图
	private TextView tv_back;// 返回按钮

	private MyAdapter mAdapter;

	// 扫描拿到所有的图片文件夹
	private HashSet<String> mDirPaths = new HashSet<String>();// 临时的辅助类，用于防止同一个文件夹的多次扫描

	// 扫描到的图片文件夹
	private List<ImageFloder> mImageFloders = new ArrayList<ImageFloder>();

	// 当前显示的图片文件夹
	private File mImgDir;
	/**
	 * Largest per-folder image count seen during the scan, used to choose maxImgDir.
	 */
	private int mPicsSize;
	/**
	 * Running sum of the per-folder counts computed in the scan.
	 */
	int totalCount = 0;

	/**
	 * Dispatches on msg.what: 2 opens the camera, 102 refreshes the selection strip, 18 opens the
	 * folder chooser, and anything else (the scan sends 0x0110) binds the picker grid. The handler
	 * is handed to every MyAdapter built in data2View and selected.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 2) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra("return-data", true);
				
				// A random UUID names the file, so each capture gets its own .jpg under the app's
				// image folder on external storage.
				UUID uuid = UUID.randomUUID();
				String imageFileName = uuid.toString();
				String sdCardDir = Utils.getSDCardPath() + File.separator
						+ "com.dranemex.web"
						+ File.separator+"image";
				File dirFile = new File(sdCardDir);
				if (!dirFile.exists()) {
					dirFile.mkdirs();
				}
				
				// The path is kept in a field because REQUEST_CAMERA_TYPE in onActivityResult reads
				// it instead of the returned intent.
				newCapturePhotoPath=sdCardDir+File.separator+ imageFileName+".jpg";
				File file = new File(newCapturePhotoPath);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				startActivityForResult(intent, ActivityRequestCode.REQUEST_CAMERA_TYPE);
			} else if (msg.what == 102) {
				imageAdapter.notifyDataSetChanged();
				// Posted rather than run directly, so the scroll runs on a later main-thread pass
				// after the grid has been laid out with the new rows.
				mHandler.post(mScrollToBottom);
			} else if (msg.what == 18) {
				Intent intent = new Intent(PublishPhoto.this,
						AlbumActivity.class);
				intent.putParcelableArrayListExtra("imagefloder",
						(ArrayList<? extends Parcelable>) mImageFloders);
				// Passes the folder currently shown so the chooser receives it with the scanned
				// folder list.
				intent.putExtra("selectedfile", mImgDir.getPath());
				startActivityForResult(intent, ActivityRequestCode.REQUEST_LOCAL_TYPE);
			} else {
				// Reached when the scan thread finishes; the progress dialog it opened is closed
				// before binding all images.
				mProgressDialog.dismiss();
				// 为View绑定数据
				data2View(true);

			}
		}

	};
	private TextView tv_photo_name;// 相册名称
	String uid = "";
	private LinearLayout ll_PhotoAlbum;// 相册

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_photo);
		// Must be read before initView, which places rl_menu_botton at half of this height.
		mScreenHeight = ApplicationEx.getInstance().getAppInfo().getDevice()
				.getScreenHeight();
		// 清空已选图片
		MyAdapter.mSelectedImage.clear();
		MyAdapter.mImageItems.clear();
		/**** 加载图片显示分辨率 *****/
		metrics = new DisplayMetrics();
		// These display metrics are later the target size passed to decodeBitmapFromFile when
		// preparing uploads.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// initView must come first: it creates imageAdapter and the views that the handler and
		// callbacks started in initData use.
		initView();
		initData();
		initEvent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// mAdapter stays null until the scan completes and data2View runs, hence the null checks.
		if (null!=imageAdapter) {
			imageAdapter.notifyDataSetChanged();
		}
		if(null!=mAdapter){
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/** 屏幕显示参数 */
	DisplayMetrics metrics;
	private Dialog dialog;
	/** 屏幕高度 */
	int mScreenHeight;

	/**
	 * Finds the album whose id equals Browser.albumId and shows its name, adopting that id for
	 * publishing; with no match albumid keeps its current value, and with duplicate ids the last
	 * match wins.
	 */
	private void selectBrowserAlbum() {		
		for (int i = 0; i < albums.size(); i++) {
			if (Browser.albumId.equals(albums.get(i).getAlbumid())) {
				tv_photo_name.setText(albums.get(i).getName());
				albumid = albums.get(i).getAlbumid();
			}
		}
	}

	/**
	 * Replaced wholesale each time getPicHomeclass succeeds.
	 */
	public static List<Album> albums = new ArrayList<Album>();

	/**
	 * Fetches the user's albums; uid stays empty when nobody is logged in. On errNo 0 the list is
	 * parsed and selectBrowserAlbum picks the preselected album, other codes and parse errors are
	 * ignored, and network failures show a notice.
	 */
	public void getPicHomeclass() {
		Parameters parameters = new Parameters();
		if (ApplicationEx.getInstance().isLogin()) {
			uid = ApplicationEx.getInstance().getUserInfo().getLoginInfo()
					.getUid();
		}
		parameters.add("uid", uid);
		HttpTaskManager
				.getInstance()
				.httpPost(PublishPhoto.this, PostUrl.PIC_API, "getPicHomeclass",
						getString(R.string.appid), parameters,
						RequestType.BOTH, new ResponseListener() {

							@Override
							public void onStart() {

							}

							@Override
							public void onComplete(String response) {
								try {
									JSONObject json = new JSONObject(response);
									// optInt yields 0 when errNo is absent, so a reply without it
									// is treated as success.
									int errorCode = json.optInt("errNo");
									if (errorCode == 0) {
										albums = AlbumJson.fillAlbum(json);
										selectBrowserAlbum();
									} else {
										String msg = json.optString("msg");
									}
								} catch (Exception e) {
								}
							}

							@Override
							public void onException(Exception e) {
								showNotification("网络异常");
							}
						});
	}

	private void initData() {
		// Both calls are asynchronous: the scan reports through mHandler, the album request
		// through its listener.
		getImages();
		getPicHomeclass();
	}

	private void initView() {
		sv_seleted_photo = (ScrollView) findViewById(R.id.sv_seleted_photo);
		ll_PhotoAlbum = (LinearLayout) findViewById(R.id.ll_PhotoAlbum);

		tv_photo_name = (TextView) findViewById(R.id.tv_photo_name);
		frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
		frameLayout.setVisibility(View.VISIBLE);
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_send = (ImageView) findViewById(R.id.tv_send);
		rl_menu_botton = (LinearLayout) findViewById(R.id.rl_menu_botton);
		gv_photo = (GridView) findViewById(R.id.gv_photo1);
		imageAdapter = new ImageAdapter();
		gv_photo.setAdapter(imageAdapter);

		mGridView = (GridView) findViewById(R.id.id_gridView);
		// setY works in pixels, so the bottom panel starts at the vertical middle of the screen.
		rl_menu_botton.setY(mScreenHeight / 2);

	}

	private void initEvent() {
		tv_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});

		tv_send.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The progress dialog kept in dialog is closed by mobileaddpic's callbacks or by
				// the empty-selection branch of adminPhoto.
				dialog = ActivityUtils.alertProgress(PublishPhoto.this);
				adminPhoto();
			}
		});

		ll_PhotoAlbum.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(PublishPhoto.this,
						PhotoCategory.class);
				startActivityForResult(intent, 100);
			}

		});
	}

	/**
	 * Starts publishing: the send button is disabled until the album request answers, and the
	 * first selected image is prepared at JPEG quality 80 before the upload chain begins at index
	 * 0.
	 */
	private void adminPhoto() {
		tv_send.setClickable(false);
		photoBackUrl.clear(); pics.setLength(0);// 重发时不重复上一次的地址
		if (MyAdapter.mSelectedImage.size() > 0) {
			ByteArrayOutputStream bStreams = new ByteArrayOutputStream();
			// The image is decoded scaled to the screen metrics, turned by the user's stored
			// angle, and compressed into memory; the bitmap is recycled once its bytes are in the
			// stream.
			Bitmap bitmap = ImageUtils.decodeBitmapFromFile(
					MyAdapter.mImageItems.get(0).getPhotoPath(), metrics);
			bitmap = ImageUtils.changeRotate(bitmap,
					MyAdapter.mImageItems.get(0).getAngle());
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bStreams);
			if (!bitmap.isRecycled()) {// 回收图片
				bitmap.recycle();
			}
			// The path comes from mSelectedImage while the pixels come from mImageItems, so the
			// two lists must stay aligned by index.
			upLoadImageBoas(0, MyAdapter.mSelectedImage.get(0), bStreams);
		} else {
			if (null != dialog && dialog.isShowing()) {
				dialog.dismiss();
			}
			showToast("请选择图片");
			tv_send.setClickable(true);
		}
	}

	/**
	 * Fills mImgs from allFilePath when allImages is true (the all-images view) or from the files
	 * in mImgDir when false, keeping only names ImageUtils.isImage accepts, then rebinds the picker
	 * grid with a new MyAdapter. A null mImgDir only shows a toast.
	 */
	private void data2View(boolean allImages) {
		if (mImgDir == null) {
			Toast.makeText(getApplicationContext(), "一张图片没扫描到",
					Toast.LENGTH_SHORT).show();
			return;
		}
		mImgs.add(new ImageItem()); mImgs.add(new ImageItem());// 占位: 拍照、相册两格 (MyAdapter 0、1)
		if (!allImages) {
			File[] mListFiles = mImgDir.listFiles();
			List<File> mList = new ArrayList<File>();
			for (int i = 0; i < mListFiles.length; i++) {
				mList.add(mListFiles[i]);
			}
			for (int i = 0; i < mList.size(); i++) {
				String imgName = mList.get(i).getName();
				if (ImageUtils.isImage(imgName)) {
					ImageItem imageItem = new ImageItem();
					imageItem.setPhotoPath(mImgDir.getAbsolutePath() + "/"
							+ imgName);
					mImgs.add(imageItem);
				}
			}
		} else {
			for (int i = 0; i < allFilePath.size(); i++) {
				if (ImageUtils.isImage(allFilePath.get(i))) {
					ImageItem imageItem = new ImageItem();
					imageItem.setPhotoPath(allFilePath.get(i));
					mImgs.add(imageItem);
				}
			}
		}

		mAdapter = new MyAdapter(mHandler, getApplicationContext(), mImgs,
				R.layout.grid_item);
		mGridView.setAdapter(mAdapter);

	}

	/**
	 *收集图片
	 */
	private void getImages() {
		// Without mounted external storage no scan runs and no message is sent, so the picker grid
		// stays unbound.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
			return;
		}
		mProgressDialog = ProgressDialog.show(this, null, "正在加载...");
		// The query and folder listings run off the main thread; their results reach the UI thread
		// only through the message sent at the end.
		new Thread(new Runnable() {
			@Override
			public void run() {
				File maxImgDir = null;
				String firstImage = null;
				Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				ContentResolver mContentResolver = PublishPhoto.this
						.getContentResolver();
				// Only the eight listed MIME types are matched, and rows come back sorted by
				// DATE_MODIFIED in ascending order, so the last row read is the newest image.
				Cursor mCursor = mContentResolver.query(mImageUri, null,
						MediaStore.Images.Media.MIME_TYPE + "=? or "
								+ MediaStore.Images.Media.MIME_TYPE + "=? or "
								+ MediaStore.Images.Media.MIME_TYPE + "=? or "
								+ MediaStore.Images.Media.MIME_TYPE + "=? or "
								+ MediaStore.Images.Media.MIME_TYPE + "=? or "
								+ MediaStore.Images.Media.MIME_TYPE + "=? or "
								+ MediaStore.Images.Media.MIME_TYPE + "=? or "
								+ MediaStore.Images.Media.MIME_TYPE + "=?",
						new String[] { "image/jpeg", "image/png", "image/jpg",
								"image/gif", "image/webp", "image/ico",
								"image/bmp", "image/wbmp" },
						MediaStore.Images.Media.DATE_MODIFIED);
				String firstPicPath = "";
				int num=0;
				while (mCursor.moveToNext()) {
					num++;
					String path = mCursor.getString(mCursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
					// Because rows run oldest to newest, each folder's cover ends up as its newest
					// image: a folder seen with a1 then a2 is created with a1 and updated to a2.
					firstPicPath=path;
					allFilePath.add(path);
					if (firstImage == null)
						firstImage = path;
					File parentFile = new File(path).getParentFile();
					if (parentFile == null)
						continue;
					String dirPath = parentFile.getAbsolutePath();
					ImageFloder imageFloder = null;
					// mDirPaths ensures each folder is counted once; a repeat only refreshes that
					// folder's cover and skips the counting below.
					if (mDirPaths.contains(dirPath)) {
						for (int i = 0; i < mImageFloders.size(); i++) {
							if (mImageFloders.get(i).getDir().equals(dirPath)) {
								if (ImageUtils.isImage(firstPicPath)) {
									mImageFloders.get(i).setFirstImagePath(
										firstPicPath);
								}
								break;
							}
						}
						continue;
					} else {
						
						mDirPaths.add(dirPath);
						imageFloder = new ImageFloder();
						imageFloder.setDir(dirPath);
						imageFloder.setFirstImagePath(path);
					}
					// 统计该文件夹下的图片数
					folderPicCount = 0;
					int picSize = 0;
					parentFile.list(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename) {

							if (ImageUtils.isImage(filename)) {
								folderPicCount++;
								return true;
							}
							return false;
						}
					});
					// The second list() call only checks the folder is readable; when it returns
					// null the count stays 0.
					if (null != parentFile.list()) {
						picSize = folderPicCount;
						listFiles.add(parentFile);
					}
					totalCount += picSize;

					imageFloder.setCount(picSize);
					mImageFloders.add(imageFloder);
					// Once any folder is recorded, the all-images pseudo path becomes the shown
					// folder, so the maxImgDir fallback below applies only when no folder was
					// found.
					mImgDir = new File("files:/全部图片");
					if (picSize > mPicsSize) {
						mPicsSize = picSize;
						maxImgDir = parentFile;
					}
				}

				// The all-images entry goes first in the list, covered by the newest image and
				// counting every row, including rows without a parent folder.
				ImageFloder imageFloder = new ImageFloder();
				imageFloder.setDir("files:/全部图片");
				imageFloder.setFirstImagePath(firstPicPath);
				imageFloder.setCount(num);
				mImageFloders.add(0, imageFloder);
				
				mCursor.close();
				// 扫描完成，辅助的HashSet也就可以释放内存了

				// 没有文件夹时使用图片最多的文件夹
				if (mImgDir == null) {
					mImgDir = maxImgDir;
				}
				// Released after the scan; getImages therefore runs once per instance, as initData
				// arranges.
				mDirPaths = null;
				// 0x0110 matches none of the specific cases, so the handler's default branch binds
				// all images.
				mHandler.sendEmptyMessage(0x0110);
			}
		}).start();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		// Request codes: REQUEST_CAMERA_TYPE camera, 100 album category, PHOTO_VIEW photo viewer,
		// REQUEST_LOCAL_TYPE folder chooser.
		if (requestCode == ActivityRequestCode.REQUEST_CAMERA_TYPE && resultCode == RESULT_OK) {
			

			// 添加图片路径
			MyAdapter.mSelectedImage.add(newCapturePhotoPath);
			ImageItem imageItem = new ImageItem();
			imageItem.setPhotoPath(newCapturePhotoPath);
			MyAdapter.mImageItems.add(imageItem);
			imageAdapter.notifyDataSetChanged();
			mHandler.post(mScrollToBottom);
		} else if (requestCode == 100) {// 相册
			if (resultCode == RESULT_OK) {
				String photoName = data.getStringExtra("name");
				tv_photo_name.setText(photoName);
				albumid = data.getStringExtra("albumid");
				// The category screen's "-1" is stored as "0"; on success mobileaddpic maps "0"
				// back to pic_id "-1".
				if ("-1".equals(albumid)) {
					albumid = "0";
				}
			}
		} else if (requestCode == ActivityRequestCode.PHOTO_VIEW) {
			
			if (resultCode == RESULT_OK) {
				imageAdapter.notifyDataSetChanged();
				mAdapter.notifyDataSetChanged();
			}
		}

		else if (requestCode == ActivityRequestCode.REQUEST_LOCAL_TYPE
				&& resultCode == RESULT_OK && data != null) {
			
			String filePath=data.getStringExtra("filePath");
			// The pseudo path stands for all images; mImgs is cleared because data2View appends.
			if (filePath.equals("files:/全部图片")) {
				mImgDir = new File(data.getStringExtra("filePath"));
					mImgs.clear();
					data2View(true);
			} else {
			mImgDir = new File(data.getStringExtra("filePath"));
			mImgs.clear();
			data2View(false);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	public ImageAdapter imageAdapter;

	/**
	 * Called by the folder popup; lists the chosen folder's image names, appends items for them to
	 * mImgs and rebinds the picker grid with a new MyAdapter.
	 */
	@Override
	public void selected(ImageFloder floder) {
		mImgDir = new File(floder.getDir());

		String[] mImgDirStrings = mImgDir.list();
		for (int i = 0; i < mImgDirStrings.length; i++) {
			if (ImageUtils.isImage(mImgDirStrings[i])) {
				ImageItem imageItem = new ImageItem();
				imageItem.setPhotoPath(mImgDir.getAbsolutePath() + "/"
						+ mImgDirStrings[i]);
				mImgs.add(imageItem);
			}
		}
		mAdapter = new MyAdapter(mHandler, getApplicationContext(), mImgs,
				R.layout.grid_item);
		mGridView.setAdapter(mAdapter);
	}

	/**
	 * folderPicCount is the scan's per-folder counter; imagIndex is the index currently uploading,
	 * and callbacks read imagIndex + 1 to start the next one.
	 */
	int folderPicCount = 0;
	int imagIndex = 0;
	/**
	 * URLs of uploads that succeeded, in upload order; failed images add nothing, so it can be
	 * shorter than the selection.
	 */
	List<String> photoBackUrl = new ArrayList<String>();

	/**
	 * 向空间服务器上传图片
	 * 
	 * @param index
	 * @param photoPath
	 */
	private void upLoadImage(final int index, String photoPath) {
		imagIndex = index;
		Parameters parameter = new Parameters();
		parameter.add("fileParameter", "upfile");
		parameter.add("file", photoPath);
		parameter.add("type", "album");
		final ResponseListener onResponseListener = new ResponseListener() {

			@Override
			public void onStart() {

			}

			@Override
			public void onException(Exception ex) {
				try {
					showToast("上传图片失败");
					showToast("第" + (index + 1) + "张图片上传失败");

					// With three images selected the chain runs 0, 1, 2 and index 2 triggers
					// mobileaddpic; if the selection shrank so index exceeds size - 1, neither
					// branch runs and the chain stops.
					if (index < MyAdapter.mSelectedImage.size() - 1) {
						upLoadImage(imagIndex + 1,
								MyAdapter.mSelectedImage.get(imagIndex + 1));
					} else if (index == MyAdapter.mSelectedImage.size() - 1) {
						mobileaddpic();
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onComplete(final String response) {
				try {
					JSONObject json = new JSONObject(response);
					String state = json.optString("state");
					if ("SUCCESS".equalsIgnoreCase(state)) {
						photoBackUrl.add(json.optString("url"));
					} else {
						showToast("第" + (index + 1) + "张图片上传失败");
					}
					if (index < MyAdapter.mSelectedImage.size() - 1) {
						upLoadImage(imagIndex + 1,
								MyAdapter.mSelectedImage.get(imagIndex + 1));
					} else if (index == MyAdapter.mSelectedImage.size() - 1) {
						mobileaddpic();
					}
				} catch (Exception e) {
					// A reply that is not JSON fails the upload like a network error.
					onException(e);
				}
			}
		};
		HttpTaskManager.getInstance().httpPost(
				"http://upload.example/uploadImgForEdit.php",
				"",
				getString(R.string.appid), parameter,
				RequestType.BOTH, getString(R.string.secrectKey_passport),
				onResponseListener);

	}

	/**
	 * 向空间服务器上传图片Boas
	 * 
	 * @param index
	 * @param photoPath
	 */
	private void upLoadImageBoas(final int index, String photoPath,
			final ByteArrayOutputStream bStreams) {
		imagIndex = index;
		Parameters parameter = new Parameters();
		parameter.add("fileParameter", "upfile");
		parameter.add("file", photoPath);
		parameter.add("type", "album");
		final ResponseListener onResponseListener = new ResponseListener() {

			@Override
			public void onStart() {

			}

			@Override
			public void onException(Exception ex) {
				showToast("网络不给力");
				showToast("第" + (index + 1) + "张图片上传失败");
				if (index < MyAdapter.mSelectedImage.size() - 1) {
					ByteArrayOutputStream bStreams = new ByteArrayOutputStream();
					Bitmap bitmap = ImageUtils
							.decodeBitmapFromFile(
									MyAdapter.mImageItems.get(imagIndex + 1)
											.getPhotoPath(), metrics);
					bitmap = ImageUtils.changeRotate(bitmap,
							MyAdapter.mImageItems.get(imagIndex + 1).getAngle());
					// Images after the first are compressed at quality 40, against 80 for the
					// first in adminPhoto.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 40, bStreams);
					if (!bitmap.isRecycled()) {// 回收图片
						bitmap.recycle();
					}

					upLoadImageBoas(imagIndex + 1,
							MyAdapter.mSelectedImage.get(imagIndex + 1),
							bStreams);
				} else if (index == MyAdapter.mSelectedImage.size() - 1) {
					try {
						mobileaddpic();
					} catch (Exception e) {
					}
				}
			}

			@Override
			public void onComplete(final String response) {
				try {
					JSONObject json = new JSONObject(response);
					String state = json.optString("state");
					if ("SUCCESS".equalsIgnoreCase(state)) {
						photoBackUrl.add(json.optString("url"));
					} else {
						showToast("第" + (index + 1) + "张图片上传失败");
					}
					if (index < MyAdapter.mSelectedImage.size() - 1) {
						ByteArrayOutputStream bStreams = new ByteArrayOutputStream();
						Bitmap bitmap = ImageUtils
								.decodeBitmapFromFile(
										MyAdapter.mImageItems.get(imagIndex + 1)
												.getPhotoPath(), metrics);
						bitmap = ImageUtils
								.changeRotate(bitmap,
										MyAdapter.mImageItems.get(imagIndex + 1)
												.getAngle());
						bitmap.compress(Bitmap.CompressFormat.JPEG, 40,
								bStreams);
						if (!bitmap.isRecycled()) {// 回收图片
							bitmap.recycle();
						}

						upLoadImageBoas(imagIndex + 1,
								MyAdapter.mSelectedImage.get(imagIndex + 1),
								bStreams);
					} else {
						// On a reply, any index that is not below size - 1 ends the chain with
						// mobileaddpic, unlike onException, which requires the exact last index.
						mobileaddpic();
					}
				} catch (Exception e) {
					// A reply that is not JSON, or an image that cannot be prepared, ends the chain
					// as a failed upload does: the dialog closes and send is given back.
					showToast("图片上传不成功,请重试");
					tv_send.setClickable(true);
					if (null != dialog && dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}
		};
		HttpTaskManager.getInstance().httpPost(
				"http://upload.example/uploadImgForEdit.php",
				"",
				getString(R.string.appid), parameter,
				RequestType.BOTH, getString(R.string.secrectKey_passport),
				onResponseListener, bStreams);

	}

	/**
	 * Receives the comma-joined URLs built in mobileaddpic.
	 */
	private StringBuffer pics = new StringBuffer();
	private String albumid = "0";

	/**
	 * 添加相册操作
	 * 
	 * @throws JSONException
	 */
	private void mobileaddpic() throws JSONException {
		if (photoBackUrl.size() != 0) {
			for (int i = 0; i < photoBackUrl.size(); i++) {
				if (i == 0) {
					pics.append(photoBackUrl.get(i));
				} else {
					pics.append(",");
					pics.append(photoBackUrl.get(i));
				}
			}
			if ("-1".equals(albumid)) {
				albumid = "0";
			}

			Parameters parameters = new Parameters();
			parameters.add("albumid", albumid);
			parameters.add("pics", pics.toString());
			parameters.add("username", ApplicationEx.getInstance()
					.getUserInfo().getLoginInfo().getUsername());

			HttpTaskManager
					.getInstance()
					.httpPost(PublishPhoto.this, PostUrl.PIC_API,
							"mobileaddpic", getString(R.string.appid),
							parameters, RequestType.BOTH,
							new ResponseListener() {

								@Override
								public void onStart() {

								}

								@Override
								public void onComplete(String response) {
									try {
										// Re-enabled here, whatever the outcome, because
										// adminPhoto disabled it for the whole upload chain.
										tv_send.setClickable(true);
										JSONObject json = new JSONObject(
												response);
										int errorCode = json.optInt("errNo");
										if (errorCode == 0) {
											showToast("发布成功");
											Intent intent = new Intent();
											if ("0".equals(albumid)) {
												intent.putExtra("pic_id", "-1");
											} else {
												intent.putExtra("pic_id",
														albumid);
											}

											// The result must be set before finish so the caller
											// receives pic_id.
											setResult(RESULT_OK, intent);
											finish();
											MyAdapter.mSelectedImage.clear();
											MyAdapter.mImageItems.clear();
										} else {
											String msg = json.optString("msg");
											showToast(msg);
										}
										dialog.dismiss();
									} catch (Exception e) {
										dialog.dismiss();
									}
								}

								@Override
								public void onException(Exception e) {
									e.printStackTrace();
									tv_send.setClickable(true);
									if (null != dialog && dialog.isShowing()) {
										dialog.dismiss();
									}
								}
							});
		} else {
			showToast("图片上传不成功,请重试");
			tv_send.setClickable(true);
			dialog.dismiss();
		}
	}

	private String newCapturePhotoPath;// 新拍照的路径

	/**
	 * Adapter for the selected-image strip; it reads the static parallel lists by position and
	 * inflates a fresh view for every call, ignoring convertView.
	 */
	class ImageAdapter extends BaseAdapter {
		DisplayMetrics metrics = new DisplayMetrics();

		ImageAdapter() {
			metrics.widthPixels = 512;
			metrics.heightPixels = 384;

		}

		@Override
		public int getCount() {
			// Both branches yield the selection size.
			return MyAdapter.mSelectedImage.size() == 0 ? 0 : MyAdapter.mSelectedImage
					.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = View.inflate(PublishPhoto.this,
					R.layout.gridview_publish_item, null);
			final ImageView img = (ImageView) v
					.findViewById(R.id.photo_img_view);
			img.setLayoutParams(MyAdapter.params);
			final ImageView delImg = (ImageView) v
					.findViewById(R.id.photo_del);
			// The angle is captured here because the rotation is applied after the image loader
			// finishes.
			final int angle = MyAdapter.mImageItems.get(position).getAngle();
			ImageLoader.getInstance().displayImage(
					"file://" + MyAdapter.mImageItems.get(position).getPhotoPath(),
					img, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							if (loadedImage != null) {
								Bitmap bitmap = ImageUtils.changeRotate(
										loadedImage, angle);
								((ImageView) view).setImageBitmap(bitmap);
							}
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
						}
					});

			delImg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// Removing the same position from both lists keeps them aligned; both grids
					// then refresh and MyAdapter.isDelSelect is raised.
					MyAdapter.mSelectedImage.remove(position);
					MyAdapter.mImageItems.remove(position);
					notifyDataSetChanged();
					mAdapter.notifyDataSetChanged();
					MyAdapter.isDelSelect = true;
				}
			});
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(PublishPhoto.this,
							PhotoViewImage.class);
					intent.putExtra("position", position);
					// Returning from the viewer with RESULT_OK refreshes both grids through
					// PHOTO_VIEW.
					startActivityForResult(intent, ActivityRequestCode.PHOTO_VIEW);
				}
			});
			return v;
		}

	}

	/**
	 * Orders files by last-modified time, oldest first; it never returns 0, so equal timestamps
	 * compare as 1.
	 */
	private class FileComparator implements Comparator<File> {
		@Override
		public int compare(File file1, File file2) {
			// 按最后修改的时间戳排序
			if (file1.lastModified() < file2.lastModified()) {
				return -1;
			} else {
				return 1;
			}
		}
	}

	
	private Runnable mScrollToBottom = new Runnable() {
		@Override
		public void run() {
			// Scrolls by the overflow: a 900-pixel grid in a 600-pixel scroll view gives 300; zero
			// or less means the strip fits and nothing moves.
			int off = gv_photo.getMeasuredHeight()
					- sv_seleted_photo.getHeight();
			if (off > 0) {
				sv_seleted_photo.scrollTo(0, off);
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key runs cancel, which either closes at once or asks first when images are
		// selected.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Closes directly when nothing is selected; otherwise asks for confirmation, where "取消" only
	 * dismisses the dialog and "放弃" finishes. The dialog field is shared with the send progress
	 * dialog.
	 */
	private void cancel() {
		boolean isNull = false;
		if (MyAdapter.mSelectedImage == null
				|| MyAdapter.mSelectedImage.size() == 0) {
			isNull = true;
		}
		if (isNull) {
			finish();
		} else {
			dialog = Dialogs.Alert(PublishPhoto.this, null, "要放弃编辑的内容吗？",
					new String[] { "取消", "放弃" }, new OnClickListener[] {
							new OnClickListener() {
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

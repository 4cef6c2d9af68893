/*
 * Scans the device's image store on a worker thread, groups the results by folder, and shows them
 * in a BlogAdapter grid where the user picks photos, takes a new one or switches folders. The
 * worker fills allFilePath and mImageFloders, then posts to mHandler, whose default branch
 * dismisses the progress dialog and calls data2View. Messages 2, 101 and 102 come from the
 * adapter's tiles and selection toggles. Chosen photos stay in BlogAdapter's static lists, so a
 * RESULT_OK finish hands the selection to the caller through that shared state rather than through
 * the result Intent.
 */
package com.zhy.imageloader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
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
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranemex.web.R;
import com.dranemex.web.constant.ActivityRequestCode;
import com.dranemex.web.entity.ImageItem;
import com.dranemex.web.ui.AlbumActivity;
import com.dranemex.web.util.ImageUtils;
import com.dranemex.web.util.Utils;
import com.zhy.bean.ImageFloder;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class BlogPhotoAlbum extends Activity implements ListImageDirPopupWindow.OnImageDirSelected
{
	/**
	 * 存储文件夹中的图片数量
	 */
	private int mPicsSize;
	/**
	 * 图片数量最多的文件夹
	 */
	private File mImgDir;
	/**
	 * 所有的图片
	 */
	private List<ImageItem> mImgs = new ArrayList<ImageItem>();

	private GridView mGridView;
	private BlogAdapter mAdapter;
	/**
	 * 临时的辅助类，用于防止同一个文件夹的多次扫描
	 */
	private HashSet<String> mDirPaths = new HashSet<String>();

	/**
	 * 扫描拿到所有的图片文件夹
	 */

	private List<ImageFloder> mImageFloders = new ArrayList<ImageFloder>();

	int totalCount = 0;

	private int mScreenHeight;

	private ProgressDialog mProgressDialog;

	/**
	 * 存放含有图片的文件夹的list
	 */
	private List<File> listFiles = new ArrayList<File>();
	/**
	 * Every path returned by the media query, in cursor order, including rows whose parent is
	 * null; data2View(true) builds the all-images grid from it.
	 */
	private List<String> allFilePath = new ArrayList<String>();

	/**
	 * 扫描图片完成的显示
	 */
	private Handler mHandler = new Handler()
	{

		// Runs on the main thread, since the Handler is created with the activity; any what other
		// than 2, 101 or 102, such as the scanner's 0x110, ends the scan.
		@Override
		public void handleMessage(Message msg)	
		{
			


			if (msg.what == 2)
			{
				// The output file gets a random UUID name under an app folder on external storage,
				// and its path is kept in newCapturePhotoPath for request 2 in onActivityResult.
				Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				takePhotoIntent.putExtra("return-data", true);
				UUID uuid = UUID.randomUUID();
				String fileName = uuid.toString();
				String path = Utils.getSDCardPath()+File.separator+"com.dranemex.web"+ File.separator+"image";
				File file = new File(path);
				if(!file.exists()){
					file.mkdirs();	//创建路径
				}
				newCapturePhotoPath = path+File.separator + fileName + ".jpg";

				takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(newCapturePhotoPath)));

				startActivityForResult(takePhotoIntent, ActivityRequestCode.REQUEST_CAMERA_TYPE);
				return;
			}else if (msg.what == 101) {
				// AlbumActivity receives the folder list, with the all-images entry first, plus
				// the current directory; its choice returns as request 44.
				Intent intent = new Intent(BlogPhotoAlbum.this, AlbumActivity.class);
				intent.putParcelableArrayListExtra("imagefloder", (ArrayList<? extends Parcelable>) mImageFloders);
				intent.putExtra("selectedfile", mImgDir.getPath());
				startActivityForResult(intent, 44);
				return;
			}else if (msg.what==102) {
				if (BlogAdapter.mSelectedImage.size() >= 0)
				{
					if (mGridView.isShown() )
					{
						int pic_num = BlogAdapter.mSelectedImage.size();
						tv_sure.setText("完成(" + pic_num + ")");

					}
				}
				return;
			}
			
			mProgressDialog.dismiss();

			// 为View绑定数据
			data2View(true);
		}

		
	};
	private String newCapturePhotoPath;
	private TextView tv_sure;
	private TextView tv_cancel;

	/**
	 * Appends to mImgs, so callers that switch folders clear it first; true reads allFilePath,
	 * false lists the files of mImgDir, and either way a fresh adapter sharing mImgs is attached.
	 */
	private void data2View(boolean allfile)
	{
		// Null only when the scan found no folder, in which case a toast is shown and no adapter
		// is attached.
		if (mImgDir == null)
		{
			Toast.makeText(getApplicationContext(), "一张图片没扫描到", Toast.LENGTH_SHORT).show();
			return;
		}
		mImgs.add(new ImageItem()); mImgs.add(new ImageItem());// 占位: 拍照、相册两格 (BlogAdapter 0、1)

		if (!allfile)
		{
			File[] mListFiles = mImgDir.listFiles();

			List<File> mList = new ArrayList<File>();

			for (int i = 0; i < mListFiles.length; i++)
			{
				mList.add(mListFiles[i]);
			}

			for (int i = 0; i < mList.size(); i++)
			{
				String s = mList.get(i).getName();
				if (ImageUtils.isImage(s))
				{
					ImageItem imageItem = new ImageItem();
					imageItem.setPhotoPath(mImgDir.getAbsolutePath() + "/" + s);
					mImgs.add(imageItem);
				}

			}

		}
		else
		{
			for (int i = 0; i < allFilePath.size(); i++)
			{
				if (ImageUtils.isImage(allFilePath.get(i)))
				{
					ImageItem imageItem = new ImageItem();
					imageItem.setPhotoPath(allFilePath.get(i));
					mImgs.add(imageItem);
				}

			}
		}

		mAdapter = new BlogAdapter(getApplicationContext(), mImgs, R.layout.grid_item_weibo,mHandler);
		mGridView.setAdapter(mAdapter);

		mGridView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				if (scrollState == SCROLL_STATE_FLING)
				{
					BlogAdapter.isDelSelect = false;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
			}
		});

	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photoalbum_blog);

		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		mScreenHeight = outMetrics.heightPixels;

		// data2View and the handler use mGridView and tv_sure, so the views are bound before the
		// scan starts.
		initView();
		getImages();
		initEvent();

	}

	/**
	 * 另开线程和常规扫描文件夹
	 */
	private void getImages()
	{
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{

			Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
			return;
		}
		// 显示进度条
		mProgressDialog = ProgressDialog.show(this, null, "正在加载...");

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				File maxImgDir = null;
				Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				ContentResolver mContentResolver = BlogPhotoAlbum.this.getContentResolver();

				// 只查图片类型的文件
				Cursor mCursor = mContentResolver.query(mImageUri, null,
						MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=? or "
								+ MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE
								+ "=? or " + MediaStore.Images.Media.MIME_TYPE + "=? or "
								+ MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE
								+ "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?", new String[] { "image/jpeg",
								"image/png", "image/jpg", "image/gif", "image/webp", "image/ico", "image/bmp",
								"image/wbmp" }, MediaStore.Images.Media.DATE_MODIFIED);

				// imageCount counts every cursor row and becomes the all-images entry's count; path
				// ends as the last row's path and becomes that entry's cover.
				int imageCount = 0;
				String path = "";
				while (mCursor.moveToNext())
				{
					imageCount++;
					// 获取图片的路径
					path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));

					allFilePath.add(path);

					// 获取该图片的父路径名
					File parentFile = new File(path).getParentFile();

					if (parentFile == null)
					{
						continue;
					}
					String dirPath = parentFile.getAbsolutePath();

					// 利用set集合数据唯一不重复的特性
					if (mDirPaths.contains(dirPath))
					{

						// A folder seen before only has its cover replaced, so with rows in
						// ascending modification order each folder's cover ends as its newest
						// image.
						for (int i = 0; i < mImageFloders.size(); i++)
						{
							if (mImageFloders.get(i).getDir().equals(dirPath) && ImageUtils.isImage(path))
							{
								mImageFloders.get(i).setFirstImagePath(path);
								break;
							}
						}
						continue;
					}
					else
					{
						mDirPaths.add(dirPath);
					}

					// 初始化imageFloder
					ImageFloder imageFloder = new ImageFloder();
					imageFloder.setDir(dirPath);
					imageFloder.setFirstImagePath(path);

					// 利用一个内部类统计文件夹中的图片数量
					folderPicCount = 0;
					int picSize = 0;
					// This list call only counts image names; folderPicCount is a field because the
					// anonymous filter cannot change the local picSize.
					parentFile.list(new FilenameFilter()
					{

						@Override
						public boolean accept(File dir, String filename)
						{
							if (ImageUtils.isImage(filename))
							{
								folderPicCount++;
								return true;
							}
							return false;
						}

					});

					// A second listing decides whether the count is kept; if the directory cannot
					// be listed, the folder is still added, with count 0.
					if (parentFile.list() != null)
					{
						picSize = folderPicCount;
						listFiles.add(parentFile);
					}
					totalCount += picSize;

					imageFloder.setCount(picSize);
					mImageFloders.add(imageFloder);

					// Once any folder is found, mImgDir points at the all-images pseudo path, so
					// the largest-folder fallback below applies only when none was found.
					mImgDir = new File("files:/全部图片");

					if (picSize > mPicsSize)
					{
						mPicsSize = picSize;
						maxImgDir = parentFile;
					}

				}

				ImageFloder imageFloder = new ImageFloder();
				imageFloder.setDir("files:/全部图片");
				imageFloder.setFirstImagePath(path);
				imageFloder.setCount(imageCount);
				// Index 0 puts this entry first on the album screen; its count is the number of
				// cursor rows, not the sum of the per-folder counts.
				mImageFloders.add(0, imageFloder);

				mCursor.close();

				// 扫描完成，辅助的hashset也就可以释放内存了
				if (mImgDir == null)
				{
					mImgDir = maxImgDir;
				}
				mDirPaths = null;

				// 通知Handler扫描图片完成
				mHandler.sendEmptyMessage(0x110);

			}
		}).start();

	}

	private void initView()
	{

		mGridView = (GridView) findViewById(R.id.id_gridView);
		tv_sure = (TextView) findViewById(R.id.tv_sure);
		tv_cancel = (TextView) findViewById(R.id.tv_cancel);
	}

	private void initEvent()
	{
		tv_sure.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				// The result Intent is empty and only numText is cleared, so the caller reads the
				// choice from BlogAdapter.mSelectedImage.
				setResult(RESULT_OK, intent);
				BlogAdapter.numText.clear();
				finish();
			}
		});

		tv_cancel.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				// Cancel finishes without setResult, so the caller gets the default canceled
				// result, and mSelectedImage is left as it is.
				BlogAdapter.numText.clear();

				finish();
			}
		});

	}

	int folderPicCount = 0;

	private class FileComparator implements Comparator<File>
	{
		@Override
		public int compare(File lhs, File rhs)
		{
			// 这里按最后修改时间排序
			if (lhs.lastModified() < rhs.lastModified())
			{
				return -1;
			}
			else
			{
				return 1;
			}
		}
	}

	@Override
	public void selected(ImageFloder floder)
	{
		// Replaces the pictures after the two tiles with the folder's images, each by its full
		// path, and sets the existing adapter again so the grid rebinds.
		mImgDir = new File(floder.getDir());
		mImgs.subList(2, mImgs.size()).clear();

		String[] mImgDirStrings = mImgDir.list();
		for (int i = 0; i < mImgDirStrings.length; i++)
		{
			if (ImageUtils.isImage(mImgDirStrings[i]))
			{
				ImageItem imageItem = new ImageItem();
				imageItem.setPhotoPath(mImgDir.getAbsolutePath() + "/" + mImgDirStrings[i]);
				mImgs.add(imageItem);
			}
		}
		mGridView.setAdapter(mAdapter);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			BlogAdapter.numText.clear();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		if (requestCode == ActivityRequestCode.REQUEST_CAMERA_TYPE)
		{

			if (resultCode == RESULT_OK)
			{
				// A successful capture joins the selection directly, numText is cleared as on
				// confirm, and the activity finishes at once, without showing the new photo in the
				// grid.
				ImageItem imageItem = new ImageItem();
				imageItem.setPhotoPath(newCapturePhotoPath);
				imageItem.setTakePhoto(true);
				BlogAdapter.mSelectedImage.add(imageItem);
				BlogAdapter.numText.clear();

				// 利用Intent将获得的数据传递给父控件
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			}

			return;
		}
		else if (requestCode == 44)
		{

			if (data != null)
			{

				String filePath = data.getStringExtra("filePath");

				// The all-images pseudo path selects the full path list and any other path lists
				// that folder; mImgs is cleared first because data2View appends.
				if (filePath.equals("files:/全部图片"))
				{
					mImgDir = new File(filePath);
					mImgs.clear();
					data2View(true);
				}
				else
				{
					mImgDir = new File(filePath);
					mImgs.clear();

					data2View(false);
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

}

/*
 * Lets the user pick up to seven device images, grouped into albums by storage bucket, and returns
 * the picks to the caller. initData reads the earlier selection from the intent and builds albums
 * from a MediaStore query, bindData wires three adapters, and bindEvent routes the clicks. The
 * selection lives in mPhotoAlbumSelected and is mirrored by count. The photo grid redraws its
 * check marks from the ID list that notifyDSC rebuilds, and the bottom strip resizes to fit. The
 * back key and the album button switch between the album list and the photo grid, tracked by
 * isQuit.
 */
package com.dranemex.web.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.dranemex.web.R;
import com.dranemex.web.adapter.PhotoAlbumAdapter;
import com.dranemex.web.entity.PhotoAlbum;
import com.dranemex.web.entity.PhotoItem;
import com.dranemex.web.ui.base.BaseActivity;
import com.dranemex.web.util.ImageUtils;
import com.dranemex.web.view.PhotoGridItem;
import com.dranemex.web.view.PictrueHorizontalScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoAlbumActivity extends BaseActivity {

	/**
	 * The toast text in the grid click handler repeats this number, so both must change together.
	 */
	private static final int MAX_PHOTO_COUNT = 7; // 指定最大的选择图片数量

	/**
	 * getPhotoAlbums reads these columns by index: 3 is _ID, 4 DATA, 5 BUCKET_ID and 6
	 * BUCKET_DISPLAY_NAME, so reordering the array breaks those reads.
	 */
	private static final String[] STORE_IMAGES = { MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE,
			MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME }; // 图片需要读取的列
	/**
	 * mPhotoAlbum is the album shown in the grid and stays null until a list row is tapped;
	 * mPhotoAlbumSelected holds the chosen items and is sent back on confirm.
	 */
	private PhotoAlbum mPhotoAlbum, mPhotoAlbumSelected; // 这个实体类用来存放相册列表里显示的图片信息、相册里已选中的信息
	private List<PhotoAlbum> mPhotoAlbums;
	private PhotoAlbumAdapter mPhotoAlbumAdapter;
	private PhotoAdapter mPhotoAdapter;
	private GridViewSelectedAdapter mGridViewSelectedAdapter;
	private Button btn_cancle, btn_cofirm, btn_album;
	private GridView photo_gridview, mGridView;
	private ListView mListView;
	private PictrueHorizontalScrollView mPHSV; // 自定义的PictureHorizontalScrollView

	private int mImageThumbSize, mImageThumbSpacing;
	/**
	 * Kept equal to the selected list size by every add and remove handler, and checked against
	 * MAX_PHOTO_COUNT.
	 */
	private int count = 0;
	/**
	 * True while the album list is visible, so back finishes the activity; false while the photo
	 * grid is showing.
	 */
	private boolean isQuit = true;
	private Handler mHandler = new Handler();
	/**
	 * Pixel width of each cell in the selected strip and the gap after it, used both to size the
	 * strip and to compute its scroll target.
	 */
	private int cWidth = 120, hSpacing = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photoalbum);
		initUI();
		// initData must run before bindData, because the adapters read mPhotoAlbums and
		// mPhotoAlbumSelected.
		initData();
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

	private void initUI() {
		btn_cancle = (Button) findViewById(R.id.btn_cancle);
		btn_cofirm = (Button) findViewById(R.id.btn_cofirm);
		btn_album = (Button) findViewById(R.id.btn_album);
		mListView = (ListView) findViewById(R.id.listview);
		mGridView = (GridView) findViewById(R.id.gridview);
		mPHSV = (PictrueHorizontalScrollView) findViewById(R.id.horizontal_scrollview);
		mPHSV.setHorizontalScrollBarEnabled(false);
		photo_gridview = (GridView) findViewById(R.id.photo_gridview);
	}

	private void initData() {
		// The album may be absent (or the intent carry no extras at all): the selection then
		// starts empty and count stays 0.
		mPhotoAlbumSelected = (PhotoAlbum) getIntent().getSerializableExtra("albumSelected");
		if (mPhotoAlbumSelected != null) {
			count = mPhotoAlbumSelected.getBitList().size();
		} else {
			mPhotoAlbumSelected = new PhotoAlbum();
		}
		// getPhotoAlbums reuses items from mPhotoAlbumSelected, so the selection must be loaded
		// first.
		mPhotoAlbums = getPhotoAlbums();
		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
	}

	private void bindData() {
		mPhotoAlbumAdapter = new PhotoAlbumAdapter(mPhotoAlbums, this);
		mListView.setAdapter(mPhotoAlbumAdapter);
		mPhotoAdapter = new PhotoAdapter(this);
		mGridView.setAdapter(mPhotoAdapter);
		// The column count needs the grid's real width, so it is derived after layout; the
		// listener stays registered and runs on every layout pass, and setItemHeight ignores
		// unchanged heights.
		mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				// Example: width 720, thumb 100 and spacing 4 give 720/104 = 6 columns by integer
				// division, then 720/6 - 4 = 116 becomes the item height, so cells come out
				// square.
				final int numColumns = (int) Math.floor(mGridView.getWidth() / (mImageThumbSize + mImageThumbSpacing));
				if (numColumns > 0) {
					final int columnWidth = (mGridView.getWidth() / numColumns) - mImageThumbSpacing;
					mPhotoAdapter.setItemHeight(columnWidth);
				}
			}
		});
		mGridViewSelectedAdapter = new GridViewSelectedAdapter(this);
		photo_gridview.setAdapter(mGridViewSelectedAdapter);
		// Strip width is n * (cWidth + hSpacing); with 3 picks that is 3 * 124 = 372 px. Setting
		// the column count to n keeps all items in one row inside the horizontal scroll view.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mGridViewSelectedAdapter.getCount() * cWidth + (mGridViewSelectedAdapter.getCount()) * hSpacing, LinearLayout.LayoutParams.WRAP_CONTENT);
		photo_gridview.setLayoutParams(params);
		photo_gridview.setColumnWidth(cWidth);
		photo_gridview.setHorizontalSpacing(hSpacing);
		photo_gridview.setStretchMode(GridView.NO_STRETCH);
		photo_gridview.setNumColumns(mGridViewSelectedAdapter.getCount());
	}

	private void bindEvent() {
		// 取消
		btn_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhotoAlbumActivity.this.finish();
			}
		});
		// 确定
		btn_cofirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("albumSelected", mPhotoAlbumSelected);
				setResult(RESULT_OK, intent);
				PhotoAlbumActivity.this.finish();
			}
		});
		// 显示相册列表界面
		btn_album.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAlbum();
			}
		});
		// 点击切换相册
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// notifyDSC rebuilds the selected-ID list before the grid binds the new album's
				// items.
				mPhotoAlbum = mPhotoAlbums.get(position);
				mPhotoAdapter.notifyDSC();
				hideAlbum();
			}
		});
		// 点击选中或取消系列 图片
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// isSelect was set by getView from the selected-ID list, so it reflects the
				// selection as of the last redraw.
				PhotoItem photoItem = mPhotoAlbum.getBitList().get(position);
				if (!mPhotoAlbum.getBitList().get(position).isSelect()) {
					// The limit is only checked when adding; removing a pick is always allowed.
					if (count >= MAX_PHOTO_COUNT) {
						Toast.makeText(PhotoAlbumActivity.this, "最多只能选取7张", Toast.LENGTH_SHORT).show();
						return;
					}
					// The same PhotoItem object is added, so the later remove(Object) call finds
					// it by equals.
					mPhotoAlbumSelected.getBitList().add(photoItem);
					count++;
				} else {
					mPhotoAlbumSelected.getBitList().remove(photoItem);
					count--;
				}
				mPhotoAdapter.notifyDSC();
				mGridViewSelectedAdapter.notifyDSC();
				// Scrolls the strip toward its end so the newest pick shows; with 4 picks x is 4 *
				// 120 + 3 * 4 = 492.
				int x = mGridViewSelectedAdapter.getCount() * cWidth + (mGridViewSelectedAdapter.getCount() - 1) * hSpacing;
				mPHSV.smoothScrollTo(x, 0);
			}
		});
		// 取消相册已选中的图片
		photo_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The strip adapter reads the selected list directly, so the tapped position is
				// also the list index.
				mPhotoAlbumSelected.getBitList().remove(position);
				count--;
				mPhotoAdapter.notifyDSC();
				mGridViewSelectedAdapter.notifyDSC();
			}
		});
	}

	// 点击图片列表 隐藏 相册文件夹
	private void hideAlbum() {
		// Posted with zero delay, so the visibility change runs on a later pass of the message
		// loop, after the click handler returns.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.setVisibility(View.GONE);
				mGridView.setVisibility(View.VISIBLE);
				btn_album.setVisibility(View.VISIBLE);
				isQuit = false;

			}
		}, 0);
	}

	private void showAlbum() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mGridView.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				btn_album.setVisibility(View.GONE);
				isQuit = true;

			}
		}, 0);
	}

	@Override
	public void onBackPressed() {
		// isQuit is false while the photo grid is shown, so back returns to the album list instead
		// of closing.
		if (isQuit == false) { // 在图片列表中时返回相册列表
			showAlbum();
		} else {
			finish();
		}
	}

	// 图片的选中取消处理
	private class PhotoAdapter extends BaseAdapter {
		private Context context;
		private int mItemHeight = 0;
		private AbsListView.LayoutParams mImageViewLayoutParams;
		/**
		 * Filled only by notifyDSC. getCount is 0 while mPhotoAlbum is null, and the row click
		 * that sets it calls notifyDSC first, so getView always finds this list built.
		 */
		private List<Integer> photoSelectedId;

		public PhotoAdapter(Context context) {
			this.context = context;
			mImageViewLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
		}

		/**
		 * Call this rather than notifyDataSetChanged whenever the selection changes, since getView
		 * marks cells by this ID list.
		 */
		public void notifyDSC() {
			photoSelectedId = new ArrayList<Integer>();
			if (mPhotoAlbumSelected != null && mPhotoAlbumSelected.getBitList().size() > 0) {
				for (PhotoItem photoItem : mPhotoAlbumSelected.getBitList()) {
					photoSelectedId.add(photoItem.getPhotoID());
				}
			}
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return (mPhotoAlbum == null) ? 0 : mPhotoAlbum.getBitList().size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PhotoGridItem view;
			if (convertView == null) {
				view = new PhotoGridItem(context);
				view.setLayoutParams(mImageViewLayoutParams);
			} else {
				view = (PhotoGridItem) convertView;
			}
			// A recycled cell may still carry an older height; reapplying the shared params brings
			// it to the current mItemHeight.
			if (view.getLayoutParams().height != mItemHeight) {
				view.setLayoutParams(mImageViewLayoutParams);
			}
			// Loads the micro thumbnail by MediaStore ID on the UI thread on every bind.
			Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), mPhotoAlbum.getBitList().get(position).getPhotoID(),
					MediaStore.Images.Thumbnails.MICRO_KIND, null);
			view.SetBitmap(bitmap);
			boolean selected = false;
			if (photoSelectedId.contains(mPhotoAlbum.getBitList().get(position).getPhotoID())) {
				selected = true;
			}
			// Writes the selection state back into the item, and the grid click handler relies on
			// it to choose between add and remove.
			mPhotoAlbum.getBitList().get(position).setSelect(selected);
			view.setChecked(selected);
			return view;
		}

		/**
		 * Returning early on the same height avoids a redraw on each layout pass that yields the
		 * same column width.
		 */
		public void setItemHeight(int height) {
			if (height == mItemHeight) {
				return;
			}
			mItemHeight = height;
			mImageViewLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mItemHeight);
			notifyDataSetChanged();
		}
	}

	/**
	 * Backs the strip of selected items, reading mPhotoAlbumSelected by position, so its order
	 * matches the order of picking.
	 */
	private class GridViewSelectedAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		Context context;

		/**
		 * Only width and height are set, both 200, and passed to ImageUtils.decodeBitmapFromFile
		 * as the target size.
		 */
		DisplayMetrics metrics = new DisplayMetrics();

		@SuppressWarnings("deprecation")
		public GridViewSelectedAdapter(Context mContext) {
			mInflater = LayoutInflater.from(mContext);
			context = mContext;
			metrics.widthPixels = 200; // 设置图片宽度
			metrics.heightPixels = 200; // 设置图片高度
		}

		/**
		 * Resizes the strip with the same formula as bindData, so its columns match the new count
		 * and stay in one row.
		 */
		public void notifyDSC() {
			this.notifyDataSetChanged();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mGridViewSelectedAdapter.getCount() * cWidth + (mGridViewSelectedAdapter.getCount()) * hSpacing, LinearLayout.LayoutParams.WRAP_CONTENT);
			photo_gridview.setLayoutParams(params);
			photo_gridview.setColumnWidth(cWidth);
			photo_gridview.setHorizontalSpacing(hSpacing);
			photo_gridview.setStretchMode(GridView.NO_STRETCH);
			photo_gridview.setNumColumns(mGridViewSelectedAdapter.getCount());
		}

		@Override
		public int getCount() {
			return mPhotoAlbumSelected == null ? 0 : mPhotoAlbumSelected.getBitList().size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view;
			if (convertView == null) {
				view = mInflater.inflate(R.layout.gridview_item_photo_selected, null);
				holder = new ViewHolder();
				holder.imageView = (ImageView) view.findViewById(R.id.imageview);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			Bitmap bitmap = null;
			List<PhotoItem> bitList = mPhotoAlbumSelected.getBitList();
			// 判断本地手机是否存储的图片的ID
			if (bitList.get(position).getPhotoID() != 0) {
				bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), bitList.get(position).getPhotoID(), MediaStore.Images.Thumbnails.MICRO_KIND, null);
			} else if (bitmap == null) {// 没有ID的照片从文件解码
				BitmapFactory.decodeFile(bitList.get(position).getPhotoPath());
				bitmap = ImageUtils.decodeBitmapFromFile(bitList.get(position).getPhotoPath(), metrics);
			}
			holder.imageView.setImageBitmap(bitmap);
			return view;
		}
	}

	static class ViewHolder {
		ImageView imageView;
	}

	/**
	 * 相册文件的获取
	 */
	private List<PhotoAlbum> getPhotoAlbums() {
		// IDs from the earlier selection; matching images reuse those same PhotoItem objects so
		// removal by object matches across both lists.
		List<Integer> photoId = new ArrayList<Integer>(); // 用来存放上次返回已选中的ID
		if (mPhotoAlbumSelected != null && mPhotoAlbumSelected.getBitList().size() > 0) { // 从上次返回的结果中获取数据
			for (PhotoItem photoItem : mPhotoAlbumSelected.getBitList()) {
				photoId.add(photoItem.getPhotoID());
			}
		}
		List<PhotoAlbum> albumList = new ArrayList<PhotoAlbum>();//相册中图片集合
		// No selection clause is given, so every external image is returned.
		Cursor cursor = MediaStore.Images.Media.query(getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, STORE_IMAGES);//该cursor为遍历本机图片所需
		// Groups images by bucket id, so each bucket becomes one album.
		Map<String, PhotoAlbum> countMap = new HashMap<String, PhotoAlbum>();
		while (cursor.moveToNext()) {// 从第一个开始查找
			// 获取图片的ID
			String id = cursor.getString(3);
			// 获取图片的所在的路径
			String path = cursor.getString(4);
			// 获取相册的ID
			String bucket_id = cursor.getString(5);
			// 获取相册的名字
			String bucket_name = cursor.getString(6);

			PhotoAlbum pa;
			// The first image of a bucket becomes the album cover and starts its count at "1";
			// later images parse and bump it, so a third image turns "2" into "3".
			if (!countMap.containsKey(bucket_id)) {
				pa = new PhotoAlbum();
				pa.setName(bucket_name);
				pa.setCoverId(Integer.parseInt(id));
				pa.setCount("1");
				countMap.put(bucket_id, pa);
			} else {
				pa = countMap.get(bucket_id);
				int count = Integer.parseInt(pa.getCount()) + 1;
				pa.setCount(String.valueOf(count));
			}
			// A previously selected image gets its existing PhotoItem, keeping grid items and
			// selected items the same objects.
			if (photoId.contains(Integer.valueOf(id))) {
				for (PhotoItem item : mPhotoAlbumSelected.getBitList()) {
					if (Integer.valueOf(id).equals(item.getPhotoID())) {
						pa.getBitList().add(item);
						break;
					}
				}
			} else {
				pa.getBitList().add(new PhotoItem(Integer.valueOf(id), path));
			}
		}
		cursor.close();
		// HashMap iteration order decides the album list order, not the query order.
		for (String key : countMap.keySet()) {
			albumList.add(countMap.get(key));// 相册文件集合
		}
		return albumList;
	}
}

/*
 * Shows each photo in an ImageItem list as one rotated image row, and lets the hosting screen
 * rotate or remove photos before reading the edited list back. The constructor keeps the caller's
 * list itself, so addAngle and removeItem change that same list and getmImageItems returns it.
 * getView decodes the photo file on every bind and then rotates the bitmap by the item's stored
 * angle, so a new angle shows only once the row is bound again.
 */
package com.dranemex.web.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.entity.ImageItem;
import com.dranemex.web.util.ImageUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PhotoViewPagerAdapter extends BaseAdapter {

	private List<ImageItem> mImageItems = new LinkedList<ImageItem>();
	private List<ImageView> imageViews = new ArrayList<ImageView>();
	/**
	 * Only widthPixels and heightPixels are filled in, from the application's device info, and the
	 * decoder gets this object for every photo.
	 */
	DisplayMetrics metrics = new DisplayMetrics();

	private Activity mActivity; // Activity

	private LayoutInflater inflater;

	// 构造函数
	public PhotoViewPagerAdapter(Activity activity,
			List<ImageItem> mImageItems) {
		// The list is stored as given, not copied, so the caller and this adapter share every
		// later rotation and removal.
		this.mImageItems = mImageItems;
		mActivity = activity;
		inflater = LayoutInflater.from(activity);
		metrics.widthPixels = ApplicationEx.getInstance().getAppInfo()
				.getDevice().getScreenWidth();
		metrics.heightPixels = ApplicationEx.getInstance().getAppInfo()
				.getDevice().getScreenHeight();
	}

	// 修改旋转信息
	public void addAngle(int item) {
		int angle = mImageItems.get(item).getAngle();
		// Steps the angle through 0, 90, 180, 270 and back: from 270, 270 + 90 = 360 reaches the
		// bound and resets to 0. This does not call notifyDataSetChanged, so the visible row keeps
		// its old rotation until it is bound again.
		if (angle + 90 >= 360) {
			angle = 0;
		} else {
			angle = angle + 90;
		}
		mImageItems.get(item).setAngle(angle);
	}

	// 删除元素
	public void removeItem(int item) {
		// Later items shift down one index, and the refresh rebinds them at their new positions.
		mImageItems.remove(item);
		notifyDataSetChanged();
	}

	// 获取修改后的List<ImageItem>信息
	public List<ImageItem> getmImageItems() {
		return mImageItems;
	}

	@Override
	public int getCount() {
		return mImageItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mImageItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they change after removeItem.
		return position;
	}

	class HoldView {
		public ImageView iv_photo_view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HoldView holdView = null;
		// A new row inflates the layout once and caches its ImageView in the tag, and a recycled
		// row reads it back.
		if (null == convertView) {
			holdView = new HoldView();
			convertView = inflater.inflate(
					R.layout.gallery_item_postviewphoto, null);
			holdView.iv_photo_view = (ImageView) convertView
					.findViewById(R.id.iv_photo_view);
			convertView.setTag(holdView);
		} else {
			holdView = (HoldView) convertView.getTag();
		}
		int angle = mImageItems.get(position).getAngle();
		Bitmap bitmap = ImageUtils.decodeBitmapFromFile(mImageItems.get(position).getPhotoPath(), metrics);
		bitmap = ImageUtils.changeRotate(bitmap,
				angle);
		holdView.iv_photo_view.setImageBitmap(bitmap);
		return convertView;
	}
}

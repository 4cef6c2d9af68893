/*
 * Shows each photo of a PhotoAlbum as one rotated image row, and lets the hosting screen rotate or
 * remove photos before reading the edited album back. Every access goes through
 * mPhotoAlbum.getBitList(). The album passed in is stored as is, so rotations and removals change the
 * caller's album. getView decodes the photo on every bind and then rotates it by the stored angle.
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
import com.dranemex.web.entity.PhotoAlbum;
import com.dranemex.web.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class PostViewPagerAdapter extends BaseAdapter {

	private PhotoAlbum mPhotoAlbum = new PhotoAlbum();
	private List<ImageView> imageViews = new ArrayList<ImageView>();
	/**
	 * Holds only the screen width and height read in the constructor, and it is the size passed to
	 * the decoder for every photo.
	 */
	DisplayMetrics metrics = new DisplayMetrics();

	private Activity mActivity; // Activity

	private LayoutInflater inflater;

	// 构造函数
	public PostViewPagerAdapter(Activity activity,
			PhotoAlbum mPhotoAlbum) {
		// The caller's album replaces the default new PhotoAlbum, so getPhotoAlbum returns that
		// same object with the edits applied.
		this.mPhotoAlbum = mPhotoAlbum;
		mActivity = activity;
		inflater = LayoutInflater.from(activity);
		metrics.widthPixels = ApplicationEx.getInstance().getAppInfo()
				.getDevice().getScreenWidth();
		metrics.heightPixels = ApplicationEx.getInstance().getAppInfo()
				.getDevice().getScreenHeight();
	}

	// 修改旋转信息
	public void addAngle(int item) {
		int angle = this.mPhotoAlbum.getBitList().get(item).getAngle();
		// Cycles 0, 90, 180, 270, 0: from 270 the sum 360 reaches the bound and gives 0. The row
		// is not refreshed here, so the new angle appears on its next bind.
		if (angle + 90 >= 360) {
			angle = 0;
		} else {
			angle = angle + 90;
		}
		this.mPhotoAlbum.getBitList().get(item).setAngle(angle);
	}

	// 删除元素
	public void removeItem(int item) {
		// Elements after the index move down one, and notifyDataSetChanged rebinds the rows at
		// their new positions.
		this.mPhotoAlbum.getBitList().remove(item);
		notifyDataSetChanged();
	}

	// 获取修改后的PhotoAlbum信息
	public PhotoAlbum getPhotoAlbum() {
		return mPhotoAlbum;
	}

	@Override
	public int getCount() {
		return this.mPhotoAlbum.getBitList().size();
	}

	@Override
	public Object getItem(int position) {
		return this.mPhotoAlbum.getBitList().get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it changes for later photos after a removal.
		return position;
	}

	class HoldView {
		public ImageView iv_photo_view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HoldView holdView = null;
		// Inflates once per new row and caches the ImageView in the tag, and recycled rows reuse
		// it.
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
		int angle = this.mPhotoAlbum.getBitList().get(position).getAngle();
		Bitmap bitmap = ImageUtils.decodeBitmapFromFile(this.mPhotoAlbum
				.getBitList().get(position).getPhotoPath(), metrics);
		bitmap = ImageUtils.changeRotate(bitmap,
				angle);
		holdView.iv_photo_view.setImageBitmap(bitmap);
		return convertView;
	}
}

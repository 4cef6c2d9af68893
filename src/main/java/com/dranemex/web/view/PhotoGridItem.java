/*
 * A photo cell of PhotoAlbumActivity's grid: the thumbnail, with the pictures_selected mark in the
 * top right corner while the photo is chosen.
 */
package com.dranemex.web.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dranemex.web.R;

public class PhotoGridItem extends FrameLayout {
	private ImageView mImage, mSelected;

	public PhotoGridItem(Context context) {
		super(context);
		mImage = new ImageView(context);
		mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(mImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mSelected = new ImageView(context);
		mSelected.setImageResource(R.drawable.pictures_selected);
		mSelected.setVisibility(GONE);
		addView(mSelected, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.RIGHT));
	}

	public void SetBitmap(Bitmap bitmap) {
		mImage.setImageBitmap(bitmap);
	}

	public void setChecked(boolean checked) {
		mSelected.setVisibility(checked ? VISIBLE : GONE);
	}
}

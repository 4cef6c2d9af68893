/*
 * The picture of an editor or blog row. Its height follows the picture's width:height ratio given
 * by setImageWidth/setImageHeight, so the row has its size before the bitmap arrives. It keeps the
 * bitmap last set, for getBitmap and recycle.
 */
package com.dranemex.web.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScaleImageView extends ImageView {
	private int imageWidth, imageHeight;
	private Bitmap mBitmap;

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
		requestLayout();
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
		requestLayout();
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		mBitmap = bm;
		super.setImageBitmap(bm);
	}

	/** Clears the picture and frees the bitmap last set. */
	public void recycle() {
		setImageDrawable(null);
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
		mBitmap = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A failed bounds decode gives -1: measure as a plain ImageView then.
		if (imageWidth <= 0 || imageHeight <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = resolveSize(imageWidth, widthMeasureSpec);
		setMeasuredDimension(width, (int) ((long) width * imageHeight / imageWidth));
	}
}

/*
 * An ImageView drawn clipped to a rounded rectangle (riv_corner_radius) or an oval (riv_oval), with
 * an optional border (riv_border_width, riv_border_color).
 */
package com.dranemex.web.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dranemex.web.R;

public class RoundedImageView extends ImageView {
	/**
	 * Pixel sizes read from the XML attributes; both default to 0, which gives square corners and
	 * no border.
	 */
	private float mCornerRadius, mBorderWidth;
	private boolean mOval;
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();
	private final RectF mRect = new RectF();

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
		mCornerRadius = a.getDimension(R.styleable.RoundedImageView_riv_corner_radius, 0);
		mBorderWidth = a.getDimension(R.styleable.RoundedImageView_riv_border_width, 0);
		mBorderPaint.setColor(a.getColor(R.styleable.RoundedImageView_riv_border_color, Color.BLACK));
		// When mOval is true, onDraw uses an oval and ignores mCornerRadius.
		mOval = a.getBoolean(R.styleable.RoundedImageView_riv_oval, false);
		a.recycle();
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(mBorderWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The outline is inset by half the border width so the stroke, which is centred on the
		// path, stays inside the view. For example, a 4 px border on a 100 x 100 view gives a
		// rectangle from 2 to 98.
		float inset = mBorderWidth / 2;
		mRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
		mPath.reset();
		if (mOval) {
			mPath.addOval(mRect, Path.Direction.CW);
		} else {
			mPath.addRoundRect(mRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
		}
		// The clip covers only the image; restoring it before drawing the border keeps the outer
		// half of the stroke from being cut off.
		int save = canvas.save();
		canvas.clipPath(mPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
		// A STROKE paint of width 0 would still draw a hairline, so the border is skipped entirely
		// when no width is set.
		if (mBorderWidth > 0) {
			canvas.drawPath(mPath, mBorderPaint);
		}
	}
}

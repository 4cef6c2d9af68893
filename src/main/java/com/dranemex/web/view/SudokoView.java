/*
 * The nine-point gesture pad of ImageLock: a 3x3 grid of points (lock_default, lock_selected once
 * chosen). A drag chooses each point it touches, once, joined by a line. On finger-up the listener
 * gets the nine points and the chosen indices (0-8) in order, e.g. "0148"; then the pad is cleared.
 */
package com.dranemex.web.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dranemex.web.R;
import com.dranemex.web.entity.PointInfo;

public class SudokoView extends View {

	public interface OnLockFinishListener {
		void finish(PointInfo[] ninePoints, StringBuilder lockString);
	}

	private PointInfo[] ninePoints = new PointInfo[9];
	/** The chosen indices in order; also the path the lines follow. */
	private StringBuilder lockString = new StringBuilder();
	private Drawable mDefault, mSelected;
	private Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** Cell size and the top-left corner of the square grid, centred in the view. */
	private float mCell, mLeft, mTop;
	private float mMoveX, mMoveY;
	private OnLockFinishListener mListener;

	public SudokoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (int i = 0; i < 9; i++) {
			ninePoints[i] = new PointInfo();
		}
		mDefault = context.getResources().getDrawable(R.drawable.lock_default);
		mSelected = context.getResources().getDrawable(R.drawable.lock_selected);
		mLinePaint.setColor(Color.rgb(0x3c, 0xa0, 0xe6));
		mLinePaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setOnLockFinishListener(OnLockFinishListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int size = Math.min(w, h);
		mCell = size / 3f;
		mLeft = (w - size) / 2f;
		mTop = (h - size) / 2f;
		mLinePaint.setStrokeWidth(mCell / 20);
	}

	private float centerX(int i) {
		return mLeft + (i % 3 + 0.5f) * mCell;
	}

	private float centerY(int i) {
		return mTop + (i / 3 + 0.5f) * mCell;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int n = lockString.length();
		for (int k = 1; k < n; k++) {
			int a = lockString.charAt(k - 1) - '0', b = lockString.charAt(k) - '0';
			canvas.drawLine(centerX(a), centerY(a), centerX(b), centerY(b), mLinePaint);
		}
		if (n > 0) {
			int last = lockString.charAt(n - 1) - '0';
			canvas.drawLine(centerX(last), centerY(last), mMoveX, mMoveY, mLinePaint);
		}
		int r = (int) (mCell / 3);
		for (int i = 0; i < 9; i++) {
			Drawable d = ninePoints[i].isSelected() ? mSelected : mDefault;
			int x = (int) centerX(i), y = (int) centerY(i);
			d.setBounds(x - r, y - r, x + r, y + r);
			d.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mMoveX = event.getX();
		mMoveY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < 9; i++) {
				float dx = mMoveX - centerX(i), dy = mMoveY - centerY(i);
				if (!ninePoints[i].isSelected() && dx * dx + dy * dy <= mCell * mCell / 9) {
					ninePoints[i].setSelected(true);
					lockString.append(i);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (lockString.length() > 0 && mListener != null) {
				mListener.finish(ninePoints, lockString);
			}
			reset();
			break;
		case MotionEvent.ACTION_CANCEL:
			reset();
			break;
		}
		invalidate();
		return true;
	}

	private void reset() {
		for (PointInfo point : ninePoints) {
			point.setSelected(false);
		}
		lockString = new StringBuilder();
	}
}

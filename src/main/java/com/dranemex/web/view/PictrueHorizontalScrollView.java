/*
 * The horizontal strip of chosen pictures in PhotoAlbumActivity; used through HorizontalScrollView.
 */
package com.dranemex.web.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class PictrueHorizontalScrollView extends HorizontalScrollView {

	public PictrueHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

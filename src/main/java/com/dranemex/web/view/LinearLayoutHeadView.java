/*
 * Root of the contact-list header rows. The contact adapters test for it, so a recycled header is
 * never reused as a contact row.
 */
package com.dranemex.web.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearLayoutHeadView extends LinearLayout {

	public LinearLayoutHeadView(Context context) {
		super(context);
	}

	public LinearLayoutHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

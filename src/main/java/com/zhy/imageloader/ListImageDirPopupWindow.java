/*
 * The image-folder popup. Nothing builds it; the pickers only implement its callback.
 */
package com.zhy.imageloader;

import android.widget.PopupWindow;

import com.zhy.bean.ImageFloder;

public class ListImageDirPopupWindow extends PopupWindow {

	public interface OnImageDirSelected {
		void selected(ImageFloder floder);
	}
}

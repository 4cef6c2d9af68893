/*
 * Full-screen page for one picked image, created by the photo pager adapter. Its stored position
 * is an index into the static MyAdapter.mImageItems list, not into the adapter's own list, so the
 * two lists must stay index-aligned. When the view is created, and again when updateFragment runs
 * after a rotation, it decodes the file against the screen size, rotates it by the item's angle
 * and shows it. Tapping the image closes the host activity.
 */
package com.dranemex.web.entity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.util.ImageUtils;
import com.zhy.imageloader.MyAdapter;

public class ImageDetailFragment extends Fragment{
	private int position;
	private ImageView iv_photo_view;
	private LayoutInflater mInflater;
	DisplayMetrics metrics = new DisplayMetrics();

	public static ImageDetailFragment newInstance(int position) {
		ImageDetailFragment f = new ImageDetailFragment();
		Bundle args = new Bundle();
		// The int is boxed and stored as a Serializable value. onCreate reads it back with getInt
		// and falls back to 0 when there are no arguments.
		args.putSerializable("position", position);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		position = getArguments() != null ? getArguments().getInt("position") : 0;
		// Only the width and height of metrics are set, taken from the app's device info, before
		// metrics is handed to the bitmap decoder.
		metrics.widthPixels = ApplicationEx.getInstance().getAppInfo().getDevice().getScreenWidth();
	    metrics.heightPixels = ApplicationEx.getInstance().getAppInfo().getDevice().getScreenHeight();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		View view = mInflater.inflate(R.layout.gallery_item_postviewphoto, null);
		iv_photo_view = (ImageView) view.findViewById(R.id.iv_photo_view);
		
		ImageItem imageItem = MyAdapter.mImageItems.get(position);
		int angle = imageItem.getAngle();
		Bitmap bitmap = ImageUtils.decodeBitmapFromFile(imageItem.getPhotoPath(), metrics);
		bitmap = ImageUtils.changeRotate(bitmap,angle);
		iv_photo_view.setImageBitmap(bitmap);
		iv_photo_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	public void updateFragment(int item){
		// Does nothing until onCreateView has assigned the ImageView, so a call made earlier
		// leaves the page as it is.
		if(iv_photo_view!=null){
			ImageItem imageItem = MyAdapter.mImageItems.get(item);
			int angle = imageItem.getAngle();
			Bitmap bitmap = ImageUtils.decodeBitmapFromFile(imageItem.getPhotoPath(), metrics);
			bitmap = ImageUtils.changeRotate(bitmap,angle);
			iv_photo_view.setImageBitmap(bitmap);
			iv_photo_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().finish();
				}
			});
		}
	}
}

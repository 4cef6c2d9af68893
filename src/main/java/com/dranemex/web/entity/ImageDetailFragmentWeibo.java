/*
 * Works like the plain image page, with the same arguments, screen metrics and tap-to-close. It
 * differs in reading from WeiboMyAdapter.mImageItems, and when it first builds the view it also
 * corrects for the picture's recorded orientation.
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
import com.dranemex.web.ui.PublishWeibo;
import com.dranemex.web.util.ImageUtils;
import com.zhy.imageloader.WeiboMyAdapter;

public class ImageDetailFragmentWeibo extends Fragment{
	private int position;
	private ImageView iv_photo_view;
	private LayoutInflater mInflater;
	/**
	 * Gets the screen width and height in onCreate and is passed to the decoder every time the
	 * bitmap is rebuilt.
	 */
	DisplayMetrics metrics = new DisplayMetrics();

	public static ImageDetailFragmentWeibo newInstance(int position) {
		ImageDetailFragmentWeibo f = new ImageDetailFragmentWeibo();
		Bundle args = new Bundle();
		args.putSerializable("position", position);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing arguments default to position 0.
		position = getArguments() != null ? getArguments().getInt("position") : 0;
		metrics.widthPixels = ApplicationEx.getInstance().getAppInfo().getDevice().getScreenWidth();
	    metrics.heightPixels = ApplicationEx.getInstance().getAppInfo().getDevice().getScreenHeight();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		View view = mInflater.inflate(R.layout.gallery_item_postviewphoto, null);
		iv_photo_view = (ImageView) view.findViewById(R.id.iv_photo_view);
		
		ImageItem imageItem = WeiboMyAdapter.mImageItems.get(position);
		// The degree from readPictureDegree is taken away from a full turn and added to the user's
		// angle. For example, user angle 90 with degree 90 gives 360, and user angle 0 with degree
		// 270 gives 90. When degree is 0, the user angle is used as it is.
		int degree = PublishWeibo.readPictureDegree(imageItem.getPhotoPath());
		int angle = imageItem.getAngle();
		if(degree !=0){
			angle = angle + 360-degree;
		}
		Bitmap bitmap = ImageUtils.decodeBitmapFromFile(imageItem.getPhotoPath(), metrics);
		// If rotating throws, the exception is swallowed and the bitmap as decoded is shown
		// without rotation.
		try{
			bitmap = ImageUtils.changeRotate(bitmap,angle);
		}catch(Exception e){
			
		}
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
	
	/**
	 * Redraws with the item's angle and the same readPictureDegree correction as onCreateView, but
	 * without its exception catch. It does nothing until the view exists.
	 */
	public void updateFragment(int item){
		if(iv_photo_view!=null){
			ImageItem imageItem = WeiboMyAdapter.mImageItems.get(item);
			int degree = PublishWeibo.readPictureDegree(imageItem.getPhotoPath());
			int angle = degree != 0 ? imageItem.getAngle() + 360 - degree : imageItem.getAngle();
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

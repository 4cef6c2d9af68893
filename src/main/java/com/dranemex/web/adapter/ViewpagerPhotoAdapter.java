/*
 * Pages through a list of picked images in a ViewPager, with one ImageDetailFragment per image,
 * and lets the host rotate or delete the current image. The constructor builds every fragment up
 * front, and fragment i matches image i. removeItem and addAngle keep the two lists in step by
 * index. The same object is also the page-change listener: it reports the selected page through
 * CallBack and keeps the last scrolled position.
 */
package com.dranemex.web.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.dranemex.web.entity.ImageDetailFragment;
import com.dranemex.web.entity.ImageItem;

import java.util.LinkedList;
import java.util.List;

public class ViewpagerPhotoAdapter extends FragmentStatePagerAdapter implements
		ViewPager.OnPageChangeListener {

	private List<ImageItem> mImageItems = new LinkedList<ImageItem>();
	private List<ImageDetailFragment> mFragments = new LinkedList<ImageDetailFragment>();
	private int lastPosition = -1;
	private CallBack mCallBack;

	public ViewpagerPhotoAdapter(FragmentManager fm,CallBack back, List<ImageItem> imageItems) {
		super(fm);
		mImageItems = imageItems;
		for (int i = 0; i < imageItems.size(); i++) {
			mFragments.add(ImageDetailFragment.newInstance(i));
		}
		this.mCallBack = back;
	}
	
	/**
	 * Turns the item a quarter turn and wraps to 0, so 90 gives 180 and 270 gives 0 (270 + 90
	 * reaches 360). It then asks that item's fragment to redraw with the new angle.
	 */
	public void addAngle(int item){
		int angle = mImageItems.get(item).getAngle();
		if(angle + 90>=360){
			angle = 0;
		}else{
			angle = angle + 90;
		}
		mImageItems.get(item).setAngle(angle);
		mFragments.get(item).updateFragment(item);
	}
	/**
	 * Removes the image and its fragment at the same index so the two lists stay aligned.
	 * mImageItems is the list the constructor received, not a copy, so the caller's list shrinks
	 * as well. The pages after it get fragments for their new indexes, and getItemPosition makes
	 * the pager rebuild its pages.
	 */
	public void removeItem(int item){
		mImageItems.remove(item);
		mFragments.remove(item);
		for (int i = item; i < mFragments.size(); i++) {
			mFragments.set(i, ImageDetailFragment.newInstance(i));
		}
		ViewpagerPhotoAdapter.this.notifyDataSetChanged();
	}

	public List<ImageItem> getmImageItems() {
		return mImageItems;
	}

	@Override
	public int getCount() {
		return mFragments == null ? 0 : mFragments.size();
	}

	@Override
	public Fragment getItem(int position) {

		return mFragments.get(position);

	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Holds -1 until the pager first reports a scroll. After that it holds the index of the
		// leftmost visible page.
		lastPosition = position;
	}

	@Override
	public void onPageSelected(int position) {
		if (mCallBack != null) {
			// The page number is reported 1-based: selecting page 0 calls back(1). These callbacks
			// only arrive if this object is registered as the pager's listener.
			mCallBack.back(position+1);
		}
	}

	public static interface CallBack {
		void back(int position);
	}

	public int getLastPosition() {
		return lastPosition;
	}

	public void setLastPosition(int lastPosition) {
		this.lastPosition = lastPosition;
	}

}

/*
 * Does the same job as the other photo pager adapter, but for the Weibo publishing flow, holding
 * ImageDetailFragmentWeibo pages. Fragment i is created for image i in the constructor. The image
 * list is held by reference, so rotations and removals made here are seen by whoever passed it in.
 * Page changes reach the host as 1-based numbers through CallBack.
 */
package com.dranemex.web.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.dranemex.web.entity.ImageDetailFragmentWeibo;
import com.dranemex.web.entity.ImageItem;

import java.util.LinkedList;
import java.util.List;

public class ViewpagerPhotoAdapterWeibo extends FragmentStatePagerAdapter implements
		ViewPager.OnPageChangeListener {

	private List<ImageItem> mImageItems = new LinkedList<ImageItem>();
	private List<ImageDetailFragmentWeibo> mFragments = new LinkedList<ImageDetailFragmentWeibo>();
	private int lastPosition = -1;
	private CallBack mCallBack;

	public ViewpagerPhotoAdapterWeibo(FragmentManager fm,CallBack back, List<ImageItem> imageItems) {
		super(fm);
		mImageItems = imageItems;
		for (int i = 0; i < imageItems.size(); i++) {
			mFragments.add(ImageDetailFragmentWeibo.newInstance(i));
		}
		this.mCallBack = back;
	}
	
	/**
	 * Steps the stored angle 0, 90, 180, 270 and back to 0. Any angle that would reach 360 or more
	 * resets to 0; for example, 300 becomes 0. Then that page redraws.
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
	 * Drops the entry at the same index from both lists before refreshing the pager, which keeps
	 * getCount and getItem consistent. The pages after it get fragments for their new indexes,
	 * and getItemPosition makes the pager rebuild its pages.
	 */
	public void removeItem(int item){
		mImageItems.remove(item);
		mFragments.remove(item);
		for (int i = item; i < mFragments.size(); i++) {
			mFragments.set(i, ImageDetailFragmentWeibo.newInstance(i));
		}
		ViewpagerPhotoAdapterWeibo.this.notifyDataSetChanged();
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
		// Stays at -1 until the first scroll event arrives.
		lastPosition = position;
	}

	@Override
	public void onPageSelected(int position) {
		if (mCallBack != null) {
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

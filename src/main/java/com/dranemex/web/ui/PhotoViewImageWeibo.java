/*
 * Shows the images in the shared static WeiboMyAdapter.mImageItems list in a pager, where the user
 * can swipe, rotate or delete them. It follows the same init, initData, initEvent order as the
 * plain viewer. Deletion removes the item by identity and keeps two further shared lists in step:
 * mSelectedImage and numText, which is index-aligned with it. Entries whose photo path ends in
 * "myCamera5.jpg" are never looked up in those two lists, so deleting one only shortens
 * mImageItems. Every exit sets RESULT_OK without data, so the caller must read the static lists to
 * see what was removed.
 */
package com.dranemex.web.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.adapter.ViewpagerPhotoAdapterWeibo;
import com.dranemex.web.entity.ImageItem;
import com.zhy.imageloader.WeiboMyAdapter;

public class PhotoViewImageWeibo extends FragmentActivity {
    //图片展示页

    ViewPager photo_view;
    ImageView iv_delimg,iv_rotation;
    private TextView tv_num;
    int position;
    DisplayMetrics metrics = new DisplayMetrics();
    ViewpagerPhotoAdapterWeibo viewpagerPhotoAdapterWeibo;
    /**
     * Shows the adapter-supplied number as it is over the shared list size, with no extra 1 added.
     */
    private ViewpagerPhotoAdapterWeibo.CallBack back= new ViewpagerPhotoAdapterWeibo.CallBack() {
        @Override
        public void back(int position) {
            tv_num.setText(position + "/" + WeiboMyAdapter.mImageItems.size());
        }
    };
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.iv_delimg:
                int currentItem = photo_view.getCurrentItem();
                // The item is fetched by pager index, but later removals use the object itself,
                // because its index in mSelectedImage can differ from its index here.
                ImageItem imageItem = WeiboMyAdapter.mImageItems.get(currentItem);
                if (!imageItem.getPhotoPath().endsWith("myCamera5.jpg")) {
                    // The index is read before removing from mSelectedImage, because removal
                    // shifts later entries; for example, if the item sits at index 1 there,
                    // numText entry 1 is removed too.
                    int selectedIndex = WeiboMyAdapter.mSelectedImage.indexOf(imageItem);
                    WeiboMyAdapter.mSelectedImage.remove(imageItem);

                    // The bounds check skips numText when the item was not selected (indexOf gives
                    // -1) or when numText holds fewer entries than mSelectedImage.
                    if(selectedIndex>=0&&selectedIndex<WeiboMyAdapter.numText.size())
                        WeiboMyAdapter.numText.remove(selectedIndex);
                }
                // Removing by object drops the first equal entry, which also covers the camera
                // entry skipped above.
                WeiboMyAdapter.mImageItems.remove(imageItem);
                // The adapter is rebuilt over the shortened list so the pager redraws with the new
                // count.
                viewpagerPhotoAdapterWeibo = new ViewpagerPhotoAdapterWeibo(getSupportFragmentManager(), back, WeiboMyAdapter.mImageItems);
                photo_view.setAdapter(viewpagerPhotoAdapterWeibo);
                photo_view.setOnPageChangeListener(viewpagerPhotoAdapterWeibo);
                // Both branches keep the old index, so the next image moves into view; deleting
                // index 3 of 6 then shows what was index 4.
                if(currentItem!=0){
                    photo_view.setCurrentItem(currentItem);
                }else{
                    photo_view.setCurrentItem(0);
                }
                tv_num.setText((photo_view.getCurrentItem() + 1) + "/" + WeiboMyAdapter.mImageItems.size());
                // Unlike the plain viewer, this closes once the image list itself is empty,
                // whether or not any selection remains.
                if (WeiboMyAdapter.mImageItems.size()<1){
                    intentBack();
                    finish();
                }
                break;
            case R.id.iv_rotation:
                // The rotation angle is held by the adapter under the page index, so none of the
                // shared lists change.
                int current = photo_view.getCurrentItem();
                viewpagerPhotoAdapterWeibo.addAngle(current);
                break;
            default:
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view_image);
        metrics.widthPixels = ApplicationEx.getInstance().getAppInfo().getDevice().getScreenWidth();
        metrics.heightPixels = ApplicationEx.getInstance().getAppInfo().getDevice().getScreenHeight();
        init();
        initData();
        initEvent();
    }
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    private void init() {
        photo_view = (ViewPager) findViewById(R.id.photo_view);
        iv_delimg = (ImageView) findViewById(R.id.iv_delimg);
        iv_rotation= (ImageView) findViewById(R.id.iv_rotation);
        tv_num = (TextView) findViewById(R.id.tv_num);
    }

    private void initData() {
        // The launching intent must carry extras; if there is no "position" key, the pager starts
        // at index 0.
        position = this.getIntent().getExtras().getInt("position");
        viewpagerPhotoAdapterWeibo = new ViewpagerPhotoAdapterWeibo(getSupportFragmentManager(), back, WeiboMyAdapter.mImageItems);
        photo_view.setAdapter(viewpagerPhotoAdapterWeibo);
        photo_view.setOnPageChangeListener(viewpagerPhotoAdapterWeibo);

        photo_view.setCurrentItem(position);
        // The counter is 1-based, so index 0 of 4 images shows "1/4".
        tv_num.setText((photo_view.getCurrentItem()+1) +"/"+ WeiboMyAdapter.mImageItems.size());
    }

    private void initEvent() {
        iv_delimg.setOnClickListener(onClickListener);
        iv_rotation.setOnClickListener(onClickListener);
    }
    /**
     * No intent is attached, so the caller gets only RESULT_OK and must read WeiboMyAdapter's
     * lists.
     */
    private void intentBack() {
        PhotoViewImageWeibo.this.setResult(RESULT_OK);
    }
    @Override
    public void onBackPressed() {
        // The result is set and then finish is called directly instead of super.onBackPressed; the
        // outcome is the same RESULT_OK exit.
        intentBack();
        finish();
    }
}

/*
 * Shows the images in the shared static MyAdapter.mImageItems list in a full-screen pager, where
 * the user can swipe, rotate or delete them. onCreate runs init, initData and initEvent in that
 * order: views must be found before the adapter is attached, and the adapter must exist before the
 * buttons can use it. A delete edits MyAdapter's static lists in place and rebuilds the
 * ViewpagerPhotoAdapter. The adapter reports page changes through CallBack so the counter can be
 * updated. Leaving always sets RESULT_OK with an empty intent, so the caller sees deletions only
 * through those shared lists.
 */
package com.dranemex.web.ui;

import android.content.Intent;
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
import com.dranemex.web.adapter.ViewpagerPhotoAdapter;
import com.zhy.imageloader.MyAdapter;

public class PhotoViewImage extends FragmentActivity {
    //图片展示页

    ViewPager photo_view;
    ImageView iv_delimg,iv_rotation;
    private TextView tv_num;
    int position;
    DisplayMetrics metrics = new DisplayMetrics();
    ViewpagerPhotoAdapter viewpagerPhotoAdapter;
    /**
     * Shows the number the adapter passes in as it is, over the current size of the shared list;
     * it adds no 1 of its own, unlike the other counter updates here.
     */
    private ViewpagerPhotoAdapter.CallBack back= new ViewpagerPhotoAdapter.CallBack() {
        @Override
        public void back(int position) {
            tv_num.setText(position + "/" + MyAdapter.mImageItems.size());
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.iv_delimg:
                // The pager index is also the index into both shared lists, so the code relies on
                // mSelectedImage and mImageItems holding matching entries in the same order.
                int currentItem = photo_view.getCurrentItem();

                MyAdapter.mSelectedImage.remove(currentItem);
                MyAdapter.mImageItems.remove(currentItem);
                // A new adapter is built over the shortened list and reattached, so the pager
                // drops its old pages and shows the new count.
                viewpagerPhotoAdapter = new ViewpagerPhotoAdapter(getSupportFragmentManager(), back,MyAdapter.mImageItems);
                photo_view.setAdapter(viewpagerPhotoAdapter);
                photo_view.setOnPageChangeListener(viewpagerPhotoAdapter);
                // Both branches land on the index the deleted image held, so the image that slid
                // into that slot is shown; deleting index 2 of 5 leaves index 2 showing what was
                // index 3.
                if(currentItem!=0){
                    photo_view.setCurrentItem(currentItem);
                }else{
                    photo_view.setCurrentItem(0);
                }
                tv_num.setText((photo_view.getCurrentItem() + 1) + "/" + MyAdapter.mImageItems.size());
                // When the selection becomes empty the result is set before finish so the caller
                // still gets RESULT_OK.
                if (MyAdapter.mSelectedImage.size()<1){
                    intentBack();
                    finish();
                }
                break;
            case R.id.iv_rotation:
                // Rotation is kept by the adapter per page index, so the shared lists are not
                // changed.
                int current = photo_view.getCurrentItem();
                viewpagerPhotoAdapter.addAngle(current);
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
        // The launching intent must carry extras; if there is no "position" key, getInt gives 0
        // and the first image opens.
        position = this.getIntent().getExtras().getInt("position");
        viewpagerPhotoAdapter = new ViewpagerPhotoAdapter(getSupportFragmentManager(), back, MyAdapter.mImageItems);
        photo_view.setAdapter(viewpagerPhotoAdapter);
        photo_view.setOnPageChangeListener(viewpagerPhotoAdapter);

        photo_view.setCurrentItem(position);
        // The counter is 1-based: opening at position 2 of 5 images shows "3/5".
        tv_num.setText((photo_view.getCurrentItem()+1) +"/"+ MyAdapter.mImageItems.size());
    }

    private void initEvent() {
        iv_delimg.setOnClickListener(onClickListener);
        iv_rotation.setOnClickListener(onClickListener);
    }
    /**
     * The result intent carries no extras; what changed is visible only through MyAdapter's static
     * lists.
     */
    private void intentBack() {
        Intent intent = new Intent();
        this.setResult(RESULT_OK, intent);
    }
    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed, because that call finishes the
        // activity.
        intentBack();
        super.onBackPressed();
    }
}

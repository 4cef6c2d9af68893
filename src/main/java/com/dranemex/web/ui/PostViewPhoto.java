/*
 * Shows a PhotoAlbum passed in as a Serializable intent extra in a Gallery, where the user can
 * rotate or delete images. It hands the album back as the result. Unlike the pager viewers, it
 * shares no static lists: PostViewPagerAdapter holds the album and performs removals and
 * rotations. intentBack packs the adapter's album into the result. Every exit path (back, tapping
 * an image, or deleting the last one) calls intentBack before finishing, so the caller always
 * receives the edited album.
 */
package com.dranemex.web.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.adapter.PostViewPagerAdapter;
import com.dranemex.web.entity.PhotoAlbum;
import com.dranemex.web.ui.base.BaseActivity;

public class PostViewPhoto extends BaseActivity {
    //图片展示页

    Gallery photo_view;
    ImageView iv_delimg,iv_rotation;
    private TextView tv_num;
    int position;
    PostViewPagerAdapter postViewPagerAdapter;
    /**
     * This starts as an empty album and is replaced in initData by the album from the intent.
     */
    private PhotoAlbum mPhotoAlbum = new PhotoAlbum();
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.iv_delimg:
                // The Gallery's selected position is the index passed to the adapter for removal
                // and rotation.
                int currentItem = photo_view.getSelectedItemPosition();
                postViewPagerAdapter.removeItem(currentItem);
                // The counter is rebuilt from the selected item id plus 1, over the size of the
                // album held by this activity.
                tv_num.setText((photo_view.getSelectedItemId() + 1) + "/" + mPhotoAlbum.getBitList().size());
                // getCount reflects the adapter after removal, so deleting the last image returns
                // the album and closes.
                if (photo_view.getCount()<1){
                    intentBack();
                    finish();
                }
                break;
            case R.id.iv_rotation:
                int current = photo_view.getSelectedItemPosition();
                postViewPagerAdapter.addAngle(current);
                mPhotoAlbum.getBitList().get(current).getPhotoPath();
                // The Gallery is told to redraw so the new angle is applied to the visible image.
                postViewPagerAdapter.notifyDataSetChanged();
                break;
            default:
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with ApplicationEx before the layout is set.
        ApplicationEx.getInstance().addActivity(this);
        setContentView(R.layout.activity_post_view_photo);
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
        photo_view = (Gallery) findViewById(R.id.photo_view);
        iv_delimg = (ImageView) findViewById(R.id.iv_delimg);
        iv_rotation= (ImageView) findViewById(R.id.iv_rotation);
        tv_num = (TextView) findViewById(R.id.tv_num);
    }

    private void initData() {
        // Both "position" and "mPhotoAlbum" are read from the same extras bundle; the album must
        // be present, because the adapter and counter use it.
        position = this.getIntent().getExtras().getInt("position");
        mPhotoAlbum= (PhotoAlbum) this.getIntent().getExtras().getSerializable("mPhotoAlbum");
        postViewPagerAdapter = new PostViewPagerAdapter(this, mPhotoAlbum);
        photo_view.setAdapter(postViewPagerAdapter);
        // setSelection fires onItemSelected, which sets the first counter text; initData sets none
        // itself.
        photo_view.setSelection(position);
    }

    private void initEvent() {
        iv_delimg.setOnClickListener(onClickListener);
        iv_rotation.setOnClickListener(onClickListener);
        // Tapping an image counts as done: the current album is returned and the screen closes.
        photo_view.setOnItemClickListener(new Gallery.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                intentBack();
                finish();
            }
        });
        photo_view.setOnItemSelectedListener(new Gallery.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The counter is 1-based, so index 0 of 3 images shows "1/3".
                tv_num.setText((position+1) + "/" + mPhotoAlbum.getBitList().size());
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }
    private void intentBack() {
        Intent intent = new Intent();
        // The album comes from the adapter, which applied the removals and rotations, so the
        // caller gets the edited state.
        intent.putExtra("mPhotoAlbum", postViewPagerAdapter.getPhotoAlbum());
        this.setResult(RESULT_OK, intent);
    }
    @Override
    public void onBackPressed() {
        intentBack();
        // The result must be set before super.onBackPressed, which finishes the activity.
        super.onBackPressed();
    }
}

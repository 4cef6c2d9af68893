/*
 * Lists the albums held in the static PublishPhoto.albums and returns the one the user taps. Each
 * entry gets an inflated row whose cover is loaded asynchronously through the image loader, and
 * the rows are appended to a linear layout. Rows reflect the shared list only as it was when the
 * screen opened, so it must be filled beforehand.
 */
package com.dranemex.web.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.dranemex.web.R;
import com.dranemex.web.ui.base.BaseActivity;

/**
 * 照片拍摄发布相册选择界面
 */
public class PhotoCategory extends BaseActivity {
	private LinearLayout ll_PhotoAlbum;
	private TextView tv_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);
		initUI();
		initEvent();
		// initUI must run before initEvent and initData, which use the views it finds.
		initData();

	}

	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	// 初始化页面
	private void initUI() {
		ll_PhotoAlbum = (LinearLayout) findViewById(R.id.ll_PhotoAlbum);
		tv_back = (TextView) findViewById(R.id.tv_back);
	}

	// 初始化事件
	private void initEvent() {

		tv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	// 初始化页面数据
	private void initData() {
		addAlbumView();
	}

	@SuppressWarnings("deprecation")
	private void addAlbumView() {
		for (int i = 0; i < PublishPhoto.albums.size(); i++) {
			// A final copy of the loop index, so each row's click listener keeps its own position.
			final int index = i;
			View view = getLayoutInflater().inflate(R.layout.album_list, null);

			ImageView iv_album_photo = (ImageView) view
					.findViewById(R.id.iv_album_photo);
			TextView tv_photo_title = (TextView) view
					.findViewById(R.id.tv_photo_title);
			TextView tv_photo_quanxian = (TextView) view
					.findViewById(R.id.tv_photo_quanxian);
			TextView tv_photo_num = (TextView) view
					.findViewById(R.id.tv_photo_num);

			// The cover loads asynchronously; the view is hidden when the loaded bitmap is null
			// and shown otherwise.
			ImageLoader.getInstance().displayImage(
					PublishPhoto.albums.get(i).getImg(), iv_album_photo,
					new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View loadingView) {
						}
						@Override
						public void onLoadingFailed(String imageUri, View loadingView,
								FailReason failReason) {
						}
						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							if (loadedImage == null || "".equals(loadedImage)) {
								view.setVisibility(View.GONE);
							} else {
								view.setVisibility(View.VISIBLE);
								ImageView imageView = (ImageView) view;
								imageView.setImageBitmap(loadedImage);
							}
						}
						@Override
						public void onLoadingCancelled(String imageUri, View loadingView) {
						}
					});
			tv_photo_title.setText(PublishPhoto.albums.get(i).getName());
			tv_photo_quanxian.setText(PublishPhoto.albums.get(i)
					.getPrivate_name());
			// Count is shown as given by the album object, followed by the photo-count label.
			tv_photo_num.setText(PublishPhoto.albums.get(i).getCount() + "张照片");

			// A tap returns RESULT_OK with "albumid" and "name"; leaving through tv_back or back
			// sets no result, so the caller sees RESULT_CANCELED.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("albumid",
							PublishPhoto.albums.get(index).getAlbumid());
					intent.putExtra("name", PublishPhoto.albums.get(index)
							.getName());
					setResult(RESULT_OK, intent);
					finish();
				}
			});

			ll_PhotoAlbum.addView(view);
		}

	}

}

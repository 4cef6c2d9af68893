/*
 * Renders a picker grid in which positions 0 and 1 post messages 2 and 18 to the Handler, and
 * later positions toggle selection on tap. The selection is kept in two static, index-aligned
 * lists: mSelectedImage holds full photo paths, and mImageItems holds new ImageItems built from
 * those paths. Each toggle posts 102 when a Handler is set. Every bind redraws the selected look
 * from these lists.
 */
package com.zhy.imageloader;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.entity.ImageItem;
import com.dranemex.web.util.DipPx;
import com.zhy.utils.CommonAdapter;
import com.zhy.utils.ViewHolder;

import java.util.LinkedList;
import java.util.List;

public class MyAdapter extends CommonAdapter<ImageItem>
{
	/**
	 * 用户选择的图片，存储为图片的完整路径
	 */
	public static List<String> mSelectedImage = new LinkedList<String>();

	public static List<ImageItem> mImageItems = new LinkedList<ImageItem>();

	public static boolean isDelSelect = false;

	public static boolean canClick = true;

	public static int mScreenHeight;

	public static int botton_Y = 0;

	public static RelativeLayout.LayoutParams params;

	public int imageWith_4 = 0;

	boolean isSeleted = false;
	private Handler handler;

	public MyAdapter(Handler handler,Context context, List<ImageItem> mDatas, int itemLayoutId)
	{
		super(context, mDatas, itemLayoutId);

		// Same four-column square as the other picker grid: screen width minus 10dp in pixels,
		// divided by 4 with integer division.
		imageWith_4 = (ApplicationEx.getInstance().getAppInfo()
				.getDevice().getScreenWidth() - DipPx.dip2px(context, 10)) / 4;
		params = new RelativeLayout.LayoutParams(imageWith_4,imageWith_4);
		this.handler = handler;
	}

	@Override
	public void convert(final ViewHolder helper, final int position)
	{
		
		if(position==0){
			helper.setImageResource(R.id.id_item_select, R.drawable.xj);
			ImageView camera = helper.getView(R.id.id_item_image);
			camera.setImageDrawable(null);
			camera.setColorFilter(null);
			camera.setLayoutParams(params);
			camera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handler.sendEmptyMessage(2);
				}
			});
		}else if(position ==1){
			helper.setImageResource(R.id.id_item_select, R.drawable.xc);
			ImageView camera = helper.getView(R.id.id_item_image);
			camera.setImageDrawable(null);
			camera.setColorFilter(null);
			camera.setLayoutParams(params);
			camera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handler.sendEmptyMessage(18);
				}
			});
		}else{
		if (!isDelSelect)
		{
			helper.setImageResource(R.id.id_item_image, R.drawable.pictures_no);
		}
		// The unselected drawable and cleared tint are the default for every bind; the loop at the
		// end overrides them when the path is selected.
		helper.setImageResource(R.id.id_item_select, R.drawable.picture_unselected);
		helper.setImageByUrl(R.id.id_item_image, getItem(position).getPhotoPath());
		

		final ImageView mImageView = helper.getView(R.id.id_item_image);
		mImageView.setLayoutParams(params);
		final ImageView mSelect = helper.getView(R.id.id_item_select);



		/**
		 * 重置，防止错乱
		 */
		mImageView.setColorFilter(null);

		/**
		 * 设置ImageView的点击事件
		 */
		mImageView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{

				if (canClick)
				{
					// 已经选择过该图片
					for (int i = 0; i < mSelectedImage.size(); i++)
					{
						// Matching is by full path string, so two positions with the same path
						// count as one selection.
						if (mSelectedImage.get(i)
								.equals(getItem(position).getPhotoPath()))
						{
							isSeleted = true;
							break;
						}
					}


					if (isSeleted)
					{
						for (int i = 0; i < mSelectedImage.size(); i++)
						{
							if (mSelectedImage.get(i)
									.equals(getItem(position).getPhotoPath()))
							{

								// Removing the same index from both lists keeps each path aligned
								// with its ImageItem.
								mSelectedImage.remove(i);
								mImageItems.remove(i);
							}
						}
						mSelect.setImageResource(R.drawable.picture_unselected);
						mImageView.setColorFilter(null);
					}
					else
					// 未选择该图片
					{
						// A new ImageItem copying only the path is stored, not the grid's own
						// item.
						mSelectedImage.add(getItem(position).getPhotoPath());
						ImageItem imageItem = new ImageItem();
						imageItem.setPhotoPath(getItem(position).getPhotoPath());
						mImageItems.add(imageItem);
						mSelect.setImageResource(R.drawable.overlay);
						mImageView.setColorFilter(Color.parseColor("#77000000"));
					}
					isSeleted = false;
					if (handler != null)
					{
						handler.sendEmptyMessage(102);
					}
				}

			}
		});

		// Reapplies the overlay drawable and tint for a selected path, because the cell may be
		// recycled from another position.
		for (int i = 0; i < mSelectedImage.size(); i++)
		{
			if (mSelectedImage.get(i).equals((getItem(position).getPhotoPath())))
			{
				mSelect.setImageResource(R.drawable.overlay);
				mImageView.setColorFilter(Color.parseColor("#77000000"));
			}
		}
	}

	}

}

/*
 * Renders a photo-picker grid in which positions 0 and 1 are action tiles that post messages 2 and
 * 101 to the supplied Handler. Every later position shows its item's image, and a tap toggles that
 * image in or out of the selection. The selection lives in static lists shared by all instances
 * and by the hosting activity. mSelectedImage holds the chosen items and numText their grid
 * positions in the same order, so index i in one matches index i in the other. Each toggle posts
 * message 102 so the host can refresh its count, and every bind restores the tint and order number
 * for recycled cells.
 */
package com.zhy.imageloader;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.entity.ImageItem;
import com.dranemex.web.util.DipPx;
import com.zhy.utils.CommonAdapter;
import com.zhy.utils.ViewHolder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BlogAdapter extends CommonAdapter<ImageItem>
{

	/**
	 * 用户选择的图片
	 */
	public static List<ImageItem> mSelectedImage = new LinkedList<ImageItem>();

	public static List<ImageItem> mImageItems = new LinkedList<ImageItem>();

	public static boolean isDelSelect = false;

	public static boolean canClick = true;

	/**
	 * Grid positions of selected items, index-aligned with mSelectedImage; the host clears it on
	 * confirm, cancel and back.
	 */
	public static ArrayList<Integer> numText = new ArrayList<Integer>();

	/**
	 * Static, so each new adapter replaces the square size used by every cell of every instance.
	 */
	public static RelativeLayout.LayoutParams params;

	public int imageWith_4 = 0;

	boolean isSeleted = false;
	private Handler handler;

	public BlogAdapter(Context context, List<ImageItem> mDatas, int itemLayoutId ,Handler handler)
	{
		super(context, mDatas, itemLayoutId);

		this.handler = handler;
		// Integer division into four columns; for example, 10dp is 30 pixels on a 1080-pixel-wide
		// screen of density 3, so each cell is (1080 - 30) / 4 = 262 pixels square.
		imageWith_4 = (ApplicationEx.getInstance().getAppInfo().getDevice().getScreenWidth() - DipPx.dip2px(context,
				10)) / 4;
		params = new RelativeLayout.LayoutParams(imageWith_4, imageWith_4);
	}

	@Override
	public void convert(final ViewHolder helper, final int position)
	{

		if (position == 0) {//加载拍照
			helper.setImageResource(R.id.id_item_sel, R.drawable.xj);
			helper.getView(R.id.id_item_sel).setVisibility(View.VISIBLE);
			helper.getView(R.id.id_item_select).setVisibility(View.INVISIBLE);
			ImageView camera = helper.getView(R.id.id_item_image);
			camera.setImageResource(R.drawable.xj);
			camera.setColorFilter(null);
			camera.setLayoutParams(params);
			camera.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (handler!=null) {
						handler.sendEmptyMessage(2);	
					}
					
				}
			});
		}else if(position ==1){//加载从相册中选择
			helper.setImageResource(R.id.id_item_sel, R.drawable.xc);
			helper.getView(R.id.id_item_sel).setVisibility(View.VISIBLE);
			helper.getView(R.id.id_item_select).setVisibility(View.INVISIBLE);
			ImageView camera = helper.getView(R.id.id_item_image);
			camera.setImageResource(R.drawable.xc);
			camera.setColorFilter(null);
			camera.setLayoutParams(params);
			camera.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{	
					handler.sendEmptyMessage(101);
				}
			});
		} else {
		
		helper.setImageResource(R.id.id_item_sel, R.drawable.xj);
		helper.getView(R.id.id_item_sel).setVisibility(View.INVISIBLE);
		// isDelSelect is set after a deselection and cleared by the host on a fling; while it is
		// set, rebound cells skip the placeholder and go straight to loading the photo.
		if (!isDelSelect)
		{
			helper.setImageResource(R.id.id_item_image, R.drawable.pictures_no);
		}

		helper.getView(R.id.id_item_select).setVisibility(View.INVISIBLE);
		helper.setImageByUrl(R.id.id_item_image, getItem(position).getPhotoPath());

		final ImageView mImageView = helper.getView(R.id.id_item_image);
		mImageView.setLayoutParams(params);
		final TextView mSelect = helper.getView(R.id.id_item_select);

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
						if (mSelectedImage.get(i).getPhotoPath().equals(getItem(position).getPhotoPath()))
						{
							isSeleted = true;
							break;
						}
					}

					if (isSeleted)
					{
						for (int i = 0; i < mSelectedImage.size(); i++)
						{
							if (mSelectedImage.get(i).getPhotoPath().equals(getItem(position).getPhotoPath()))
							{

								// Both lists lose the same index (remove(int) on numText, not
								// remove(Object)), which keeps them aligned; notifyDataSetChanged
								// then renumbers the remaining tiles.
								mSelectedImage.remove(i);
								numText.remove(i);
								isDelSelect = true;
								notifyDataSetChanged();

								mSelect.setVisibility(View.INVISIBLE);
								mImageView.setColorFilter(null);
								break;
							}
						}

					}
					else
					// 未选择该图片
					{

						numText.add(position);
						mSelectedImage.add(getItem(position));

						mSelect.setVisibility(View.VISIBLE);
						mSelect.setText(mSelectedImage.size() + "");

						mImageView.setColorFilter(Color.parseColor("#77000000"));

					}
					isSeleted = false;
					if (handler!=null) {
						handler.sendEmptyMessage(102);	
					}
					
				}

			}
		});

		// Runs on every bind because the tint was cleared above and the cell may be recycled from
		// another position.
		for (int i = 0; i < mSelectedImage.size(); i++)
		{
			if (mSelectedImage.get(i).getPhotoPath().equals(getItem(position).getPhotoPath()))
			{
				mSelect.setVisibility(View.VISIBLE);
				mImageView.setColorFilter(Color.parseColor("#77000000"));
				for (int w = 0; w < numText.size(); w++)
				{
					// The label is the item's index in the selection plus one; selecting positions
					// 5 then 9 gives numText [5, 9] and position 9 shows 2, and after deselecting
					// 5 the lists hold one entry and position 9 redraws as 1.
					if (numText.get(w) == position && i == w)
					{
						mSelect.setText(w + 1 + "");
					}

				}

			}
		}
	}
	
	}

}

/*
 * Binds image items into a grid where positions 0 and 1 are fixed tiles that send handler messages
 * 2 and 18, and every later position shows a photo that can be toggled into a selection. The
 * selection lives in static lists shared with other classes: mSelectedImage holds the chosen
 * items, and numText holds the grid positions they came from at the same indexes. canClick and
 * isDelSelect are static flags that the grid view changes during drags. Each successful toggle
 * sends message 102 to the handler.
 */
package com.zhy.imageloader;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.entity.ImageItem;
import com.dranemex.web.ui.PublishWeibo;
import com.dranemex.web.util.DipPx;
import com.zhy.utils.CommonAdapter;
import com.zhy.utils.ViewHolder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class WeiboMyAdapter extends CommonAdapter<ImageItem>
{
	/**
	 * This class always adds to and removes from mSelectedImage and numText at matching indexes,
	 * so entry i of each describes the same selection.
	 */
	public static List<ImageItem> mSelectedImage = new LinkedList<ImageItem>();
	public static List<ImageItem> mImageItems = new LinkedList<ImageItem>();
	//判断是否执行了删除操作
	public static boolean isDelSelect = false;
	public static boolean canClick = true;
	public static int botton_Y = 0;
	public static int mScreenHeight;
	public static ArrayList<Integer> numText = new ArrayList<Integer>();
	public int imageWith_4 = 0;
	boolean isSeleted = false;
	public static RelativeLayout.LayoutParams params;//控制布局用的参数
	private Handler handler;

	public WeiboMyAdapter(Handler handler,Context context, List<ImageItem> mDatas, int itemLayoutId)
	{
		super(context, mDatas, itemLayoutId);
		this.handler = handler;
		// The tile side is a quarter of the screen width after subtracting dip2px(context, 10).
		// One shared LayoutParams makes every tile square.
		imageWith_4 = (ApplicationEx.getInstance().getAppInfo().getDevice().getScreenWidth()-DipPx.dip2px(context, 10))/4;
		params = new RelativeLayout.LayoutParams(imageWith_4, imageWith_4);
	}

	@Override
	public void convert(ViewHolder helper, final int position)
	{
		if(position == 0){
			helper.getView(R.id.id_item_select).setVisibility(View.INVISIBLE);
			helper.getView(R.id.id_item_sel).setVisibility(View.VISIBLE);
			helper.setImageResource(R.id.id_item_sel, R.drawable.xj);
			ImageView camera=helper.getView(R.id.id_item_image);
			camera.setImageResource(R.drawable.xj);
			camera.setColorFilter(null);
			camera.setLayoutParams(params);
			camera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handler.sendEmptyMessage(2);
				}
			});
		}else if(position == 1){
			helper.getView(R.id.id_item_select).setVisibility(View.INVISIBLE);
			helper.getView(R.id.id_item_sel).setVisibility(View.VISIBLE);
			helper.setImageResource(R.id.id_item_sel, R.drawable.xc);
			ImageView camera=helper.getView(R.id.id_item_image);
			camera.setImageResource(R.drawable.xc);
			camera.setColorFilter(null);
			camera.setLayoutParams(params);
			camera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handler.sendEmptyMessage(18);
				}
			});
		}else{
			helper.getView(R.id.id_item_sel).setVisibility(View.INVISIBLE);
			// While isDelSelect is false the placeholder is drawn first, and setImageByUrl then
			// loads the photo path.
			if(!isDelSelect){
				helper.setImageResource(R.id.id_item_image,R.drawable.pictures_no);
			}
			helper.getView(R.id.id_item_select).setVisibility(View.INVISIBLE);
			helper.setImageByUrl(R.id.id_item_image, getItem(position).getPhotoPath());
			final  ImageView mImageView = helper.getView(R.id.id_item_image);
			mImageView.setLayoutParams(params);
			final TextView mSelect = helper.getView(R.id.id_item_select);
			// Views are recycled, so the tint is cleared here, and the loop at the end reapplies
			// it only for chosen photos.
			mImageView.setColorFilter(null);

			mImageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Taps are ignored while canClick is false, which the grid view sets during a
					// panel drag.
					if(canClick){
						//是否已经选择过该图片
						for(int i = 0;i<mSelectedImage.size();i++){
							if(mSelectedImage.get(i).getPhotoPath().equals(getItem(position).getPhotoPath())){
								isSeleted =true;
								break;
							}
						}
						if(isSeleted){
							for(int i = 0;i<mSelectedImage.size();i++){
								if(mSelectedImage.get(i).getPhotoPath().equals(getItem(position).getPhotoPath())){
									mSelectedImage.remove(i);
									numText.remove(i);
									isDelSelect = true;
									// Removing one entry renumbers the rest, so the whole grid is
									// redrawn. Setting isDelSelect just before keeps the
									// placeholder from being drawn during that redraw.
									notifyDataSetChanged();
									mSelect.setVisibility(View.INVISIBLE);
									mImageView.setColorFilter(null);
									break;
								}
							}
						}else
						{
							// 未选择该图片
							if(PublishWeibo.TakePhotoNum+mSelectedImage.size()>8){
								Toast.makeText(mContext, "图片不能超过9张", Toast.LENGTH_SHORT).show();
								return;
							}
							numText.add(position);
							mSelectedImage.add(getItem(position));
							mSelect.setVisibility(View.VISIBLE);
							mSelect.setText(""+mSelectedImage.size());
							mImageView.setColorFilter(Color.parseColor("#77000000"));
						}
						isSeleted=false;

						if(handler!=null){
							handler.sendEmptyMessage(102);
						}
					}
				}
			});

			for(int i = 0;i<mSelectedImage.size();i++){
				if(mSelectedImage.get(i).getPhotoPath().equals(getItem(position).getPhotoPath()))
				{
					mSelect.setVisibility(View.VISIBLE);
					mImageView.setColorFilter(Color.parseColor("#77000000"));
					for (int j = 0; j < numText.size(); j++) {
						// numText.get(j) is unboxed for the comparison. Requiring i == j picks the
						// entry parallel to the matched item, so the badge shows its 1-based
						// selection order.
						if (numText.get(j) == position && i == j) {
							mSelect.setText((j+1)+"");
						}
					}
				}
			}
		}
	}
}

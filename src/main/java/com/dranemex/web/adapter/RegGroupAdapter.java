/*
 * Backs a registration list of groups to join: one row per AttentionGroup with logo, name,
 * introduction, member count and a join icon. updateData swaps in the loaded list and redraws,
 * and positions map directly to list indexes. Taps on the logo or name call peopleBack, and taps
 * on the icon call joinBack, each with the row position. The icon state comes only from the
 * entry's follow field, so the caller must update that field and refresh to change it.
 */
package com.dranemex.web.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dranemex.web.R;
import com.dranemex.web.model.AttentionGroup;
import com.dranemex.web.view.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 注册，ListView适配器
 * @Title: RegGroupAdapter.java
 * @Package com.dranemex.web.adapter
 */
public class RegGroupAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private RegGroupCallBack callBack;
	/**
	 * Assigned by reference in updateData; starts empty so getCount is 0 before the first load.
	 */
	private List<AttentionGroup> attentionGroups;
	
	public RegGroupAdapter(Context context,RegGroupCallBack callBack) {
		mInflater = LayoutInflater.from(context);
		attentionGroups = new ArrayList<AttentionGroup>();
		this.callBack = callBack;
	}

	/**
	 * @Title: updateData
	 * 
	 * @Description: 把加载得到的数据赋值给当前list
	 */
	public void updateData(List<AttentionGroup> list) {
		// A null load keeps the current rows.
		if (list == null) {
			return;
		}
		attentionGroups = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return attentionGroups.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are always tagged with their holder when inflated, so recycled ones carry one.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listview_item_reggroup,
					null);
			holder = new ViewHolder();
			holder.iv_head = (RoundedImageView) convertView.findViewById(R.id.iv_head);
			holder.tv_name =(TextView)convertView.findViewById(R.id.tv_name);
			holder.tv_people =(TextView)convertView.findViewById(R.id.tv_people);
			holder.tv_post =(TextView)convertView.findViewById(R.id.tv_post);
			holder.iv_join =(ImageView)convertView.findViewById(R.id.iv_join);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final AttentionGroup attentionGroup = attentionGroups.get(position);
		// An empty logo URL loads nothing: a recycled view drops the load it had pending and shows
		// the default picture instead of the previous group's logo.
		if(!TextUtils.isEmpty(attentionGroup.getLogo())){
			ImageLoader.getInstance().displayImage(attentionGroup.getLogo(), holder.iv_head);
		}else{
			ImageLoader.getInstance().cancelDisplayTask(holder.iv_head);
			holder.iv_head.setImageResource(R.drawable.avatar);
		}
		holder.tv_name.setText(attentionGroup.getGroup_name());
		// tv_people carries the introduction and tv_post the member count; for example, 12 becomes
		// "12人加入".
		holder.tv_people.setText(attentionGroup.getIntroduce());
		holder.tv_post.setText(attentionGroup.getMember_num()+"人加入");
		// follow 1 shows the joined icon, and any other value shows the join icon.
		if(attentionGroup.getFollow()==1){
			holder.iv_join.setBackgroundResource(R.drawable.yq_hover);
		}else{
			holder.iv_join.setBackgroundResource(R.drawable.yq);
		}
		
		// Listeners are rebound on every call so recycled views report the current position.
		holder.iv_head.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				callBack.peopleBack(position);
			}
		});
		holder.tv_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				callBack.peopleBack(position);
			}
		});
		holder.iv_join.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				callBack.joinBack(position);
			}
		});

		return convertView;
	}
	
	/**
	 * joinBack is called for the icon, and peopleBack for the logo or name, both with the row
	 * position.
	 */
	public interface RegGroupCallBack{
		//定义数据回调接口
		public void joinBack(int pos);
		public void peopleBack(int pos);
	}
	
	static class ViewHolder {
		RoundedImageView iv_head;
		TextView tv_name;
		TextView tv_people;
		TextView tv_post;
		ImageView iv_join;
	}
}

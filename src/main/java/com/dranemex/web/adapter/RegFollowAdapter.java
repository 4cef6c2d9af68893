/*
 * Backs a registration list of suggested users to follow: one row per AttentionFollow, showing
 * avatar, name, district and specialty, and a follow icon. Data arrives through updateData, and
 * row positions map directly to list indexes because there is no header row. Taps on the avatar or
 * name call peopleBack, and taps on the icon call attentionBack, both with the row position. The
 * icon reflects only the entry's follow field, so a change shows only after that field is updated
 * and the adapter is refreshed.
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
import com.dranemex.web.model.AttentionFollow;
import com.dranemex.web.view.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 注册，ListView适配器
 * @Title: RegFollowAdapter.java
 * @Package com.dranemex.web.adapter
 */
public class RegFollowAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private RegFollowCallBack callBack;
	/**
	 * Assigned by reference in updateData and read on every getView; starts empty.
	 */
	private List<AttentionFollow> attentionFollows;
	
	public RegFollowAdapter(Context context,RegFollowCallBack callBack) {
		mInflater = LayoutInflater.from(context);
		attentionFollows = new ArrayList<AttentionFollow>();
		this.callBack = callBack;
	}

	/**
	 * @Title: updateData
	 * @Description: 把加载得到的数据赋值给当前list
	 */
	public void updateData(List<AttentionFollow> list) {
		// A null load leaves the current rows unchanged.
		if (list == null) {
			return;
		}
		attentionFollows = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return attentionFollows.size();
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
		// Only views inflated here are recycled, and each is tagged with its holder, so getTag
		// returns a holder in the else branch.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listview_item_regfollow,
					null);
			holder = new ViewHolder();
			holder.iv_head = (RoundedImageView) convertView.findViewById(R.id.iv_head);
			holder.tv_name =(TextView)convertView.findViewById(R.id.tv_name);
			holder.tv_content =(TextView)convertView.findViewById(R.id.tv_content);
			holder.iv_attention =(ImageView)convertView.findViewById(R.id.iv_attention);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final AttentionFollow attentionFollow = attentionFollows.get(position);
		String head = attentionFollow.getHeadimg();
		// With an empty head URL nothing is loaded: a recycled view drops the load it had pending
		// and shows the default avatar instead of the previous user's picture.
		if(!TextUtils.isEmpty(head)){
			holder.iv_head.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(head,holder.iv_head);
		}else{
			ImageLoader.getInstance().cancelDisplayTask(holder.iv_head);
			holder.iv_head.setImageResource(R.drawable.avatar);
		}
		
		holder.tv_name.setText(attentionFollow.getUsername());
		// For example, district "A" and specialty "B" produce "[A][B]".
		String content = "["+attentionFollow.getDistrict()+"]"+"["+attentionFollow.getSpecialty()+"]";
		holder.tv_content.setText(content);
		// follow 1 shows the followed icon, and any other value shows the follow icon; both cases
		// are set because views are recycled.
		if(attentionFollow.getFollow()==1){
			holder.iv_attention.setBackgroundResource(R.drawable.gz_hover);
		}else{
			holder.iv_attention.setBackgroundResource(R.drawable.gz);
		}
		
		// Listeners are set again on every bind, so a recycled view reports its current position
		// and not the position it was created for.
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
		holder.iv_attention.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				callBack.attentionBack(position);
			}
		});

		return convertView;
	}
	
	/**
	 * Both methods receive the row position, which equals the list index here.
	 */
	public interface RegFollowCallBack{
		//定义数据回调接口
		public void attentionBack(int pos);
		public void peopleBack(int pos);
	}
	
	static class ViewHolder {
		RoundedImageView iv_head;
		TextView tv_name;
		TextView tv_content;
		ImageView iv_attention;
	}
}

/*
 * Lists specialties for selection, each with an optional group heading above it and a check mark
 * when chosen. The caller supplies the list through updateData and changes the entries; the
 * adapter only reflects each Specialty's group, name and choice state on each bind.
 */
package com.dranemex.web.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranemex.web.R;
import com.dranemex.web.entity.Specialty;

import java.util.ArrayList;
import java.util.List;

/**
 * @Title: 专业适配器
 * 
 * @Package com.dranemex.web.adapter
 * 
 * 
 */
public class SpecialtyAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	private List<Specialty> specialties;
	
	public SpecialtyAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		specialties = new ArrayList<Specialty>();
	}
	
	/**
	 * Keeps the list by reference, so changing isChoice on its entries and then calling this or
	 * notifyDataSetChanged redraws the marks.
	 */
	public void updateData(List<Specialty> specialties) {
		this.specialties = specialties;
	    notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return specialties.size();
	}

	@Override
	public Object getItem(int position) {
		return specialties.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = mInflater.inflate(R.layout.listview_item_specialty, null);
			holder.rl_group = (RelativeLayout) convertView.findViewById(R.id.rl_group);
			holder.tv_group = (TextView) convertView.findViewById(R.id.tv_group);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.iv_choice = (ImageView) convertView.findViewById(R.id.iv_choice);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// 赋值
		Specialty specialty = specialties.get(position);
		// An empty or null group hides the heading, so only rows whose entry carries a group show
		// one; both branches set visibility because views are recycled.
		if("".equals(specialty.getGroup())||specialty.getGroup()==null){
			holder.rl_group.setVisibility(View.GONE);
		} else {
			holder.rl_group.setVisibility(View.VISIBLE);
			holder.tv_group.setText(specialty.getGroup());
		}
		holder.tv_name.setText(specialty.getName());
		// Both states are set so a recycled row never keeps the previous row's check mark.
		if(specialty.isChoice()){
			holder.iv_choice.setVisibility(View.VISIBLE);
		}else{
			holder.iv_choice.setVisibility(View.GONE);
		}

		return convertView;
	}


	static class Holder {
		RelativeLayout rl_group;
		TextView tv_group;
		TextView tv_name;
		ImageView iv_choice;
	}

}

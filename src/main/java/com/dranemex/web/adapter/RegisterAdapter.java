/*
 * The pick list of the registration popups (province, city, ...): one row per map, showing its
 * "value". A tap on a row hands the map's "key" and "value" to the callback, which sets the text.
 */
package com.dranemex.web.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dranemex.web.R;
import com.dranemex.web.interfaces.RegistCallBack;

import java.util.List;
import java.util.Map;

public class RegisterAdapter extends BaseAdapter {
	private List<Map<String, String>> data;
	private Context context;
	private RegistCallBack callBack;

	/** textView is the field the choice is for; the callback writes it, not this adapter. */
	public RegisterAdapter(List<Map<String, String>> data, Context context, TextView textView,
			RegistCallBack callBack) {
		this.data = data;
		this.context = context;
		this.callBack = callBack;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.regist_item, parent, false);
		}
		final Map<String, String> map = data.get(position);
		((TextView) convertView.findViewById(R.id.text)).setText(map.get("value"));
		// The lists get no OnItemClickListener, so each row handles its own tap.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callBack.doOwn(map.get("key"), map.get("value"));
			}
		});
		return convertView;
	}
}

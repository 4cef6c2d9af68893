/*
 * Backs a list shown during registration that mixes suggested accounts from the server with
 * contacts read from the phone, below a fixed header row. Callers fill it through updateData,
 * and getView maps row p to list entry p-1 because row 0 is always the header. Entries with no
 * mobile contact show avatar, name, district and specialty with a follow icon; tapping the icon
 * flips the entry's flag locally and reports the index to RegContactCallBack. Entries backed by a
 * phone contact show its picture and name, and tapping the icon opens the SMS composer with an
 * invitation text.
 */
package com.dranemex.web.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dranemex.web.R;
import com.dranemex.web.entity.AttentionContact;
import com.dranemex.web.view.LinearLayoutHeadView;
import com.dranemex.web.view.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 注册，ListView适配器
 * @Title: RegContactAdapter.java
 * @Package com.dranemex.web.adapter
 */
public class RegContactAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private RegContactCallBack callBack;
	/**
	 * Replaced wholesale by updateData rather than merged; starts empty so nothing is shown
	 * before the first load.
	 */
	private List<AttentionContact> attentionContacts;
	/**
	 * Used for the SMS intent, the string resource and the number picker dialog, so it must be a
	 * context that can start activities and show dialogs.
	 */
	private Context context;

	public RegContactAdapter(Context context, RegContactCallBack callBack) {
		mInflater = LayoutInflater.from(context);
		attentionContacts = new ArrayList<AttentionContact>();
		this.callBack = callBack;
		this.context = context;
	}

	/**
	 * @Title: updateData
	 * 
	 * @Description: 把加载得到的数据赋值给当前list
	 */
	public void updateData(List<AttentionContact> list) {
		// A null load leaves the current list and the displayed rows untouched.
		if (list == null) {
			return;
		}
		// The caller's list object is kept by reference, so follow-flag flips made in getView
		// change the caller's entries too.
		attentionContacts = list;
		notifyDataSetChanged();
	}


	@Override
	public int getCount() {
		// Adds one row for the fixed header, so 3 entries give 4 rows.
		return attentionContacts.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position as an Integer, not the entry.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Row 0 is the fixed header and uses no list entry, which is why every other branch reads
		// index position - 1; for example, row 3 shows attentionContacts.get(2).
		if (position == 0) {
			convertView = mInflater.inflate(
					R.layout.listview_item_regcontact_head, null);
			TextView tv_yes_contact = (TextView) convertView
					.findViewById(R.id.tv_yes_contact);
			tv_yes_contact.setText("加入已加入筑龙网的联系人");
		} else if("邀请手机联系人加入筑龙网".equals(attentionContacts.get(position-1).getUsername())){
			convertView = mInflater.inflate(
					R.layout.listview_item_regcontact_head, null);
			TextView tv_yes_contact = (TextView) convertView
					.findViewById(R.id.tv_yes_contact);
			tv_yes_contact.setText("邀请手机联系人加入筑龙网");
		}else {
			// 区分是服务器获取联系人，还是手机获取用户
			final AttentionContact attentionContact = attentionContacts
					.get(position - 1);
			// A null mobile contact marks an account that came from the server; otherwise the
			// entry wraps a phone contact.
			if (attentionContact.getMobileContact() == null) {
				// This branch always inflates a fresh row and never tags it with its holder.
				convertView = mInflater.inflate(R.layout.listview_item_regfollow, null);
				ViewHolder holder = new ViewHolder();
				holder.iv_head = (RoundedImageView) convertView
						.findViewById(R.id.iv_head);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.tv_content = (TextView) convertView
						.findViewById(R.id.tv_content);
				holder.iv_attention = (ImageView) convertView
						.findViewById(R.id.iv_attention);
				
				// 赋值
				String head = attentionContact.getAvatar();
				// With no avatar URL nothing is loaded and the image view keeps what it already
				// shows.
				if(!TextUtils.isEmpty(head)){
					holder.iv_head.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(head,holder.iv_head);
				}
				holder.tv_name.setText(attentionContact.getUsername());
				// For example, district "A" and specialty "B" give "[A][B]"; a null field prints
				// as "null" through string concatenation.
				String content = "["+attentionContact.getDistrict()+"]"+"["+attentionContact.getSpecialty()+"]";
				holder.tv_content.setText(content);
				holder.iv_attention.setBackgroundResource(R.drawable.yq);
				
				// Is_frind 1 selects the followed icon, and any other value selects the follow
				// icon; this replaces the background set just above.
				if(attentionContact.getIs_frind()==1){
					holder.iv_attention.setBackgroundResource(R.drawable.gz_hover);
				}else{
					holder.iv_attention.setBackgroundResource(R.drawable.gz);
				}
				
				holder.iv_head.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The callback receives the list index with the header offset already
						// removed, not the row position.
						callBack.peopleBack(position-1);
					}
				});
				holder.tv_name.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						callBack.peopleBack(position-1);
					}
				});
				holder.iv_attention.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Flips 0 to 1 and any other value to 0, then redraws so the new icon
						// shows before the callback is told.
						if(attentionContacts.get(position - 1).getIs_frind()==0){
							attentionContacts.get(position - 1).setIs_frind(1);
						}else{
							attentionContacts.get(position - 1).setIs_frind(0);
						}
						notifyDataSetChanged();
						callBack.attentionBack(position-1);
					}
				});
			} else {
				// 手机获取联系人
				ViewHolder holder;
				// A null view or a LinearLayoutHeadView is never reused for a phone contact, so a
				// fresh regcontact row is inflated and tagged with its holder.
				if (convertView == null
						|| convertView instanceof LinearLayoutHeadView) {
					convertView = mInflater.inflate(
							R.layout.listview_item_regcontact, null);
					holder = new ViewHolder();
					holder.iv_head = (RoundedImageView) convertView
							.findViewById(R.id.iv_head);
					holder.tv_name = (TextView) convertView
							.findViewById(R.id.tv_name);
					holder.iv_attention = (ImageView) convertView
							.findViewById(R.id.iv_attention);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
					// Rows from the server-account branch carry no tag, so a null holder also
					// forces a fresh inflate.
					if (holder == null) {
						convertView = mInflater.inflate(
								R.layout.listview_item_regcontact, null);
						holder = new ViewHolder();
						holder.iv_head = (RoundedImageView) convertView
								.findViewById(R.id.iv_head);
						holder.tv_name = (TextView) convertView
								.findViewById(R.id.tv_name);
						holder.iv_attention = (ImageView) convertView
								.findViewById(R.id.iv_attention);
						convertView.setTag(holder);
					}

				}

				// 赋值
				Bitmap head = attentionContacts.get(position - 1)
						.getMobileContact().getHeadImag();
				if (head != null) {
					holder.iv_head.setImageBitmap(head);
				} else {
					// Falls back to the default avatar so a recycled row never keeps the previous
					// contact's picture.
					holder.iv_head.setImageResource(R.drawable.contact_avatar);
				}
				holder.tv_name.setText(attentionContacts.get(position - 1)
						.getMobileContact().getName());
				holder.iv_attention.setBackgroundResource(R.drawable.yq);

				// Captured per row so the click handler uses this contact's numbers.
				final ArrayList<String> phones = attentionContacts.get(position - 1).getMobileContact().getTelphone();
				holder.iv_attention.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						final String textString = context.getResources().getString(R.string.sms_text);
						// Several numbers open a picker dialog and the chosen one gets the SMS;
						// exactly one number is used directly; an empty list makes the tap do
						// nothing.
						if (phones.size() > 1) {
							final String[] phoneNums = new String[phones.size()];
							for (int i = 0; i < phones.size(); i++) {
								phoneNums[i] = phones.get(i);
							}
							AlertDialog.Builder builder = new AlertDialog.Builder(
									context);
							builder.setTitle("选择一个号码");
							builder.setItems(phoneNums, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String phone = phoneNums[which];
									sendSms(phone, textString);
								}
							});
							builder.show();
						} else if (phones.size() == 1) {
							sendSms(phones.get(0), textString);
						}
					}
				});
			}
		}
		return convertView;
	}

	/**
	 * Opens the messaging composer with the number and body prefilled through the address and
	 * sms_body extras and the mms-sms type; the user still sends the message.
	 */
	public void sendSms(String phoneNum, String text) {
		Intent mIntent = new Intent(Intent.ACTION_VIEW);
		mIntent.putExtra("address", phoneNum);
		mIntent.putExtra("sms_body", text);
		mIntent.setType("vnd.android-dir/mms-sms");
		context.startActivity(mIntent);
	}

	/**
	 * Both methods receive list indexes with the header offset removed; attentionBack fires after
	 * the local follow flag has already been flipped and redrawn.
	 */
	public interface RegContactCallBack {
		// 定义数据回调接口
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

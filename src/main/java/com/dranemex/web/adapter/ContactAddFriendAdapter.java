/*
 * Backs the add-friend list, which holds a fixed header row followed by one row per
 * AttentionContact. List position p maps to attentionContacts index p-1. An entry whose username
 * is "可邀请" acts as a second header, and the entries after it are meant as phone contacts. A
 * contact without a mobile contact is a site user with a follow toggle. Tapping that toggle posts
 * to the "follow" API, and on success flips is_frind and redraws. A contact with a mobile contact
 * gets an invite button that opens the SMS composer. Taps are also reported to the host through
 * ContactAddFriendCallBack.
 */
package com.dranemex.web.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.constant.PostUrl;
import com.dranemex.web.entity.AttentionContact;
import com.dranemex.web.manager.HttpTaskManager;
import com.dranemex.web.net.Parameters;
import com.dranemex.web.net.RequestType;
import com.dranemex.web.net.ResponseListener;
import com.dranemex.web.util.ActivityUtils;
import com.dranemex.web.view.LinearLayoutHeadView;
import com.dranemex.web.view.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ContactAddFriendAdapter extends BaseAdapter {

	/**
	 * Replaced as a whole by updateData. The adapter then holds the caller's list object itself.
	 */
	private List<AttentionContact> attentionContacts = new ArrayList<AttentionContact>();
	private LayoutInflater mInflater;
	private ContactAddFriendCallBack callBack;
	private Dialog lDialog;
	private Context context;

	public ContactAddFriendAdapter(Context context, ContactAddFriendCallBack callBack) {
		mInflater = LayoutInflater.from(context);
		this.callBack = callBack;
		this.context = context;
	}

	/**
	 * Swaps in the given list. A null argument keeps the current data and triggers no redraw.
	 */
	public void updateData(List<AttentionContact> list) {
		if (list != null) {
			attentionContacts = list;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		// Adds one row for the fixed header. For example, 3 contacts give 4 rows, and row 2 shows
		// attentionContacts.get(1).
		return attentionContacts.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position number, not the contact.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The header row is inflated fresh on every call and ignores convertView.
		if (position == 0) {
			convertView = mInflater.inflate(R.layout.listview_item_addfriend_head, null);
			RelativeLayout rl_yes_contact = (RelativeLayout) convertView.findViewById(R.id.rl_yes_contact);
			TextView tv_yes_contact = (TextView) convertView.findViewById(R.id.tv_yes_contact);
			tv_yes_contact.getPaint().setFakeBoldText(true);
			tv_yes_contact.setText("待关注");
			// When the first entry is already the "可邀请" marker, no follow candidates exist, so the
			// "待关注" header is hidden.
			if (attentionContacts.size() != 0 && "可邀请".equals(attentionContacts.get(0).getUsername())) {
				rl_yes_contact.setVisibility(View.GONE);
			}
		} else {
			// Marker entry: it reuses the header layout with the title changed instead of showing
			// a contact row.
			if ("可邀请".equals(attentionContacts.get(position - 1).getUsername())) {
				convertView = mInflater.inflate(R.layout.listview_item_addfriend_head, null);
				TextView tv_yes_contact = (TextView) convertView.findViewById(R.id.tv_yes_contact);
				tv_yes_contact.getPaint().setFakeBoldText(true);
				tv_yes_contact.setText("可邀请");
			} else {
				AttentionContact attentionContact = attentionContacts.get(position - 1);
				// Site-user row. It is inflated every time and never tagged, so such views are
				// never reused.
				if (attentionContact.getMobileContact() == null) {
					convertView = mInflater.inflate(R.layout.listview_item_addfriend_follow, null);
					ViewHolder viewHolder = new ViewHolder();
					viewHolder.iv_head = (RoundedImageView) convertView.findViewById(R.id.iv_head);
					viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
					viewHolder.iv_attention = (ImageView) convertView.findViewById(R.id.iv_attention);
					String head = attentionContact.getAvatar();
					if (!TextUtils.isEmpty(head)) {
						viewHolder.iv_head.setVisibility(View.VISIBLE);
						ImageLoader.getInstance().displayImage(head, viewHolder.iv_head);
					}
					// For example, name "abc" and username "x1" give "abc(x1)". fstart is then 3,
					// so the grey span covers "(x1)" from index 3 to 7.
					String nameDesc = attentionContact.getName() + "(" + attentionContact.getUsername() + ")";
					SpannableStringBuilder style = new SpannableStringBuilder(nameDesc);
					int fstart = nameDesc.indexOf("(" + attentionContact.getUsername() + ")");
					// EXCLUSIVE_INCLUSIVE means text later inserted at the end also turns grey.
					style.setSpan(new ForegroundColorSpan(Color.LTGRAY), fstart, nameDesc.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					viewHolder.tv_name.setText(style);
					viewHolder.iv_attention.setBackgroundResource(R.drawable.yq_red);
					// An is_frind value of 1 shows the already-following icon, and any other value
					// shows the follow icon.
					if (attentionContact.getIs_frind() == 1) {
						viewHolder.iv_attention.setBackgroundResource(R.drawable.gz_red);
					} else {
						viewHolder.iv_attention.setBackgroundResource(R.drawable.gz);
					}
					// Head and name taps both report the contact index, position minus 1, so the
					// host can open its details.
					viewHolder.iv_head.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							callBack.peopleBack(position - 1);
						}
					});
					viewHolder.tv_name.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							callBack.peopleBack(position - 1);
						}
					});
					viewHolder.iv_attention.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// A current value of 0 sends type "1" to follow, and anything else
							// sends "0" to unfollow. The raw position is passed because follow()
							// subtracts the header row itself.
							if (attentionContacts.get(position - 1).getIs_frind() == 0) {
								follow(attentionContacts.get(position - 1).getUid(), "1", position);
							} else {
								follow(attentionContacts.get(position - 1).getUid(), "0", position);
							}
							// Called as soon as the tap happens, before the server has answered.
							callBack.attentionBack(position - 1);
						}
					});
				} else {
					ViewHolder holder;
					// Reuses a recycled view only if it carries a ViewHolder tag. Only this branch
					// sets tags, so header and site-user views are always replaced with a fresh
					// phone-contact layout.
					if (convertView == null || convertView instanceof LinearLayoutHeadView) {
						convertView = mInflater.inflate(R.layout.listview_item_regcontact, null);
						holder = new ViewHolder();
						holder.iv_head = (RoundedImageView) convertView.findViewById(R.id.iv_head);
						holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
						holder.iv_attention = (ImageView) convertView.findViewById(R.id.iv_attention);
						convertView.setTag(holder);

					} else {
						holder = (ViewHolder) convertView.getTag();
						if (holder == null) {
							convertView = mInflater.inflate(R.layout.listview_item_regcontact, null);
							holder = new ViewHolder();
							holder.iv_head = (RoundedImageView) convertView.findViewById(R.id.iv_head);
							holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
							holder.iv_attention = (ImageView) convertView.findViewById(R.id.iv_attention);
							convertView.setTag(holder);
						}
					}
					// Uses the contact photo when one exists, and otherwise the default avatar.
					Bitmap head = attentionContacts.get(position - 1).getMobileContact().getHeadImag();
					if (head != null) {
						holder.iv_head.setImageBitmap(head);
					} else {
						holder.iv_head.setImageResource(R.drawable.contact_avatar);
					}
					holder.tv_name.setText(attentionContacts.get(position - 1).getMobileContact().getName());
					holder.iv_attention.setBackgroundResource(R.drawable.yq_red);
					// Captured as final so the click listener reads this row's numbers even after
					// the row is rebound.
					final ArrayList<String> phones = attentionContacts.get(position - 1).getMobileContact().getTelphone();
					holder.iv_attention.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							final String textString = context.getResources().getString(R.string.sms_text);
							// Several numbers open a picker dialog, one number goes straight to
							// SMS, and an empty list leaves the tap with no effect.
							if (phones.size() > 1) {
								final String phoneNums[] = new String[phones.size()]; // 存放联系人电话的数组
								for (int i = 0; i < phones.size(); i++) {
									phoneNums[i] = phones.get(i);
								}
								// 创建并显示号码列表对话框
								Builder builder = new AlertDialog.Builder(context);
								builder.setTitle("选择一个号码");

								// 为对话框设置内容
								builder.setItems(phoneNums, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String phone = phoneNums[which];
										sendSms(phone, textString);
									}
								});
								builder.show(); // 显示对话框
							} else if (phones.size() == 1) {
								sendSms(phones.get(0), textString);
							}
						}
					});
				}
			}
		}
		return convertView;
	}

	/**
	 * Opens the system SMS composer with the number and text already filled in. The user still
	 * sends the message.
	 */
	public void sendSms(String phoneNum, String text) {
		Intent mIntent = new Intent(Intent.ACTION_VIEW);
		mIntent.putExtra("address", phoneNum);
		mIntent.putExtra("sms_body", text);
		mIntent.setType("vnd.android-dir/mms-sms");
		context.startActivity(mIntent);

	}

	/**
	 * Posts the logged-in user's uid, the target fuid and the type. This requires login info to be
	 * present, or getUid() has no object to call on. The progress dialog cast requires that
	 * context is an Activity.
	 */
	private void follow(String fuid, final String type, final int position) {
		Parameters parameters = new Parameters();
		parameters.add("uid", ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid());
		parameters.add("fuid", fuid);
		parameters.add("type", type);
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onStart() {
				lDialog = ActivityUtils.alertProgress((Activity) context);
			}

			@Override
			public void onException(Exception e) {
				if (lDialog != null && lDialog.isShowing()) {
					lDialog.dismiss();
				}
				if (type.equals("0")) {
					showToast("取消关注失败");
				} else {
					showToast("关注失败");
				}
			}

			@Override
			public void onComplete(String response) {
				if (lDialog != null && lDialog.isShowing()) {
					lDialog.dismiss();
				}
				try {
					// A success result needs an errNo of "0". The stored flag is then updated at
					// index position-1, and the redraw switches the icon. If the response cannot
					// be parsed, the exception is only printed, after the dialog has already been
					// dismissed.
					JSONObject jsonObject = new JSONObject(response);
					String errNo = jsonObject.getString("errNo");
					if ("0".equals(errNo)) {
						if (type.equals("0")) {
							attentionContacts.get(position - 1).setIs_frind(0);
							showToast("取消关注成功");
						} else {
							attentionContacts.get(position - 1).setIs_frind(1);
							showToast("关注成功");
						}
						notifyDataSetChanged();
					} else {
						if (type.equals("0")) {
							showToast("取消关注失败");
						} else {
							showToast("关注失败");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		HttpTaskManager.getInstance().httpPost(context, PostUrl.T_API, "follow", context.getString(R.string.appid), parameters, RequestType.SINGER, listener);
	}

	/**
	 * Each call creates and shows a new short Toast with the given text.
	 */
	private void showToast(String content) {
		Toast toast = null;
		if (toast == null) {
			toast = Toast.makeText(context, content, Toast.LENGTH_SHORT);
		} else {
			toast.setText(content);
		}
		toast.show(); // 让Toast显示出来
	}

	/**
	 * Attached as the view tag only for phone-contact rows, which is how getView recognises a
	 * reusable view.
	 */
	static class ViewHolder { //自定义控件集合
		ImageView iv_attention;
		RoundedImageView iv_head;
		TextView tv_name;
	}

	/**
	 * Both methods receive an index into the contact list, which is the list position minus the
	 * header row.
	 */
	public interface ContactAddFriendCallBack {
		/* 关注 */
		public void attentionBack(int position);

		/* 详情 */
		public void peopleBack(int position);
	}
}

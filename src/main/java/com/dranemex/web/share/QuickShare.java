/*
 * Builds a share popup: a white three-column grid of six platform icons, with a Cancel button
 * beneath, sized to the screen width. Callers construct it, set the per-platform click listeners,
 * then call init, which decodes the icons, pairs each with its listener in a ShareItem and builds
 * the layout. initAdapter copies the listener references into the items at that moment, so setters
 * called after init do not change the grid shown. ShareAdapter reads the items array to fill each
 * cell.
 */
package com.dranemex.web.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.util.DipPx;

/** 
 * @Description: 分享
 */
public class QuickShare extends PopupWindow {
	Activity activity;
	/**
	 * Screen size in pixels, read in init; the layout gets a third of the height and each grid
	 * column a third of the width.
	 */
	int height;
	int width;
	private LayoutInflater	inflater;
	private LinearLayout	layout;
	
	public QuickShare(Activity activity) {
		super(activity);
		this.activity = activity;
	}
	
	public void init(){
		inflater = LayoutInflater.from(activity);
		
		Display display =activity.getWindowManager().getDefaultDisplay();
		height = display.getHeight();
		width = display.getWidth();
		layout = new LinearLayout(activity);
		// The layout params ask for a third of the screen height, but initAdapter sets the popup's
		// own height to WRAP_CONTENT.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height/3);
		layout.setLayoutParams(params);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.TRANSPARENT);
		
		// initAdapter uses the inflater, width and layout set above, so it must run after them.
		initAdapter();
	}

	private void initAdapter()
	{
		// Array order sets grid order: the first row is QQ, QZone, Tencent Weibo; the second is
		// Sina Weibo, WeChat, WeChat Moments.
		items = new ShareItem[6];
		ShareItem QQ = new ShareItem();
		QQ.icon = BitmapFactory.decodeResource(activity.getResources(),
				R.drawable.logo_qq);
		QQ.text = "QQ好友";
		// Copies whatever listener the field holds now; if the field is null, this icon has no
		// click action.
		QQ.listener = QQClick;
		items[0] = QQ;

		ShareItem QZone = new ShareItem();
		QZone.icon = BitmapFactory.decodeResource(activity.getResources(),
				R.drawable.logo_qzone);
		QZone.text = "QQ空间";
		QZone.listener = QZoneClick;
		items[1] = QZone;

		ShareItem Tencent = new ShareItem();
		Tencent.icon = BitmapFactory.decodeResource(activity.getResources(),
				R.drawable.logo_tencentweibo);
		Tencent.text = "腾讯微博";
		Tencent.listener = TencentClick;
		items[2] = Tencent;

		ShareItem Sina = new ShareItem();
		Sina.icon = BitmapFactory.decodeResource(activity.getResources(),
				R.drawable.logo_sinaweibo);
		Sina.text = "新浪微博";
		Sina.listener = SinaClick;
		items[3] = Sina;

		ShareItem WeChat = new ShareItem();
		WeChat.icon = BitmapFactory.decodeResource(activity.getResources(),
				R.drawable.logo_wechat);
		WeChat.text = "微信";
		WeChat.listener = WeChatClick;
		items[4] = WeChat;

		ShareItem WeChatMoment = new ShareItem();
		WeChatMoment.icon = BitmapFactory.decodeResource(activity.getResources(),
				R.drawable.logo_wechatmoments);
		WeChatMoment.text = "微信朋友圈";
		WeChatMoment.listener = WeChatMomentClick;
		items[5] = WeChatMoment;
		adapter = new ShareAdapter();
		
		// One params object with 5 dp margins on every side is shared by the grid and the Cancel
		// button.
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayoutParams.leftMargin = DipPx.dip2px(
				ApplicationEx.getInstance(), 5);
		linearLayoutParams.rightMargin = DipPx.dip2px(
				ApplicationEx.getInstance(), 5);
		linearLayoutParams.topMargin = DipPx.dip2px(
				ApplicationEx.getInstance(), 5);
		linearLayoutParams.bottomMargin = DipPx.dip2px(
				ApplicationEx.getInstance(), 5);
		GridView gridView = new GridView(activity);
		gridView.setLayoutParams(linearLayoutParams);
		gridView.setBackgroundColor(Color.WHITE);
		// Three columns of width/3 (360 px each on a 1080 px screen) put the six items in two
		// rows.
		gridView.setNumColumns(3);
		gridView.setColumnWidth(width/3);
		gridView.setAdapter(adapter);
		layout.addView(gridView);

		Button button = new Button(activity);
		button.setLayoutParams(linearLayoutParams);
		button.setText("取消");
		button.setGravity(Gravity.CENTER);
		button.setTextColor(Color.rgb(119, 119, 119));
		button.setTextSize(16);
		button.setBackgroundResource(R.drawable.corner_white);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Cancel only dismisses the popup; no share listener is called.
				dismiss();
			}
		});
		layout.addView(button);
		// Content and width are set only here, so init must run before the popup is shown.
		setContentView(layout);
		setWidth(width);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public View.OnClickListener getQQClick()
	{
		return QQClick;
	}

	public View.OnClickListener getTencentClick()
	{
		return TencentClick;
	}

	public View.OnClickListener getSinaClick()
	{
		return SinaClick;
	}

	public View.OnClickListener getWeChatClick()
	{
		return WeChatClick;
	}

	public View.OnClickListener getWeChatMomentClick()
	{
		return WeChatMomentClick;
	}

	/**
	 * The setters replace only the field, so they must be called before init for the new listener
	 * to reach a grid item.
	 */
	public void setQQClick(View.OnClickListener qQClick)
	{
		QQClick = qQClick;
	}

	public void setTencentClick(View.OnClickListener tencentClick)
	{
		TencentClick = tencentClick;
	}

	public void setSinaClick(View.OnClickListener sinaClick)
	{
		SinaClick = sinaClick;
	}

	public void setWeChatClick(View.OnClickListener weChatClick)
	{
		WeChatClick = weChatClick;
	}

	public void setWeChatMomentClick(
			View.OnClickListener weChatMomentClick)
	{
		WeChatMomentClick = weChatMomentClick;
	}

	public View.OnClickListener getQZoneClick()
	{
		return QZoneClick;
	}

	public void setQZoneClick(View.OnClickListener qZoneClick)
	{
		QZoneClick = qZoneClick;
	}

	// 分享菜单列表事件
	private View.OnClickListener QQClick;
	private View.OnClickListener QZoneClick;
	private View.OnClickListener TencentClick;
	private View.OnClickListener SinaClick;
	private View.OnClickListener WeChatClick;
	private View.OnClickListener WeChatMomentClick;

	ShareItem[] items;
	ShareAdapter adapter;

	class ShareAdapter extends BaseAdapter
	{
		public int getCount()
		{
			// items is filled by initAdapter, so the adapter only works after init; the count is
			// then always 6.
			return items.length;
		}

		public Object getItem(int position)
		{
			return items[position];
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			Holder holder = null;

			// Recycled cells reuse the Holder kept in their tag, which avoids repeated
			// findViewById calls; new cells are inflated from share_item.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.share_item, null);
				ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
				TextView text = (TextView) convertView.findViewById(R.id.text);
				holder = new Holder();
				holder.icon = icon;
				holder.text = text;

				convertView.setTag(holder);
			}
			else
			{
				holder = (Holder) convertView.getTag();
			}

			ShareItem item = items[position];
			holder.icon.setImageBitmap(item.icon);
			holder.text.setText(item.text);
			// The listener goes on the icon only, so tapping the label does nothing. Every bind
			// sets it again, so a recycled cell never keeps the previous position's listener.
			holder.icon.setOnClickListener(item.listener);
			return convertView;
		}

		class Holder
		{
			ImageView icon;
			TextView text;
		}
	}

	/**
	 * Data for one grid cell: bitmap, label, and the click listener copied at init.
	 */
	class ShareItem
	{
		Bitmap icon;
		String text;
		View.OnClickListener listener;
	}

}

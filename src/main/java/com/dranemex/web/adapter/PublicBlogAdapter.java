/*
 * Backs a blog editor list in which row 0 is a header with a title box and kind and zy labels, and
 * each later row shows one BlogInfo from blogInfos as an editable text box, with an image above it
 * from the second entry on. The adapter keeps the title text and the label strings in fields so
 * they survive each rebuild of the header. It reports user actions through two callback
 * interfaces: TitleClickBack for the header, and BlogEditTextClickBack for body rows, which get
 * the list index position - 1. The static isTitle flag records whether the title or a body box
 * last had focus, so a rebuild can return focus to the title.
 */
package com.dranemex.web.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.dranemex.web.R;
import com.dranemex.web.entity.BlogInfo;
import com.dranemex.web.entity.Expressions;
import com.dranemex.web.view.ScaleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 发表文章——适配器
 */
public class PublicBlogAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater;
	private DisplayImageOptions mOptions;
	/**
	 * Set by the delete button so that the next focus loss of a body box skips disClickBack once,
	 * then cleared.
	 */
	private boolean isDel=false;

	private BlogEditTextClickBack onBack;
	private TitleClickBack titleBack;
	// 博客额外信息
	private EditText title;
	/**
	 * Keeps the title text across re-inflation of the header; it is updated on every text change
	 * and on focus changes.
	 */
	private String titleString = "";
	private TextView kind, zy;
	private String kindString;
	private String zyString;
	private List<BlogInfo> blogInfos;//博客内容数据——文本与图片
	private int flag;
	/**
	 * Static, so its value is shared by all instances and outlives any one adapter.
	 */
	public static boolean isTitle=true;//标题框是否为当前焦点
	
	/**
	 * @param mContext 上下文
	 * @param flag 为1时标题限30字并隐藏专业，否则限22字
	 */
	public PublicBlogAdapter(Context mContext,int flag, BlogEditTextClickBack onBack,TitleClickBack titleBack) {
		this.context = mContext;
		this.flag=flag;
		mInflater = LayoutInflater.from(mContext);
		blogInfos = new ArrayList<BlogInfo>();
		this.onBack = onBack;
		this.titleBack=titleBack;
		//解析图片所用的配置
		mOptions=new DisplayImageOptions.Builder()
		.cacheInMemory()
		.cacheOnDisc()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.build();
	}
	
	//更新类型
	public void updateKind(String kindString) {
		this.kindString = kindString;
		notifyDataSetChanged();
	}
	
	//更新专业
	public void updateZy(String zyString) {
		this.zyString = zyString;
		notifyDataSetChanged();
	}
	//数据更新
	public void updateData(List<BlogInfo> blogInfos) {
		// The list is kept by reference, so the caller's later edits show on the next refresh.
		this.blogInfos = blogInfos;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// One extra row for the header; an empty list still gives a count of 1, showing only the
		// header.
		return blogInfos.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// The header has no BlogInfo, so its item is the boxed position 0.
		if (position == 0)
			return position;
		return blogInfos.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The header is always inflated anew, ignoring convertView, so title, kind and zy always
		// point at the newest header views, and their listeners are attached to those views on
		// every bind.
		if (position == 0) {
			convertView = mInflater.inflate(R.layout.activity_publish_blog_title, null);
			title = (EditText) convertView.findViewById(R.id.et_blog_title);
			kind = (TextView) convertView.findViewById(R.id.tv_blog_kind);
			zy = (TextView) convertView.findViewById(R.id.tv_blog_zy);
			View line=convertView.findViewById(R.id.line);
			// flag 1 allows 30 characters and hides the zy label and its divider line; any other
			// value allows 22.
			if (flag == 1) {
				title.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });//文章标题长度限制格式
				zy.setVisibility(View.GONE);//不显示专业
				line.setVisibility(View.GONE);//不显示横轴
			}else {	
				title.setFilters(new InputFilter[] { new InputFilter.LengthFilter(22) });
			}
			//添加用户填充的信息
			title.setText(titleString);
			// Until updateKind or updateZy is called, the label keeps the layout's own text and
			// color.
			if (kindString != null) {
				kind.setText(kindString);
				kind.setTextColor(Color.parseColor("#444444"));
			}
			if (zyString != null) {
				zy.setText(zyString);
				zy.setTextColor(Color.parseColor("#444444"));
			}
			//信息监听填充
			kind.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					titleBack.clickBack(0);
				}
			});
			zy.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					titleBack.clickBack(1);
				}
			});
			title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						titleBack.titleClickBack();//获取焦点时回调
						isTitle=true;
					}else {
						titleString=title.getText().toString();
					}
				}
			});
			//标题框原先有焦点时重新获得焦点
			if (isTitle) {
				title.requestFocus();
			}
			title.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					titleString=s.toString();
					// An empty box uses the mid size so the hint fits, and any text switches it to
					// project_detail_title.
					if (s.length()==0) {//当文字大小为0时，设置提示文字大小
						title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.mid));
					}else {
						title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.project_detail_title));
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			// setText ran before the watcher was added, so restored text would otherwise keep the
			// default size.
			if (title.length()!=0) {
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimensionPixelSize(R.dimen.project_detail_title));
			}
			// Hands the freshly inflated title and kind views to the host on every bind.
			titleBack.titleView(title,kind);//数据传回
		} else {
			ViewHolder holder;
			// Header views are never tagged, so a recycled header comes in with a null tag and is
			// inflated anew as a body row instead of being cast.
			if (convertView == null||convertView.getTag()==null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.listview_item_public_blog, null);
				holder.rl_image = (RelativeLayout) convertView.findViewById(R.id.rl_image);//图片及删除
				holder.image = (ScaleImageView) convertView.findViewById(R.id.image);//图片
				holder.ib_del = (ImageButton) convertView.findViewById(R.id.ib_del);//删除按钮
				holder.et_text = (EditText) convertView.findViewById(R.id.et_text);//文字
				convertView.setTag(holder);
			}
			else {
				holder=(ViewHolder) convertView.getTag();
				// The old watcher is removed before setText so that filling a recycled box does
				// not report its new text to the position it showed before.
				holder.et_text.removeTextChangedListener(holder.watcher);
			}
			BlogInfo blogInfo = blogInfos.get(position - 1);

			holder.et_text.setText(handler(blogInfo.getContent()));//文字填充
			// The first entry is always text only; it gets the hint and 5 minimum lines only while
			// it is the sole entry.
			if (position == 1) {//第一条一定为文字
				if (blogInfos.size() > 1) {
					holder.et_text.setHint(null);
					holder.et_text.setMinLines(0);
				} else {
					holder.et_text.setHint("正文");
					holder.et_text.setMinLines(5);
				}
				holder.rl_image.setVisibility(View.GONE);//隐藏图片
			} else {//之后为图片
				holder.et_text.setHint(null);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Reads only the image dimensions, without allocating pixels, so ScaleImageView
				// can size itself before the loader fills it in.
				options.inJustDecodeBounds = true;//获取图片大小信息同时不分配空间
				BitmapFactory.decodeFile(blogInfo.getPath(), options);
				holder.image.setImageWidth(options.outWidth);
				holder.image.setImageHeight(options.outHeight);//图片进行比例缩放
				ImageLoader.getInstance().displayImage("file://" + blogInfo.getPath(), holder.image);//本地图片加载
				holder.rl_image.setVisibility(View.VISIBLE);
			}
			//相应监听
			if (blogInfo.isFocus()) {
				holder.et_text.requestFocus();
				// Clamps the stored cursor to the text length: with content "abc" and index 5, the
				// selection goes to 3. Both branches then report the box to the host.
				if (blogInfo.getIndex() > blogInfo.getContent().length()) {
					holder.et_text.setSelection(blogInfo.getContent().length());
					onBack.clickBack(holder.et_text, position-1);
				} else {
					holder.et_text.setSelection(blogInfo.getIndex());
					onBack.clickBack(holder.et_text, position-1);
				}
			}
			// Listeners are replaced on every bind so that the captured position matches the entry
			// now shown in this recycled row.
			holder.et_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					EditText et = (EditText) v;
					if (hasFocus) {
						onBack.clickBack(et, position - 1);
						titleBack.titleDisClickBack();
						titleString=title.getText().toString();
						isTitle=false;
					} else {
						// A box that loses focus because its delete button was pressed skips
						// disClickBack; isDel is cleared so that only that one event is skipped.
						if (isDel) {
							isDel=false;
						}else{onBack.disClickBack(et, position - 1);}
						
					}
				}
			});
			// 删除监听
			holder.ib_del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isDel=true;
					onBack.delBack(position - 1);
				}
			});

			// Kept in the holder so the next bind can detach it, and added only after setText so
			// that filling the box does not fire it.
			holder.watcher = new TextWatcher() {
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					onBack.setText(s.toString(), position - 1);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					// Sends the text as it was before the edit, and onTextChanged then sends the
					// text after it.
					onBack.setBeforeText(s.toString(), position - 1);
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			};
			holder.et_text.addTextChangedListener(holder.watcher);//文字更改监听
		}

		return convertView;
	}

	static class ViewHolder {
		RelativeLayout rl_image;
		ScaleImageView image;
		ImageButton ib_del;
		EditText et_text;
		TextWatcher watcher;
	}

	/**
	 * @param content
	 * @return 增加特定的图片转化
	 */
	private SpannableStringBuilder handler(String content) {
		// The pattern matches "{男-" plus one to three characters and "}", so "{男-ab}" covers 6
		// characters and is replaced by an ImageSpan. If building a span throws, that match stays
		// plain text and the scan moves on to the next match.
		SpannableStringBuilder sb = new SpannableStringBuilder(content);
		Pattern p = Pattern.compile("\\{男\\-.{1,3}\\}");
		Matcher m = p.matcher(content);

		while (m.find()) {
			String tempText = m.group();
			try {
				sb.setSpan(new ImageSpan(context, Expressions.getExpressionMap(tempText)), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (Exception e) {
			}
		}
		return sb;
	}
	
	//回调
	public interface TitleClickBack {
		void clickBack(int index);
		
		void titleView(EditText titleEdit,TextView kindView);

		void titleClickBack();

		void titleDisClickBack();
	}
	
	/**
	 * Every index passed here is a body row's position minus 1, the index into blogInfos.
	 */
	public interface BlogEditTextClickBack {
		
		void clickBack(EditText et,int index);

		void disClickBack(EditText et,int index);

		void delBack(int index);

		void setText(String s, int index);

		void setBeforeText(String s, int index);
	}

}

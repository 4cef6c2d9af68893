/*
 * Drives an editable post composer: row 0 holds the body text, and each later row shows an
 * attached image file with its own caption field and delete button. getView binds each BlogInfo's
 * content, restores focus and cursor from the entry's focus and index fields, and forwards focus
 * changes, deletions and keystrokes to EditTextClickBack with the row position. The caller owns
 * the model and pushes a new list through updateData. Emoticon tokens in stored text are drawn as
 * images by handler.
 */
package com.dranemex.web.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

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
 * @Title: 帖子正文及图片编辑，ListView适配器
 * 
 * @Package com.dranemex.web.adapter
 * 
 * 
 */
public class ReplyPostAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	private List<BlogInfo> blogInfos;
	private Context context;
	private EditTextClickBack onBack;
	/**
	 * Set when delete is tapped, so the focus loss caused by removing a row does not report
	 * disClickBack; cleared on the next focus loss.
	 */
	private boolean isDel = false;
    private DisplayImageOptions mOptions;
    
	public ReplyPostAdapter(Context context,EditTextClickBack onBack) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.blogInfos = new ArrayList<BlogInfo>();
		this.onBack = onBack;
		mOptions = new DisplayImageOptions.Builder()
		.cacheInMemory()
		.cacheOnDisc()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.build();
	}

	/**
	 * Keeps the caller's list by reference and redraws every row.
	 */
	public void updateData(List<BlogInfo> blogInfos) {
		this.blogInfos = blogInfos;
	    notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return blogInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return blogInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.listview_item_public_blog, null);
			holder.rl_image = (RelativeLayout) convertView.findViewById(R.id.rl_image);
			holder.image = (ScaleImageView)convertView.findViewById(R.id.image);
			holder.ib_del = (ImageButton) convertView.findViewById(R.id.ib_del);  
			holder.et_text = (EditText) convertView.findViewById(R.id.et_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// Detached before setText so the previous row's watcher does not report the newly
			// bound content as an edit at its old position.
			holder.et_text.removeTextChangedListener(holder.watcher);
		}
		// 赋值
		final BlogInfo blogInfo = blogInfos.get(position);
		// The text is set before the new watcher is attached, so binding never triggers setText or
		// setBeforeText.
		holder.et_text.setText(handler(blogInfo.getContent()));
		if(position==0){
			// The body row keeps the "正文" hint and a five-line minimum only while no image rows
			// follow it; once images exist it shrinks to its content.
			if(blogInfos.size()>1){
				holder.et_text.setHint(null);
				holder.et_text.setMinLines(0);
			}else{
				holder.et_text.setHint("正文");
				holder.et_text.setMinLines(5);
			}
			// Row 0 is text only; every later row shows its image area.
			holder.rl_image.setVisibility(View.GONE);
		}else{
			holder.et_text.setHint(null);
			//获取固有宽度
			BitmapFactory.Options opts = new BitmapFactory.Options();  
			// Decodes only the bounds, not the pixels, so the ScaleImageView learns the file's
			// width and height before the loader supplies the bitmap.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(blogInfo.getPath(), opts);
			holder.image.setImageWidth(opts.outWidth);
			holder.image.setImageHeight(opts.outHeight);
			// The path gets a file:/ prefix to form a URI for the image loader.
			ImageLoader.getInstance().displayImage("file://" + blogInfo.getPath(), holder.image);
			holder.rl_image.setVisibility(View.VISIBLE);
		}
		//获取焦点
		if(blogInfo.isFocus()){
			holder.et_text.requestFocus();
			// Clamps a stored cursor index that lies past the end of the text: content "abc" with
			// index 5 puts the cursor at 3, while index 2 is used as is; either way the caller is
			// told this field has focus.
			if(blogInfo.getIndex()>blogInfo.getContent().length()){
				holder.et_text.setSelection(blogInfo.getContent().length());
				onBack.clickBack(holder.et_text,position);
			}else{
				holder.et_text.setSelection(blogInfo.getIndex());
				onBack.clickBack(holder.et_text,position);
			}
		}
		//监听删除
		holder.ib_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Must be set before delBack, since removing the row can take focus from this
				// field.
				isDel = true;
				onBack.delBack(position);
			}
		});
		
		//监听焦点
		holder.et_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText et = (EditText) v;
				if (hasFocus) {
					// Gaining focus always reports; losing it reports unless the loss came from a
					// delete.
					onBack.clickBack(et,position);
				} else {
					if (isDel == true) {
						isDel = false;
					} else {
						onBack.disClickBack(et,position);
					}
				}
			}
		});
		
		//输入监听
		holder.watcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Sends the whole text after each edit, while beforeTextChanged sends it as it was
				// before, so the caller sees both states.
				onBack.setText(s.toString(),position);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				onBack.setBeforeText(s.toString(),position);
			}
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		};
		holder.et_text.addTextChangedListener(holder.watcher);
		
		return convertView;
	}

	/**
	 * Covers each token "{男-" plus one to three characters plus "}" with an ImageSpan from
	 * Expressions.getExpressionMap, leaving the characters in place; for example, "hi{男-ab}" gets
	 * a span from index 2 to 8, and a token whose lookup throws stays plain text.
	 */
	private SpannableStringBuilder handler(String content) {
		SpannableStringBuilder sb = new SpannableStringBuilder(content);
		String regex = "\\{男\\-.{1,3}\\}";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(content);
		String tempText;
		while (m.find()) {
			tempText = m.group();
			try {
				sb.setSpan(
						new ImageSpan(context, Expressions
								.getExpressionMap(tempText)), m.start(), m.end(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (Exception e) {
			}
		}
		return sb;
	}

	/**
	 * 
	 * @Title: EditTextClickBack
	 * 
	 * @Description:定义数据回调接口
	 */
	public interface EditTextClickBack {
		/**
		 * clickBack also fires when getView restores focus, not only on taps.
		 */
		public void clickBack(EditText editText,int position);
		public void disClickBack(EditText editText,int position);
		public void delBack(int position);
		public void setText(String text, int position);
		public void setBeforeText(String text, int position);
	}

	static class ViewHolder {
		RelativeLayout rl_image;
		ScaleImageView image;
		ImageButton ib_del;
		EditText et_text;
		TextWatcher watcher;
	}

}

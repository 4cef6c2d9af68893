/*
 * Image-folder chooser opened by PublishPhoto (request 3) and BlogPhotoAlbum (request 44) with the
 * scanned folders ("imagefloder", the all-images pseudo folder first) and the folder now shown
 * ("selectedfile", marked in the list). A tap returns that folder's dir as "filePath"; back
 * returns no data.
 */
package com.dranemex.web.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.ui.base.BaseActivity;
import com.zhy.bean.ImageFloder;
import com.zhy.utils.CommonAdapter;
import com.zhy.utils.ViewHolder;

import java.util.ArrayList;

public class AlbumActivity extends BaseActivity {

	private TextView tv_back;//返回
	private ListView id_list_dir;
	private ArrayList<ImageFloder> imageFloders;
	private String selectedfile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApplicationEx.getInstance().addActivity(this);
		setContentView(R.layout.activity_album);
		imageFloders = getIntent().getParcelableArrayListExtra("imagefloder");
		selectedfile = getIntent().getStringExtra("selectedfile");
		tv_back = (TextView) findViewById(R.id.tv_back);
		id_list_dir = (ListView) findViewById(R.id.id_list_dir);
		id_list_dir.setAdapter(new CommonAdapter<ImageFloder>(this, imageFloders, R.layout.list_dir_item) {
			@Override
			public void convert(ViewHolder helper, int position) {
				ImageFloder floder = getItem(position);
				helper.setImageByUrl(R.id.id_dir_item_image, floder.getFirstImagePath());
				// 文件夹名: the last path segment, "全部图片" for the pseudo folder
				String dir = floder.getDir();
				helper.<TextView>getView(R.id.id_dir_item_name).setText(dir.substring(dir.lastIndexOf('/') + 1));
				helper.<TextView>getView(R.id.id_dir_item_count).setText(floder.getCount() + "张");
				helper.getView(R.id.iv_choice).setVisibility(dir.equals(selectedfile) ? View.VISIBLE : View.GONE);
			}
		});
		id_list_dir.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("filePath", imageFloders.get(position).getDir());
				setResult(RESULT_OK, data);
				finish();
			}
		});
		tv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}

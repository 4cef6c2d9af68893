/*
 * The album list of PhotoAlbumActivity: one row per storage bucket with the micro thumbnail of its
 * cover image, its name and its picture count.
 */
package com.dranemex.web.adapter;

import android.content.Context;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranemex.web.R;
import com.dranemex.web.entity.PhotoAlbum;

import java.util.List;

public class PhotoAlbumAdapter extends BaseAdapter {
	/**
	 * The list is stored, not copied, so the caller's later changes show up after
	 * notifyDataSetChanged.
	 */
	private List<PhotoAlbum> albums;
	private Context context;

	public PhotoAlbumAdapter(List<PhotoAlbum> albums, Context context) {
		this.albums = albums;
		this.context = context;
	}

	@Override
	public int getCount() {
		return albums.size();
	}

	@Override
	public Object getItem(int position) {
		return albums.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids are stable only while the list order stays
		// the same.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when no recycled view is passed in; a recycled row reuses the
		// holder stored in its tag and skips findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_item_album, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.photo_album_item_image);
			holder.name = (TextView) convertView.findViewById(R.id.photo_album_item_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PhotoAlbum album = albums.get(position);
		// getCoverId() is the MediaStore _ID of the cover image.
		holder.image.setImageBitmap(MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
				album.getCoverId(), MediaStore.Images.Thumbnails.MICRO_KIND, null));
		// For example, an album named Camera with count "12" shows as "Camera (12)"; a null count
		// shows as "(null)".
		holder.name.setText(album.getName() + " (" + album.getCount() + ")");
		return convertView;
	}

	/**
	 * Static, so the holder keeps no reference to the adapter.
	 */
	static class ViewHolder {
		ImageView image;
		TextView name;
	}
}

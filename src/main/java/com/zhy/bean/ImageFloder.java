/*
 * An image folder found by the picture scan: its path, its first image (the cover) and how many
 * images it holds. Parcelable, as the folder list goes to AlbumActivity in an intent.
 */
package com.zhy.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageFloder implements Parcelable {
	private String dir;
	private String firstImagePath;
	private int count;

	public ImageFloder() {
	}

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public String getFirstImagePath() {
		return firstImagePath;
	}

	public void setFirstImagePath(String firstImagePath) {
		this.firstImagePath = firstImagePath;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(dir);
		dest.writeString(firstImagePath);
		dest.writeInt(count);
	}

	public static final Parcelable.Creator<ImageFloder> CREATOR = new Parcelable.Creator<ImageFloder>() {
		@Override
		public ImageFloder createFromParcel(Parcel source) {
			ImageFloder floder = new ImageFloder();
			floder.dir = source.readString();
			floder.firstImagePath = source.readString();
			floder.count = source.readInt();
			return floder;
		}

		@Override
		public ImageFloder[] newArray(int size) {
			return new ImageFloder[size];
		}
	};
}

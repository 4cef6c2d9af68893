/*
 * Serializable entry for one photo, holding an id, a local path, a selected flag, a rotation angle
 * and a pic string. Equality and hashing use only photoID and photoPath. Two entries for the same
 * photo therefore match in sets and lists whatever their selection, angle or pic.
 */
package com.dranemex.web.entity;

import java.io.Serializable;

public class PhotoItem implements Serializable {

	private static final long serialVersionUID = 8682674788506891598L;
	// 图片id
	private int photoID;
	private String photoPath;
	private boolean select;// 是否被选中
	private String pic;// 上传到服务器返回的地址
	private int angle = 0; //旋转角度 90.180,270

	/**
	 * Constructors without a select argument start the item unselected. pic and angle stay null
	 * and 0 unless they are set later.
	 */
	public PhotoItem(int id) {
		photoID = id;
		select = false;
	}

	public PhotoItem(int id, boolean flag) {
		photoID = id;
		select = flag;
	}

	public PhotoItem(int photoID, String photoPath) {
		this.photoID = photoID;
		this.photoPath = photoPath;
		select = false;
	}

	public PhotoItem(int photoID, String photoPath, boolean select) {
		this.photoID = photoID;
		this.photoPath = photoPath;
		this.select = select;
	}

	public PhotoItem(int photoID, String photoPath, boolean select, String pic) {
		this.photoID = photoID;
		this.photoPath = photoPath;
		this.select = select;
		this.pic = pic;
	}

	/**
	 * Builds a hash with multiplier 31 over id and path, counting a null path as 0. For example,
	 * id 5 with no path gives 31 * (31 * 1 + 5) = 1116.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + photoID;
		result = prime * result
				+ ((photoPath == null) ? 0 : photoPath.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so an instance of a subclass never equals a plain
		// PhotoItem.
		if (getClass() != obj.getClass())
			return false;
		PhotoItem other = (PhotoItem) obj;
		if (photoID != other.photoID)
			return false;
		if (photoPath == null) {
			if (other.photoPath != null)
				return false;
		} else if (!photoPath.equals(other.photoPath))
			return false;
		return true;
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}

	public int getPhotoID() {
		return photoID;
	}

	public void setPhotoID(int photoID) {
		this.photoID = photoID;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public int getAngle() {
		return angle;
	}

	public void setAngle(int angle) {
		this.angle = angle;
	}
}

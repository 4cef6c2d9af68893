/*
 * Serializable holder for one picked image: its file path, whether it came from the camera, and a
 * rotation angle in degrees that starts at 0. The pager adapters step this angle through 0, 90,
 * 180 and 270.
 */
package com.dranemex.web.entity;

import java.io.Serializable;

public class ImageItem implements Serializable {

	private static final long serialVersionUID = 996221976980637381L;
	// 1，拍照获得的图片路径 2，图库选择的图片路径
	private String photoPath;
	private int angle = 0;// 旋转角度 90.180,270
	private boolean isTakePhoto = false;// 是否是拍照的图片

	public boolean isTakePhoto() {
		return isTakePhoto;
	}

	public void setTakePhoto(boolean isTakePhoto) {
		this.isTakePhoto = isTakePhoto;
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}

	public int getAngle() {
		return angle;
	}

	public void setAngle(int angle) {
		this.angle = angle;
	}

}

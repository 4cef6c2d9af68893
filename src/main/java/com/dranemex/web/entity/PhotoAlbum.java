/*
 * One picture folder (media bucket) of the phone: name, MediaStore id of its cover image, picture count
 * and its pictures. Passed between screens as a Serializable extra.
 */
package com.dranemex.web.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PhotoAlbum implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private int coverId;
	private String count;
	private List<PhotoItem> bitList = new ArrayList<PhotoItem>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCoverId() {
		return coverId;
	}

	public void setCoverId(int coverId) {
		this.coverId = coverId;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public List<PhotoItem> getBitList() {
		return bitList;
	}
}

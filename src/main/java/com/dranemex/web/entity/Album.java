/*
 * One of the user's photo albums on the server: name, picture count, cover image URL, id and the
 * name of its privacy setting.
 */
package com.dranemex.web.entity;

public class Album {
	private String name;
	private String count;
	private String img;
	private String albumid;
	private String private_name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getAlbumid() {
		return albumid;
	}

	public void setAlbumid(String albumid) {
		this.albumid = albumid;
	}

	public String getPrivate_name() {
		return private_name;
	}

	public void setPrivate_name(String private_name) {
		this.private_name = private_name;
	}
}

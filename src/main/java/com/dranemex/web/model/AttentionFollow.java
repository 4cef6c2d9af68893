/*
 * Plain holder for one user entry: uid, name, head image, district and specialty as Strings plus
 * an int follow value, each read and written through getters and setters that apply no checks.
 */
package com.dranemex.web.model;

public  class AttentionFollow {
	private String uid;
	private String username;
	private String headimg;
	private String district;
	private String specialty;
	/**
	 * Defaults to 0 until setFollow is called, and setFollow accepts any int without a range
	 * check.
	 */
	private int follow;
	
	
	public String getUid() {
		return uid;
	}
	public String getUsername() {
		return username;
	}
	public String getHeadimg() {
		return headimg;
	}
	public String getDistrict() {
		return district;
	}
	public String getSpecialty() {
		return specialty;
	}
	public int getFollow() {
		return follow;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public void setHeadimg(String headimg) {
		this.headimg = headimg;
	}
	public void setDistrict(String district) {
		this.district = district;
	}
	public void setSpecialty(String specialty) {
		this.specialty = specialty;
	}
	public void setFollow(int follow) {
		this.follow = follow;
	}
	
}

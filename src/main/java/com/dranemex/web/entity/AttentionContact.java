/*
 * A person offered on the contact/friend lists: a site account (mobileContact null), or a phone
 * contact that is not on the site yet (mobileContact set). is_frind is the follow state.
 */
package com.dranemex.web.entity;

public class AttentionContact {
	private String uid;
	private String username;
	private String avatar;
	private String specialty;
	private int is_frind;
	private String mobile;
	private String name;
	private String district;
	private MobileContact mobileContact;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getSpecialty() {
		return specialty;
	}

	public void setSpecialty(String specialty) {
		this.specialty = specialty;
	}

	public int getIs_frind() {
		return is_frind;
	}

	public void setIs_frind(int is_frind) {
		this.is_frind = is_frind;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public MobileContact getMobileContact() {
		return mobileContact;
	}

	public void setMobileContact(MobileContact mobileContact) {
		this.mobileContact = mobileContact;
	}
}

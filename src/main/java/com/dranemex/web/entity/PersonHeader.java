/*
 * The signed-in user's profile header as the server returns it (getUserHeaderForMobile). Kept in
 * the Serializable UserInfo.
 */
package com.dranemex.web.entity;

import java.io.Serializable;

/**
 * Kept in the serialized UserInfo, so a saved copy has to stay loadable after the class changes.
 */
public class PersonHeader implements Serializable {
	/**
	 * With the id fixed at 1, an older saved copy still loads: fields added since then get their
	 * defaults and removed ones are ignored, but changing a field's type makes the load fail.
	 */
	private static final long serialVersionUID = 1L;
	private String avatar;
	private String city;
	private String fansnum;
	private String friendnum;
	private String gender;
	private String idolnum;
	private String is_sina;
	private String is_tx;
	private String province;
	private String sina_utime;
	private String specialty;
	private String specialty_id;
	private String star;
	private String tag;
	private String uid;
	private String username;
	private String weibonum;
	private String is_vip;
	private String realName;
	/**
	 * coin and is_sign are the only int fields; they read 0 when never set, while the String
	 * fields read null.
	 */
	private int coin;
	private int is_sign;

	/**
	 * Only avatar, username and realName have getters; RegistSplash reads the first two for its
	 * welcome page.
	 */
	public String getAvatar() {
		return avatar;
	}

	public String getUsername() {
		return username;
	}

	public String getRealName() {
		return realName;
	}

	/**
	 * Setters exist for every field, so the object can be filled from the server's response one
	 * field at a time.
	 */
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setFansnum(String fansnum) {
		this.fansnum = fansnum;
	}

	public void setFriendnum(String friendnum) {
		this.friendnum = friendnum;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setIdolnum(String idolnum) {
		this.idolnum = idolnum;
	}

	public void setIs_sina(String is_sina) {
		this.is_sina = is_sina;
	}

	public void setIs_tx(String is_tx) {
		this.is_tx = is_tx;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public void setSina_utime(String sina_utime) {
		this.sina_utime = sina_utime;
	}

	public void setSpecialty(String specialty) {
		this.specialty = specialty;
	}

	public void setSpecialty_id(String specialty_id) {
		this.specialty_id = specialty_id;
	}

	public void setStar(String star) {
		this.star = star;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setWeibonum(String weibonum) {
		this.weibonum = weibonum;
	}

	public void setIs_vip(String is_vip) {
		this.is_vip = is_vip;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public void setCoin(int coin) {
		this.coin = coin;
	}

	public void setIs_sign(int is_sign) {
		this.is_sign = is_sign;
	}
}

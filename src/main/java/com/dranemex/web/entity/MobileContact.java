/*
 * One contact read from the phone book (GetContactsInfo). The phone and e-mail lists start empty
 * and are filled in place.
 */
package com.dranemex.web.entity;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Most fields can only be set; just the name, the photo and the two lists can be read back.
 */
public class MobileContact {
	private String name;
	private String pinyin;
	private String birthday;
	private String nickname;
	private String company;
	private String position;
	private String job;
	private String address;
	/**
	 * The photo is held as a decoded Bitmap, so each contact that has one keeps its pixels in
	 * memory.
	 */
	private Bitmap headImag;
	/**
	 * The getters return these same lists, and they are never replaced, so callers add numbers and
	 * addresses directly; a contact without any gives an empty list, never null.
	 */
	private ArrayList<String> telphone = new ArrayList<String>();
	private ArrayList<String> email = new ArrayList<String>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public void setJob(String job) {
		this.job = job;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public Bitmap getHeadImag() {
		return headImag;
	}

	public void setHeadImag(Bitmap headImag) {
		this.headImag = headImag;
	}

	public ArrayList<String> getTelphone() {
		return telphone;
	}

	public ArrayList<String> getEmail() {
		return email;
	}
}

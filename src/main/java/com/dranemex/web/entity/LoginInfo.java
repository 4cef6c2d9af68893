/*
 * Serializable account record whose identity is its login name. equals, hashCode and compareTo
 * look only at login_name, so uid, username, zlid and the other fields play no part when instances
 * are compared, hashed or sorted.
 */
package com.dranemex.web.entity;

import java.io.Serializable;

public class LoginInfo implements Serializable,Comparable<LoginInfo> {
	private static final long serialVersionUID = 1L;

	/**
	 * 用户id
	 */
	private String uid;
	/**
	 * 用户姓名
	 */
	private String username;
	/**
	 * 用户自己的zlid
	 */
	private String zlid;
	
	/**
	 * 是否认证
	 */
	private String is_crop;
	
	private String login_name;
	
	private String login_password;

	public String getLogin_name() {
		return login_name;
	}

	public void setLogin_name(String login_name) {
		this.login_name = login_name;
	}

	public String getLogin_password() {
		return login_password;
	}

	public void setLogin_password(String login_password) {
		this.login_password = login_password;
	}

	/**
	 * The argument is cast straight to LoginInfo and login_name is dereferenced, so both objects
	 * must be LoginInfo instances with a non-null login name.
	 */
	@Override
	public boolean equals(Object o) { 
		//登录名相同则认为是同一个对象
		
		LoginInfo l=(LoginInfo)o;
		return this.login_name.equals(l.getLogin_name());
	}

	/**
	 * Uses the same login name that equals compares, so equal objects always share a hash.
	 */
	@Override
	public int hashCode() {
        //名字相同的hashcode一定是相同的
        return (getLogin_name()).hashCode();
    }

	/**
	 * Compares login names one char at a time by UTF-16 value, and the first differing char
	 * decides; for example, "ab" sorts before "ac".
	 */
	@Override
	public int compareTo(LoginInfo another) {
		
		
		char chars1[] = login_name.toCharArray(); 
		char chars2[] = another.getLogin_name().toCharArray(); 

		int len = Math.min(chars1.length, chars2.length); 
		for (int i = 0; i < len; i++) { 
			if (chars1[i] > chars2[i]) {
				return 1; 
			} else if (chars1[i] < chars2[i]) {
				return -1; 
			} 
		} 
		
		
		// When one name is a prefix of the other, the shorter one sorts first: "ab" against "abc"
		// returns -1, and "abc" against "ab" returns 1; equal names return 0.
		if (chars2.length > chars1.length) { 
			return -1;
		}
		

		return chars1.length > chars2.length ? 1 : 0; 
	}
	
	
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getZlid() {
		return zlid;
	}

	public void setZlid(String zlid) {
		this.zlid = zlid;
	}

	public String getIs_crop() {
		return is_crop;
	}

	public void setIs_crop(String is_crop) {
		this.is_crop = is_crop;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	
}

/*
 * Serializable contact profile that is filled through setters and read through getters that clean
 * up placeholder values. Several String getters turn the literal text "null" or "false" into an
 * empty string, or into "0" for is_fans and is_idol. They store the result back in the field, so
 * the first read changes the object. getFansnum formats the fan count for display. toDesc builds a
 * location and specialty line, ending in an HTML line break, from the cleaned getters.
 */
package com.dranemex.web.entity;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 联系人信息
 */
public class Contact implements Serializable {

	private static final long serialVersionUID = 1L;
	private String uid;
	private String star;
	private String is_friend;
	//关注数
	private int idolnum;
	//粉丝数
	private int fansnum;
	//微博数
	private int weibonum;
	//自己是否关注联系人标志
	private String is_idol;

	private String is_fans;

	private int friendnum;

	private String avatar;

	private String username;

	private long create_time;

	private String province;
	private String city;
	private String specialty;

	public String getIs_friend() {
		return is_friend;
	}

	public int getIdolnum() {
		return idolnum;
	}

	/**
	 * Only the literal strings are replaced, so a real null uid still comes back null. By
	 * contrast, getCity, getProvince and getSpecialty also map null to "".
	 */
	public String getUid() {
		if("null".equals(uid) || "false".equals(uid)){
			uid = "";
		}
		return uid;
	}

	public String getStar() {
		if("null".equals(star) || "false".equals(star)){
			star = "";
		}
		return star;
	}

	public int getFriendnum() {
		return friendnum;
	}

	public String getAvatar() {
		if("null".equals(avatar) || "false".equals(avatar)){
			avatar = "";
		}
		return avatar;
	}

	public String getCity() {
		if("null".equals(city) || "false".equals(city) || city == null){
			city = "";
		}
		return city;
	}

	public String getIs_fans() {
		if("null".equals(is_fans) || "false".equals(is_fans)){
			is_fans = "0";
		}
		return is_fans;
	}

	public String getUsername() {
		if("null".equals(username) || "false".equals(username)){
			username = "";
		}
		return username;
	}

	/**
	 * Counts above 10000 are shown in units of 万, rounded half up to one decimal. For example,
	 * 12345 gives "1.2万" and 25000 gives "2.5万", while exactly 10000 stays "10000".
	 */
	public String getFansnum() {
		String fc="";
		
		if (fansnum > 10000) {
			java.math.BigDecimal num=new java.math.BigDecimal((fansnum / 10000.0));
			num.setScale(1, BigDecimal.ROUND_HALF_UP);
			fc=num.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue()+"万";
		}else{
			fc=fansnum+"";
		}
		return fc;
	}

	public long getCreate_time() {
		return create_time;
	}

	public String getProvince() {
		if("null".equals(province) || "false".equals(province) || province == null){
			province = "";
		}
		return province;
	}

	public int getWeibonum() {
		return weibonum;
	}

	public String getIs_idol() {
		if("null".equals(is_idol) || "false".equals(is_idol)){
			is_idol = "0";
		}
		return is_idol;
	}

	public String getSpecialty() {
		if("null".equals(specialty) || "false".equals(specialty) || specialty == null){
			specialty = "";
		}
		return specialty;
	}

	public void setIs_friend(String is_friend) {
		this.is_friend = is_friend;
	}

	public void setIdolnum(int idolnum) {
		this.idolnum = idolnum;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setStar(String star) {
		this.star = star;
	}

	public void setFriendnum(int friendnum) {
		this.friendnum = friendnum;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setIs_fans(String is_fans) {
		this.is_fans = is_fans;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setFansnum(int fansnum) {
		this.fansnum = fansnum;
	}

	public void setCreate_time(long create_time) {
		this.create_time = create_time;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public void setWeibonum(int weibonum) {
		this.weibonum = weibonum;
	}

	public void setIs_idol(String is_idol) {
		this.is_idol = is_idol;
	}

	public void setSpecialty(String specialty) {
		this.specialty = specialty;
	}
	
	public String toDesc(){
		StringBuffer sb=new StringBuffer();
		// The city only appears inside brackets together with the province. With an empty province
		// and the city "X", the result starts "[ X]"; if both are empty, nothing is added.
		if(getProvince().equals(""))
		{
			if(getCity().equals("")){
				sb.append("");
			}else{
				sb.append("["+getProvince()+" "+getCity()+"]");
			}
			
		}else
		{
			sb.append("["+getProvince()+" "+getCity()+"]");
		}
		
		// The text always ends with "<br/>". It is preceded by " [specialty]" only when the
		// specialty is not empty.
		if(getSpecialty().equals("")){
		
			sb.append("<br/>");
		}else{
	
			sb.append(" ["+getSpecialty()+"]<br/>");
		}
		
		return sb.toString();
	}

}

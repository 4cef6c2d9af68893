/*
 * Serializable record of one category: its id, its name, a work count stored as a String, and a
 * hasNew flag that starts false. toString prints all four fields in one bracketed line.
 */
package com.dranemex.web.entity;

import java.io.Serializable;

public class Category implements Serializable{

	/**
	 * A fixed serialVersionUID keeps serialized Category objects readable after the class changes,
	 * as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = -3944283627538371252L;
	//分类id
	private String class_id;
	//分类名称
	private String class_name;
	//该分类下的作品数量
	private String proj_num;
	//新的
	private boolean hasNew = false;

	
	
	@Override
	public String toString() {
		return "Category [class_id=" + class_id + ", class_name=" + class_name
				+ ", proj_num=" + proj_num + ", hasNew=" + hasNew + "]";
	}
	public boolean isHasNew() {
		return hasNew;
	}
	public void setHasNew(boolean hasNew) {
		this.hasNew = hasNew;
	}
	public String getClass_id() {
		return class_id;
	}
	public void setClass_id(String class_id) {
		this.class_id = class_id;
	}
	public String getClass_name() {
		return class_name;
	}
	public void setClass_name(String class_name) {
		this.class_name = class_name;
	}
	public String getProj_num() {
		return proj_num;
	}
	public void setProj_num(String proj_num) {
		this.proj_num = proj_num;
	}
	
	
}

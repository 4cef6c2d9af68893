/*
 * One of the user's blog categories (getBlogHomeclass).
 */
package com.dranemex.web.entity;

/**
 * The fields are filled through setters; only classid and classname can be read back, while uid,
 * dateline and count have setters only.
 */
public class Classify {
	private String classid;
	private String classname;
	private String uid;
	/**
	 * dateline and count are kept as strings, so any number parsing is up to the code that uses
	 * them.
	 */
	private String dateline;
	private String count;

	public String getClassid() {
		return classid;
	}

	public void setClassid(String classid) {
		this.classid = classid;
	}

	public String getClassname() {
		return classname;
	}

	public void setClassname(String classname) {
		this.classname = classname;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setDateline(String dateline) {
		this.dateline = dateline;
	}

	public void setCount(String count) {
		this.count = count;
	}
}

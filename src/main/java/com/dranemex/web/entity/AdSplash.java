/*
 * The start-screen advertisement: image URL, link URL and the period (server time, in seconds)
 * during which it is shown.
 */
package com.dranemex.web.entity;

public class AdSplash {
	private String info_url;
	private String jump_url;
	private long start_time;
	private long end_time;

	public String getInfo_url() {
		return info_url;
	}

	public void setInfo_url(String info_url) {
		this.info_url = info_url;
	}

	public String getJump_url() {
		return jump_url;
	}

	public void setJump_url(String jump_url) {
		this.jump_url = jump_url;
	}

	public long getStart_time() {
		return start_time;
	}

	public void setStart_time(long start_time) {
		this.start_time = start_time;
	}

	public long getEnd_time() {
		return end_time;
	}

	public void setEnd_time(long end_time) {
		this.end_time = end_time;
	}
}

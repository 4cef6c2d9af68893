/*
 * What the app records about where it runs: the device, the WebView user agent, the local IP and
 * the cache folder.
 */
package com.dranemex.web.entity;

public class AppInfo {
	private Device device;
	private String user_agent;
	private String ip;
	private String cachePath;

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public void setUser_agent(String user_agent) {
		this.user_agent = user_agent;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setCachePath(String cachePath) {
		this.cachePath = cachePath;
	}
}

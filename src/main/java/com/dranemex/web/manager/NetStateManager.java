/*
 * Network state of the device: its local IP address.
 */
package com.dranemex.web.manager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetStateManager {

	/** The first IPv4 address of an interface other than loopback, or null when there is none. */
	public static String getLocalIpAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address.getAddress().length == 4)
						return address.getHostAddress();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}

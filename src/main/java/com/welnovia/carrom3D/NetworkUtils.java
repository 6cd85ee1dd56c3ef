/*
 * Walks every network interface's addresses and returns the first IPv4 one that is not loopback,
 * as text.
 */
package com.welnovia.carrom3D;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

class NetworkUtils {

	// This device's IPv4 address: the first one that is not loopback, else loopback's.
	static String getLocalIpAddress() {
		String loopback = "127.0.0.1";
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(intf.getInetAddresses())) {
					if (address instanceof Inet4Address) {
						if (!address.isLoopbackAddress()) {
							return address.getHostAddress();
						}
						loopback = address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {}
		return loopback;
	}
}

package com.sysato.dosingpump.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Wi-Fi address of the phone, as the network prefix the search probes.
 */
public class NetTool {
	private Context context;

	public NetTool(Context context) {
		this.context = context;
	}

	/**
	 * First three octets of the Wi-Fi IPv4 address with a trailing dot, e.g. "10.10.100.", or ""
	 * when there is none.
	 */
	public String getLocAddrIndex() {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			return "";
		}
		WifiInfo info = wifiManager.getConnectionInfo();
		int ip = info == null ? 0 : info.getIpAddress();
		if (ip == 0) {
			return "";
		}
		// getIpAddress is little-endian: the first octet is the low byte.
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + ".";
	}
}

/*
 * Device helpers: the default WebView user agent and a three-way network classification.
 */
package com.dorrinex.lib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebSettings;

public class NetworkState {
	public enum NetworkType {
		TYPE_WIFI,
		TYPE_MOBILE,
		TYPE_NOT_CONNECTED
	}
	
	public static String getUserAgent(Context context) {
		return WebSettings.getDefaultUserAgent(context);
	}
	
	public static NetworkType getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// No active network, or one not yet connected, counts as not connected; any connected
		// network other than Wi-Fi, such as Ethernet, is reported as mobile.
		if((ni == null) || !ni.isConnected()) {
			return NetworkType.TYPE_NOT_CONNECTED;
		}
		if(ni.getType() == ConnectivityManager.TYPE_WIFI) {
			return NetworkType.TYPE_WIFI;
		}
		return NetworkType.TYPE_MOBILE;
	}
}

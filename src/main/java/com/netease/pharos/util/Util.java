/*
 * Answers named system queries from the application returned by ActivityThread.currentApplication,
 * and holds a shared flag for re-reading the local address.
 */
package com.netease.pharos.util;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * System facts for the network watcher, read from the running application's context.
 */
public class Util {
	/**
	 * Set when the network changed, so the local address is read again.
	 */
	public static final AtomicBoolean isNeedReadIp = new AtomicBoolean(true);

	/**
	 * "getNetworkType" gives "wifi", "mobile", another transport's lower-case name, or "none"
	 * without a connection; other names give "".
	 */
	public static String getSystemParams(String name) {
		if (!"getNetworkType".equals(name)) {
			return "";
		}
		// A null application is reported as "none", not as an error.
		Context context = ActivityThread.currentApplication();
		if (context == null) {
			return "none";
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is treated like having no active network.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "none";
		}
		// Wi-Fi and mobile are matched by type constant before the generic name, so their answers
		// are always these fixed strings.
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			return "mobile";
		}
		return info.getTypeName().toLowerCase();
	}
}

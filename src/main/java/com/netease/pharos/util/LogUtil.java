/*
 * Passes info messages straight to android.util.Log with the caller's tag.
 */
package com.netease.pharos.util;

import android.util.Log;

/**
 * Log output of the network watcher.
 */
public class LogUtil {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}

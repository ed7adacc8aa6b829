/*
 * Static helpers that log under one fixed tag: errors as full stack-trace strings at error level,
 * and plain messages at debug level.
 */
package com.netease.mcount.util;

import android.util.Log;

/**
 * Log output of the view path tracking.
 */
public class LogUtil {
  private static final String TAG = "MCount";

  public static void error(Throwable e) {
    Log.e(TAG, Log.getStackTraceString(e));
  }

  public static void debug(String msg) {
    Log.d(TAG, msg);
  }
}

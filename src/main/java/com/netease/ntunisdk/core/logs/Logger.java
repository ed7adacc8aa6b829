/*
 * Each instance carries its own two tags, while the detail switch is a single static that all
 * instances share, set by init from the app's debuggable flag.
 */
package com.netease.ntunisdk.core.logs;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Writes through android.util.Log: d under the tag, detail and stack traces under the detail tag
 * once init has found a debuggable app.
 */
public class Logger {
    /**
     * Volatile, so init on one thread is seen by loggers on other threads; it stays false until
     * init gets a non-null context.
     */
    private static volatile boolean detailEnabled = false;

    private final String tag;
    private final String detailTag;

    public Logger(String tag, String detailTag) {
        this.tag = tag;
        this.detailTag = detailTag;
    }

    public static void init(Context context) {
        if (context != null) {
            detailEnabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
    }

    public void d(String msg) {
        // String.valueOf turns a null message into "null" instead of passing null to Log.
        Log.d(tag, String.valueOf(msg));
    }

    public void detail(String msg) {
        if (detailEnabled) {
            Log.d(detailTag, String.valueOf(msg));
        }
    }

    public void logStackTrace(Throwable error) {
        if (detailEnabled && error != null) {
            Log.w(detailTag, Log.getStackTraceString(error));
        }
    }
}

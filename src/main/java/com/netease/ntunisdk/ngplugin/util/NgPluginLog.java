/*
 * Wraps android.util.Log so each message goes out under a tag that starts with "NgPlugin ", plus a
 * module name where one is given. Nothing is written unless debugEnabled is true. Every method
 * except logDebugFormatted first drops null or empty messages, and logDebugFormatted runs
 * String.format only when arguments are passed.
 */
package com.netease.ntunisdk.ngplugin.util;

import android.text.TextUtils;
import android.util.Log;

/**
 * 插件内部统一的log工具
 * log tag 前缀为 NgPlugin ，仅在 debugEnabled 打开时输出
 */
public class NgPluginLog {
    /**
     * Starts false, as static booleans do, and each log method checks it before writing.
     */
    private static boolean debugEnabled;

    /**
     * With no arguments the text is returned unchanged, so a plain message containing % does not
     * reach String.format and cannot throw there.
     */
    private static String format(String fmt, Object... args) {
        if (args.length != 0) {
            return String.format(fmt, args);
        } else {
            return fmt;
        }
    }

    public static void logError(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        if (debugEnabled) {
            // Unlike the other methods, this tag has no module part, only "NgPlugin " with its
            // trailing space.
            Log.e("NgPlugin ", msg);
        }
    }

    public static void logDebug(String module, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        if (debugEnabled) {
            Log.d("NgPlugin " + module, msg);
        }
    }

    public static void logDebugFormatted(String module, String fmt, Object... args) {
        if (debugEnabled) {
            Log.d("NgPlugin " + module, format(fmt, args));
        }
    }

    public static void logErrorWithTag(String module, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        if (debugEnabled) {
            Log.e("NgPlugin " + module, msg);
        }
    }

    public static void logWarn(String module, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        if (debugEnabled) {
            Log.w("NgPlugin " + module, msg);
        }
    }
}

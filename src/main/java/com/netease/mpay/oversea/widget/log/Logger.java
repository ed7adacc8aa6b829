/*
 * Checks SdkManager's config on every call, so nothing is logged before init or while debug is
 * off; messages and stack traces both go out at debug level under one tag.
 */
package com.netease.mpay.oversea.widget.log;

import android.util.Log;

import com.netease.mpay.oversea.GameConfig;
import com.netease.mpay.oversea.core.SdkManager;

/**
 * The SDK's log: written only while the game config has debug on.
 */
public class Logger {
    private static final String TAG = "MpayOversea";

    private static boolean enabled() {
        GameConfig config = SdkManager.getInstance().getGameConfig();
        return config != null && config.debug;
    }

    public static void log(String msg) {
        if (enabled()) {
            Log.d(TAG, msg);
        }
    }

    public static void log(Throwable error) {
        if (enabled()) {
            Log.d(TAG, Log.getStackTraceString(error));
        }
    }
}

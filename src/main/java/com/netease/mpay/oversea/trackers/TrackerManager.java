/*
 * Singleton that supplies the tracker's app key from SdkManager's current game config, which is
 * null until init has run, and a fixed library tag.
 */
package com.netease.mpay.oversea.trackers;

import com.netease.mpay.oversea.GameConfig;
import com.netease.mpay.oversea.core.SdkManager;

/**
 * What the SDK's pages tell the tracker about themselves: the game's id as app key, and the
 * SDK's library tag.
 */
public class TrackerManager {
    public static final String LIB_TAG = "mpay_oversea";

    private static final TrackerManager instance = new TrackerManager();

    public static TrackerManager getInstance() {
        return instance;
    }

    public String getAppKey() {
        GameConfig config = SdkManager.getInstance().getGameConfig();
        return config == null ? null : config.gameId;
    }

    public String getLibTag() {
        return LIB_TAG;
    }
}

/*
 * Process-wide singleton. init stores the GameConfig, and the synchronized getters let any thread
 * read it; isInitialized and isReady both mean a config is present. saveState writes the config's
 * fields into an activity's bundle so that restoreState can rebuild it after the process is
 * recreated. Settings is a separate static object that PluginSupport reads.
 */
package com.netease.mpay.oversea.core;

import android.os.Bundle;

import com.netease.mpay.oversea.GameConfig;
import com.netease.mpay.oversea.GameLanguage;
import com.netease.ntunisdk.ngplugin.skin.SkinCheckInfo;

/**
 * The SDK's state: the game's config once the host has initialised the SDK, and its settings.
 */
public class SdkManager {
    public interface FailureCallback {
        void onFailure(int errorCode, String error);
    }

    /**
     * Set by the host before opening SDK screens.
     */
    public static class Settings {
        /**
         * The skin APK: a file path or an asset name; null for no skin.
         */
        public String pluginParams;
        /**
         * What a skin must satisfy; null accepts any skin.
         */
        public SkinCheckInfo pluginCheckInfo;
    }

    private static final SdkManager instance = new SdkManager();
    private static final Settings settings = new Settings();

    private GameConfig gameConfig;

    public static SdkManager getInstance() {
        return instance;
    }

    public static Settings getSettings() {
        return settings;
    }

    public synchronized void init(GameConfig config) {
        gameConfig = config;
    }

    public synchronized GameConfig getGameConfig() {
        return gameConfig;
    }

    public synchronized boolean isInitialized() {
        return gameConfig != null;
    }

    public boolean isReady() {
        return isInitialized();
    }

    public synchronized void saveState(Bundle outState) {
        if (gameConfig != null) {
            // Packed in a fixed order that restoreState reads by index: 0 game id, 1 channel, 2
            // host, 3 language, 4 region. Changing one side means changing both.
            outState.putStringArray("sdk_config", new String[]{gameConfig.gameId, gameConfig.appChannel, gameConfig.host,
                    gameConfig.language == null ? null : gameConfig.language.language,
                    gameConfig.language == null ? null : gameConfig.language.region});
            outState.putBoolean("sdk_debug", gameConfig.debug);
        }
    }

    /**
     * Brings back the config of a process that was ended while an SDK screen was open.
     */
    public synchronized void restoreState(Bundle savedState) {
        String[] saved = savedState.getStringArray("sdk_config");
        // Restores only when nothing is set yet, so a config passed to init in the new process
        // wins over the saved one.
        if (gameConfig == null && saved != null) {
            // A null language slot means none was saved, and the region slot is then ignored as
            // well.
            GameLanguage language = saved[3] == null ? null : new GameLanguage(saved[3], saved[4]);
            gameConfig = new GameConfig(saved[0], saved[1], saved[2], language, savedState.getBoolean("sdk_debug"));
        }
    }
}

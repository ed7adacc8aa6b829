/*
 * Static access to the skin plug-in, keyed by one name: the loader is fetched from PluginManager
 * on each call, the handler is built once, and the check info is read live from SdkManager's
 * settings.
 */
package com.netease.mpay.oversea;

import com.netease.mpay.oversea.core.SdkManager;
import com.netease.ntunisdk.ngplugin.PluginHandler;
import com.netease.ntunisdk.ngplugin.PluginManager;
import com.netease.ntunisdk.ngplugin.skin.SkinCheckInfo;

/**
 * The SDK's skin plug-in.
 */
public class PluginSupport {
    public static final String PLUGIN_NAME = "mpay_oversea";

    private static final PluginHandler handler = new PluginHandler(PLUGIN_NAME);

    public static PluginManager getLoader() {
        return PluginManager.getInstance(PLUGIN_NAME);
    }

    public static SkinCheckInfo getPluginId() {
        return SdkManager.getSettings().pluginCheckInfo;
    }

    public static PluginHandler getHandler() {
        return handler;
    }
}

/*
 * Singleton that looks up the skin resources through PluginSupport's loader on every call, so it
 * holds no state of its own.
 */
package com.netease.mpay.oversea;

import com.netease.ntunisdk.ngplugin.skin.SkinResManager;

/**
 * What the SDK's screens share: the skin plug-in's resources.
 */
public class MpayContext {
    private static final MpayContext instance = new MpayContext();

    public static MpayContext getInstance() {
        return instance;
    }

    public SkinResManager getSkinResManager() {
        return PluginSupport.getLoader().getSkinResManager();
    }
}

/*
 * Context wrapper whose getResources looks up the plugin's SkinResManager on every call, so it
 * follows later applySkin changes between skin and host resources.
 */
package com.netease.ntunisdk.ngplugin.skin;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.netease.ntunisdk.ngplugin.PluginManager;

public class SkinContextWrapper extends ContextWrapper {
    private final String pluginKey;

    public SkinContextWrapper(Context base, String pluginKey) {
        super(base);
        this.pluginKey = pluginKey;
    }

    @Override public Resources getResources() {
        return PluginManager.getInstance(pluginKey).getSkinResManager().getResources();
    }
}

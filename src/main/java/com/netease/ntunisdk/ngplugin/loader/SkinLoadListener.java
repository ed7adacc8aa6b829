/*
 * Callback for a skin load, given success and the loaded plugin or null.
 */
package com.netease.ntunisdk.ngplugin.loader;

public interface SkinLoadListener {
    void onResult(boolean success, LoadedPlugin plugin);
}

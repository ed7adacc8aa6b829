/*
 * The single no-argument method gives the listener no way to tell an applied skin from a rejected
 * one.
 */
package com.netease.ntunisdk.ngplugin.skin;

/**
 * Told on the UI thread when a skin load has finished, whether or not the skin was applied.
 */
public interface SkinCallback {
    void onFinish();
}

/*
 * A single no-argument callback that carries no success flag or data.
 */
package com.netease.ntunisdk.ngplugin.dynamic;

/**
 * Told when a dynamic text registration has finished loading.
 */
public interface ResultCallback {
    void onFinish();
}

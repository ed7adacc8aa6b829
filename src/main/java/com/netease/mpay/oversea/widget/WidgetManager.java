/*
 * Singleton whose release frees the skin plug-in's sound box, fetched fresh from PluginSupport's
 * loader each time.
 */
package com.netease.mpay.oversea.widget;

import com.netease.mpay.oversea.PluginSupport;

/**
 * Holds what the SDK's widgets keep loaded between screens; release frees it when a screen ends
 * (the next screen's skin init loads it again).
 */
public class WidgetManager {
    private static final WidgetManager instance = new WidgetManager();

    public static WidgetManager getInstance() {
        return instance;
    }

    public void release() {
        PluginSupport.getLoader().getSoundBox().release();
    }
}

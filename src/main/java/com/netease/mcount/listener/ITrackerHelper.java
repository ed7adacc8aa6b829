/*
 * Interface with no default methods, so every implementer must supply all five answers; the name
 * and properties are asked for with a Context on each call rather than stored.
 */
package com.netease.mcount.listener;

import android.content.Context;

import java.util.Map;

/**
 * Implemented by a page that reports itself to the tracker: the tracker's app key and library
 * tag, and the page's name and properties.
 */
public interface ITrackerHelper {
    String getAppKey();

    String getLibTag();

    String getTrackName(Context context);

    Map<String, Object> getTrackProperties(Context context);

    boolean isIgnored();
}

/*
 * Resolves a colour resource with a null theme, so theme attributes are not applied.
 */
package com.netease.mpay.oversea.widget;

import android.content.res.Resources;

/**
 * Reads colour values.
 */
public class ColorHelper {
    public static int getColor(Resources resources, int colorRes) {
        return resources.getColor(colorRes, null);
    }
}

/*
 * Finds the picker's resources by name and type at run time through Resources.getIdentifier,
 * searching the app's own package; a name that is not found yields id 0.
 */
package com.netease.ntunisdk.piclib.utils;

import android.content.Context;

/**
 * Looks the picker's resources up by name in the app's package.
 */
public class ResUtil {
    private static int id(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return id(context, name, "layout");
    }

    public static int getIdId(Context context, String name) {
        return id(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return id(context, name, "drawable");
    }

    public static int getStyleId(Context context, String name) {
        return id(context, name, "style");
    }

    /**
     * The colour's value, not its id.
     */
    public static int getColorId(Context context, String name) {
        // Colours are resolved against the context's theme. An unknown name gives id 0, and
        // Resources throws NotFoundException for it here and in getString.
        return context.getResources().getColor(id(context, name, "color"), context.getTheme());
    }

    public static String getString(Context context, String name) {
        return context.getString(id(context, name, "string"));
    }
}

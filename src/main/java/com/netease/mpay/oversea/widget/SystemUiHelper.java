/*
 * Two static steps: initSystemUi sets the cutout mode once in the window's attributes, and
 * refreshSystemUi reapplies the fixed immersive flags to the decor view each time it is called.
 */
package com.netease.mpay.oversea.widget;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Keeps SDK screens full screen over the game: system bars hidden, content under the cutout.
 */
public class SystemUiHelper {
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    public static void initSystemUi(Window window) {
        // The cutout mode field exists from API 28, so older versions skip it.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }
    }

    public static void refreshSystemUi(Window window) {
        if (window != null) {
            // Replaces all of the decor view's system UI visibility flags with this fixed set.
            window.getDecorView().setSystemUiVisibility(IMMERSIVE);
        }
    }
}

/*
 * Creates a Theme from the plugin's own resources and applies the application's declared theme, or
 * a platform default chosen by SDK level when none is declared.
 */
package com.netease.ntunisdk.ngplugin.loader;

import android.content.res.Resources;
import android.os.Build;

public class ThemeResolver {
    private int resolveDefaultTheme(int themeId, int sdkVersion) {
        return pickTheme(themeId, sdkVersion, android.R.style.Theme,
                android.R.style.Theme_Holo,
                android.R.style.Theme_DeviceDefault,
                android.R.style.Theme_DeviceDefault_Light_DarkActionBar);
    }

    /**
     * Example: a requested theme of 0 on API 21 is below N (24), so Theme_DeviceDefault is
     * returned; on API 28 it is Theme_DeviceDefault_Light_DarkActionBar. Any nonzero requested id
     * is returned as is.
     */
    private static int pickTheme(int requestedTheme, int sdkVersion, int defaultTheme,
                                 int holoTheme, int deviceDefaultTheme,
                                 int deviceDefaultThemeLight) {
        if (requestedTheme != 0) {
            return requestedTheme;
        }
        if (sdkVersion < Build.VERSION_CODES.HONEYCOMB)
            return defaultTheme;
        if (sdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return holoTheme;
        }
        if (sdkVersion < Build.VERSION_CODES.N) {
            return deviceDefaultTheme;
        }
        return deviceDefaultThemeLight;
    }

    public Resources.Theme createTheme(LoadedPlugin plugin) {
        final Resources.Theme theme = plugin.resources.newTheme();
        final int defaultThemeId = resolveDefaultTheme(plugin.packageInfo.applicationInfo.theme, Build.VERSION.SDK_INT);
        // A new theme starts empty, so with force false the whole chosen style is still applied.
        theme.applyStyle(defaultThemeId, false);

        return theme;
    }
}

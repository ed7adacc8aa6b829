/*
 * Builds a Locale from SdkManager's game config and writes it into a Context's resource
 * configuration, so strings resolved afterwards come from the game's language.
 */
package com.netease.mpay.oversea.common.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.netease.mpay.oversea.GameConfig;
import com.netease.mpay.oversea.core.SdkManager;

import java.util.Locale;

/**
 * Applies the game's language to the SDK's screens.
 */
public class LocaleHelper {

    /**
     * The game config's language, or the default locale without one.
     */
    public static Locale getLocale() {
        GameConfig config = SdkManager.getInstance().getGameConfig();
        if (config == null || config.language == null) {
            return Locale.getDefault();
        }
        return config.language.getLocale();
    }

    public static void applyLocale(Context context) {
        Resources resources = context.getResources();
        // Works on a copy, so only the locale changes and the resources' own configuration object
        // is not edited in place.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(getLocale());
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}

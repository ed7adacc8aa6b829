/*
 * Resolves string resources in a locale chosen through two static codes, and falls back to the
 * context's own resources while no language code is set. A Resources object is built for a locale
 * the first time that locale is asked for, then cached under a "language_region" key and reused.
 * setLanguageAndRegion has to run before getString for the chosen locale to apply. Changing the
 * codes later switches to a different cache key and leaves the older entries in place.
 */
package com.netease.ntunisdk.modules.permission.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;

public class PermissionTextUtils {
    /**
     * Keyed by languageCode + "_" + regionCode, e.g. "en_US". Entries are never removed, so each
     * locale's Resources is built once and then reused for the life of the process.
     */
    public static final HashMap<String, Resources> resourcesCache = new HashMap<>();
    public static String languageCode = null;
    public static String regionCode = null;

    public static String getStringByLocale(Context context, int id) {

        //获取当前语言环境
        String code = languageCode + "_" + regionCode;
        Resources targetResources;
        if (languageCode == null) {
            targetResources = context.getResources();

        } else {
            if (resourcesCache.containsKey(code)) {
                targetResources = resourcesCache.get(code);
            } else {
                Resources resources = context.getResources();
                Configuration configuration = new Configuration(resources.getConfiguration());
                Locale targetLocale = null;
                if (languageCode == null) {
                    targetLocale = Locale.getDefault();
                } else {
                    // The Locale constructor rejects a null region, so a region must be supplied
                    // whenever a language is set.
                    targetLocale = new Locale(languageCode, regionCode);
                }
                if (targetLocale == null) {
                    targetLocale = Locale.getDefault();
                }
                // On API 17 and lower the locale field is assigned and a Resources object is built
                // by hand. Newer versions derive the resources from a configuration context
                // instead.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    configuration.locale = targetLocale;
                    targetResources = new Resources(resources.getAssets(), resources.getDisplayMetrics(), configuration);
                } else {
                    configuration.setLocale(targetLocale);
                    Context con = context.createConfigurationContext(configuration);
                    targetResources = con.getResources();
                    // If the configuration context yields no resources, the context's own
                    // resources are used and cached under this key.
                    if (targetResources == null) {
                        targetResources = context.getResources();
                    }
                }
                // Both branches store their result under the same key, so the next call for this
                // locale skips the build.
                resourcesCache.put(code, targetResources);
            }

        }
        return targetResources.getString(id);
    }

    /**
     * Without a language override the context's resources are read directly, and the cache is
     * never consulted.
     */
    public static String getString(Context context, int id) {
        if (languageCode == null) {
            return context.getResources().getString(id);
        } else {
            return getStringByLocale(context, id);
        }

    }

    /**
     * Only stores the codes. Already-cached locales stay cached, and the new pair takes effect on
     * the next getString.
     */
    public static void setLanguageAndRegion(String language, String region) {
        languageCode = language;
        regionCode = region;

    }

}

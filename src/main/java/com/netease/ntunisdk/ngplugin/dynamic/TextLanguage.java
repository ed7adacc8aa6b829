/*
 * Immutable language and region, turned into a text key by getTextValue.
 */
package com.netease.ntunisdk.ngplugin.dynamic;

import android.text.TextUtils;

import java.util.Locale;

/**
 * A text language for dynamic text. The text value is the lower-case language code, with the
 * region appended after a dash when one is given, e.g. ("pt", "BR") gives "pt-br".
 */
public class TextLanguage {
    private final String language;
    private final String region;

    public TextLanguage(String language, String region) {
        this.language = language;
        this.region = region;
    }

    public String getLanguage() {
        return language;
    }

    public String getRegion() {
        return region;
    }

    public String getTextValue() {
        // Locale.ROOT keeps lower-casing independent of the device locale, so "ID" becomes "id"
        // even where the device locale is Turkish.
        String value = language.toLowerCase(Locale.ROOT);
        // A null or empty region adds no suffix, so ("en", "") gives "en".
        if (!TextUtils.isEmpty(region)) {
            value += "-" + region.toLowerCase(Locale.ROOT);
        }
        return value;
    }
}

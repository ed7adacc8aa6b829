/*
 * Holds a language, country and variant for a plugin. getLocale builds a Locale from language and
 * country only, and falls back to en_US when either is null or empty; for example, fr with no
 * country gives en_US.
 */
package com.netease.ntunisdk.ngplugin.loader;

import android.text.TextUtils;

import java.util.Locale;

public class PluginLocale {
    private final String country;
    private final String language;
    private final String variant;

    public PluginLocale(String language, String country, String variant) {
        this.country = country;
        this.language = language;
        this.variant = variant;
    }

    public String getVariant() {
        return variant;
    }
    public Locale getLocale() {
        if(language != null && country!=null && !TextUtils.isEmpty(language) && !TextUtils.isEmpty(country)) {
            return new Locale(language, country);
        }else {
            return new Locale("en", "US");
        }
    }
}

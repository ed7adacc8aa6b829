/*
 * Immutable language and optional region; getLocale drops a null or empty region, so ("en", "")
 * yields the same Locale as ("en").
 */
package com.netease.mpay.oversea;

import android.text.TextUtils;

import java.util.Locale;

/**
 * The language the game shows the SDK in.
 */
public class GameLanguage {
    public final String language;
    public final String region;

    public GameLanguage(String language, String region) {
        this.language = language;
        this.region = region;
    }

    public Locale getLocale() {
        return TextUtils.isEmpty(region) ? new Locale(language) : new Locale(language, region);
    }
}

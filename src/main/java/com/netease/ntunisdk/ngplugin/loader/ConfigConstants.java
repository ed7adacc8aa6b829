/*
 * Holds two config endpoint base URLs, each ending with a project query key so callers append its
 * value, and a config version number.
 */
package com.netease.ntunisdk.ngplugin.loader;

public final class ConfigConstants {

    public static String PRIMARY_CONFIG_URL = "https://translate.primary.example/api/config" + "?project=";
    public static String SECONDARY_CONFIG_URL = "https://translate.secondary.example/api/config" + "?project=";
    public static int CONFIG_VERSION = 2;
}

/*
 * Carries a plugin key and, when built with the four-argument constructor, the project name,
 * version and app id used for dynamic text registration. getUrlKey assembles the cache key from
 * those values. The single-argument constructor marks the handler as not dynamically registered
 * and leaves the other fields null.
 */
package com.netease.ntunisdk.ngplugin;

import com.netease.ntunisdk.ngplugin.dynamic.TextCacheFiles;
import com.netease.ntunisdk.ngplugin.loader.ConfigConstants;

public class PluginHandler {

    private final String version;
    private final String appId;
    private final String projectName;
    private final String pluginKey;

    private final boolean dynamicRegister;

    public PluginHandler(String pluginKey, String projectName, String version, String appId) {
        this.version = version;
        this.appId = appId;
        this.projectName = projectName;
        this.pluginKey = pluginKey;
        this.dynamicRegister = true;
    }

    public PluginHandler(String pluginKey) {
        this.pluginKey = pluginKey;
        this.version = null;
        this.appId = null;
        this.projectName = null;
        this.dynamicRegister = false;
    }

    public String getPluginKey() {
        return pluginKey;
    }



    /**
     * Uses the same format registerDynamic builds, so updateText addresses the registered entry.
     * Example: project "demo", version "1.0", app id "42" and mode 1 give a region prefix followed
     * by "demo&cv=1.0&cp=a&app_id=42&app_mode=1". The mode is read at call time.
     */
    public String getUrlKey() {
        return TextCacheFiles.regionOf(projectName)+projectName +"&cv="+ version +"&cp="+"a&app_id="+appId+"&app_mode="+ ConfigConstants.CONFIG_VERSION;
    }

    public boolean isDynamicRegister() {
        return dynamicRegister;
    }

}

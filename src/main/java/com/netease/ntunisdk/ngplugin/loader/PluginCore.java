/*
 * Holds one loaded plugin for the whole process, plus the helpers that plugin contexts use. init
 * must run first: it replaces the singleton and records the application's base context. Later lazy
 * getters pass that context to the resolver and activity mapper. loadPlugin parses a plugin file
 * and stores it as the current plugin, which findProviderInfo and getLoadedPlugin then read.
 */
package com.netease.ntunisdk.ngplugin.loader;

import android.app.Application;
import android.content.Context;
import android.content.pm.ProviderInfo;

import com.netease.ntunisdk.ngplugin.PluginLog;
import com.netease.ntunisdk.ngplugin.util.NgPluginLog;

import java.io.File;

public class PluginCore {

    private Context appContext;

    private static volatile PluginCore instance;

    private PluginContentResolver pluginResolver;
    private LoadedPlugin loadedPlugin;
    private ThemeResolver themeResolver;
    private StubActivityMapper stubActivityMapper;

    private PluginCore() {
    }

    private void attachContext(Context base) {
        Context applicationContext = base.getApplicationContext();
        if (applicationContext != null) {
            // Expects the application context to be an Application; its base context is stored
            // rather than the Application itself.
            appContext = ((Application)applicationContext).getBaseContext();
        } else {
            appContext = base;
        }
    }
    public static void init(Context base) {
        PluginLog.debug("PluginCore 开始初始化 PluginCore");
        // Each call builds a fresh instance, dropping any previously loaded plugin and helpers;
        // getInstance returns null before the first call.
        instance = new PluginCore();
        instance.attachContext(base);
    }

    public static PluginCore getInstance() {
        return instance;
    }

    public Context getContext() {
        return appContext;
    }

    public ProviderInfo findProviderInfo(String authority) {
        if (loadedPlugin == null) {
            return null;
        }
        return loadedPlugin.findProviderByAuthority(authority);
    }

    public LoadedPlugin loadPlugin(File pluginFile, Context base, PluginLocale pluginLocale) {
        NgPluginLog.logDebug("PluginCore", "begin loadPlugin " + pluginFile.getAbsolutePath());
        PluginParser parser = new PluginParser(base);
        LoadedPlugin loadedPlugin = parser.parsePackage(base, pluginFile, pluginLocale);
        // Replaces the stored plugin with whatever parsePackage returns.
        this.loadedPlugin = loadedPlugin;
        return loadedPlugin;
    }

    public LoadedPlugin getLoadedPlugin() {
        return loadedPlugin;
    }

    public PluginContentResolver getPluginResolver() {
        if (pluginResolver == null) {
            // Created once with the plugin current at first call; later loadPlugin calls do not
            // rebuild it.
            pluginResolver = new PluginContentResolver(appContext, loadedPlugin);
        }
        return pluginResolver;
    }

    public StubActivityMapper getStubActivityMapper() {
        if (stubActivityMapper == null) {
            stubActivityMapper = new StubActivityMapper(appContext);
        }
        return stubActivityMapper;
    }

    public ThemeResolver getThemeResolver() {
        if (themeResolver == null) {
            themeResolver = new ThemeResolver();
        }
        return themeResolver;
    }
}

/*
 * Wraps the host context so code running from a plugin sees the plugin's resources, assets, class
 * loader, application info and application. Theme, content resolver and package manager come from
 * shared or plugin-specific helpers. Calls not overridden fall through to the host context.
 */
package com.netease.ntunisdk.ngplugin.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.netease.ntunisdk.ngplugin.util.NgPluginLog;

public class PluginContext extends ContextWrapper {
    private LoadedPlugin loadedPlugin;
    private Context hostContext;
    private PluginPackageManager pluginPackageManager;

    public PluginContext(Context base, LoadedPlugin plugin) {
        super(base);
        hostContext = base;
        loadedPlugin = plugin;
        pluginPackageManager = new PluginPackageManager(hostContext);
    }

    public Context getApplicationContext() {
        return loadedPlugin.application;
    }

    public ApplicationInfo getApplicationInfo() {
        return loadedPlugin.packageInfo.applicationInfo;
    }

    @Override
    public AssetManager getAssets() {
        // Takes assets from the plugin's Resources, not from the separate assets field of
        // LoadedPlugin.
        return loadedPlugin.resources.getAssets();
    }

    @Override
    public ClassLoader getClassLoader() {
        return loadedPlugin.classLoader;
    }

    /**
     * Requires PluginCore.init to have run; the resolver is the singleton's shared instance.
     */
    public ContentResolver getContentResolver() {
        return PluginCore.getInstance().getPluginResolver();
    }

    @Override
    public PackageManager getPackageManager() {
        return pluginPackageManager;
    }

    @Override
    public Resources getResources() {
        return loadedPlugin.resources;
    }

    @Override
    public Object getSystemService(String name) {
        // A null name throws NullPointerException; clipboard and notification requests go
        // explicitly to the host context.
        if (name.equals(Context.CLIPBOARD_SERVICE) || name.equals(Context.NOTIFICATION_SERVICE)) {
            return hostContext.getSystemService(name);
        }
        return super.getSystemService(name);
    }

    /**
     * Asks the shared ThemeResolver for a theme on every call; no theme is cached in this class.
     */
    public Resources.Theme getTheme() {
        NgPluginLog.logDebug("PluginContext", "getTheme");
        return PluginCore.getInstance().getThemeResolver().createTheme(loadedPlugin);
    }
}

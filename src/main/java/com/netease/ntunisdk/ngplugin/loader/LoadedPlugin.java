/*
 * Bundles what loading one plugin package produces: its parsed package info, class loader, assets,
 * resources, application object and signature strings. Each lookup method scans one component
 * array of packageInfo in order and returns the first entry whose field matches exactly. It
 * returns null for a null or empty key, or when nothing matches.
 */
package com.netease.ntunisdk.ngplugin.loader;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;

public class LoadedPlugin {
    public PackageInfo packageInfo;

    public ClassLoader classLoader;
    public AssetManager assets;
    public Resources resources;
    public Application application;
    /**
     * Signature strings of the plugin; the skin support check compares these case-insensitively
     * against an allowed list.
     */
    public ArrayList<String> signatures = new ArrayList<>();

    /**
     * Expects packageInfo and its activities array to be non-null; the same holds for the array
     * each sibling lookup scans.
     */
    public ActivityInfo findActivityInfo(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        for (ActivityInfo activityInfo:packageInfo.activities) {
            if (name.equals(activityInfo.name)) {
                return activityInfo;
            }
        }
        return null;
    }

    public ProviderInfo findProviderInfoByName(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        for (ProviderInfo providerInfo:packageInfo.providers) {
            if (name.equals(providerInfo.name)) {
                return providerInfo;
            }
        }
        return null;
    }

    /**
     * Compares the whole authority string with equals, so the match is exact and case-sensitive;
     * PluginCore resolves providers by authority through this.
     */
    public ProviderInfo findProviderByAuthority(String authority) {
        if (TextUtils.isEmpty(authority)) {
            return null;
        }
        for (ProviderInfo providerInfo:packageInfo.providers) {
            if (authority.equals(providerInfo.authority)) {
                return providerInfo;
            }
        }
        return null;
    }

    /**
     * Android describes receivers with ActivityInfo, hence the return type shared with
     * findActivityInfo.
     */
    public ActivityInfo findReceiverInfo(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        for (ActivityInfo receiver:packageInfo.receivers) {
            if (name.equals(receiver.name)) {
                return receiver;
            }
        }
        return null;
    }

    public ServiceInfo findServiceInfo(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        for (ServiceInfo service:packageInfo.services) {
            if (name.equals(service.name)) {
                return service;
            }
        }
        return null;
    }
}

/*
 * Serves a plugin archive's resources while falling back to the host application's Resources. When
 * remapIds is on, remapId converts a host id into the plugin id that has the same entry name and
 * type, looked up through getIdentifier. A result of 0 means the plugin lacks that entry. When
 * dynamicText is on, getString and getText first look up the host entry name in TextCacheManager's
 * textMap and return that text if it is present. Both flags can be switched at runtime and are
 * read on every call.
 */
package com.netease.ntunisdk.ngplugin.loader;

import android.annotation.TargetApi;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.netease.ntunisdk.ngplugin.dynamic.TextCacheManager;
import com.netease.ntunisdk.ngplugin.PluginLog;

/**
 * Resources over the plugin archive. Ids whose top byte is 0x7f or more are looked up here,
 * optionally after remapping by name; all other ids go to the host, and so do remapped strings,
 * colors, booleans, integers and dimensions that the plugin lacks.
 */
public class PluginResources extends Resources {
    /**
     * Package searched by every getIdentifier call, whatever package the caller names.
     */
    private final String packageName;
    /**
     * Also the source of the entry names used for remapping and text lookup, so ids that go
     * through those paths must be known to the host.
     */
    private final Resources hostResources;
    private boolean dynamicText = false;

    private boolean remapIds = false;


    public PluginResources(Resources hostResources, AssetManager assets, DisplayMetrics metrics, Configuration config, String packageName, boolean dynamicLayoutEnable, boolean dynamicText) {
        super(assets, metrics, config);
        this.packageName = packageName;
        this.remapIds = dynamicLayoutEnable;
        this.dynamicText = dynamicText;
        this.hostResources = hostResources;
    }

    /**
     * Example: the host id of layout/main gives name "main" and type "layout", then the plugin's
     * own layout/main id, or 0 if it has none. getResourceEntryName throws NotFoundException for
     * an id the host does not know.
     */
    private int findPluginId(int id) {
        String name = hostResources.getResourceEntryName(id);
        String type = hostResources.getResourceTypeName(id);
        return getIdentifier(name, type, packageName);
    }

    /**
     * With remapping off the id comes back unchanged, so the "!= 0" checks in the getters then
     * reject only id 0.
     */
    public int remapId(int id) {
        return remapIds ? findPluginId(id) : id;
    }


    public void setRemapIds(boolean remapIds) {
        this.remapIds = remapIds;
    }

    public void setDynamicText(boolean dynamicText) {
        this.dynamicText = dynamicText;
    }

    @Override
    public boolean getBoolean(int id) {
        // The arithmetic shift yields the top byte: 0x7f020001 >> 24 is 0x7f (127), a plugin-range
        // id, while an id whose top byte is 0x01 gives 1 and goes to the host.
        int packageId = id >> 24;
        // remapId runs twice here, so two name lookups happen when remapping is on.
        if (packageId >= 0x7f && remapId(id) != 0) {
            return super.getBoolean(remapId(id));
        }
        return hostResources.getBoolean(id);
    }

    @Override
    public int getColor(int id) {
        int packageId = id >> 24;
        try {
            // There is no 0 check: a missing plugin entry makes super.getColor throw, and the
            // catch retries the original id in the plugin. A failed host lookup also lands there.
            if (packageId >= 0x7f ) {
                return super.getColor(remapId(id));
            }
            return hostResources.getColor(id);
        } catch (Exception ex) {
            return super.getColor(id);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public int getColor(int id, Resources.Theme theme) {
        int packageId = id >> 24;
        if (packageId >= 0x7f && remapId(id) != 0) {
            return super.getColor(remapId(id), theme);
        }

        // The themed host getColor exists from API 23; on older levels the theme is ignored.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            return hostResources.getColor(id, theme);
        } else {
            return hostResources.getColor(id);
        }
    }

    @Override
    public ColorStateList getColorStateList(int id) {
        int packageId = id >> 24;
        try {
            // Same pattern as getColor: any failure, plugin or host, is retried with the unmapped
            // id against the plugin tables.
            if (packageId >= 0x7f ) {
                return super.getColorStateList(remapId(id));
            }
            return hostResources.getColorStateList(id);
        } catch (Exception ex) {
            return super.getColorStateList(id);
        }
    }

    @Override
    public ColorStateList getColorStateList(int id, Resources.Theme theme) {
        int packageId = id >> 24;
        try {
            if (packageId >= 0x7f ) {
                return super.getColorStateList(remapId(id), theme);
            }
            return hostResources.getColorStateList(id, theme);
        } catch (Exception ex) {
            return super.getColorStateList(id,theme);
        }
    }

    @Override
    public int getDimensionPixelOffset(int id) {
        int packageId = id >> 24;
        if (packageId >= 0x7f && remapId(id) != 0) {
            return super.getDimensionPixelOffset(remapId(id));
        }
        return hostResources.getDimensionPixelOffset(id);
    }

    @Override
    public int getDimensionPixelSize(int id) {
        int packageId = id >> 24;
        if (packageId >= 0x7f && remapId(id) != 0) {
            return super.getDimensionPixelSize(remapId(id));
        }
        return hostResources.getDimensionPixelSize(id);
    }

    @Override
    public Drawable getDrawable(int id) {
        int packageId = id >> 24;
        // For plugin-range ids it tries the remapped plugin drawable first, uses the host on a
        // null result, and on any exception retries the unmapped id in the plugin.
        if (packageId >= 0x7f) {
            try{
                Drawable value = super.getDrawable(remapId(id));
                if(value != null){
                    return value;
                }
                return hostResources.getDrawable(id);
            } catch (Exception ex) {
                return super.getDrawable(id);
            }
        }
        // Id 0 outside the plugin range returns null instead of reaching the host lookup.
        if(id == 0) {
            return null;
        }
        return hostResources.getDrawable(id);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public Drawable getDrawable(int id, Resources.Theme theme) {
        int packageId = id >> 24;
        if (packageId >= 0x7f) {
            try{
                // No remapping here: the id is used as given, and any exception sends that same id
                // to the host.
                return super.getDrawable(id,theme);
            } catch (Exception ex) {
            }
        }
        return hostResources.getDrawable(id, theme);
    }

    @Override
    public Drawable getDrawableForDensity(int id, int density) {
        return super.getDrawableForDensity(id, density);
    }

    @Override
    public Drawable getDrawableForDensity(int id, int density, Resources.Theme theme) {
        return super.getDrawableForDensity(id, density, theme);
    }

    @Override
    public int getIdentifier(String name, String defType, String defPackage) {
        // defPackage is ignored, so even a request naming the host package yields a plugin id or
        // 0; findPluginId depends on this.
        return super.getIdentifier(name, defType, packageName);
    }

    @Override
    public int getInteger(int id) {
        int packageId = id >> 24;
        if (packageId >= 0x7f && remapId(id) != 0) {
            return super.getInteger(remapId(id));
        }
        return hostResources.getInteger(id);
    }

    @Override
    public XmlResourceParser getLayout(int id) {
        int packageId = id >> 24;
        // A remapped layout the plugin lacks falls back to the original id in the plugin, not the
        // host.
        if (packageId >= 0x7f ) {
            int pluginId = remapId(id);
            if(pluginId != 0) {
                return super.getLayout(pluginId);
            }
            return super.getLayout(id);
        }
        return hostResources.getLayout(id);
    }

    @Override
    public String getString(int id) {
        int packageId = id >> 24;
        if (packageId >= 0x7f) {
            // Dynamic text takes precedence over both plugin and host strings and is keyed by the
            // host entry name.
            if (dynamicText && hostResources != null) {
                String name = hostResources.getResourceEntryName(id);
                if (TextCacheManager.getInstance().textMap != null && TextCacheManager.getInstance().textMap.containsKey(name)) {
                    String hostText = TextCacheManager.getInstance().textMap.get(name);
                    if (hostText != null) {
                        PluginLog.detail("getString key: " + name + " value: " + hostText);
                        return hostText;
                    }
                }
            }
            // If no cached text is found, the remapped plugin string is used; an id the plugin
            // lacks falls through to the host.
            if (remapId(id) != 0) {
                return super.getString(remapId(id));
            }
        }
        return hostResources.getString(id);
    }


    @Override
    public CharSequence getText(int id) {
        int packageId = id >> 24;
        if (packageId >= 0x7f && dynamicText) {
            if (hostResources != null) {
                String name = hostResources.getResourceEntryName(id);
                if (TextCacheManager.getInstance().textMap != null && TextCacheManager.getInstance().textMap.containsKey(name)) {
                    String hostText = TextCacheManager.getInstance().textMap.get(name);
                    if (hostText != null) {
                        PluginLog.detail("getText key: " + name + " value: " + hostText);
                        return hostText;
                    }
                }
            }
        }
        // Unlike getString, there is no remapping and no host fallback here; every id not answered
        // by the text cache goes straight to the plugin tables.
        return super.getText(id);
    }

    /**
     * This and the overrides below only delegate to the plugin's own tables, with no range split,
     * remapping or host fallback.
     */
    @Override
    public void getValue(int id, TypedValue outValue, boolean resolveRefs) {
        super.getValue(id, outValue, resolveRefs);
    }

    @Override
    public void getValue(String name, TypedValue outValue, boolean resolveRefs) {
        super.getValue(name, outValue, resolveRefs);
    }

    @Override
    public void getValueForDensity(int id, int density, TypedValue outValue, boolean resolveRefs) {
        super.getValueForDensity(id, density, outValue, resolveRefs);
    }


    @Override
    public TypedArray obtainAttributes(AttributeSet set, int[] attrs) {
        return super.obtainAttributes(set, attrs);
    }

    @Override
    public TypedArray obtainTypedArray(int id) {
        return super.obtainTypedArray(id);
    }
}

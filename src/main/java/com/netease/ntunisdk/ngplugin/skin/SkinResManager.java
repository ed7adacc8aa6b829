/*
 * Holds, per plugin key, two Resources objects: the host's resources rebuilt as a DynamicResources
 * in init, and a PluginResources over the skin plugin's assets built in upgradeResource. The
 * applySkin flag picks which one supplies resources, ids, assets, theme and typeface. The typed
 * getters such as getColor always resolve the name in the host package and then read that id from
 * the active object. init must run before the getters, since originResources and hostPackageName
 * are null until then.
 */
package com.netease.ntunisdk.ngplugin.skin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;

import com.netease.ntunisdk.ngplugin.PluginLog;
import com.netease.ntunisdk.ngplugin.dynamic.DynamicResources;
import com.netease.ntunisdk.ngplugin.loader.LoadedPlugin;
import com.netease.ntunisdk.ngplugin.loader.PluginLocale;
import com.netease.ntunisdk.ngplugin.loader.PluginResources;
import com.netease.ntunisdk.ngplugin.util.ViewSkinUtil;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class SkinResManager {
    private final String pluginKey;
    //原始宿主Resources对象
    private Resources originResources;
    //皮肤包Resources对象
    private Resources skinResources;
    //原始的Theme
    private Theme originTheme;
    //皮肤的Theme
    private Theme skinTheme;
    //皮肤的字体
    private Typeface skinTypeface;
    //宿主应用包名
    private String hostPackageName;
    //皮肤apk包名
    private String pluginPackageName;

    private final AtomicBoolean dynamicTextEnabled = new AtomicBoolean(false);
    /**
     * Starts false and is reset by init and by a null plugin in upgradeResource; within this
     * class, only upgradeResource with a plugin sets it true.
     */
    private final AtomicBoolean applySkin = new AtomicBoolean(false);
    private boolean skinVersionVerify = false;

    public SkinResManager(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    /**
     * Maps a host id to the skin id with the same entry name and type, e.g. host layout "login" to
     * the plugin package's "login"; gives 0 when the skin lacks that entry.
     */
    private int toSkinId(int origId) {
        String entryName = originResources.getResourceEntryName(origId);
        String typeName = originResources.getResourceTypeName(origId);
        return skinResources.getIdentifier(entryName, typeName, pluginPackageName);
    }

    /**
     * Builds the skin Resources from the application's resources and the plugin's assets, with
     * host metrics and configuration, then applies the plugin locale. The skin theme is a new
     * theme of the skin resources copied from originTheme, so init must have set that theme first.
     */
    private void loadSkinResources(Context context, LoadedPlugin plugin, PluginLocale pluginLocale, boolean remapId, boolean dynamicText) {
        pluginPackageName = plugin.packageInfo.packageName;
        //采用Resources类的子类PluginResources解析资源
        skinResources = new PluginResources(context.getApplicationContext().getResources(), plugin.assets, originResources.getDisplayMetrics(),
                originResources.getConfiguration(), pluginPackageName, remapId, dynamicText);
        applyLocale(pluginLocale, skinResources);
        // The typeface is read through the host-side resources' assets, not the plugin's.
        skinTypeface = ViewSkinUtil.loadTypeface(originResources.getAssets(), pluginKey, pluginLocale);
        Theme overrideTheme = skinResources.newTheme();
        overrideTheme.setTo(originTheme);
        skinTheme = overrideTheme;
    }

    /**
     * Skips a null resources object or locale. API 18 and up use setLocale; lower levels assign
     * the locale field directly.
     */
    private void applyLocale(PluginLocale pluginLocale, Resources resources) {
        if (null != resources) {
            // Changes the returned Configuration object, then pushes it into the resources.
            Configuration configuration = resources.getConfiguration();
            if (pluginLocale != null && pluginLocale.getLocale() != null) {
                Locale currentLocale = pluginLocale.getLocale();

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    configuration.setLocale(currentLocale);
                } else {
                    configuration.locale = currentLocale;
                }
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            }
        }
    }

    /**
     * Reverse of toSkinId: finds the host id with the skin entry's name and type, or 0 when the
     * host has none.
     */
    public int antiGetIdentifier(int id) {
        String entryName = skinResources.getResourceEntryName(id);
        String typeName = skinResources.getResourceTypeName(id);
        return originResources.getIdentifier(entryName, typeName, hostPackageName);
    }

    /**
     * Stores the flag and forwards it to whichever resource objects are of the dynamic types;
     * objects built later read the stored flag when created.
     */
    public void enableDynamicText(boolean enabled) {
        dynamicTextEnabled.set(enabled);
        if (originResources instanceof DynamicResources) {
            DynamicResources dynamicResources = (DynamicResources) originResources;
            dynamicResources.setOverrideEnabled(enabled);
        }

        if (skinResources instanceof PluginResources) {
            PluginResources pluginResources = (PluginResources) skinResources;
            pluginResources.setDynamicText(enabled);
        }
    }

    public synchronized boolean getApplySkin() {
        return applySkin.get();
    }

    /**
     * Throws if the chosen Resources is null, e.g. before init; SkinActivity.getAssets catches
     * that.
     */
    public AssetManager getAssetManager() {
        Resources res = applySkin.get() ? getSkinResources() : getOriginResources();
        return res.getAssets();
    }

    /**
     * The id comes from the host package even while the value is read from the skin resources; an
     * unknown name gives id 0, which Resources rejects with NotFoundException.
     */
    public boolean getBoolean(String resName) {
        int resId = getOriginId(resName, "bool");
        Resources res = applySkin.get() ? skinResources : originResources;
        return res.getBoolean(resId);
    }

    public int getColor(String resName) {
        int resId = getOriginId(resName, "color");
        Resources res = applySkin.get() ? skinResources : originResources;
        return res.getColor(resId);
    }

    public int getDimensionPixelOffset(String resName) {
        int resId = getOriginId(resName, "dimen");
        Resources res = applySkin.get() ? skinResources : originResources;
        return res.getDimensionPixelOffset(resId);
    }

    public int getDimensionPixelSize(String resName) {
        int resId = getOriginId(resName, "dimen");
        Resources res = applySkin.get() ? skinResources : originResources;
        return res.getDimensionPixelSize(resId);
    }

    public Drawable getDrawable(String resName) {
        int resId = getOriginId(resName, "drawable");
        Resources res = applySkin.get() ? skinResources : originResources;
        return res.getDrawable(resId);
    }

    public synchronized boolean getDynamicTextSwitch() {
        return dynamicTextEnabled.get();
    }

    /**
     * Unchanged while the skin is off; otherwise mapped by name and type, giving 0 if the skin
     * lacks the entry.
     */
    public int getId(int origId) {
        if (!applySkin.get()) {
            return origId;
        }

        return toSkinId(origId);
    }

    /**
     * Unlike getId(int), this resolves the name directly in the skin package while the skin is
     * applied.
     */
    public int getId(String name, String type) {
        if (applySkin.get()) {
            return getSkinId(name, type);
        }

        return getOriginId(name, type);
    }

    public int getInteger(String resName) {
        int resId = getOriginId(resName, "integer");
        Resources res = applySkin.get() ? skinResources : originResources;
        return res.getInteger(resId);
    }

    /**
     * 获取宿主的resId
     *
     * @param resName
     * @param type
     * @return
     */
    public int getOriginId(String resName, String type) {
        return originResources.getIdentifier(resName, type, hostPackageName);
    }

    public Resources getOriginResources() {
        return originResources;
    }

    public Theme getOriginTheme() {
        return originTheme;
    }

    /**
     * Returns the skin resources while applied, otherwise the DynamicResources from init, or null
     * before init.
     */
    public Resources getResources() {
        if (applySkin.get()) {
            return getSkinResources();
        }

        return getOriginResources();
    }

    /**
     * 获取插件的resId
     *
     * @param resName
     * @param type
     * @return
     */
    public int getSkinId(String resName, String type) {
        return skinResources.getIdentifier(resName, type, pluginPackageName);
    }

    public Resources getSkinResources() {
        return skinResources;
    }

    public Theme getSkinTheme() {
        return skinTheme;
    }

    public Typeface getSkinTypeface() {
        return skinTypeface;
    }

    public String getString(String resName) {
        int resId = getOriginId(resName, "string");
        Resources res = applySkin.get() ? skinResources : originResources;
        return res.getString(resId);
    }

    /**
     * Null while no skin is applied, which SkinActivity.getTheme treats as "use the activity
     * theme".
     */
    public Theme getTheme() {
        if (applySkin.get()) {
            return getSkinTheme();
        }
        return null;
    }

    public Typeface getTypeface() {
        if (applySkin.get()) {
            return skinTypeface;
        }
        return null;
    }

    /**
     * Wraps the given resources in a DynamicResources that reuses their metrics and configuration,
     * with the application's assets and the current dynamic-text flag. It keeps the context theme
     * as the base for skin themes. A null context changes nothing but applySkin, which is always
     * reset to false.
     */
    public void init(Context context, Resources originResources) {
        if (context != null) {
            boolean override = dynamicTextEnabled.get();
            //构造新的Resources
            DynamicResources overrideRes = new DynamicResources(context.getApplicationContext().getAssets(),
                    originResources.getDisplayMetrics(),
                    originResources.getConfiguration(), originResources, override);
            //初始为主题文件
            originTheme = context.getTheme();
            //初始为apk资源
            this.originResources = overrideRes;

            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo pkgInfo = pm.getPackageInfo(context.getPackageName(), 0);
                hostPackageName = pkgInfo.packageName;
            }
            catch (PackageManager.NameNotFoundException e) {
                PluginLog.detail("SkinResourcesManager 应用包名获取失败");
                PluginLog.logThrowable(e);
            }
        } else {
            PluginLog.detail("初始化SkinResourcesManager时候传入的context对象为null");
        }
        setApplySkin(false);
    }

    public boolean isSkinVersionVerify() {
        return skinVersionVerify;
    }

    /**
     * 设置是否应用皮肤
     */
    public void setApplySkin(boolean applySkin) {
        this.applySkin.set(applySkin);
    }

    public void setSkinVersionVerify(boolean skinVersionVerify) {
        this.skinVersionVerify = skinVersionVerify;
    }

    /**
     * Works before any skin is loaded, because applyLocale skips a null resources object.
     */
    public void updateLanguage(PluginLocale pluginLocale) {
        applyLocale(pluginLocale, originResources);
        applyLocale(pluginLocale, skinResources);
    }

    /**
     * 设置当前配置
     */
    public void updateResourcesConfig(Configuration config, DisplayMetrics dm) {
        // Either object may still be null here and is then skipped.
        if (originResources != null) {
            originResources.updateConfiguration(config, dm);
        }

        if (skinResources != null) {
            skinResources.updateConfiguration(config, dm);
        }
    }

    /**
     * 从插件apk加载资源
     */
    public void upgradeResource(Context context, LoadedPlugin plugin, PluginLocale pluginLocale) {
        //加载顺序，先加载插件Resources,再加载Typeface和Theme
        if (plugin != null) {
            // Set before loading, because loadSkinResources passes the flag's current value as
            // remapId, so the new PluginResources is built with remapping on.
            setApplySkin(true);
            loadSkinResources(context, plugin, pluginLocale, applySkin.get(), dynamicTextEnabled.get());
        } else {
            // Without a plugin the skin is turned off, but the existing skin resources are kept
            // and told to stop remapping; both objects then get the current dynamic-text flag.
            setApplySkin(false);

            if (skinResources instanceof PluginResources) {
                PluginResources pluginResources = (PluginResources) skinResources;
                pluginResources.setRemapIds(applySkin.get());
                pluginResources.setDynamicText(dynamicTextEnabled.get());
            }

            if (originResources instanceof DynamicResources) {
                DynamicResources dynamicResources = (DynamicResources) originResources;
                dynamicResources.setOverrideEnabled(dynamicTextEnabled.get());
            }
        }
    }
}

/*
 * Activity base that sends resources, assets, theme, layout inflater and view lookups through the
 * plugin's SkinResManager, and falls back to the activity's own objects otherwise. Subclasses
 * supply the PluginHandler, whose plugin key selects the manager, plus a dynamic-text flag. Each
 * skin-aware override first calls initPluginSkin, so the manager exists whichever override runs
 * first. Every override that calls initPluginSkin catches its failures and returns the superclass
 * result.
 */
package com.netease.ntunisdk.ngplugin.skin;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.netease.ntunisdk.ngplugin.PluginHandler;
import com.netease.ntunisdk.ngplugin.PluginLog;
import com.netease.ntunisdk.ngplugin.PluginManager;
import com.netease.ntunisdk.ngplugin.dynamic.TextCacheManager;
import com.netease.ntunisdk.ngplugin.util.ViewSkinUtil;

public abstract class SkinActivity extends FragmentActivity {
    protected SkinResManager mSkinResManager;
    /**
     * Created lazily once and then reused for the life of the activity, even if applySkin is later
     * turned off.
     */
    private SkinLayoutInflater inflater;

    /**
     * Builds the skin inflater only when there is a key and the skin is applied. If none can be
     * made, it turns applySkin off on the shared manager and returns the stock inflater.
     */
    private LayoutInflater createInflater(String pluginKey) {
        if (inflater == null && !TextUtils.isEmpty(pluginKey) && mSkinResManager.getApplySkin()) {
            LayoutInflater base = super.getLayoutInflater();
            inflater = new SkinLayoutInflater(base, this, pluginKey);
            inflater.setFactory2(new SkinViewFactory(pluginKey));
        }
        if (inflater == null) {
            // 创建inflater失败
            if (mSkinResManager != null) {
                mSkinResManager.setApplySkin(false);
            }
            return super.getLayoutInflater();
        }
        return inflater;
    }

    /**
     * True only when all three hold: the handler registers dynamically, the text cache has the
     * handler's url key enabled, and the subclass allows dynamic text. Any exception gives false.
     */
    private boolean isDynamicTextActive() {
        try {
            PluginHandler pluginHandler = getPluginHandler();
            if (pluginHandler == null || !pluginHandler.isDynamicRegister()) {
                return false;
            }
            String urlKey = pluginHandler.getUrlKey();
            boolean dynamicEnabled = TextCacheManager.getInstance().isEnabled(urlKey);
            return isDynamicTextEnable() && dynamicEnabled;
        } catch (Exception e) {
            PluginLog.debug("getDynamicEnable 抛出异常");
            return false;
        }
    }

    /**
     * Fetches and initialises the manager on first use, with applySkin off. init is passed
     * super.getResources(), because this class's getResources would route back into the manager.
     * Returns null when there is no handler.
     */
    private String initPluginSkin() {
        String pluginKey = getPluginHandler() != null ? getPluginHandler().getPluginKey() : null;

        if (mSkinResManager == null && !TextUtils.isEmpty(pluginKey)) {
            mSkinResManager = PluginManager.getInstance(pluginKey).getSkinResManager();
            mSkinResManager.setApplySkin(false);
            mSkinResManager.init(this, super.getResources());
        }

        return pluginKey;
    }

    public abstract PluginHandler getPluginHandler();

    public abstract boolean isDynamicTextEnable();

    /**
     * The top byte of a resource id is its package id, e.g. 0x7f0a0012 >> 24 = 0x7f for the app,
     * so framework ids (0x01) are never remapped.
     */
    @Override public <T extends View> T findViewById(int id) {
        try {
            String pluginKey = initPluginSkin();

            // 包ID不小于0x7f且已应用皮肤时，按皮肤资源映射id
            if (!TextUtils.isEmpty(pluginKey) && (id >> 24) >= 0x7f && mSkinResManager.getApplySkin()) {
                // 先直接查找View
                View view = super.findViewById(id);
                if (view != null) {
                    return (T) view;
                }
                // getId maps the id to the skin entry with the same name and type, or returns it
                // unchanged when the skin is off.
                return super.findViewById(mSkinResManager.getId(id));
            }
        }
        catch (Exception e) {
            PluginLog.detail("使用插件的findViewById失败");
            PluginLog.logThrowable(e);
        }
        return super.findViewById(id);
    }

    /**
     * Returns the manager's assets, which come from the skin resources while applied and from the
     * host-side resources otherwise; super is used only without a key or when those are null.
     */
    @Override public AssetManager getAssets() {
        try {
            String pluginKey = initPluginSkin();
            if (!TextUtils.isEmpty(pluginKey)) {
                AssetManager assets = mSkinResManager.getAssetManager();
                if (assets != null) {
                    return assets;
                }
            }
        }
        catch (Exception e) {
            PluginLog.detail("获取插件中的AssetManager对象失败");
            PluginLog.logThrowable(e);
        }
        return super.getAssets();
    }

    /**
     * Catches Throwable, not only Exception; any failure also turns applySkin off before the stock
     * inflater is returned.
     */
    @Override public LayoutInflater getLayoutInflater() {
        try {
            String pluginKey = initPluginSkin();
            return createInflater(pluginKey);
        }
        catch (Throwable e) {
            PluginLog.detail("获取插件LayoutInflater对象失败");
            PluginLog.logThrowable(e);
        }
        if (mSkinResManager != null) {
            mSkinResManager.setApplySkin(false);
        }
        return super.getLayoutInflater();
    }

    /**
     * Gives the activity's own resources, bypassing the skin and the dynamic-text layer.
     */
    public Resources getOriginResources() {
        return super.getResources();
    }

    /**
     * The manager's resources are used when dynamic text is active even with no skin applied; in
     * that case they are the host-side DynamicResources.
     */
    @Override public Resources getResources() {
        try {
            String pluginKey = initPluginSkin();
            if (!TextUtils.isEmpty(pluginKey) && (isDynamicTextActive() || mSkinResManager.getApplySkin())) {
                Resources res = mSkinResManager.getResources();
                if (res != null) {
                    return res;
                }
            }
        }
        catch (Exception e) {
            PluginLog.detail("获取插件中Resources对象失败");
            PluginLog.logThrowable(e);
        }
        return super.getResources();
    }

    /**
     * The manager returns a theme only while the skin is applied, so otherwise the activity theme
     * is used.
     */
    @Override public Resources.Theme getTheme() {
        try {
            String pluginKey = initPluginSkin();
            if (!TextUtils.isEmpty(pluginKey)) {
                Resources.Theme theme = mSkinResManager.getTheme();
                //theme如果不存在,则无需响应皮肤修改
                if (theme != null) {
                    return theme;
                }
            }
        }
        catch (Exception e) {
            PluginLog.detail("获取插件中的Theme对象失败");
            PluginLog.logThrowable(e);
        }
        return super.getTheme();
    }

    /**
     * Pushes the new configuration into both the host and the skin resource objects, but only when
     * dynamic text or the skin is in use.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            String pluginKey = initPluginSkin();
            if (!TextUtils.isEmpty(pluginKey) && (isDynamicTextActive() || mSkinResManager.getApplySkin())) {
                PluginLog.detail("onConfigurationChanged start update Resources");
                mSkinResManager.updateResourcesConfig(newConfig, super.getResources().getDisplayMetrics());
                PluginLog.detail("onConfigurationChanged  update Resources success");
            }
        }
        catch (Exception e) {
            PluginLog.detail("onConfigurationChanged失败");
            PluginLog.logThrowable(e);
        }
    }

    /**
     * Runs init again after super.onCreate, which resets applySkin to false, so any skin applied
     * before this point is switched off. The configuration is then synced, and the skin factory is
     * installed only when dynamic text is active.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            String pluginKey = initPluginSkin();
            if (!TextUtils.isEmpty(pluginKey)) {

                if (mSkinResManager == null) {
                    mSkinResManager = PluginManager.getInstance(pluginKey).getSkinResManager();
                    mSkinResManager.setApplySkin(false);
                }
                mSkinResManager.init(this, super.getResources());

                if (isDynamicTextActive() || mSkinResManager.getApplySkin()) {
                    mSkinResManager.updateResourcesConfig(super.getResources().getConfiguration(),
                            super.getResources().getDisplayMetrics());
                    PluginLog.detail("onCreate update success");
                }

                if (isDynamicTextActive()) {
                    ViewSkinUtil.installSkinFactory(this, pluginKey);
                }
            }
        }
        catch (Exception e) {
            PluginLog.detail("在Activity中hook LayoutInflater对象失败");
            PluginLog.logThrowable(e);
        }
    }

    @Override public void setContentView(int layoutResID) {
        System.out.println("NgPlugin:setContentView:" + layoutResID);
        super.setContentView(layoutResID);
    }
}

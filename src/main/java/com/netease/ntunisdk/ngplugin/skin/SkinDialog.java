/*
 * Dialog base that installs the skin view factory when the plugin's dynamic-text switch is on. It
 * also remaps resource ids in findViewById while the plugin reports the skin as applied.
 * Subclasses provide the PluginHandler that yields the plugin key.
 */
package com.netease.ntunisdk.ngplugin.skin;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.netease.ntunisdk.ngplugin.PluginHandler;
import com.netease.ntunisdk.ngplugin.PluginLog;
import com.netease.ntunisdk.ngplugin.PluginManager;
import com.netease.ntunisdk.ngplugin.util.ViewSkinUtil;

public abstract class SkinDialog extends Dialog {
    public SkinDialog(Context context, int themeResId) {
        super(context, themeResId);
        // The abstract getPluginHandler runs from this constructor, before subclass fields are
        // initialised, so an implementation reading its own fields sees them unset. Exceptions are
        // logged and the dialog is still built.
        try {
            String pluginKey = getPluginKey();
            if (pluginKey != null && !TextUtils.isEmpty(pluginKey)) {
                // 开启动态文字时安装皮肤Factory
                if (PluginManager.getInstance(pluginKey).getDynamicTextSwitch()) {
                    ViewSkinUtil.installSkinFactory(context, pluginKey);
                }
            }
        }
        catch (Exception e) {
            PluginLog.detail("SkinDialog中hook LayoutInflater对象失败");
            PluginLog.logThrowable(e);
        }
    }

    private String getPluginKey() {
        return getPluginHandler() != null ? getPluginHandler().getPluginKey() : null;
    }

    public abstract PluginHandler getPluginHandler();

    @Override public <T extends View> T findViewById(int id) {
        try {
            String pluginKey = getPluginKey();
            // Same 0x7f package test as the activity, but with no direct lookup first: while the
            // skin is applied, only the mapped id is searched.
            if (pluginKey != null && !TextUtils.isEmpty(pluginKey) && (id >> 24) >= 0x7f && PluginManager.getInstance(pluginKey).getApplySkin()) {
                return super.findViewById(PluginManager.getInstance(pluginKey).getSkinResManager().getId(id));
            }
        }
        catch (Exception e) {
            PluginLog.detail("SkinDialog中findViewById出现错误");
            PluginLog.logThrowable(e);
        }
        return super.findViewById(id);
    }

    @Override public LayoutInflater getLayoutInflater() {
        return super.getLayoutInflater();
    }
}

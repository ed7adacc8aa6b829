/*
 * Inflates layouts for one plugin and, when that plugin's PluginManager reports skinning on, gives
 * every tree inflated by resource id the skin typeface and rewrites its view ids through
 * ViewSkinUtil. Clones keep the same pluginId.
 */
package com.netease.ntunisdk.ngplugin.skin;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.ntunisdk.ngplugin.PluginManager;
import com.netease.ntunisdk.ngplugin.util.ViewSkinUtil;

public class SkinLayoutInflater extends LayoutInflater {

    private final String pluginId;

    protected SkinLayoutInflater(LayoutInflater original, Context newContext, String pluginId) {
        super(original, newContext);
        this.pluginId = pluginId;
    }

    @Override
    public LayoutInflater cloneInContext(Context newContext) {
        // Passing pluginId on keeps cloned inflaters skinned for the same plugin.
        return new SkinLayoutInflater(this, newContext, pluginId);
    }

    @Override
    public Context getContext() {
        // A new wrapper is built on every call, so two calls never return the same object.
        return new SkinContextWrapper(super.getContext(), pluginId);
    }

    @Override
    public View inflate(int resource, ViewGroup root, boolean attachToRoot) {
        // With a non-null root and attachToRoot true, super returns root itself, so the skin pass
        // below walks root and the views it already held.
        View v = super.inflate(resource, root, attachToRoot);

        if (PluginManager.getInstance(pluginId).getApplySkin()) {
            System.out.println("NgPlugin:inflate:getApplySkin --- true");
            Typeface typeface = PluginManager.getInstance(pluginId).getSkinResManager().getTypeface();
            ViewSkinUtil.applyTypeface(v, typeface);
            ViewSkinUtil.replaceViewIds(v, pluginId);
        } else {
            System.out.println("NgPlugin:inflate:getApplySkin --- false");
        }

        return v;
    }

}

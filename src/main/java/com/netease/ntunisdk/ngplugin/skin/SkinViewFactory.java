/*
 * Creates views for inflation by reflection. An unqualified tag is tried against android.widget,
 * android.webkit and android.app in that order. Any other name is loaded as given through the
 * context's class loader. Each name's (Context, AttributeSet) constructor is cached in a
 * WeakHashMap. Every result of the four-argument onCreateView, null included, then passes through
 * ViewSkinUtil's select-handle and skin-text steps for the pluginId.
 */
package com.netease.ntunisdk.ngplugin.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.netease.ntunisdk.ngplugin.util.ViewSkinUtil;

import java.lang.reflect.Constructor;
import java.util.WeakHashMap;

public class SkinViewFactory implements LayoutInflater.Factory2 {

    private final String pluginId;
    /**
     * Keys are tag or class names. A weak entry can be cleared once its key string is no longer
     * strongly held, and the next lookup then reloads the class.
     */
    private final WeakHashMap<String, Constructor<? extends View>> constructorCache =
            new WeakHashMap<String, Constructor<? extends View>>();

    private final Class<?>[] constructorSignature = new Class<?>[]{
            Context.class, AttributeSet.class};

    private final String[] classPrefixes = new String[]{
            "android.widget.",
            "android.webkit.",
            "android.app."
    };


    public SkinViewFactory(String pluginId) {
        this.pluginId = pluginId;
    }

    // Unqualified tag names are resolved against the framework view packages.
    private View createFromPrefixes(String name, Context context, AttributeSet attrs) {
        // A dotted name such as "pkg.CustomView" is already qualified; null here lets onCreateView
        // load it unchanged.
        if (-1 != name.indexOf('.')) {
            return null;
        }
        View view = null;
        // "TextView" resolves on the first try as android.widget.TextView; "WebView" fails there
        // and resolves as android.webkit.WebView.
        for (String prefix : classPrefixes) {
            view = createView(prefix + name, context, attrs);
            if (view != null) {
                break;
            }
        }
        return view;
    }

    private Constructor<? extends View> findConstructor(final Context context, final String name) {
        Constructor<? extends View> constructor = constructorCache.get(name);
        if (constructor == null) {
            try {
                final ClassLoader loader = context.getClassLoader();
                final Class<? extends View> clazz = loader.loadClass(name).asSubclass(View.class);
                constructor = clazz.getConstructor(constructorSignature);
                constructorCache.put(name, constructor);
            } catch (ClassNotFoundException e) {
                // Failures are not cached, so a missing class or a missing two-argument
                // constructor is looked up again on every call.
                return null;
            } catch (NoSuchMethodException e) {
                return null;
            }
        }
        return constructor;
    }

    private View createView(String name, Context context, AttributeSet attrs) {
        Constructor<? extends View> constructor = findConstructor(context, name);
        try {
            // If findConstructor returned null, this throws NullPointerException, and the catch
            // turns it into null like any other construction failure.
            return constructor.newInstance(context, attrs);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return null;
    }


    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {

        View view = createFromPrefixes(name, context, attrs);
        // An unqualified "View" fails all three prefixes and then fails as a bare class name, so
        // view stays null.
        if (view == null) {
            view = createView(name, context, attrs);
        }
        // view may be null here. A null result lets LayoutInflater create the view itself.
        ViewSkinUtil.applySamsungSelectHandle(view, pluginId);
        ViewSkinUtil.applySkinText(view, attrs, pluginId);
        return view;

    }
}

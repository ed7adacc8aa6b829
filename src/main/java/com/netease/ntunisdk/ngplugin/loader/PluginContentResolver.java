/*
 * Builds a ContentResolver bound to the given context whose release and unstable-death calls are
 * forwarded to that context's own resolver. Provider handles obtained through the host resolver
 * are thus released through the same one. On construction it looks up three hidden ContentResolver
 * acquire methods by reflection and stores them in fields.
 */
package com.netease.ntunisdk.ngplugin.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.content.IContentProvider;

import com.netease.ntunisdk.ngplugin.util.NgPluginLog;

import java.lang.reflect.Method;

public class PluginContentResolver extends ContentResolver{

    private Method acquireExistingProviderMethod;
    private Method acquireProviderMethod;
    private Method acquireUnstableProviderMethod;
    /**
     * The resolver of the context passed in; the three release and death overrides below delegate
     * to it.
     */
    private final ContentResolver hostResolver;

    public PluginContentResolver(Context context, LoadedPlugin plugin) {
        super(context);
        hostResolver = context.getContentResolver();
        initAcquireProviderMethods();
    }

    /**
     * Looks up and opens access to each hidden method in turn; the first failure is logged and
     * stops the sequence, leaving that field and any after it null while earlier ones stay set.
     */
    private void initAcquireProviderMethods() {
        try {
            acquireProviderMethod =
                    ContentResolver.class.getDeclaredMethod("acquireProvider", new Class[]{Context.class, String.class});
            acquireProviderMethod.setAccessible(true);

            acquireExistingProviderMethod =
                    ContentResolver.class.getDeclaredMethod("acquireExistingProvider", new Class[]{Context.class, String.class});
            acquireExistingProviderMethod.setAccessible(true);

            acquireUnstableProviderMethod =
                    ContentResolver.class.getDeclaredMethod("acquireUnstableProvider", new Class[]{Context.class, String.class});
            acquireUnstableProviderMethod.setAccessible(true);
        } catch (Exception e) {
            NgPluginLog.logErrorWithTag("PluginContentResolver", " initAcquireProviderMethods Exception : " + e.getMessage());
        }
    }

    @Override
    protected IContentProvider acquireProvider(Context c, String name) {
        throw new AbstractMethodError();
    }

    @Override
    protected IContentProvider acquireUnstableProvider(Context c, String name) {
        throw new AbstractMethodError();
    }

    @Override
    public boolean releaseProvider(IContentProvider provider) {
        return hostResolver.releaseProvider(provider);
    }

    @Override
    public boolean releaseUnstableProvider(IContentProvider provider) {
        return hostResolver.releaseUnstableProvider(provider);
    }

    @Override
    public void unstableProviderDied(IContentProvider provider) {
        hostResolver.unstableProviderDied(provider);
    }
}

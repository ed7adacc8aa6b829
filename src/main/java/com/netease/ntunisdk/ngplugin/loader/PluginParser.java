/*
 * Builds a LoadedPlugin from an APK on disk. parsePackage reads the archive's package info through
 * the PackageManager and copies the identity fields into a fresh PackageInfo whose component
 * arrays are never null. It then attaches Resources, a DexClassLoader and MD5 certificate hashes,
 * and finally extracts native libraries. The Resources use a reflectively created AssetManager
 * pointed at the archive, wrapped in PluginResources, with a copy of the host configuration that
 * can carry the plugin's locale. The class loader and the native-library extractor share the
 * app-private "valibs" directory, so libraries copied there sit on the plugin classes' native
 * search path.
 */
package com.netease.ntunisdk.ngplugin.loader;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.netease.ntunisdk.ngplugin.PluginLog;
import com.netease.ntunisdk.ngplugin.util.NgPluginLog;
import com.netease.ntunisdk.ngplugin.util.ReflectUtil;
import com.netease.ntunisdk.ngplugin.util.ViewSkinUtil;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class PluginParser {

    /**
     * Its private directories hold the optimized dex and native libraries, and its resources
     * supply the base configuration. The context argument of parsePackage is used only for the
     * PackageManager.
     */
    private final Context context;

    public PluginParser(Context context) {
        this.context = context;
    }

    /**
     * Adds the APK as the only asset path through the hidden addAssetPath method, called by
     * reflection. On any failure it logs the error and returns null.
     */
    private AssetManager createAssetManager(File apkFile) {
        try {
            AssetManager assets = AssetManager.class.newInstance();
            ReflectUtil.invokeMethod(AssetManager.class, assets, /* method */"addAssetPath", /*paramTypes*/new Class[]{String.class}, /* params */apkFile.getAbsolutePath() );
            return assets;
        } catch (Exception e) {
            NgPluginLog.logErrorWithTag("PluginParser", "createAssetManager Exception : " + e.getMessage());
            return null;
        }
    }

    private Resources createResources(File apkFile, String pkgName, PluginLocale pluginLocale) {
        Resources hostResources = context.getResources();
        AssetManager assets = createAssetManager(apkFile);
        // Copy the host configuration so the locale change below leaves the host's own
        // Configuration object untouched.
        Configuration config = new Configuration(hostResources.getConfiguration());
        Resources appResources = context.getApplicationContext().getResources();
        if (pluginLocale != null && pluginLocale.getLocale() != null) {
            // setLocale is used above API 17; lower levels, including 17 itself, assign the public
            // locale field directly.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                config.setLocale(pluginLocale.getLocale());
            } else {
                config.locale = pluginLocale.getLocale();
            }
        }
        // The application's Resources, not the calling context's, become the host fallback; the
        // two flags turn id remapping by name on and dynamic text off.
        return new PluginResources(appResources, assets, hostResources.getDisplayMetrics(), config, pkgName, true, false);
    }

    /**
     * The parent is the loader of the framework Context class, so plugin classes resolve framework
     * classes through it but not the host app's own classes.
     */
    private ClassLoader createClassLoader(File apkFile) {
        File dexDir = context.getDir("dex", Context.MODE_PRIVATE);
        File valibs = context.getDir("valibs", Context.MODE_PRIVATE);
        return new DexClassLoader(apkFile.getAbsolutePath(), dexDir.getAbsolutePath(), valibs.getAbsolutePath(), Context.class.getClassLoader() );
    }

    /**
     * Returns the hex MD5 of each certificate that signed AndroidManifest.xml, in the order
     * JarEntry reports them. A missing file, a missing manifest entry or an unsigned entry gives
     * an empty list; an error partway through leaves whatever was added before it.
     */
    private ArrayList<String> readSignatures(File apkFile){
        ArrayList<String> ret = new ArrayList<String>();
        if (!apkFile.exists()) {
            return ret;
        } else {
            try (JarFile jarFile = new JarFile(apkFile)) {
                JarEntry manifestEntry = jarFile.getJarEntry("AndroidManifest.xml");
                if (manifestEntry != null) {
                    byte[] localBuffer = new byte[2048];
                    // JarEntry.getCertificates is only filled once the entry data has been read to
                    // its end, so the read must come first.
                    InputStream is = jarFile.getInputStream(manifestEntry);
                    int readCount;
                    // The bytes read are discarded; only reaching -1 matters for the certificates.
                    while ((readCount = is.read(localBuffer, 0, localBuffer.length)) != -1) {
                        PluginLog.detail("checkSignature read returnCode : " + readCount);
                    }
                    is.close();
                    Certificate[] certificates = manifestEntry.getCertificates();
                    if (certificates != null) {
                        int count = certificates.length;

                        for(int index = 0; index < count; ++index) {
                            Certificate certificate = certificates[index];
                            byte[] encoded = certificate.getEncoded();
                            if (encoded != null) {
                                PluginLog.detail("skin signature:" + ViewSkinUtil.bytesToHex(ViewSkinUtil.md5(encoded)));
                                ret.add(ViewSkinUtil.bytesToHex(ViewSkinUtil.md5(encoded)));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                PluginLog.detail("skin checkSignature throw Exception");
                PluginLog.logThrowable(e);
            } catch (Throwable t) {
                PluginLog.detail("skin checkSignature throw Throwable");
                PluginLog.logThrowable(t);
            }
            PluginLog.detail("skin checkSignature:" + false);
            return ret;
        }
    }


    /**
     * Precondition: apkFile must be a parseable APK. getPackageArchiveInfo returns null otherwise,
     * and the field reads below then throw NullPointerException.
     */
    @SuppressWarnings("deprecation")
    public LoadedPlugin parsePackage(Context context, File apkFile, PluginLocale locale) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pkgInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath() , PackageManager.GET_ACTIVITIES
                | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS);

        LoadedPlugin plugin = new LoadedPlugin();
        // Only selected fields are copied. applicationInfo is the parsed object itself, so setting
        // sourceDir on it also changes pkgInfo.
        plugin.packageInfo = new PackageInfo();
        plugin.packageInfo.applicationInfo = pkgInfo.applicationInfo;
        plugin.packageInfo.applicationInfo.sourceDir = apkFile.getAbsolutePath();
        plugin.packageInfo.packageName = pkgInfo.packageName;
        plugin.packageInfo.versionCode = pkgInfo.versionCode;
        plugin.packageInfo.versionName = pkgInfo.versionName;
        plugin.packageInfo.permissions = new PermissionInfo[0];// make the permissions not null.
        // a skin that declares no components has null arrays here: make them not null too.
        plugin.packageInfo.activities = pkgInfo.activities != null ? pkgInfo.activities : new ActivityInfo[0];
        plugin.packageInfo.services = pkgInfo.services != null ? pkgInfo.services : new ServiceInfo[0];
        plugin.packageInfo.receivers = pkgInfo.receivers != null ? pkgInfo.receivers : new ActivityInfo[0];
        plugin.packageInfo.providers = pkgInfo.providers != null ? pkgInfo.providers : new ProviderInfo[0];
        
        // The new PluginContext is not kept here, so only the effects of its constructor remain,
        // and it runs before resources, assets and classLoader are assigned.
        new PluginContext(this.context, plugin);

        plugin.resources = createResources(apkFile, pkgInfo.packageName, locale);
        // Read back from the resources so that both fields refer to the same AssetManager.
        plugin.assets = plugin.resources.getAssets();
        plugin.classLoader = createClassLoader(apkFile);
        plugin.signatures = this.readSignatures(apkFile);

        // Extraction failures are logged and not rethrown, so the plugin is still returned without
        // its native libraries in place.
        try {
            NativeLibExtractor nativeLibExtractor = new NativeLibExtractor();
            File libsdir = this.context.getDir("valibs", Context.MODE_PRIVATE);

            nativeLibExtractor.extractNativeLibs(apkFile, this.context, libsdir);
        } catch (Exception ex) {
            NgPluginLog.logErrorWithTag("PluginParser", "copyNativeLib Exception : " + ex.getMessage());
        }

        return plugin;
    }
}

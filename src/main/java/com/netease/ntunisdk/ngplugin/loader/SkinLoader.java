/*
 * Loads a skin package as a plugin on a background thread and caches the result by path. loadSkin
 * either replays the cached result to the listener at once or starts a SkinLoadTask. The task
 * resolves the file, copying bare asset names into the app directory first, loads it through
 * PluginCore, and checks version and signatures. It reports through a callback that updates the
 * cache before calling the listener, and writes the cache key itself through setSkinPath.
 */
package com.netease.ntunisdk.ngplugin.loader;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.netease.ntunisdk.ngplugin.PluginLog;
import com.netease.ntunisdk.ngplugin.skin.SkinCheckInfo;
import com.netease.ntunisdk.ngplugin.util.FileUtil;

import java.io.File;

public class SkinLoader {

    /**
     * Last skin reported by the callback; null after a failure, which makes the next loadSkin
     * reload.
     */
    private LoadedPlugin loadedSkin;
    /**
     * Path of the last load started, written from the task thread and compared with the caller's
     * argument.
     */
    private String skinPath = "";
    private boolean skinLoaded = false;

    public SkinLoader(String pluginHostConfig) {

    }

    public void loadSkin(Context context, String pluginFile, PluginLocale pluginLocale, SkinCheckInfo checkInfo, final SkinLoadListener listener) {
        // Example: after a successful load of a.apk, a second call with a.apk skips both branches
        // below and replays the cached plugin; while a load is still running or after a failure,
        // loadedSkin is null, so the path resets and another thread starts.
        if (loadedSkin == null) {
            skinLoaded = false;
            skinPath = "";
            PluginLog.debug("pluginInfo为空，则需要重新加载");
        }
        if (!skinPath.equals(pluginFile)) {
            skinLoaded = false;
            loadedSkin = null;

            if (context != null) {
                // Runs on the loading thread, so the listener is called there rather than on the
                // caller's thread; the lock is the callback object, not the loader.
                LoadCallback loadCallback = new LoadCallback() {
                    @Override
                    synchronized public void onLoaded(boolean isSuc, LoadedPlugin pluginInfo) {
                        skinLoaded = isSuc && pluginInfo != null;
                        loadedSkin = pluginInfo;
                        listener.onResult(isSuc, pluginInfo);
                    }
                };
                Thread skinLoadingTask = new Thread(new SkinLoadTask(context, pluginFile, pluginLocale, checkInfo, loadCallback), "plugin-loading—file-thread");
                skinLoadingTask.start();
            } else {
                // With no context the listener is told of failure synchronously and nothing is
                // cached.
                listener.onResult(false, null);
                PluginLog.detail("初始化插件文件时候，传入的context实例为null");
            }

        } else {
            PluginLog.detail("加载内存中皮肤包资源");
            listener.onResult(skinLoaded, loadedSkin);
        }
    }
    synchronized public void setSkinPath(String path) {
        skinPath = path;
    }

    private interface LoadCallback {
        void onLoaded(boolean isSuc, LoadedPlugin pluginInfo);
    }

    private class SkinLoadTask implements Runnable {
        String pluginPath;
        Context context;
        LoadCallback callback;
        private PluginLocale skinInfoLocale;
        private SkinCheckInfo checkInfo;

        SkinLoadTask(Context context, String pluginPath, PluginLocale pluginLocale, SkinCheckInfo checkInfo, LoadCallback callback) {
            this.context = context;
            this.callback = callback;
            this.pluginPath = pluginPath;
            this.skinInfoLocale = pluginLocale;
            this.checkInfo = checkInfo;
        }


        /**
         * A null checkInfo accepts any plugin. Otherwise versionCode must reach the minimum; if
         * reading the minimum throws, the version name must equal the supported version string
         * instead. Then at least one plugin signature must equal an allowed one ignoring case, so
         * an empty list on either side rejects the skin.
         */
        public boolean isSkinSupported(LoadedPlugin pluginInfo) {
            boolean isSupport = true;
            if (checkInfo == null) {
                return true;
            } else if (pluginInfo == null || pluginInfo.packageInfo == null) {
                return false;
            } else{
                try {
                    isSupport = (pluginInfo.packageInfo.versionCode >= checkInfo.getMinVersion());
                    PluginLog.detail("skin isSupport:" + isSupport + ",minVersionCode:" + checkInfo.getMinVersion());
                } catch (Throwable e) {
                    isSupport = TextUtils.equals(checkInfo.getSkinSupportVersion(), pluginInfo.packageInfo.versionName);
                    PluginLog.logThrowable(e);
                }
                if (!isSupport) {
                    //版本过低，皮肤不可用
                    PluginLog.detail("skin noSupport");
                    return isSupport;
                }

                boolean signatureCheck = false;
                for (String signature : pluginInfo.signatures) {
                    for (String sName : checkInfo.getSignatures()) {
                        if (signature.equalsIgnoreCase(sName)) {
                            signatureCheck = true;
                            break;
                        }
                    }
                }
                return signatureCheck;
            }
        }

        @Override
        public void run() {
            LoadedPlugin pluginInfo;
            try {
                File pluginFile = new File(pluginPath);
                // A path with no parent folder, such as skin.apk, is taken as an asset name: it is
                // copied into the app directory and then loaded from the path FileUtil returns.
                if (pluginFile.getParent() == null) {
                    if (FileUtil.copyAssetToAppDir(context, pluginPath)) {
                        if (callback == null)
                            return;
                        // Records the caller's bare name, not the resolved path, so the next
                        // loadSkin with the same argument matches the cache.
                        setSkinPath(pluginPath);
                        PluginLog.debug("pluginFile:" + pluginPath);
                        pluginPath = FileUtil.getExternalFilePath(context, pluginPath);
                        PluginLog.debug("pluginFile[load after]:" + pluginPath);
                        pluginFile = new File(pluginPath);
                        if (!pluginFile.exists())
                            return;
                        // PluginCore must have been initialised; otherwise the resulting exception
                        // lands in the catch below and is reported as a failed load.
                        pluginInfo = PluginCore.getInstance().loadPlugin(pluginFile, context, skinInfoLocale);
                        if (isSkinSupported(pluginInfo)) {
                            callback.onLoaded(true, pluginInfo);
                        } else {
                            callback.onLoaded(false, null);
                            return;
                        }
                    } else {
                        callback.onLoaded(false, null);
                    }
                } else if (!pluginFile.exists()) {
                    PluginLog.detail("皮肤包路径不存在: 当前路径为: " + pluginFile.getAbsolutePath());
                    callback.onLoaded(false, null);
                    return;
                } else {
                    if (callback == null)
                        return;
                    setSkinPath(pluginPath);
                    PluginLog.debug("pluginFile:" + pluginPath);
                    pluginFile = new File(pluginPath);
                    pluginInfo = PluginCore.getInstance().loadPlugin(pluginFile, context, skinInfoLocale);
                    if (isSkinSupported(pluginInfo)) {
                        callback.onLoaded(true, pluginInfo);
                    } else {
                        callback.onLoaded(false, null);
                        return;
                    }
                }
            } catch (Exception e) {
                // Any exception from copying, parsing or the check ends up here and reports
                // failure with no plugin.
                if(callback != null) {
                    //失败
                    callback.onLoaded(false, null);
                }
                PluginLog.detail("将皮肤包文件从assets目录下copy到应用包名所在目录下出错，暂时使用默认皮肤");
            } finally {
                // Drops the context reference once the task ends, whatever the outcome.
                context = null;
            }
        }

    }
}

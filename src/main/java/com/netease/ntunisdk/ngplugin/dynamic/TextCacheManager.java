/*
 * Coordinates dynamic text per module URL as a process-wide singleton. init sets the cache root
 * and the preferences store; register records each module's switch and language and, when the
 * module is switched on, runs loadText on a background pool. loadText compares the hash fetched
 * from the module URL with the one saved in preferences, downloads into cacheDir/<hash> when it
 * changed, and loads <language>.txt from that folder into textMap. The hash is saved only after
 * both steps succeed, and the internal listener then replaces the module's switch with the load
 * result and calls the caller's callback. init must run before register, since without preferences
 * no hash is read or saved.
 */
package com.netease.ntunisdk.ngplugin.dynamic;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.ntunisdk.ngplugin.PluginLog;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * 动态文案管理器，负责处理动态文案的开关逻辑以及流程。
 */
public class TextCacheManager {
    /**
     * Created lazily by getInstance and not replaced afterwards.
     */
    private static TextCacheManager instance;

    /**
     * 用于缓存 Hash 的 SharedPreferences
     */
    private SharedPreferences preferences = null;

    /**
     * 用于动态化文案的缓存文件目录
     */
    private String cacheDir = "";

    /**
     * 存放已加载的文本
     */
    public ConcurrentHashMap<String, String> textMap = new ConcurrentHashMap<>();

    /**
     * 存放各模块动态化文案的开关状态，加载完成后按加载结果更新。
     */
    private final ConcurrentHashMap<String, TextSwitch> switchMap = new ConcurrentHashMap<>();

    /**
     * 存放各个模块的文案语言类型，不同的模块存在各自的语言类型。
     */
    private final ConcurrentHashMap<String, String> languageMap = new ConcurrentHashMap<>();

    /**
     * 全局 ThreadPoolExecutor
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 10,
            3L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    /**
     * Set once in the constructor; every load result, success or failure, goes through it to
     * update switchMap and notify the caller.
     */
    private final LoadCallback listener;

    private TextCacheManager() {
        // With an unbounded queue the pool never grows past its 5 core threads, and this call lets
        // even those end after 3 idle seconds.
        executor.allowCoreThreadTimeOut(true);
        listener = new LoadCallback() {
            @Override
            public void onLoaded(String url, boolean result, ResultCallback callback) {
                // Replaces the switch stored by register, so isEnabled reports true only while a
                // switched-on module is loading or after its load succeeded.
                switchMap.put(url, new TextSwitch(result));
                PluginLog.detail("TextCache init success: " + result + " switchHashMap put url: " + url);
                if (null != callback) {
                    callback.onFinish();
                }
            }
        };
    }

    public static TextCacheManager getInstance() {
        // Double-checked creation: the lock is taken only while no instance exists.
        if (instance == null) {
            synchronized (TextCacheManager.class) {
                if (instance == null) {
                    instance = new TextCacheManager();
                }
            }
        }
        return instance;
    }

    /**
     * 加载更新 text, 执行完文案下载的回调
     * 更新缓存中的 textMap。
     *
     * @param url 文案模块的地址
     */
    private void loadText(String url, final ResultCallback callback) {
        // Read before the network call so the catch block can still fall back to the last saved
        // folder.
        String savedHash = getSavedHash(url);
        boolean cacheLoaded = false;
        try {
            List<String> remoteConfig = TextCacheFiles.fetchRemoteHash(url);
            String hash = remoteConfig.get(0);  // 远程返回的hash
            String downloadUrl = remoteConfig.get(1);
            boolean loaded;
            // An empty remote hash, or one equal to the saved hash, takes the cache path. For
            // example, saved a1 and remote b2 download into cacheDir/b2, remove cacheDir/a1, load
            // b2's language file and then store b2.
            if (!TextUtils.isEmpty(hash) && !hash.equals(savedHash)) {
                PluginLog.detail(" hash改变，重新下载Url为 " + url);
                loaded = refreshText(url, downloadUrl, hash, savedHash);
                PluginLog.detail(" hash改变，重新下载运行结果为 " + loaded);
            } else {  // hash未改变，直接加载本地缓存文件
                PluginLog.detail("TextCache hash不变，使用原来缓存文件");
                loaded = loadLanguageCache(hash, url);
                PluginLog.detail("TextCache hash不变，使用原来缓存文件运行结果为 " + loaded);
            }
            boolean reRun = false; // 重新加载文案结果
            // When the cache path fails, loadJsonCache has already removed that folder, so this
            // refreshText downloads it again; after a failed first refresh it is simply a second
            // download attempt.
            if (!loaded) {          // 文案首次加载失败
                PluginLog.debug("TextCache 首次加载失败，进行重载 " + url);
                reRun = refreshText(url, downloadUrl, hash, savedHash);
                PluginLog.debug("TextCache 首次加载失败，进行重载的结果为 " + reRun);
            }
            if (listener != null) {
                // The module counts as loaded if either attempt succeeded.
                listener.onLoaded(url, loaded || reRun, callback);
            }
        } catch (Exception e) {
            // Any exception lands here, including a timeout or a body without data, hash or url.
            // Only a non-empty saved hash allows a fallback; otherwise the reported result is
            // false.
            if (savedHash != null && !TextUtils.isEmpty(savedHash)) {
                PluginLog.detail("TextCache 远程文案加载出现问题 本地hash值存在，使用本地缓存文案");
                cacheLoaded = getInstance().loadLanguageCache(savedHash, url);
                if (cacheLoaded) {
                    PluginLog.detail("TextCache 远程文案加载出现问题情况下，使用本地缓存文案成功");
                } else {
                    PluginLog.detail("TextCache远程文案加载出现问题情况下，使用本地缓存文案失败");
                }
            }
            if (listener != null) {
                listener.onLoaded(url, cacheLoaded, callback);
            }
        }
    }

    /**
     * 加载远程的动态化文案文件
     *
     * @param fileUrl  文案远程下载地址
     * @param hash     文案远程拉取下来的配置文件的hash值
     * @param savePath 旧hash对应的缓存目录名，与新目录不同时下载完成后删除
     * @return 动态从远端文件文案是否成功
     */
    private boolean loadTextFiles(String fileUrl, String hash, String savePath) {
        // The hash names the new folder and is also passed as downloadTextCache's language-code
        // argument; the old folder is cacheDir plus savePath.
        return TextCacheFiles.downloadTextCache(fileUrl, hash, cacheDir + File.separator + hash, cacheDir + File.separator + savePath);
    }

    /**
     * 动态化执行更新HashMap，语言类型存储在languageMap中。
     */
    private void reloadText(String url) {
        // Reloads from the saved hash's folder with the module's current language, on the calling
        // thread.
        String language = languageMap.get(url);
        loadCacheFile(getSavedHash(url), language);
        PluginLog.detail("文案动态化执行更新HashMap 当前语言为 " + language);
    }

    private void saveHash(String url, String hash) {
        // Does nothing before init. apply writes the key url+"hash" in the background, while
        // getSavedHash sees the new value at once.
        if (preferences != null) {
            preferences.edit().putString(url + "hash", hash).apply();
        }
    }

    /**
     * 存储对应模块的语言类型
     *
     * @param url  文案模块地址
     * @param code 当前语言类型
     */
    private void setLanguageMapping(String url, String code) {
        // 葡萄牙语 pt-br 统一映射为 pt-pt
        if (code.equals("pt-br")) {
            // Uses the same mapping as register, so both entry points store pt-pt for pt-br and
            // load pt-pt.txt.
            languageMap.put(url, "pt-pt");
        } else {
            languageMap.put(url, code);
        }
    }

    /**
     * 初始化缓存目录与 SharedPreferences
     */
    public void init(Context context) {
        // Keeps everything under an ngplugin subfolder of the app's private files directory; each
        // hash becomes a subfolder there.
        this.cacheDir = context.getFilesDir().getAbsolutePath() + File.separator + "ngplugin";
        File file = new File(cacheDir);
        if (!file.exists()) {
            PluginLog.detail(file.mkdirs() ? "ngplugin文件夹创建成功: " + file : "ngplugin文件夹创建失败: " + file);
        }
        // Hashes are kept in the private preferences file named data, keyed by module URL plus
        // "hash".
        preferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        PluginLog.debug("TextCache 初始化文案动态化配置");
    }

    /**
     * 开启模块的动态化，各模块的开关和语言类型是不同的，
     *
     * @param onOff    当前模块文案动态化开关
     * @param url      当前模块文案地址
     * @param language 当前模块文案语言类型
     */
    public void register(final boolean onOff, final String url, final String language, final ResultCallback callback) {
        PluginLog.detail("TextCached register enable: " + onOff + " switchHashMap put url: " + url);
        // The switch is stored before any loading, so a module can be queried at once. Its
        // callback fires only through the listener, so a switched-off module or an empty URL never
        // invokes it.
        switchMap.put(url, new TextSwitch(onOff, callback));
        if (language.equals("pt-br")) {
            languageMap.put(url, "pt-pt");
        } else {
            languageMap.put(url, language);
        }
        if (onOff) {
            if (!TextUtils.isEmpty(url)) {
                // Loading runs off the calling thread; callers learn that it finished only through
                // the callback.
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        PluginLog.detail("下载的Url为 " + url + " 当前的语言类型为 " + language);
                        loadText(url, callback);
                    }
                });
            }
        }
    }

    /**
     * 各模块动态化开关
     *
     * @param url 文案模块地址
     * @return 模块是否开启动态化
     */
    public final boolean isEnabled(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // Any URL without an entry, such as one never registered, counts as disabled.
        if (switchMap.get(url) != null) {
            return switchMap.get(url).isEnabled();
        } else {
            return false;
        }
    }

    /**
     * 加载指定模块文案
     *
     * @param hash 缓存文件夹对应的hash值
     * @param url  文案模块地址
     * @return 本地缓存文件是否加载进入内存HashMap中
     */
    public boolean loadLanguageCache(String hash, String url) {
        String language = languageMap.get(url);
        // Without a registered language nothing is read and no folder is deleted.
        if (language != null && !TextUtils.isEmpty(language)) {
            return loadCacheFile(hash, language);
        }
        return false;
    }

    public boolean refreshText(String url, String downloadUrl, String hash, String savedHash) {
        boolean result = loadTextFiles(downloadUrl, hash, savedHash); // 下载到 [新hash] 文件夹下，并删除 [旧hash] 文件夹
        if (result) {
            // Loading runs only after a successful download.
            result = loadLanguageCache(hash, url);
        }
        // Saves the hash only when download and load both succeeded, so after a failure the saved
        // hash still differs from the remote one and the next loadText tries the download again.
        if (result) {
            saveHash(url, hash);
        }
        return result;
    }

    public String getSavedHash(String url) {
        // Returns an empty string before init or when the module has no stored hash, which
        // loadText treats as changed once a non-empty remote hash arrives.
        String savedHash = "";
        if (null != preferences) {
            savedHash = preferences.getString(url + "hash", "");
        }
        return savedHash;
    }

    // 通过hash拼接加载的文件夹路径：[缓存根目录 / hash / 语言码.txt]
    public boolean loadCacheFile(String hash, String code) {
        // A missing or broken file here also deletes the hash folder, through loadJsonCache.
        return TextCacheFiles.loadJsonCache(code, cacheDir + File.separator + hash);
    }

    /**
     * Updates the module's language and reloads synchronously from the saved folder; keys from the
     * previous language stay in textMap unless the new file defines them again.
     */
    public void setLanguage(String url, String code) {
        PluginLog.debug("语言重新设置,最新的语言类型为 " + code);
        setLanguageMapping(url, code);
        reloadText(url);

    }

    /**
     * The constructor's listener implements it to record each module's result and forward it to
     * the ResultCallback.
     */
    public interface LoadCallback {

        void onLoaded(String url, boolean result, ResultCallback callback);
    }
}

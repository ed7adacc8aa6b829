/*
 * Keeps one manager per plugin name, and each manager owns a skin loader, a skin resource manager,
 * a sound box and a list of pending skin callbacks. initPlugin first runs the shared SDK setup
 * once per manager. With no path it finishes at once; otherwise it starts a skin load whose result
 * upgrades the resources, loads sounds and notifies queued callbacks on the UI thread. String
 * lookups prefer the skin resources and fall back to the context, returning "" when both fail.
 * registerDynamic registers dynamic text under a key built from project, version, app id and app
 * mode, and returns a PluginHandler that updateText later uses to switch the language.
 */
package com.netease.ntunisdk.ngplugin;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.ntunisdk.core.logs.Logger;
import com.netease.ntunisdk.ngplugin.loader.ConfigConstants;
import com.netease.ntunisdk.ngplugin.loader.LoadedPlugin;
import com.netease.ntunisdk.ngplugin.loader.PluginCore;
import com.netease.ntunisdk.ngplugin.loader.PluginLocale;
import com.netease.ntunisdk.ngplugin.loader.SkinLoadListener;
import com.netease.ntunisdk.ngplugin.loader.SkinLoader;
import com.netease.ntunisdk.ngplugin.util.ViewSkinUtil;
import com.netease.ntunisdk.ngplugin.dynamic.ResultCallback;
import com.netease.ntunisdk.ngplugin.dynamic.TextLanguage;
import com.netease.ntunisdk.ngplugin.dynamic.TextCacheFiles;
import com.netease.ntunisdk.ngplugin.dynamic.TextCacheManager;
import com.netease.ntunisdk.ngplugin.res.SoundBox;
import com.netease.ntunisdk.ngplugin.skin.SkinCallback;
import com.netease.ntunisdk.ngplugin.skin.SkinCheckInfo;
import com.netease.ntunisdk.ngplugin.skin.SkinResManager;
import com.netease.ntunisdk.ngplugin.skin.d.SkinContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>
 * NgPlugin是一个管理文件的类，主要用于：<br/>
 * 1.管理资源文件。<br/>
 * 2.管理音频文件（详见{@link com.netease.ntunisdk.ngplugin.res.SoundBox}）。<br/>
 * 3.<font color="red">文案动态化</font>。<br/>
 *
 * <p>{@link #getInstance}方法按插件名获取一个或多个对象，
 *         {@link #initPlugin}方法初始化插件。</p>
 */

public class PluginManager {
    /**
     * One manager per plugin name, kept for the life of the process. The concurrent map allows
     * lock-free reads in getInstance.
     */
    private static final Map<String, PluginManager> instances = new ConcurrentHashMap<>();
    private final SkinLoader pluginLoader;
    private final SkinContext skinManager;
    private final String pluginName;
    /**
     * Stays null until setPluginLanguage or updatePluginLanguage runs, and is passed as-is to the
     * loader and the resource manager.
     */
    private PluginLocale pluginLanguage;
    /**
     * A copy-on-write list, so notifySkinCallbacks and clearSkinCallbacks can iterate over a
     * snapshot while elements are added or removed.
     */
    private final CopyOnWriteArrayList<SkinCallback> skinCallbacks;
    private final SoundBox soundBox;
    private SkinResManager curSkinResManager;

    /**
     * Per-manager flag. Each manager runs the shared setup on its own first initPlugin or
     * registerDynamic, and reset() makes the next such call run it again.
     */
    private boolean initialized = false;
    /**
     * The last app id registered by this manager. A repeat call with the same id skips
     * registration even if the project or version differs.
     */
    private String registeredAppId;

    private PluginManager(String pluginName) {
        this.pluginName = pluginName;
        soundBox = new SoundBox(pluginName);
        pluginLoader = new SkinLoader(pluginName);
        skinManager = new SkinContext(pluginName);
        curSkinResManager = new SkinResManager(pluginName);
        skinCallbacks = new CopyOnWriteArrayList<>();
        // The dynamic text switch starts on for every new manager.
        setDynamicTextSwitch(true);
    }

    private void initSdk(Context act) {
        if (!initialized) {
            Logger.init(act);
            PluginLog.debug("PluginManager首次创建，初始化NgPlugin对象");
            TextCacheManager.getInstance().init(act);
            PluginCore.init(act);
            initialized = true;
        } else {
            PluginLog.debug("PluginManager该NgPlugin对象已经初始化对象,不再重复初始化");
        }
    }

    /**
     * Callbacks are invoked on the UI thread, so onFinish may touch views. The list is emptied
     * afterwards so each callback fires only once.
     */
    private static void notifySkinCallbacks(Activity activity, final CopyOnWriteArrayList<SkinCallback> skinCallbacks) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //在UI线程通知所有回调，然后清空回调列表
                for (SkinCallback skinCallback : skinCallbacks) {
                    if (skinCallback != null) {
                        skinCallback.onFinish();
                    }
                }
                clearSkinCallbacks(skinCallbacks);
            }
        });
    }

    /**
     * Copy-on-write iteration works on a snapshot, so removing elements inside the loop does not
     * throw.
     */
    private static void clearSkinCallbacks(final CopyOnWriteArrayList<SkinCallback> skinCallbacks) {
        for (SkinCallback skinCallback : skinCallbacks) {
            skinCallbacks.remove(skinCallback);
        }
    }

    /**
     * <p>
     * 获取一个或多个NgPlugin插件对象</p>
     * @param pluginName 需要初始化的插件模块名
     * @return  对应插件模块名的NgPlugin单例对象
     */
    public static PluginManager getInstance(String pluginName) {
        // Double-checked creation under a lock on the map, so two threads cannot create two
        // managers for the same name.
        try {
            if (!instances.containsKey(pluginName)) {
                synchronized (instances) {
                    if (!instances.containsKey(pluginName)) {
                        PluginLog.debug("开始创建PluginManager对象");
                        PluginManager instance = new PluginManager(pluginName);
                        instances.put(pluginName, instance);                   }
                }
            }
            return instances.get(pluginName);
        } catch (Exception e) {
            PluginLog.debug("获取NgPlugin对象失败，返回一个空的NgPlugin对象");
            PluginLog.logThrowable(e);
            // The fallback manager is not stored in the map, so a later call tries to create the
            // real one again.
            return new PluginManager("null");
        }
    }

    /**
     * 设置App运行模式，配置项{@link com.netease.ntunisdk.ngplugin.loader.ConfigConstants#CONFIG_VERSION}，仅接受1或2
     * @param appModel 设置模块的运行模式
     */
    public static void setDynamicTextAppMode(int appModel) {
        // Any other value is ignored and the previous mode is kept.
        if (appModel == 1 || appModel == 2) {
            ConfigConstants.CONFIG_VERSION = appModel;
        }
    }

    /**
     * 获取当前是否应用了皮肤
     *  @return 是否应用皮肤,仅当换肤任务成功执行返回true
     */
    public boolean getApplySkin() {
        return getSkinResManager().getApplySkin();
    }

    /**
     * 获取该插件动态文案功能是否开启
     * @return 该插件的文案动态化开关状态
     */
    public synchronized boolean getDynamicTextSwitch() {
        //判断是否开启动态文案总开关
        return curSkinResManager.getDynamicTextSwitch();
    }


    public SkinContext getSkinManager() {
        return skinManager;
    }


    public SkinResManager getSkinResManager() {
        return curSkinResManager;
    }


    public SoundBox getSoundBox() {
        return soundBox;
    }

    /**
     * <p>从外部皮肤文件获取外部新指定id的资源</p>
     * <p><font color="red">注：如果获取失败，会尝试获取原来的string值。</font></p>
     * @param context 当前界面上下文对象,一般传入到界面activity
     * @param id 从外部资源文件内指定资源文案的id值
     * @return 返回对应id资源
     */
    public String getString(Context context, int id) {
        try {
            // When skin resources exist they answer first. If the id is missing there, the
            // exception routes the lookup to the context's own string.
            if (getSkinResManager() != null && getSkinResManager().getResources() != null) {
                return getSkinResManager().getResources().getString(id);
            } else {
                return context.getString(id);
            }
        } catch (Exception e) {
            PluginLog.debug("文案动态化接口根据id值获取string值失败");
            PluginLog.logThrowable(e);
            try {
                return context.getString(id);
            } catch (Exception e1) {
                PluginLog.debug("文案动态化接口根据id值获取原来string值失败");
                PluginLog.logThrowable(e1);
                // An empty string is returned only after both the skin lookup and the context
                // lookup have failed.
                return "";
            }
        }
    }

    /**
     * <p>从外部皮肤文件获取外部新指定id的形如"hello %1$s %2$d"的资源</p>
     * <p><font color="red">注：如果获取失败，会尝试获取原文案对应值</font></p>
     * @param context 当前界面上下文对象,一般传入到界面activity
     * @param id 从外部资源文件内指定资源文案的id值
     * @param values 格式化参数
     * @return 返回对应该id和格式$值的string值
     */
    public String getString(Context context, int id, Object... values) {
        try {
            if (getSkinResManager() != null && getSkinResManager().getResources() != null) {
                // Same fallback order as the plain lookup, with the values applied as format
                // arguments, e.g. "hello %1$s" with "Tom" gives "hello Tom".
                return getSkinResManager().getResources().getString(id, values);
            } else {
                return context.getString(id, values);
            }
        } catch (Exception e) {
            PluginLog.debug("文案动态化接口根据id值和格式字符串获取string值失败");
            PluginLog.logThrowable(e);
            try {
                return context.getString(id, values);
            } catch (Exception e1) {
                PluginLog.debug("文案动态化接口根据id值和格式字符串获取原来string值失败");
                PluginLog.logThrowable(e1);
                return "";
            }
        }
    }

    /**
     * <p>从外部皮肤文件获取外部新指定name的资源</p>
     * @param context 当前界面上下文对象,一般传入到界面activity
     * @param name 从外部资源文件内指定资源文案的name值
     * @return 返回对应name的资源，失败时返回空字符串
     */
    public String getString(Context context, String name) {
        try {
            // Name lookups go only through the skin resource manager, with no context fallback, so
            // a failure yields "".
            return getSkinResManager().getString(name);
        } catch (Exception e) {
            PluginLog.debug("文案动态化接口根据字段Name获取string值失败");
            PluginLog.logThrowable(e);
            return "";
        }
    }

    /**
     * <p>该方法为初始化插件的方法。</p>
     * @param act 需要进行插件资源初始化的界面，一般传入到界面activity
     * @param superResources  界面activity所对应的原始资源引用对象，一般传入界面activity.getResource()
     * @param path 对应资源文件的路径
     * @param info  皮肤加载校验的相应参数，详见{@link SkinCheckInfo}类说明
     * @param skinCallback 资源皮肤文件加载后的回调事件接口
     */
    public void initPlugin(final Activity act, Resources superResources, String path, SkinCheckInfo info, final SkinCallback skinCallback) {
        // The callback joins the list before the path check, so a load that finishes later
        // notifies it together with any callbacks registered earlier; without a path it is
        // called at once instead.
        try {
            PluginLog.debug("开始初始化插件");
            PluginLog.debug("插件路径为：" + path);
            initSdk(act);
            // The resource manager is initialised with the activity's resources before the path
            // check, so string lookups work even when no skin is loaded.
            curSkinResManager.init(act, superResources);
            if(skinCallback !=null) {
                skinCallbacks.add(skinCallback);
            }
            if (path == null || TextUtils.isEmpty(path)) {
                PluginLog.debug("插件文件名为null或者为空字符串");
                // With no path the skin is marked as not applied and sounds are loaded straight
                // away, without the loader.
                curSkinResManager.setApplySkin(false);
                soundBox.loadSounds();
                if(skinCallback!=null) {
                    skinCallbacks.remove(skinCallback);
                    skinCallback.onFinish();
                }
                return;
            }
            // When the loader reports a result, the success flag decides whether the skin counts
            // as applied. Resources are upgraded with the current language before any callback is
            // notified.
            this.pluginLoader.loadSkin(act, path, pluginLanguage, info, new SkinLoadListener() {
                @Override
                public void onResult(boolean success, LoadedPlugin plugin) {
                    //皮肤加载完成通知
                    PluginLog.debug("插件加载完成：" + success);
                    curSkinResManager.setApplySkin(success);
                    curSkinResManager.upgradeResource(act, plugin, pluginLanguage);
                    soundBox.loadSounds();
                    notifySkinCallbacks(act, skinCallbacks);
                }
            });
            // The sound box is initialised only on the path branch, because the empty-path branch
            // returns before reaching this line.
            soundBox.init(act);
        } catch (Exception e) {
            PluginLog.debug("初始化插件失败");
            // Exceptions are logged and swallowed. A callback already added stays queued and is
            // not called here.
            PluginLog.logThrowable(e);
        }

    }

    /**
     * <p>替代{@link LayoutInflater#from(Context)}，使用安装了皮肤工厂的界面加载器创建视图</p>
     * @param context 需要创建弹窗所属于相应的界面对象，一般传入Activity
     * @param resource 需要加载的布局id
     * @param root 父视图
     * @param attachToRoot 是否添加到父视图
     * @return 加载得到的视图
     */
    public View onCreatedViewGroup(Context context, int resource, ViewGroup root, boolean attachToRoot) {
        try {
            PluginLog.debug("开始创建支持文案动态化的弹窗");
            View v = null;
            LayoutInflater li = null;
            if (context != null) {
                // cloneInContext gives a separate inflater, so the skin factory is installed on
                // the copy and not on the context's shared inflater.
                li = LayoutInflater.from(context).cloneInContext(context);
                ViewSkinUtil.installSkinFactoryOn(li, pluginName);
            }
            if (li != null) {
                v = li.inflate(resource, root, attachToRoot);
            } else {
                v = LayoutInflater.from(context).cloneInContext(context).inflate(resource, root, attachToRoot);
            }
            return v;
        } catch (Exception e) {
            PluginLog.debug("创建支持文案动态化的弹窗失败，返回原来的弹窗");
            PluginLog.logThrowable(e);
            // On failure the layout is inflated with the plain inflater, without the skin factory,
            // so text is not made dynamic.
            return LayoutInflater.from(context).inflate(resource, root, attachToRoot);
        }
    }

    /**
     * 动态化资源文件注册接口。
     * @param act              当前界面对象，一般传入Activity
     * @param projectName      需要动态接口提供的项目名
     * @param version          需要动态接口区分版本号
     * @param appId            需要动态接口对应的appId
     * @param defaultLang      需要设置默认的基础资源值语言
     * @param registerCallback 该文案动态化缓存文件的结果回调接口信息
     * @return PluginHandler的对象，将该对象传入{@link #updateText(PluginHandler, TextLanguage)}可以改变对应项目模块的语言类型
     */
    public PluginHandler registerDynamic(Context act,
                                         String projectName,
                                         String version,
                                         String appId,
                                         TextLanguage defaultLang,
                                         ResultCallback registerCallback) {
        PluginHandler pluginHandler;
        try{
            PluginLog.detail("registerDynamic Text");
            PluginLog.detail("该模块的初始语言环境为: language: " + defaultLang.getLanguage() + " region: " + defaultLang.getRegion());

            PluginLog.detail("开始注册文案动态化,项目名:" + projectName + " 版本号: " + version + " appId: " + appId);
            // If any of the three values is empty, registration is skipped, but a handler is still
            // returned below.
            boolean isEmpty = false;
            if (TextUtils.isEmpty(projectName) || TextUtils.isEmpty(version) || TextUtils.isEmpty(appId)) {
                isEmpty = true;
            }
            if (!isEmpty) {
                // Registers only when the app id differs from the last one. Example: two calls
                // with "42" register once, and a later call with "43" registers again.
                if (TextUtils.isEmpty(registeredAppId) || !appId.equals(registeredAppId)) {
                    registeredAppId = appId;
                    PluginLog.detail("该模块的初始语言环境为: language: " + defaultLang.getLanguage() + " region: " + defaultLang.getRegion());
                    PluginLog.detail("开始注册文案动态化,项目名:" + projectName + " 版本号: " + version + " appId: " + appId);
                    initSdk(act);
                    // Same format as PluginHandler.getUrlKey, so a handler built from these values
                    // points at this registration as long as the app mode is unchanged.
                    String key = TextCacheFiles.regionOf(projectName) + projectName + "&cv=" + version + "&cp=" + "a&app_id=" + appId + "&app_mode=" + ConfigConstants.CONFIG_VERSION;
                    TextCacheManager.getInstance().register(true, key, defaultLang.getTextValue(), registerCallback);
                }
            } else {
                PluginLog.detail("由于文案动态化三个配置参数中存在null，文案动态化注册失败");
            }
            // The handler is returned whether or not registration ran, so updateText can still be
            // called with it.
            pluginHandler = new PluginHandler(pluginName, projectName, version, appId);
        } catch (Exception e) {
            PluginLog.debug("文案动态化注册失败");
            PluginLog.logThrowable(e);
            // Even after an exception the caller receives a usable handler built from the given
            // values.
            pluginHandler = new PluginHandler(pluginName, projectName, version, appId);
        }
        return pluginHandler;
    }

    /**
     * <p>
     * NgPlugin重置方法，请勿轻易调用该方法
     * </p>
     */
    public synchronized void reset() {
        // Only clears the setup flag. The manager stays in the instance map, and its resources,
        // callbacks and registered app id are kept.
        initialized = false;

    }

    /**
     * 动态文案总开关，只有打开后，才能进行动态文案配置，默认开
     * @param dynamicTextSwitch 关闭或打开功能
     */
    public void setDynamicTextSwitch(boolean dynamicTextSwitch) {
        // Delegates to the skin resource manager. The constructor calls this with true, so the
        // switch starts on.
        curSkinResManager.enableDynamicText(dynamicTextSwitch);
    }

    /**
     * <p>设置插件语言环境</p>
     * @param language The ISO 639 alpha-2 or alpha-3 language code，比如简中：中文:zh;英文:en
     * @param country The ISO 3166 alpha-2 country code国家，比如简中：中文:CN;英文:US
     * @param variant The variant code
     */
    public void setPluginLanguage(String language, String country, String variant) {
        // Only stores the locale. It is used at the next initPlugin, when the loader and resource
        // upgrade read it, and the current resources are left as they are.
        this.pluginLanguage = new PluginLocale(language, country, variant);
    }

    /**
     * <p>
     *  动态改变原先设置插件语言环境，并更新资源语言
     * </p>
     * @param language The ISO 639 alpha-2 or alpha-3 language code，比如简中：中文:zh;英文:en
     * @param country The ISO 3166 alpha-2 country code国家，比如简中：中文:CN;英文:US
     * @param variant The variant code
     */
    public void updatePluginLanguage(String language, String country, String variant) {
        PluginLocale pl = new PluginLocale(language, country, variant);
        try {
            // The field is assigned before the resource update, so if the update throws, the new
            // locale is still used by the next initPlugin.
            pluginLanguage = pl;
            curSkinResManager.updateLanguage(pl);
        } catch (Exception e) {
            PluginLog.debug("更新插件语言失败");
            PluginLog.logThrowable(e);
        }
    }

    /**
     * <p>动态改变文案动态化所设置的语言，使该模块资源文案做缓存对应语言的更新</p>
     * @param updateHandler {@link #registerDynamic}返回的对象
     * @param textLanguage 需要更新各个动态化项目资源的语言类型
     */
    public void updateText( PluginHandler updateHandler, TextLanguage textLanguage) {

            // A null handler changes nothing. A null textLanguage throws inside the try and is
            // only logged.
            try{PluginLog.debug("文案动态化开始更新语言，需要更新的语言类型为: " + textLanguage.getTextValue());
            if (updateHandler != null)
                TextCacheManager.getInstance().setLanguage(updateHandler.getUrlKey(), textLanguage.getTextValue());
        } catch (Exception e) {
            PluginLog.debug("文案动态化更新语言失败");
            PluginLog.logThrowable(e);
        }
    }

}

/*
 * Hosts the SDK's screens inside one activity. onCreate sets up a transparent full-screen window
 * and closes itself when rebuilt from saved state or when the SDK is not initialized. Otherwise it
 * starts skin plugin setup with a FinishCallback. initHandler, also called from onNewIntent, picks
 * an ActivityHandler either directly or after PrepareTask succeeds. Lifecycle, input, permission
 * and result callbacks are forwarded to that handler whenever one exists, and resumed and
 * hasWindowFocus let a handler created later catch up. It also serves page name, properties and an
 * ignore flag to the tracker.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.netease.mcount.listener.ITrackerHelper;
import com.netease.mpay.oversea.common.locale.LocaleHelper;
import com.netease.mpay.oversea.core.SdkManager;
import com.netease.mpay.oversea.task.PrepareTask;
import com.netease.mpay.oversea.trackers.TrackerManager;
import com.netease.mpay.oversea.ui.ActivityHandler;
import com.netease.mpay.oversea.ui.DirectLaunchHandler;
import com.netease.mpay.oversea.ui.HandlerFactory;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.TransparentHandler;
import com.netease.mpay.oversea.widget.SystemUiHelper;
import com.netease.mpay.oversea.widget.WidgetManager;
import com.netease.mpay.oversea.widget.log.Logger;
import com.netease.ntunisdk.ngplugin.PluginHandler;
import com.netease.ntunisdk.ngplugin.skin.SkinActivity;

import java.util.Map;

public class MpayActivity extends SkinActivity implements ITrackerHelper {

    public static final String CHANNEL_LOGIN_TYPE = "login_type";

    private String pageName;
    private Map<String,Object> pageProperties;
    /**
     * Set from the marker key written in onSaveInstanceState. When true, onCreate finishes at
     * once.
     */
    private boolean savedState = false;// 是否从保存的状态恢复
    /**
     * resumed and hasWindowFocus are recorded by the callbacks so that a handler created later, in
     * PrepareTask's success callback, can be brought to the current state.
     */
    private boolean resumed = false;
    private boolean hasWindowFocus = false;
    private boolean ignored = false;// 用于控制跳过指定页面的打点
    protected ActivityHandler handler;

    public ActivityHandler getHandler() {
        return handler;
    }

    public void close() {
        finish();
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        // Returning false keeps any options menu panel from being shown.
        return false;
    }

    /**
     * @return 返回这个界面是否允许生效动态字体
     */
    @Override
    public boolean isDynamicTextEnable() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("onCreate" + savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // requestFeature must run before any content is set, which is why window setup comes
            // before setContentView in initHandler.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            SystemUiHelper.refreshSystemUi(window);
            SystemUiHelper.initSystemUi(window);
            window.setDimAmount(0.1f);
        }

        restoreState(savedInstanceState);// 先还原保存的状态，后续判断依赖其中的字段

        // The activity is never rebuilt from saved state: a recreated instance sees the marker and
        // finishes instead.
        if (savedState || !SdkManager.getInstance().isInitialized()) {
            // 从保存的状态恢复或 sdk 未初始化时，直接关闭该activity
            finish();
            return;
        }

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        LocaleHelper.applyLocale(this);
        // Start-up continues asynchronously through FinishCallback once the plugin is ready. The
        // activity's original resources from super are passed to the loader.
        PluginSupport.getLoader().initPlugin(this, super.getOriginResources(),
                SdkManager.getSettings().pluginParams, PluginSupport.getPluginId(), new FinishCallback(this, savedInstanceState, intent));
    }

    final void initHandler(Bundle savedInstanceState, Intent intent) {
        try {
            // Shows a loading layout while the handler is prepared. A failure here is ignored.
            setContentView(R.layout.netease_mpay_oversea__loading_layout);
        } catch (Exception ex) {
        }
        try {
            final int launchType = intent.getIntExtra("launch_type", -1);
            // Launch type 20 skips data parsing and PrepareTask. An existing handler is reused,
            // and its onCreate is called again.
            if(launchType == 20) {
                if (this.handler == null) {
                    this.handler = new DirectLaunchHandler(this);
                }
                this.handler.onCreate(savedInstanceState);
                return;
            }

            // Expects a Parcelable "data" inside the Bundle extra "data". A missing Bundle throws,
            // which the outer catch turns into finish().
            final TransmissionData.BaseData data = (TransmissionData.BaseData) intent.getBundleExtra("data").getParcelable("data");
            if(data == null || !SdkManager.getInstance().isReady()) {
                finish();
                return;
            }
            // On failure the error is reported through the transmission data and the activity
            // closes. On success the handler is created, unless one already exists.
            new PrepareTask().start(this, new SdkManager.FailureCallback() {
                @Override
                public void onFailure(int errorCode, String error) {
                    new HandlerFactory.TransmissionDataWrapper(data).notifyFailure(errorCode, error);
                    finish();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    try {
                        if (handler == null) {
                            handler = HandlerFactory.create(MpayActivity.this,launchType, new HandlerFactory.TransmissionDataWrapper(data));
                        }
                        if (handler != null) {
                            // 透明界面使用较浅的遮罩
                            if(handler instanceof TransparentHandler) {
                                getWindow().setDimAmount(0.1f);
                            } else {
                                getWindow().setDimAmount(0.45f);
                            }

                            handler.onCreate(savedInstanceState);
                            // Replays resume and focus that happened while PrepareTask was
                            // running.
                            if (resumed) {
                                handler.onResume();
                            }
                            if (hasWindowFocus) {
                                handler.onWindowFocusChanged(hasWindowFocus);
                            }
                        } else {
                            // The factory produced no handler for this launch type, so there is
                            // nothing to show.
                            close();
                        }
                    } catch (Exception ex) {
                        Logger.log(ex);
                        finish();
                    }
                }
            });
        } catch (Exception ex) {
            Logger.log(ex);
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The handler sees each key event first, but its result is ignored and super always
        // dispatches the event too. dispatchTouchEvent follows the same rule.
        if (handler != null) {
            handler.dispatchKeyEvent(event);
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (handler != null) {
            handler.dispatchTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        SdkManager.getInstance().saveState(outState);
        // Marker that restoreState reads back. Its presence makes the next onCreate close the
        // activity.
        outState.putBoolean("consts" + 0, true);// 写入一个标识 key，还原时据此判断是否为保存的状态

        if(handler != null) {
            handler.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        // This overload only restores SDK state and the marker. Unlike the single-argument
        // version, it does not forward to the handler.
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        Logger.log("onRestoreInstanceState");
        restoreState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Logger.log("onRestoreInstanceState");
        restoreState(savedInstanceState);

        if(handler != null) {
            handler.onRestoreInstanceState(savedInstanceState);
        }
    }

    private void restoreState(Bundle bundle) {
        if(bundle == null) {
            return;
        }
        // A null bundle leaves savedState unchanged.
        SdkManager.getInstance().restoreState(bundle);
        savedState = bundle.getBoolean("consts" + 0);// 与保存时写入的标识 key 相对应
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleHelper.applyLocale(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(handler != null) {
            handler.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(handler != null) {
            handler.onStop();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SystemUiHelper.refreshSystemUi(getWindow());

        // A fresh Configuration carrying only the current locale. It uses setLocale on API 17 and
        // later and the locale field before that, then goes through onConfigurationChanged, which
        // applies the locale again.
        Configuration config = new Configuration();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(LocaleHelper.getLocale());
        } else {
            config.locale = LocaleHelper.getLocale();
        }
        this.onConfigurationChanged(config);
        if(handler != null) {
            handler.onRestart();
        }
    }

    @Override
    protected synchronized void onResume() {
        super.onResume();
        try {
            SystemUiHelper.refreshSystemUi(getWindow());
        } catch (Throwable e) {
            Logger.log(e);
        }

        if(handler != null) {
            handler.onResume();
        }
        resumed = true;

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            SystemUiHelper.refreshSystemUi(getWindow());
        } catch (Throwable e){
            Logger.log(e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(handler != null) {
            handler.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(handler != null) {
            handler.onDestroy();
        }
        // Releases the shared WidgetManager with the activity. Any error from closing panels is
        // ignored.
        WidgetManager.getInstance().release();
        try {
            getWindow().closeAllPanels();
        } catch (Throwable th) {
        }
    }

    /**
     * 重新进入本Activity时按新的intent初始化。
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return the new intent.
        setIntent(intent);
        if (intent != null) {
            // An empty Bundle, not null, is passed as saved state to the handler's onCreate.
            final Bundle bundle = new Bundle();
            initHandler(bundle, intent);
        }
    }

    @Override
    public void onBackPressed() {
        // The default back behaviour runs unless a handler exists and returns true to consume the
        // press.
        if(handler == null) {
            super.onBackPressed();
        } else if (!handler.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(handler != null) {
            handler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Applies the locale again after returning from another activity.
        LocaleHelper.applyLocale(this);
        if(handler != null) {
            handler.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            try {
                SystemUiHelper.refreshSystemUi(getWindow());
            } catch (Throwable e) {
                Logger.log(e);
            }
        }
        if(handler != null) {
            handler.onWindowFocusChanged(hasFocus);
        }
        // Recorded after forwarding so that a handler created later receives the latest focus
        // state.
        hasWindowFocus = hasFocus;
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
        super.onWindowAttributesChanged(params);
    }

    @Override
    public String getAppKey() {
        return TrackerManager.getInstance().getAppKey();
    }

    @Override
    public String getLibTag() {
        return TrackerManager.getInstance().getLibTag();
    }

    @Override
    public String getTrackName(Context context) {
        // Null until setPageName is called.
        return pageName;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    @Override
    public Map<String, Object> getTrackProperties(Context context) {
        return pageProperties;
    }

    public void setPageProperties(Map<String,Object>pageProperties) {
        this.pageProperties = pageProperties;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    @Override
    public boolean isIgnored() {
        // True tells the tracker to skip this page.
        return ignored;
    }

    @Override
    public PluginHandler getPluginHandler() {
        return PluginSupport.getHandler();
    }
}

/*
 * Skin plugin callback created by MpayActivity.onCreate. It keeps the activity, saved state and
 * intent, and when loading finishes it posts a SkinFinishRunnable built from itself to the UI
 * thread. If posting throws, it closes the activity.
 */
package com.netease.mpay.oversea;

import android.content.Intent;
import android.os.Bundle;

import com.netease.ntunisdk.ngplugin.skin.SkinActivity;
import com.netease.ntunisdk.ngplugin.skin.SkinCallback;

/**
 * 皮肤插件初始化完成后在UI线程继续启动流程，失败时关闭界面
 */
class FinishCallback implements SkinCallback {
    final MpayActivity activity;
    final Bundle bundle;
    final Intent intent;

    FinishCallback(MpayActivity activity, Bundle bundle, Intent intent) {
        this.activity = activity;
        this.bundle = bundle;
        this.intent = intent;
    }

    @Override
    public void onFinish() {
        try {
            activity.runOnUiThread(new SkinFinishRunnable(this));
        } catch (Throwable throwable) {
            activity.finish();
        }
    }
}

/*
 * Each start spawns a new named thread that reads SdkManager's config, then posts exactly one of
 * the two callbacks back through the activity's runOnUiThread.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.GameConfig;
import com.netease.mpay.oversea.core.SdkManager;

/**
 * Checks, off the UI thread, that the SDK can serve a screen, then continues on the UI thread:
 * onSuccess when it can, the failure callback otherwise.
 */
public class PrepareTask {
    public static final int ERROR_NOT_READY = 1001;

    public void start(final Activity activity, final SdkManager.FailureCallback failureCallback, final Runnable onSuccess) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GameConfig config = SdkManager.getInstance().getGameConfig();
                // Ready needs both an initialised SDK and a non-empty game id; a config whose
                // gameId is null or "" fails with ERROR_NOT_READY.
                final boolean ready = SdkManager.getInstance().isReady() && config != null && !TextUtils.isEmpty(config.gameId);
                // The result is computed on the worker thread, but both callbacks run on the UI
                // thread, so they may touch views.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ready) {
                            onSuccess.run();
                        } else {
                            failureCallback.onFailure(ERROR_NOT_READY, "sdk not ready: no game id");
                        }
                    }
                });
            }
        }, "mpay-prepare").start();
    }
}

/*
 * When run, passes the callback's saved bundle and intent to its activity's initHandler; the
 * caller posts it to the UI thread.
 */
package com.netease.mpay.oversea;

/**
 * Continues the activity's start on the UI thread once the skin plug-in has loaded.
 */
class SkinFinishRunnable implements Runnable {
    private final FinishCallback callback;

    SkinFinishRunnable(FinishCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.initHandler(callback.bundle, callback.intent);
    }
}

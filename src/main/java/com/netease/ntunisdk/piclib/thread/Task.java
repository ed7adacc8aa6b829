/*
 * Wraps background work in a Runnable whose run method is final. The result of doInBackground, or
 * the throwable it raises, is posted to the main thread, where onDone and then onSuccess or
 * onFailure run within the same message.
 */
package com.netease.ntunisdk.piclib.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * Work for TaskExecutor: doInBackground runs on a worker thread, then onDone and onSuccess or
 * onFailure run on the main thread. A task the executor cannot take is told so by onCancel.
 */
public abstract class Task<T> implements Runnable {
    /**
     * One main-thread handler shared by all tasks.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public abstract T doInBackground() throws Throwable;

    public abstract void onSuccess(T result);

    public abstract void onFailure(Throwable t);

    public abstract void onCancel();

    void cancel() {
        // Posted so that onCancel also runs on the main thread, like the other callbacks.
        MAIN.post(this::onCancel);
    }

    /**
     * Runs first on the main thread once the work has ended, whatever its outcome.
     */
    protected void onDone() {
    }

    @Override
    public final void run() {
        try {
            final T result = doInBackground();
            MAIN.post(() -> {
                onDone();
                onSuccess(result);
            });
        } catch (final Throwable t) {
            MAIN.post(() -> {
                onDone();
                onFailure(t);
            });
        }
    }
}

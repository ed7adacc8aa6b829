package com.netease.ntunisdk.piclib.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * Work for TaskExecutor: doInBackground runs on a worker thread, then onDone and onSuccess or
 * onFailure run on the main thread. A cancelled task does not run; onCancel tells it so.
 */
public abstract class Task<T> implements Runnable {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    public abstract T doInBackground() throws Throwable;

    public abstract void onSuccess(T result);

    public abstract void onFailure(Throwable t);

    public abstract void onCancel();

    /**
     * Runs first on the main thread once the work has ended, whatever its outcome.
     */
    protected void onDone() {
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public final void run() {
        if (cancelled) {
            MAIN.post(this::onCancel);
            return;
        }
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

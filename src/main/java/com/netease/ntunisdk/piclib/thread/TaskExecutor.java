/*
 * Sends tasks to a single low-priority worker thread; a task the pool rejects is cancelled instead
 * of raising an exception.
 */
package com.netease.ntunisdk.piclib.thread;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the picker's background tasks. LESS_PRIORITY tasks wait in a priority queue on one
 * worker, taken in the order of the tasks' own compareTo (they must be Comparable).
 */
public class TaskExecutor {
    public enum ExecType {
        LESS_PRIORITY
    }

    /**
     * One thread with a 30-second idle timeout. allowCoreThreadTimeOut applies the timeout to the
     * core thread too, so the thread ends when the pool is idle.
     */
    private static final ThreadPoolExecutor LESS_PRIORITY = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>(), runnable -> {
                Thread thread = new Thread(runnable, "piclib-less-priority");
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            });

    static {
        LESS_PRIORITY.allowCoreThreadTimeOut(true);
    }

    public static void execute(ExecType type, Task<?> task) {
        try {
            LESS_PRIORITY.execute(task);
        } catch (RejectedExecutionException e) {
            // A rejection, such as after shutdown, is reported through the task's onCancel on the
            // main thread.
            task.cancel();
        }
    }
}

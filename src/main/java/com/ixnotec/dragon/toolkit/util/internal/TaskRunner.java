package com.ixnotec.dragon.toolkit.util.internal;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks one after another on a background thread: each task's compute() runs there, then
 * its onComputed(result) runs on the thread that created this runner (the main thread when that
 * one has no Looper). Plain Runnables can be queued on the same thread.
 */
public class TaskRunner extends SerialExecutor {

    /**
     * @param <T> the type of the computed result
     */
    public abstract static class Task<T> {
        /** Runs on the background thread. */
        public abstract T compute();

        /** Runs on the creating thread with what compute() returned. */
        public abstract void onComputed(T result);
    }

    private final Handler callbackHandler =
            new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());

    public <T> void execute(final Task<T> task) {
        execute(new Runnable() {
            @Override
            public void run() {
                final T result = task.compute();
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        task.onComputed(result);
                    }
                });
            }
        });
    }

    public <T> void submit(Task<T> task) {
        execute(task);
    }

    public <T> void start(Task<T> task) {
        execute(task);
    }

    public <T> void addTask(Task<T> task) {
        execute(task);
    }
}

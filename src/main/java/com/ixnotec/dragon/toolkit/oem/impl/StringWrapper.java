/*
 * Wraps a HandlerThread and hands out a TaskQueue that buffers posts until start binds a
 * TaskRunnerImpl to the thread's Looper. After that, every queue call is forwarded to the runner.
 * Before start, runBlocking throws, and postDelayed returns false and schedules nothing. stop
 * works by posting a quit task, so a stop made before start is buffered too.
 */
package com.ixnotec.dragon.toolkit.oem.impl;

import android.os.HandlerThread;
import android.os.Looper;

import com.ixnotec.dragon.toolkit.oem.platform.TaskQueue;
import com.ixnotec.dragon.toolkit.oem.platform.WorkerThread;

import java.util.ArrayList;
import java.util.List;

/**
 * Worker thread running a Looper, so tasks run on it may create Handlers. Its queue may be taken
 * before start(); tasks posted before then run once the thread has started.
 */
public class StringWrapper implements WorkerThread {

    private final HandlerThread thread;
    /**
     * Created together with the thread so getQueue can hand it out before start.
     */
    private final Queue queue = new Queue();

    public StringWrapper(String threadName) {
        this.thread = new HandlerThread(threadName);
    }

    @Override
    public void start() {
        thread.start();
        // getLooper waits until the new thread has prepared its Looper, so the runner is bound to
        // a live loop.
        queue.attach(new TaskRunnerImpl(thread.getLooper()));
    }

    /**
     * Work queued before stop() still runs; the Looper quits after it.
     */
    @Override
    public void stop() {
        queue.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread, so myLooper is that thread's Looper. Tasks queued
                // behind this one, delayed ones included, are dropped.
                Looper.myLooper().quit();
            }
        });
    }

    @Override
    public TaskQueue getQueue() {
        return queue;
    }

    @Override
    public Thread getThread() {
        return thread;
    }

    private static final class Queue implements TaskQueue {
        private TaskRunnerImpl runner;
        private final List<Runnable> pending = new ArrayList<Runnable>();

        /**
         * Flushes the buffer in posting order while holding the lock, so a concurrent post can't
         * run ahead of earlier buffered tasks.
         */
        synchronized void attach(TaskRunnerImpl r) {
            runner = r;
            for (Runnable p : pending) {
                runner.post(p);
            }
            pending.clear();
        }

        /**
         * Checks for a runner and buffers r in one locked step. Passing null only asks for the
         * runner.
         */
        private synchronized TaskRunnerImpl runner(Runnable r) {
            if (runner == null && r != null) {
                pending.add(r);
            }
            return runner;
        }

        @Override
        public boolean post(Runnable r) {
            TaskRunnerImpl t = runner(r);
            // Before start the task is buffered and true is returned.
            return t == null || t.post(r);
        }

        @Override
        public boolean postDelayed(Runnable r, long delayMillis) {
            TaskRunnerImpl t = runner(null);
            // Delayed tasks are never buffered, so before start this returns false and the task
            // never runs.
            return t != null && t.postDelayed(r, delayMillis);
        }

        @Override
        public boolean removeCallbacks(Runnable r) {
            synchronized (this) {
                // r is removed from the buffer first, then from the runner if one is attached.
                // Before start the result is true even if r was never posted.
                pending.remove(r);
            }
            TaskRunnerImpl t = runner(null);
            return t == null || t.removeCallbacks(r);
        }

        @Override
        public void runBlocking(Runnable r) {
            TaskRunnerImpl t = runner(null);
            if (t == null) {
                throw new IllegalStateException("Worker thread not started");
            }
            t.runBlocking(r);
        }
    }
}

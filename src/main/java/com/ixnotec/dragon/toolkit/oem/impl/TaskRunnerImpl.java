package com.ixnotec.dragon.toolkit.oem.impl;

import android.os.Handler;
import android.os.Looper;

import com.ixnotec.dragon.toolkit.oem.platform.TaskQueue;

import java.util.concurrent.CountDownLatch;

/**
 * Task queue on the Looper of the creating thread (the main Looper when that thread has none), so
 * callbacks are posted rather than called inline.
 */
public class TaskRunnerImpl implements TaskQueue {

    private final Handler handler;

    public TaskRunnerImpl() {
        Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public TaskRunnerImpl(Looper looper) {
        this.handler = new Handler(looper);
    }

    @Override
    public boolean post(Runnable r) {
        return handler.post(r);
    }

    @Override
    public boolean postDelayed(Runnable r, long delayMillis) {
        return handler.postDelayed(r, delayMillis);
    }

    @Override
    public boolean removeCallbacks(Runnable r) {
        handler.removeCallbacks(r);
        return true;
    }

    /**
     * Runs r on this queue's thread and returns when it has run. On that thread itself it runs
     * inline, which avoids waiting on itself.
     */
    @Override
    public void runBlocking(final Runnable r) {
        if (Looper.myLooper() == handler.getLooper()) {
            r.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        final RuntimeException[] failure = new RuntimeException[1];
        boolean posted = handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } catch (RuntimeException e) {
                    failure[0] = e;
                } finally {
                    done.countDown();
                }
            }
        });
        if (!posted) {
            return;
        }
        boolean interrupted = false;
        while (true) {
            try {
                done.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }
}

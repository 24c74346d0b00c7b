package com.ixnotec.dragon.toolkit.oem.platform.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs tasks off the caller's thread, one at a time, in the order given.
 */
public class BackgroundExecutor {

    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "BackgroundExecutor");
            t.setDaemon(true);
            return t;
        }
    });

    public void execute(Runnable r) {
        executor.execute(r);
    }
}

package com.ixnotec.dragon.toolkit.util.internal;

public final class ThreadUtil {

    private ThreadUtil() {
    }

    /**
     * Sleeps for ms milliseconds. An interrupt ends the sleep early and stays set on the thread.
     */
    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

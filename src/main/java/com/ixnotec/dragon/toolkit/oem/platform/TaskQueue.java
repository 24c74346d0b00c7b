package com.ixnotec.dragon.toolkit.oem.platform;

/**
 * Queue of tasks to be run.
 */
public interface TaskQueue {
    /**
     * Posts a task.
     * @param r Runnable instance to be posted.
     * @return <code>true</code> if posted, otherwise <code>false</code>
     */
    boolean post(Runnable r);
    
    /**
     * Posts a task after a delay.
     * @param r Runnable instance to be posted
     * @param delayMillis Milliseconds to delay.
     * @return <code>true</code> if posted, otherwise <code>false</code>
     */
    boolean postDelayed(Runnable r, long delayMillis);
    
    /**
     * Removes the provided posted task.
     * @param r Runnable instance of the task to be removed.
     * @return <code>true</code> if removed, otherwise <code>false</code>
     */
    boolean removeCallbacks(Runnable r);
    
    /**
     * Runs the task provided.
     * @param r The task which will be executed.
     */
    void runBlocking(Runnable r);
}

package com.ixnotec.dragon.toolkit.oem.platform;

/**
 * Represents functionality of worker thread. 
 * Any task can be posted to the worker thread to process in the background. 
 */
public interface WorkerThread {
    /**
     * Starts the worker thread.
     */
    public void start();
    /**
     * Stops the worker thread.
     */
    public abstract void stop();
    /**
     * Retuns the task queue of worker thread.
     * @return {@link TaskQueue} for this worker thread.
     */
    public abstract TaskQueue getQueue();
    /**
     * Returns the thread object.
     * @return Thread of this worker.
     */
    public abstract Thread getThread();
}

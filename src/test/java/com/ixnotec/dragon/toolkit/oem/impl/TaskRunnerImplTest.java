/*
 * Tests the platform task queues and argument checks. A TaskRunnerImpl created on the test thread
 * posts work to the main looper, and idling the looper runs it. A WorkerThread's queue may be used
 * before start, and its tasks then run on the worker's own looper thread until stop ends it.
 * Preconditions must throw the expected exception types and build the expected message.
 */
package com.ixnotec.dragon.toolkit.oem.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixnotec.dragon.toolkit.oem.platform.OemFactory;
import com.ixnotec.dragon.toolkit.oem.platform.TaskQueue;
import com.ixnotec.dragon.toolkit.oem.platform.WorkerThread;
import com.ixnotec.dragon.toolkit.oem.platform.util.Preconditions;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskRunnerImplTest {

    /** Posts run later on the creating thread's Looper; runBlocking there runs inline. */
    @Test
    public void postIsDeferredAndRunBlockingOnOwnThreadIsInline() {
        // Created on the test thread, whose looper under Robolectric is the main looper.
        TaskQueue queue = new TaskRunnerImpl();
        final StringBuilder log = new StringBuilder();
        queue.post(new Runnable() {
            public void run() {
                log.append("posted;");
            }
        });
        queue.runBlocking(new Runnable() {
            public void run() {
                log.append("blocking;");
            }
        });
        // The blocking task already ran inline; the posted one is still waiting in the looper.
        assertEquals("blocking;", log.toString());
        // Idling the main looper runs the posted task.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("blocking;posted;", log.toString());
    }

    /** A worker's queue taken before start runs tasks on the worker's own Looper thread. */
    @Test
    public void workerThreadRunsQueuedTasksOnItsLooper() throws Exception {
        final WorkerThread worker = OemFactory.wrapString("worker");
        final AtomicReference<Thread> ran = new AtomicReference<Thread>();
        final CountDownLatch done = new CountDownLatch(1);
        // Posted before start, so the task waits until the worker's looper runs.
        worker.getQueue().post(new Runnable() {
            public void run() {
                // Records the thread only when it has a Looper, so a null here means the task ran
                // outside a looper thread.
                ran.set(Looper.myLooper() != null ? Thread.currentThread() : null);
                done.countDown();
            }
        });
        assertEquals(Thread.State.NEW, worker.getThread().getState());
        worker.start();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertSame(worker.getThread(), ran.get());

        final AtomicReference<Thread> blocking = new AtomicReference<Thread>();
        // Called from the test thread; the assertion after it expects the task to have finished on
        // the worker thread by the time it returns.
        worker.getQueue().runBlocking(new Runnable() {
            public void run() {
                blocking.set(Thread.currentThread());
            }
        });
        assertSame(worker.getThread(), blocking.get());
        // Stopping ends the worker's looper, so the thread exits and join returns.
        worker.stop();
        worker.getThread().join(5000);
        assertFalse(worker.getThread().isAlive());
    }

    @Test
    public void preconditionsRejectBadArgumentsAndState() {
        // Passes because one of the two values is non-null.
        Preconditions.checkArg("a or b", null, "b");
        try {
            // Both values null, so it throws.
            Preconditions.checkArg("a or b", null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            Preconditions.checkString("id", "");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            Preconditions.checkArgument("timeoutMs", "greater than 0", false);
            fail();
        } catch (IllegalArgumentException expected) {
            // The message is the name, " must be ", then the condition.
            assertEquals("timeoutMs must be greater than 0", expected.getMessage());
        }
        try {
            Preconditions.checkState(this, false, "Already started");
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}

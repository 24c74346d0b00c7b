/*
 * Checks Logger and WorkerThread under Robolectric. The log lines are read back from ShadowLog
 * under the tag "NMT" to check the source prefix that an instance, a class, a string tag or null
 * adds to each message. The WorkerThread test takes a handler before start() and checks that work
 * posted then still runs on the named thread, in order with later posts and delays. It also checks
 * that work queued before stop() runs before the thread ends.
 */
package com.ixnotec.dragon.toolkit.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Message;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class UtilThreadsLoggerTest {

    @Test
    public void logLinesNameTheirSource() {
        // Clears the captured logs so that only the four lines written below are counted.
        ShadowLog.clear();
        Logger.info(this, "from an instance");
        Logger.warn(UtilThreadsLoggerTest.class, "from a class");
        Logger.error("Tag", "from a string");
        // A null source writes the message with no prefix, as the fourth expected line shows.
        Logger.debug(null, "from nobody");
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NMT")) {
            lines.add(item.msg);
        }
        assertEquals(4, lines.size());
        assertEquals("UtilThreadsLoggerTest: from an instance", lines.get(0));
        assertEquals("UtilThreadsLoggerTest: from a class", lines.get(1));
        assertEquals("Tag: from a string", lines.get(2));
        assertEquals("from nobody", lines.get(3));
    }

    @Test
    public void workPostedBeforeStartRunsInOrderOnTheNamedThread() throws InterruptedException {
        WorkerThread worker = new WorkerThread("util-test-worker");
        final List<String> seen = new ArrayList<String>();
        final CountDownLatch done = new CountDownLatch(1);
        // The handler is taken before start(), so the first post is only queued and runs once the
        // thread starts.
        final Handler handler = worker.getHandler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                seen.add("first on " + Thread.currentThread().getName());
            }
        });
        worker.start();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                seen.add("delayed");
                done.countDown();
            }
        }, 20);
        handler.post(new Runnable() {
            @Override
            public void run() {
                seen.add("second");
            }
        });
        // the delay runs on Robolectric's clock
        ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        // The delayed runnable counts the latch down last, so by then the two plain posts have run
        // too.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // "second" comes before "delayed" even though it was posted later, because the 20 ms delay
        // holds the other one back.
        assertEquals("[first on util-test-worker, second, delayed]", seen.toString());

        // work queued before stop() still runs; the looper ends after it
        final CountDownLatch last = new CountDownLatch(1);
        handler.sendMessage(Message.obtain(handler, new Runnable() {
            @Override
            public void run() {
                last.countDown();
            }
        }));
        // stop() comes after sendMessage, and the test needs that queued message to run before the
        // looper ends.
        worker.stop();
        assertTrue(last.await(5, TimeUnit.SECONDS));
        // The join is bounded to 5 seconds, so a looper that never ends fails the isAlive check
        // instead of hanging the test.
        worker.getThread().join(5000);
        assertTrue(!worker.getThread().isAlive());
    }
}

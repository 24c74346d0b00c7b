/*
 * Checks the internal helpers: Checker's argument and state checks with their exception types and
 * messages, GrowingList iteration that waits for items until one is appended as the last, and
 * TaskRunner. For TaskRunner it checks that compute runs off the creating thread, that onComputed
 * runs in order on that thread's looper, and that work enqueued after stop() is dropped.
 */
package com.ixnotec.dragon.toolkit.util.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilInternalTest {

    /**
     * A one-method interface so that anonymous classes can pass a block to assertThrows.
     */
    private interface Check {
        void run();
    }

    /**
     * Requires check to throw exactly the given class, not a subclass, with a message that
     * contains the given text. If nothing is thrown, fail raises an AssertionError, which is not a
     * RuntimeException, so it escapes the catch and fails the test.
     */
    private static void assertThrows(Class<? extends RuntimeException> type, String message, Check check) {
        try {
            check.run();
            fail("no " + type.getSimpleName());
        } catch (RuntimeException e) {
            assertEquals(type, e.getClass());
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void checkerRejectsArgumentsAndStates() {
        assertThrows(IllegalArgumentException.class, "frameMs must be greater than 0", new Check() {
            public void run() {
                // The expected message joins the name and the requirement: "frameMs" plus "greater
                // than 0".
                Checker.checkArg("frameMs", "greater than 0", false);
            }
        });
        assertThrows(IllegalArgumentException.class, "id", new Check() {
            public void run() {
                // A single empty element in the array is enough for the check to throw.
                Checker.checkStrings("id", new String[] {"a", ""});
            }
        });
        assertThrows(IllegalArgumentException.class, "slotIds", new Check() {
            public void run() {
                Checker.checkArrayArg("slotIds", new Object[] {"a", null});
            }
        });
        assertThrows(IllegalArgumentException.class, "spec", new Check() {
            public void run() {
                // Both values are null, so the check throws and its message names "spec".
                Checker.checkNotBothNull("spec", null, null);
            }
        });
        assertThrows(IllegalStateException.class, "Already started", new Check() {
            public void run() {
                // A false condition throws IllegalStateException carrying the given message.
                Checker.checkState(this, false, "Already started");
            }
        });
        // these pass
        Checker.checkAnyNotNull("a, b", null, "b");
        Checker.checkArg("list", Collections.emptyList());
        Checker.checkState(this, true);
    }

    @Test
    public void growingListReadersSeeItemsAsTheyArriveUntilTheLast() throws InterruptedException {
        final GrowingList<String> list = new GrowingList<String>(-1);
        list.append("a", false);
        final List<String> read = Collections.synchronizedList(new ArrayList<String>());
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                // The for-each waits for more items and ends only after an item appended with
                // true.
                for (String s : list) {
                    read.add(s);
                }
                read.add("size " + list.size());
            }
        });
        reader.start();
        // Gives the reader time to take "a" and block waiting for the next item.
        Thread.sleep(50);
        assertEquals("[a]", read.toString());
        list.append("b", false);
        list.append("c", true);
        reader.join(5000);
        // The size is read after the loop ends, so it counts all three items.
        assertEquals("[a, b, c, size 3]", read.toString());
    }

    @Test
    public void taskRunnerComputesInOrderOffThreadAndDeliversOnTheCreatingThread() throws InterruptedException {
        // The runner is created on the test thread, so its onComputed calls come through that
        // thread's looper.
        final TaskRunner runner = new TaskRunner();
        final Thread main = Thread.currentThread();
        final List<String> events = new ArrayList<String>();
        final CountDownLatch computed = new CountDownLatch(3);
        for (int i = 1; i <= 3; i++) {
            final int n = i;
            runner.execute(new TaskRunner.Task<Integer>() {
                @Override
                public Integer compute() {
                    // If this check fails, countDown below is skipped and the await on computed
                    // times out.
                    assertNotSame(main, Thread.currentThread());
                    computed.countDown();
                    return n * 10;
                }

                @Override
                public void onComputed(Integer result) {
                    events.add((Thread.currentThread() == main ? "main " : "other ") + result);
                }
            });
        }
        assertTrue(computed.await(5, TimeUnit.SECONDS));
        // The results are posted to the main looper, which Robolectric runs only when it is idled
        // here, for up to 50 rounds of 10 ms.
        for (int i = 0; i < 50 && events.size() < 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The results are delivered in the order the tasks were given, each on the creating
        // thread.
        assertEquals("[main 10, main 20, main 30]", events.toString());

        // work given after stop() is dropped, work given before it still runs
        final List<String> runs = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch before = new CountDownLatch(1);
        runner.execute(new Runnable() {
            public void run() {
                runs.add("before");
                before.countDown();
            }
        });
        // stop() comes after execute and before enqueue, which splits the two tasks into one that
        // must run and one that must be dropped.
        runner.stop();
        runner.enqueue(new Runnable() {
            public void run() {
                runs.add("after");
            }
        });
        assertTrue(before.await(5, TimeUnit.SECONDS));
        // Leaves time for the dropped task to run if it wrongly were going to, before checking
        // that only "before" ran.
        Thread.sleep(50);
        assertEquals("[before]", runs.toString());
    }
}

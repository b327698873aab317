/*
 * Holds seven threads on HOLD so that eight are alive, main included, then checks that a ninth
 * start throws InternalLimitsError and is not counted. After the held threads end, a new thread
 * can start and runs on itself, and a second start of it is refused without being counted.
 */
package apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.is2t.vm.support.InternalLimitsError;

/** Starts threads up to the VM's limit of 8, one past it, and one twice. */
public class StartThreads implements Runnable {
    static final Object HOLD = new Object();
    static Thread ranOn;

    public void run() {
        // Records the thread that run() ran on, so main can compare it after join.
        ranOn = Thread.currentThread();
        synchronized (HOLD) {
        }
    }

    public static void main(String[] args) throws InterruptedException {
        Thread[] held = new Thread[7];
        // The held threads block on HOLD until main leaves this block, so all seven stay alive for
        // the counts.
        synchronized (HOLD) {
            for (int i = 0; i < held.length; i++) {
                held[i] = new Thread(new StartThreads());
                held[i].start();
            }
            // Seven starts plus main make 8, so main counts as a started thread.
            assertEquals(8, Thread.TotalStartedThreadCount);
            assertEquals(8, Thread.PeakThreadCount);
            try {
                new Thread().start();
                fail("started past the limit");
            } catch (InternalLimitsError e) {
                assertEquals("Too many alive java threads (8)", e.getMessage());
            }
            assertEquals(8, Thread.TotalStartedThreadCount);
        }
        for (int i = 0; i < held.length; i++) {
            held[i].join();
        }
        Thread t = new Thread(new StartThreads());
        // Wait for the held threads to end, so that this one gets a place.
        while (Thread.activeCount() > 1) {
            Thread.yield();
        }
        t.start();
        t.join();
        assertSame(t, ranOn);
        try {
            t.start();
            fail("started twice");
        } catch (IllegalThreadStateException e) {
            // 8 before, plus t; neither the refused ninth start nor this second start of t added
            // to the count.
            assertEquals(9, Thread.TotalStartedThreadCount);
        }
    }
}

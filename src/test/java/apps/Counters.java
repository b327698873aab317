/*
 * Holds two started threads on a lock to check that activeCount includes main and both of them.
 * Once they have ended, it checks that resetPeakThreadCount lowers PeakThreadCount from 3 to the 1
 * thread still alive.
 */
package apps;

import static org.junit.Assert.assertEquals;

/** Counts threads while two run, then resets the peak once they have ended. */
public class Counters {
    public static void main(String[] args) throws InterruptedException {
        final Object hold = new Object();
        Thread[] held = new Thread[2];
        // Holding the lock keeps both threads blocked in run(), so all three threads are alive at
        // the assertion.
        synchronized (hold) {
            for (int i = 0; i < held.length; i++) {
                held[i] = new Thread() {
                    public void run() {
                        synchronized (hold) {
                        }
                    }
                };
                held[i].start();
            }
            assertEquals(3, Thread.activeCount());
        }
        for (int i = 0; i < held.length; i++) {
            held[i].join();
        }
        // A joined thread ends in the VM just after join() has returned.
        while (Thread.activeCount() > 1) {
            Thread.yield();
        }
        // The peak still records the three threads that were alive together inside the block.
        assertEquals(3, Thread.PeakThreadCount);
        Thread.resetPeakThreadCount();
        assertEquals(1, Thread.PeakThreadCount);
    }
}

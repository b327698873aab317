/*
 * Checks that an interrupt sent before start() is not kept, so the 1 ms sleep ends normally. An
 * interrupt sent right after start() must still stop a 600000 ms sleep.
 */
package apps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Interrupts a sleeping thread, and a thread before it starts, which does nothing. */
public class InterruptSleep extends Thread {
    final long millis;
    /**
     * Set by run() only when the sleep was interrupted; main reads it after join().
     */
    boolean interrupted;

    InterruptSleep(long millis) {
        this.millis = millis;
    }

    public void run() {
        try {
            sleep(millis);
        } catch (InterruptedException e) {
            interrupted = true;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        InterruptSleep early = new InterruptSleep(1);
        early.interrupt();
        early.start();
        early.join();
        assertFalse(early.interrupted);
        InterruptSleep sleeper = new InterruptSleep(600000);
        sleeper.start();
        // The thread may not have reached sleep yet, so the interrupt must be kept until sleep
        // sees it; otherwise the join would wait ten minutes.
        sleeper.interrupt();
        sleeper.join();
        assertTrue(sleeper.interrupted);
    }
}

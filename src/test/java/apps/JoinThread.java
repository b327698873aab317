/*
 * Checks isAlive() before start, inside run and after join, and that join waits for run to finish.
 */
package apps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Checks isAlive() before, during and after run(), and that join() waits for run() to end. */
public class JoinThread extends Thread {
    boolean aliveInRun;
    boolean ended;

    public void run() {
        aliveInRun = isAlive();
        // Gives other threads a turn before ended is set, so a join that returned too early would
        // see ended still false.
        Thread.yield();
        ended = true;
    }

    public static void main(String[] args) throws InterruptedException {
        JoinThread t = new JoinThread();
        assertFalse(t.isAlive());
        t.start();
        t.join();
        assertTrue(t.ended);
        assertTrue(t.aliveInRun);
        assertFalse(t.isAlive());
    }
}

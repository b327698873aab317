/*
 * Checks that sleep(0), a short sleep and yield return normally, and that a negative sleep throws
 * IllegalArgumentException.
 */
package apps;

import static org.junit.Assert.fail;

/** Sleeps for no time and a short time, yields, and sleeps for a negative time. */
public class SleepYield {
    public static void main(String[] args) throws InterruptedException {
        Thread.sleep(0);
        Thread.sleep(5);
        Thread.yield();
        try {
            Thread.sleep(-1);
            fail("slept for -1");
        } catch (IllegalArgumentException e) {
        }
    }
}

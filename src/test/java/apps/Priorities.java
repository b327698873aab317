/*
 * Sets every priority from MIN_PRIORITY to MAX_PRIORITY on the running main thread and on an
 * unstarted thread, then checks that 0 and 11 are refused.
 */
package apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Sets every priority in range, on a started and a new thread, and those just out of range. */
public class Priorities {
    public static void main(String[] args) {
        Thread t = new Thread();
        for (int p = Thread.MIN_PRIORITY; p <= Thread.MAX_PRIORITY; p++) {
            Thread.currentThread().setPriority(p);
            t.setPriority(p);
            assertEquals(p, Thread.currentThread().getPriority());
            assertEquals(p, t.getPriority());
        }
        int[] wrong = {0, 11};
        for (int i = 0; i < wrong.length; i++) {
            try {
                t.setPriority(wrong[i]);
                fail("priority " + wrong[i]);
            } catch (IllegalArgumentException e) {
                // A refused value leaves the priority where the loop ended, at MAX_PRIORITY.
                assertEquals(Thread.MAX_PRIORITY, t.getPriority());
            }
        }
    }
}

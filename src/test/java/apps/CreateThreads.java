/*
 * Checks the default names Thread hands out, and that a new thread takes its creator's priority.
 */
package apps;

import static org.junit.Assert.assertEquals;

/** Creates threads with each constructor and checks their names and priorities. */
public class CreateThreads {
    public static void main(String[] args) {
        assertEquals(Thread.NORM_PRIORITY, Thread.currentThread().getPriority());
        Thread.currentThread().setPriority(7);
        Thread first = new Thread();
        // The first default name is thread1, and 7 is inherited from main after the setPriority
        // above.
        assertEquals("Thread[thread1,7]", first.toString());
        assertEquals(7, first.getPriority());
        // Thread(Runnable) takes two numbers: one in Thread(), one for its missing name.
        assertEquals("thread3", new Thread(first).getName());
        assertEquals("named", new Thread(first, "named").getName());
        assertEquals("other", new Thread("other").getName());
        // Each of the two named constructors still used up a number (4 and 5), so the next default
        // name is thread6.
        assertEquals("thread6", new Thread().getName());
    }
}

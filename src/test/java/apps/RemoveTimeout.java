/*
 * Checks that remove(20) returns null when nothing arrives. It also checks that remove(600000)
 * returns once another thread collects LATE after a 20 ms sleep.
 */
package apps;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import vmstub.Vm;

/** Removes with a timeout, once with nothing enqueued and once while another thread enqueues. */
public class RemoveTimeout extends Thread {
    static final ReferenceQueue QUEUE = new ReferenceQueue();
    static final Reference LATE = new Reference(QUEUE);

    public void run() {
        try {
            sleep(20);
            Vm.collect(LATE);
        } catch (Exception e) {
            // run() cannot declare the checked exceptions of sleep and collect, so it wraps them.
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        assertNull(QUEUE.remove(20));
        new RemoveTimeout().start();
        assertSame(LATE, QUEUE.remove(600000));
    }
}

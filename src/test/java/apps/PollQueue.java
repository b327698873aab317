/*
 * Checks that poll returns null on an empty queue and that references come out in the order they
 * were collected. Collecting a reference that is already queued must return false and add nothing.
 */
package apps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import vmstub.Vm;

/** Polls a queue before and after the collector has enqueued two references on it. */
public class PollQueue {
    public static void main(String[] args) throws Exception {
        ReferenceQueue queue = new ReferenceQueue();
        assertNull(queue.poll());
        Reference first = new Reference(queue);
        Reference second = new Reference(queue);
        assertTrue(Vm.collect(first));
        assertTrue(Vm.collect(second));
        // first is still queued, so the polls below must drain exactly two references.
        assertFalse(Vm.collect(first));
        assertSame(first, queue.poll());
        assertSame(second, queue.poll());
        assertNull(queue.poll());
    }
}

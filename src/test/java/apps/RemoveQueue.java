/*
 * Two threads block in remove() on one queue while main collects two references; each must get a
 * different one, and one of them must get first. A third remover is interrupted and must end with
 * InterruptedException, and main's own remove still gets the next reference after it.
 */
package apps;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import vmstub.Vm;

/** Two threads remove from a queue while the collector enqueues, then one is interrupted. */
public class RemoveQueue extends Thread {
    final ReferenceQueue queue;
    Reference removed;
    boolean interrupted;

    RemoveQueue(ReferenceQueue queue) {
        this.queue = queue;
    }

    public void run() {
        try {
            // Blocks until a reference is available or the thread is interrupted, and sets exactly
            // one of removed and interrupted.
            removed = queue.remove();
        } catch (InterruptedException e) {
            interrupted = true;
        }
    }

    public static void main(String[] args) throws Exception {
        ReferenceQueue queue = new ReferenceQueue();
        RemoveQueue one = new RemoveQueue(queue);
        RemoveQueue other = new RemoveQueue(queue);
        one.start();
        other.start();
        // Not needed for the result: it lets one remover block in remove() and the other wait.
        Thread.sleep(50);
        Reference first = new Reference(queue);
        Vm.collect(first);
        Vm.collect(new Reference(queue));
        one.join();
        other.join();
        // The order between the removers is not fixed, so the test checks only that first went to
        // one of them.
        assertTrue(one.removed == first || other.removed == first);
        assertNotSame(one.removed, other.removed);

        RemoveQueue interrupted = new RemoveQueue(queue);
        interrupted.start();
        // Interrupted right after start, this remover may not be in remove() yet, but it must
        // still end instead of waiting for a reference.
        interrupted.interrupt();
        interrupted.join();
        assertTrue(interrupted.interrupted);
        Reference last = new Reference(queue);
        Vm.collect(last);
        // The interrupted remover took nothing, so last is the only reference in the queue, and
        // remove returns it without waiting.
        assertSame(last, queue.remove());
    }
}

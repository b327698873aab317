/*
 * Holds what a queue needs to chain a reference: the queue it was created for, and a link to the
 * reference after it.
 */
package java.lang.ref;

/**
 * A reference that the garbage collector enqueues on its <code>ReferenceQueue</code>, where an
 * application may poll or remove it.
 *
 * @see ReferenceQueue
 */
public class Reference {

    // The queue this reference is enqueued on.
    private ReferenceQueue queue;

    // The next reference in the queue, or null at its end.
    private Reference next;

    /**
     * Creates a reference that belongs to the given queue.
     *
     * @param queue the queue on which this reference is enqueued.
     */
    public Reference(ReferenceQueue queue) {
        // The queue is fixed once here, and next keeps its default null.
        this.queue = queue;
    }
}

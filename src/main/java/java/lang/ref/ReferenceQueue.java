package java.lang.ref;

/**
 * <p>
 * Reference queues allow garbage collectors to register objects Weak Reference when
 * their Referent object is 'heading for finalization'. This means that
 * reachability state for a SoftReference, a WeakReference, or a
 * PhantomReference object changes to: softly reachable,
 * weakly reachable, or phantom reachable, respectively.
 * </p>
 *
 * @see SoftReference
 * @see WeakReference
 * @see PhantomReference
 */
public class ReferenceQueue {

    // May not have more than one waiting thread.
    private Thread waitingThread;

    // The monitor is used as lock on the queue.
    private Object monitor = new Object();

	// The first reference on the head of the queue. 
	private Reference head;

    /** 
     * Called by the gc to enqueue a reference.
     */
    static native boolean enqueue(Reference r);
    	
    /**
     * Polls this queue to see if an object reference
     * is available.  If a reference from
     * this queue is available, return immediately with the reference;
     * otherwise return <tt>null</tt>.
     *
     * @return   A waiting reference from this queue, if there is one;
     *           <tt>null</tt> otherwise.
     */
    public Reference poll() {
		// This never blocks and returns null when the queue is empty.
		return poll(this);
    }

    /**
     * Removes the next object reference from
     * this queue, blocking until either
     * one becomes available.
     *
     * @return The next object reference from this queue
     * @throws InterruptedException
     *             if another thread interrupts the current thread before an
     *             object becomes available.
     * @see ReferenceQueue
     */
    public Reference remove() throws InterruptedException {
		// A timeout of 0 means wait with no limit.
		return remove(0);
    }

    /**
     * Removes the next object reference from
     * this queue, blocking until either
     * one becomes available.
     *
     * @param timeout the maximal time to wait in millis.
     * (0 means no timeout).
     * @return The next object reference from this queue and null in case of
     * timeout.
     * @throws InterruptedException
     *             if another thread interrupts the current thread before an
     *             object becomes available.
     * @see ReferenceQueue
     */
    public Reference remove(long timeout) throws InterruptedException {
    	// Mono thread queue
        synchronized(monitor) {
            long end = System.currentTimeMillis() + timeout ;
            while (waitingThread != null) {
                // A timed remove waits for the slot no longer than its timeout, and then gives
                // null as on a timeout.
                long left = end - System.currentTimeMillis() ;
                if (timeout != 0 && left <= 0) return null ;
                monitor.wait(timeout == 0 ? 0 : left) ;
            }
            // Only one thread at a time may block in remove. Other callers wait on monitor until
            // that slot is freed.
            waitingThread = Thread.currentThread() ;
        }
    	// Get a new reference or wait until one is available.
        Reference ref = null ;    
        try {
            // With no timeout, the loop repeats until a reference is obtained. Only interruption
            // ends it without one.
            if (timeout == 0) {
        		// The wait loop is needed because a thread may be 
    			// notified and find no free refs if a concurrent 
        		// poll stole it.
                while ((ref = poll()) == null)
                    waitForReference(0) ;
            }
            else {
                // A single timed wait is made. The result is null on timeout, or when a concurrent
                // poll took the reference first.
                if ((ref = poll()) == null) {
                    waitForReference(timeout) ;
                    ref = poll() ;
                }
            }
        }
        finally {
            // Leave the queue so that another waiting thread may proceed.
            synchronized(monitor) { 
                // Because this is in finally, the slot is released even on InterruptedException.
                // notify wakes one waiting caller, which rechecks the loop condition.
                waitingThread = null ;
                monitor.notify() ;
            }
        }
        return ref ;
    }

	/**
	 * Waits until a reference is available or the timeout expires
	 * (0 means no timeout).
	 * Internal use only.
    */
    public native static void waitForReference(long timeout) throws InterruptedException ;    
	
	/**
	 * Internal use only
	 * @param queue the queue to poll
	 * @return the next reference of the queue, or null if there is none
	 */
    public native static Reference poll(ReferenceQueue queue) ;
}

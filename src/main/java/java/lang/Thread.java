package java.lang;

import com.is2t.vm.support.InternalLimitsError;

/**
 * Thread has some differences with the usual threads in order to run on a resource poor
 * platform.
 * <P>
 * These differences are :<BR>
 * * no ThreadGroup are present as well as real daemon threads. We don't need to give names to
 *   a thread, but it is recommended to avoid allocation if the debugger must know the name. Else
 *   a thread is always a daemon thread, and it is supposed "daemon" when we destroy the context.
 * * constants are not the same in order to save memory.
 */

public class Thread implements Runnable {

    /**
     * Constant used by Java API in order to set the main thread's priority. We limit the
     * range from MIN_PRIORITY to MAX_PRIORITY. Thus, each new thread which is not a child
     * from the main one must have its priority between MIN_PRIORITY and MAX_PRIORITY.
     */
    public static final int MIN_PRIORITY = 1;

    /**
     * constant used by Java API in order to set the main thread's priority. We limit the
     * range from MIN_PRIORITY to MAX_PRIORITY. Thus, each new thread which is not a child
     * from the main one must have its priority between MIN_PRIORITY and MAX_PRIORITY.
     */
    public static final int NORM_PRIORITY = 5;

    /**
     * constant used by Java API in order to set the main thread's priority. We limit the
     * range from MIN_PRIORITY to MAX_PRIORITY. Thus, each new thread which is not a child
     * from the main one must have its priority between MIN_PRIORITY and MAX_PRIORITY.
     */
    public static final int MAX_PRIORITY = 10;

    // variables used to create names for the threads
    public static int SomeNameIndex = 0;

    /** The special id used when the thread is not started. */
    public static final int THREAD_NOT_STARTED_ID = -1;

    /** The special id used when the thread has ended. */
    public static final int THREAD_ENDED_ID = -2;

    /** The peak thread count from the last reset. */
    public static int PeakThreadCount = 1;

    /** The total started thread count from the start. */
    public static int TotalStartedThreadCount = 1;

    // The identifier of this thread (generated in native code)
    public int id = THREAD_NOT_STARTED_ID;

    // keep the priority of this thread for quick access.
    private int priority;

    // the _target attribute is the runnable object which describes the action the thread must
    // do when started. Normally it is this...... But in the case of an anonymous class extening
    // thread, it can be the object we construct from the new Thread( new Runnable {} ) call.
    private Runnable target;

    protected String name;

    // Set to true when the run method of target has returned
    private boolean terminated;

    /**
     * Method used to create a name in cases where no name was provided by the instantiator.
     * Thus, the name we create is simply threadN, N representing an increasing integer.
     *
     * @return String an automatically generated name
     */
    private static String someName() {
        // Prefix increment, so the first generated name is "thread1", the next "thread2", and so
        // on.
        return new StringBuffer().append("thread").append(++SomeNameIndex).toString();
    }

    /**
     * Constructor used by the constructor with no parameter.
     *
     * @param thePriority the priority of the thread being built
     */
    private Thread(int thePriority) {
        priority = thePriority;
    }

    /**
     * Allocates a new <code>Thread</code> object. The thread allocated has a name
     * generated using the scheme <code>"thread"</code> &lt;<i>number</i>&gt; and its
     * priority is the same than the thread which creates it.
     */
    public Thread() {

        // we use the private constructor which take a priority as integer and not as object
        this(currentThread().priority);

        // A name is generated here even when a calling constructor then replaces it, so every
        // construction advances SomeNameIndex. For example, new Thread("x") still uses up a
        // number.
        name = someName();
    }

    /**
     * Allocates a new <code>Thread</code> object. This constructor has the same effect as
     * <code>Thread(null, target,&nbsp;gname)</code>, where <code>gname</code> is a
     * newly generated name in the scheme specified in the constructor
     * <code>Thread()</code>.
     *
     * @param target the object whose <code>run</code> method is invoked.
     * @see java.lang.Thread#Thread()
     */
    public Thread(Runnable target) {
        this(target, null);
    }

    /**
     * Allocates a new <code>Thread</code> object. This constructor has the same
     * effect as <code>Thread(null, target, name)</code>. In the other
     * constructors, the <tt>group</tt> value is set to <tt>null</tt>.
     *
     * @param target the object whose <code>run</code> method will be invoked when
     *               the thread is started.
     * @param name   the name of the new thread.
     * @see java.lang.Thread#Thread()
     *
     * note:
     * if name is null then a generated name is set
     * if name is not null then that name is used
     */
    public Thread(Runnable target, String name) {
        // this constructor is default (none parameter).
        // Thus we create such a thread, but parameters are used in order to have a fully-built
        // object (name with exact value, priority, target, exc...)
        this();

        // A null name gets a fresh generated name, which is a second number after the one taken by
        // this().
        this.name = (name == null ? someName() : name);
        // A null target is allowed; run() then does nothing.
        this.target = target;
    }

    /**
     * Allocates a new <code>Thread</code> object. This constructor has the same
     * effect as <code>Thread(null, null, name)</code>.
     *
     * @param name the name of the new thread.
     * @see java.lang.Thread#Thread()
     */
    public Thread(String name) {
        this(null, name);
    }

    /**
     * Returns the current number of active threads in the VM. This may be an
     * estimate since that number may change dynamically while this method
     * traverses internal data structures, and might be affected by
     * the presence of certain system threads (native threads).
     *
     * @return the number of runnable threads in the current
     *         application.
     */
    public static native int activeCount();

    /**
     * Returns a reference to the currently executing thread object.
     *
     * @return the currently executing thread.
     */
    public static native Thread currentThread();

    /**
     * Returns this thread's name.
     *
     * @return this thread's name.
     */
    public final String getName() {
        return name;
    }

    /**
     * Returns this thread's priority.
     *
     * @return this thread's priority.
     */
    public final int getPriority() {
        return priority;
    }

    // internal use only.
    private native void interruptNative();

    /**
     * Interrupt this thread.
     */
    public final void interrupt() {
        // Interrupting a thread that has not started or has already terminated does nothing, and
        // no interrupt status is kept for later.
        if (isAlive()) {
            interruptNative();
        }
    }

    /**
     * the interrupt status of the thread is reset and true is returned if it was set.
     * Otherwise, false is returned.
     *
     * @return true if interrupt was requested on the current thread
     * @see #interrupt()
     */
    private static native boolean interrupted();

    /**
     * Tests if this thread is alive. A thread is alive if it has been
     * started and has not yet died.
     *
     * @return <code>true</code> if this thread is alive;
     *         <code>false</code> otherwise.
     */
    public final boolean isAlive() {
        // Both special ids are negative: THREAD_NOT_STARTED_ID is -1 and THREAD_ENDED_ID is -2. So
        // id >= 0 means started, and the terminated flag covers the end of run.
        return (id >= 0) && !terminated;
    }

    /**
     * Waits for this thread to die.
     *
     * @exception InterruptedException if another thread has interrupted
     *                                  the current thread.  <b>Note:</b> this exception
     *                                  is not thrown until the lock status of this thread
     *                                  has been restored.
     * @see Thread
     */
    public final synchronized void join() throws InterruptedException {
        // This waits on the same monitor that runWrapper notifies. The loop rechecks the state
        // after each wake-up, so an unrelated notify does not end the join early.
        while (isAlive()) {
            wait();
        }
    }

    /**
     * If this thread was constructed using a separate
     * <code>Runnable</code> run object, then that
     * <code>Runnable</code> object's <code>run</code> method is called;
     * otherwise, this method does nothing and returns.
     * <p>
     * Subclasses of <code>Thread</code> should override this method.
     *
     * @see java.lang.Runnable#run()
     */
    public void run() {
        if (target != null) {
            target.run();
        }
    }

    // internal use only.
    private native void setPriorityNative(int newPriority);

    /**
     * Changes the priority of this thread.
     *
     * @param newPriority priority to set this thread to
     * @exception IllegalArgumentException If the priority is not in the range (MIN_PRIORITY
     *                                     .. MAX_PRIORITY).
     */
    public final void setPriority(int newPriority) {
        // The range is inclusive, 1..10, so for example 0 and 11 are both rejected.
        if ((newPriority < MIN_PRIORITY) || (newPriority > MAX_PRIORITY)) {
            throw new IllegalArgumentException();
        }
        priority = newPriority;
        setPriorityNative(newPriority);

    }

    /**
     * Causes the currently executing thread to sleep (temporarily cease execution) for the
     * specified number of milliseconds. The thread does not lose ownership of any monitors.
     *
     * @param millis the length of time to sleep in milliseconds.
     * @exception IllegalArgumentException if the value of millis is negative.
     * @exception InterruptedException if another thread has interrupted the current thread
     */
    public static void sleep(long millis) throws InterruptedException {
        // Zero is accepted and passed through; only negative values are refused.
        if (millis < 0) {
            throw new IllegalArgumentException();
        }
        opSleep(millis);
    }

    // internal use only. :-)
    private static native void opSleep(long millis);

    /**
     * Starts this thread. The result is that two threads are running concurrently: the
     * current thread and the new thread which executes its <code>run</code> method.
     *
     * @exception IllegalThreadStateException if the thread was already started.
     * @see java.lang.Thread#run()
     */
    public synchronized void start() {
        // Any id other than THREAD_NOT_STARTED_ID, including THREAD_ENDED_ID, means start was
        // already called, so a thread can never be started twice.
        if (id != THREAD_NOT_STARTED_ID) {
            throw new IllegalThreadStateException();
        }
        // Zero means success. -1 means the thread limit was reached, -2 means there is no stack
        // space, and any other value is reported as a bare number.
        int errorCode = startNative();
        if (errorCode != 0) {
            if (errorCode == -1) {
                // The message shows the count at failure time, for example "Too many alive java
                // threads (8)".
                throw new InternalLimitsError(new StringBuffer()
                    .append("Too many alive java threads (")
                    .append(activeCount()).append(')').toString());
            }
            else if (errorCode == -2) {
                throw new OutOfMemoryError("Stacks space");
            }
            throw new InternalLimitsError(String.valueOf(errorCode));
        }
        // This is reached only after a successful start, so a failed start is never counted.
        updateThreadCounters();
    }

    // internal use only.
    private native int startNative();

    /**
     * The <code>updateThreadCounters</code> class method must be called only from
     * <code>start()</code> when a new thread has been correctly started. It increments
     * <code>TotalStartedThreadCount</code> and update <code>PeakThreadCount</code>
     * counter if needed.
     */
    private synchronized static void updateThreadCounters() {
        // This runs under the Thread class lock, like resetPeakThreadCount, so an update and a
        // reset cannot interleave.
        TotalStartedThreadCount++;
        // The count is read after the new thread has started, so it includes that thread. Here the
        // peak can only rise.
        int activeCount = Thread.activeCount();
        if (activeCount > PeakThreadCount) {
            PeakThreadCount = activeCount;
        }
    }

    /**
     * Reset <code>PeakThreadCount</code> counter with <code>activeCount()</code> value.
     * This method does not reset <code>TotalStartedThreadCount</code> counter.
     */
    public synchronized static void resetPeakThreadCount() {
        // This can lower the peak to the current number of threads. Later starts raise it again
        // from there.
        PeakThreadCount = activeCount();
    }

    /**
     * Returns a string representation of this thread.
     *
     * @return a string representation of this thread.
     */
    public String toString() {

        // The output has the form name and priority, for example "Thread[thread3,5]".
        StringBuffer sb = new StringBuffer();
        sb.append("Thread[");
        sb.append(name);
        sb.append(',');
        sb.append(priority);
        sb.append(']');
        return sb.toString();
    }

    /**
     * Causes the currently executing thread object to temporarily pause and allow other
     * threads to execute. This is approximately what should occur naturally on a
     * time-sliced system.
     */
    public static void yield() {
        opYield();
    }

    // internal use only. :-)
    private static native void opYield();

    // called when a thread is started
    private static void callWrapper() {
        try {
            // A Throwable thrown from these calls goes to storeException and is not rethrown;
            // breakRun is then called once more.
            breakRun();
            breakRun();
        } catch (Throwable t) {
            storeException(t);
            breakRun();
        }
    }

    /**
     * Called by the VM
     */
    private void runWrapper() {
        try {
            // An exception from run is printed and swallowed, so it never reaches the caller of
            // runWrapper.
            run();
        } catch (Throwable t) {
            // without an uncaught exception handler, the exception is printed
            // so that it does not crash the VM
            t.printStackTrace();
        } finally {
            // This runs in finally, so joiners are released however run ended. It holds the same
            // lock as join, so a joiner cannot check isAlive and then miss this notifyAll.
            synchronized (this) {
                terminated = true;
                notifyAll();
            }
        }
    }

    // called from the VM thread. Execs the clinit at the provided address .
    public static void clinitWrapper(int clinitMethodPtr) {
        try {
            // Only RuntimeException is wrapped. Errors and other throwables propagate unchanged.
            execClinit(clinitMethodPtr);
        } catch (RuntimeException t) {
            throw new ExceptionInInitializerError(t);
        }
    }

    // internal use only. :-)
    private static native void execClinit(int clinitMethodPtr);

    // internal use only. :-)
    private static native void storeException(Throwable t);

    /**
     * The <code>breakRun</code> native method is used internally by the VM.
     */
    public static native void breakRun();

    static void main(String[] args) {
    }
}

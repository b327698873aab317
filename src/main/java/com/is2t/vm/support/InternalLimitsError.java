/*
 * An unchecked Error raised at one of the VM's internal limits; StartThreads expects it with the
 * message "Too many alive java threads (8)" when a ninth thread is started.
 */
package com.is2t.vm.support;

/**
 * Thrown when the VM reaches one of its internal limits, for example when it refuses to start
 * a new thread because too many threads are alive.
 */
public class InternalLimitsError extends Error {

    /**
     * Constructs an <code>InternalLimitsError</code> with the specified detail message.
     *
     * @param message the detail message.
     */
    public InternalLimitsError(String message) {
        super(message);
    }
}

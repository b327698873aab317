/*
 * Checks that an exception escaping run() ends the thread, is printed to System.err with its class
 * and message, and does not reach main.
 */
package apps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Runs a thread whose run() throws, and goes on. */
public class ThrowingRun extends Thread {
    public void run() {
        throw new IllegalStateException("run failed");
    }

    public static void main(String[] args) throws InterruptedException {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures System.err in memory; the finally restores it even when start or join throws.
        System.setErr(new PrintStream(printed, true));
        Thread t = new ThrowingRun();
        try {
            t.start();
            t.join();
        } finally {
            System.setErr(err);
        }
        assertFalse(t.isAlive());
        assertTrue(printed.toString().contains("IllegalStateException: run failed"));
    }
}

/*
 * JUnit entry for the ReferenceQueue applications; each test runs one through ThreadTest.runs,
 * which rethrows what its main threw. The 60-second timeout fails any run that blocks.
 */
package apps;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** Runs each ReferenceQueue job as an application on the VM stand-in. */
public class ReferenceQueueTest {
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @Test
    public void pollsInOrder() throws Throwable {
        ThreadTest.runs("PollQueue");
    }

    @Test
    public void removesOneCallerAtATime() throws Throwable {
        ThreadTest.runs("RemoveQueue");
    }

    @Test
    public void removesWithTimeout() throws Throwable {
        ThreadTest.runs("RemoveTimeout");
    }
}

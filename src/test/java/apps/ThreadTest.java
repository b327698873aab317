/*
 * JUnit entry for the Thread applications. Each test runs one application's main through Vm.run
 * and fails with whatever that main threw, so the asserts inside the applications decide the
 * result.
 */
package apps;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import vmstub.Vm;

/** Runs each Thread job as an application on the VM stand-in; its main checks the results. */
public class ThreadTest {
    /**
     * Fails any test whose application hangs, for example in a join that never returns.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /**
     * Loads apps.<app> from target/test-classes and runs its main with no arguments; the result is
     * what main threw, or null.
     */
    static Throwable run(String app) throws Exception {
        return Vm.run("target/test-classes", "apps." + app, new String[0]);
    }

    /**
     * Rethrows the application's failure unchanged, so a failed assert inside it becomes this
     * test's failure.
     */
    static void runs(String app) throws Throwable {
        Throwable t = run(app);
        if (t != null) {
            throw t;
        }
    }

    @Test
    public void createsThreads() throws Throwable {
        runs("CreateThreads");
    }

    @Test
    public void startsThreadsUpToTheLimit() throws Throwable {
        runs("StartThreads");
    }

    @Test
    public void joinsThreads() throws Throwable {
        runs("JoinThread");
    }

    @Test
    public void interruptsSleepingThreads() throws Throwable {
        runs("InterruptSleep");
    }

    @Test
    public void sleepsAndYields() throws Throwable {
        runs("SleepYield");
    }

    @Test
    public void setsPriorities() throws Throwable {
        runs("Priorities");
    }

    @Test
    public void countsThreads() throws Throwable {
        runs("Counters");
    }

    @Test
    public void goesOnAfterRunThrows() throws Throwable {
        runs("ThrowingRun");
    }

    @Test
    public void reportsWhatMainThrew() throws Exception {
        // This test calls run and not runs, because an exception is the expected result here; a
        // null t would make getClass() throw and fail the test.
        Throwable t = run("MainThrows");
        assertEquals(IllegalStateException.class, t.getClass());
        assertEquals("main failed", t.getMessage());
    }

    @Test
    public void initializesClassesThroughClinitWrapper() throws Throwable {
        runs("ClassInit");
    }
}

/*
 * ThreadTest.reportsWhatMainThrew expects this exception, with its class and message, as the
 * result of the run.
 */
package apps;

/** An application whose main throws. */
public class MainThrows {
    public static void main(String[] args) {
        throw new IllegalStateException("main failed");
    }
}

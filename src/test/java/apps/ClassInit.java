/*
 * Runs two static initializers that fail. It checks how each failure reaches the first reader of
 * the class's field: a RuntimeException arrives wrapped in ExceptionInInitializerError, and an
 * Error arrives as the same object.
 */
package apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

/** Initializes classes whose static initializers throw a RuntimeException and an Error. */
public class ClassInit {
    static final Error WORSE = new Error("worse");

    /**
     * Rethrows t under its own type, so a field initializer can throw any given Throwable;
     * anything that is neither an Error nor a RuntimeException fails the cast.
     */
    static int raise(Throwable t) {
        if (t instanceof Error) {
            throw (Error) t;
        }
        throw (RuntimeException) t;
    }

    static class Bad {
        static final int VALUE = raise(new IllegalStateException("bad"));
    }

    static class Worse {
        static final int VALUE = raise(WORSE);
    }

    public static void main(String[] args) {
        try {
            fail("initialized " + Bad.VALUE);
        } catch (ExceptionInInitializerError e) {
            assertEquals("bad", e.getCause().getMessage());
            // The wrapper's top frame must be clinitWrapper, not Bad's initializer.
            assertEquals("clinitWrapper", e.getStackTrace()[0].getMethodName());
        }
        try {
            fail("initialized " + Worse.VALUE);
        } catch (Error e) {
            assertSame(WORSE, e);
        }
    }
}

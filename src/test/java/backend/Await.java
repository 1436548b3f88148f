/*
 * Polls the callable every 10 ms, up to 1000 times (about ten seconds plus call time), returning
 * the first result that is neither null nor Boolean.FALSE, and otherwise throws AssertionError.
 */
package backend;

import java.util.concurrent.Callable;

/** Waits for what a background call brings about. */
public final class Await {
    private Await() {
    }

    public static <T> T until(Callable<T> value) throws Exception {
        for (int i = 0; i < 1000; i++) {
            T result = value.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}

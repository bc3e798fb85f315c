/*
 * Attaches one throwable to another as suppressed through the reflected method, and does nothing
 * when the lookup found none.
 */
package app.suppress;

import io.sentry.p2_2;

import java.lang.reflect.Method;

import random.PlatformRandomSource;
import random.RandomSource;

public class ThrowableSuppressor {

    public void suppress(Throwable containerThrowable, Throwable subThrowable) {
        try {
            p2_2.k(containerThrowable, "cause");
            p2_2.k(subThrowable, "exception");
            Method method = ThrowableMethods.addSuppressedMethod;
            if (method != null) {
                method.invoke(containerThrowable, subThrowable);
            }
        } catch (Throwable thrown) {
            // Anything thrown here, including reflection's own exceptions, escapes unchanged
            // through the unchecked-cast helper below instead of being wrapped.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Each call returns a new platform-backed random source.
     */
    public RandomSource createDelegate() {
        return new PlatformRandomSource();
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

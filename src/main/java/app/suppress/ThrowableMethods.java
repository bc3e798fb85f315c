/*
 * Looks up Throwable.addSuppressed(Throwable) by reflection once, when the class loads, and stores
 * it for ThrowableSuppressor. The field is null when no such public method exists.
 */
package app.suppress;

import io.sentry.p2_2;

import java.lang.reflect.Method;

public abstract class ThrowableMethods {
    public static final Method addSuppressedMethod;

    static {
        Method method;
        Method[] throwableMethods = Throwable.class.getMethods();

        p2_2.j(throwableMethods, "throwableMethods");
        int length = throwableMethods.length;
        int i = 0;
        // Stops at the first method named addSuppressed whose only parameter is Throwable. A
        // method with that name but other parameters is skipped, and running off the end leaves
        // method null.
        while (true) {
            if (i >= length) {
                method = null;
                break;
            }
            method = throwableMethods[i];
            boolean nameMatches = p2_2.b(method.getName(), "addSuppressed");
            Object parameterType = null;
            if (nameMatches) {
                Class<?>[] parameterTypes = method.getParameterTypes();

                p2_2.j(parameterTypes, "it.parameterTypes");
                if (parameterTypes.length == 1) {
                    parameterType = parameterTypes[0];
                }
                if (p2_2.b(parameterType, Throwable.class)) {
                    break;
                }
            }
            i++;
        }
        addSuppressedMethod = method;

        // Also scans for getSuppressed; the result is not kept.
        int length2 = throwableMethods.length;
        int i2 = 0;
        while (i2 < length2 && !p2_2.b(throwableMethods[i2].getName(), "getSuppressed")) {
            i2++;
        }
    }

}

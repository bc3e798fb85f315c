package app.api;

import androidx.appcompat.widget.w_2;

import b7.d0_2;
import b7.g0_2;
import b7.i0_2;
import b7.u_2;
import b7.v_2;

import java.io.IOException;

import pl.beltavia.chatai.log.LogDatabase;

/**
 * Mode 0 adds the JSON Accept header. Any other mode tries the request up to 3 times,
 * waiting 1 s and then 4 s, on IOException or a 5xx response.
 */
public final class RetryInterceptor implements v_2 {

    public final int mode;

    public RetryInterceptor(int mode) {
        this.mode = mode;
    }

    @Override
    public i0_2 a(g7.f_2 chain) throws IOException {
        w_2 request = chain.e;
        // Mode is fixed at construction, so each instance plays only one role.
        switch (mode) {
            case 0: {
                d0_2 builder = new d0_2(request);
                builder.c("Accept", "application/json");
                // rebuild with the original method and body
                builder.d((String) request.c, (g0_2) request.e);
                return chain.b(builder.b());
            }
            default: {
                int maxRetries = 3;
                // The loop only ends by returning a response or rethrowing on the third attempt.
                for (int attempt = 1; ; attempt++) {
                    boolean lastAttempt = (attempt == maxRetries);
                    if (attempt > 1) {
                        LogDatabase.r("RetryInterceptor", 3, "intercept: try: " + attempt + '/' + maxRetries + ": " + (u_2) request.b);
                    }
                    try {
                        i0_2 response = chain.b(request);
                        // A successful or non-5xx response returns at once; on the last attempt
                        // even a 5xx is returned.
                        if (response.c() || response.r < 500 || lastAttempt) {
                            return response;
                        }
                    } catch (IOException e) {
                        if (lastAttempt) throw e;
                    }
                    // Attempts 1 and 2 wait 1000 ms and 4000 ms; no wait follows the third.
                    long delay = 1000L * attempt * attempt;
                    try {
                        // This blocks the calling thread, so it must not run on the main thread.
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        // An interrupt is swallowed and the retry goes on without the full wait.
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}

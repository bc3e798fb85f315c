package app.api;

import android.util.Log;

import okhttp3.Request;

import okhttp3.Interceptor;
import okhttp3.Response;

import java.io.IOException;

import pl.beltavia.chatai.log.LogDatabase;

/**
 * Mode 0 adds the JSON Accept header. Any other mode tries the request up to 3 times,
 * waiting 1 s and then 4 s, on IOException or a 5xx response.
 */
public final class RetryInterceptor implements Interceptor {

    public final int mode;

    public RetryInterceptor(int mode) {
        this.mode = mode;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        // Mode is fixed at construction, so each instance plays only one role.
        switch (mode) {
            case 0: {
                Request.Builder builder = request.newBuilder();
                builder.header("Accept", "application/json");
                // rebuild with the original method and body
                builder.method(request.method(), request.body());
                return chain.proceed(builder.build());
            }
            default: {
                int maxRetries = 3;
                // The loop only ends by returning a response or rethrowing on the third attempt.
                for (int attempt = 1; ; attempt++) {
                    boolean lastAttempt = (attempt == maxRetries);
                    if (attempt > 1) {
                        LogDatabase.log("RetryInterceptor", Log.DEBUG, "intercept: try: " + attempt + '/' + maxRetries + ": " + request.url());
                    }
                    try {
                        Response response = chain.proceed(request);
                        // A successful or non-5xx response returns at once; on the last attempt
                        // even a 5xx is returned.
                        if (response.isSuccessful() || response.code() < 500 || lastAttempt) {
                            return response;
                        }
                        // OkHttp allows the next proceed() only once this response is closed.
                        response.close();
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

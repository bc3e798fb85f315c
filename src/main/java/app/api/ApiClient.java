package app.api;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.Date;

import okhttp3.OkHttpClient;
import pl.beltavia.chatai.ChatApp;
import pl.beltavia.chatai.ChatLib;
import pl.beltavia.chatai.R;
import pl.beltavia.chatai.api.ApiResponse;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The backend client: Retrofit's ChatApi over OkHttp with the Accept header, the retry of failed
 * calls, the HMAC signature and the session's Bearer token. Callbacks run on the main thread.
 * The backend's base URL is the string resource api_base_url, unless the system property
 * chatai.baseUrl is set (runs and tests point it at the local server); a changed setting gives a
 * new client.
 */
public final class ApiClient extends TokenHolder {

    private static ApiClient instance;

    public final ChatApi api;

    private final String baseUrl;

    /** Expiry of the session token, epoch milliseconds. */
    private long tokenExpire;
    private String refreshToken;

    private ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
        // Application interceptors run in the order added for the request and in reverse for the
        // response. So RetryInterceptor(0) wraps both signers and RetryInterceptor(1) sits nearest
        // the network.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new RetryInterceptor(0))
                .addInterceptor(new SigningInterceptor(1, this))
                .addInterceptor(new SigningInterceptor(0, ChatLib.get(1)))
                .addInterceptor(new RetryInterceptor(1))
                .build();
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new UtcDateFormats()).create();
        // Callbacks are posted to the main looper, so they must not block.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        api = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .callbackExecutor(mainHandler::post)
                .build()
                .create(ChatApi.class);
    }

    public static synchronized ApiClient getInstance() {
        // The property is read on every call, so setting it at runtime replaces the client on the
        // next call.
        String baseUrl = System.getProperty("chatai.baseUrl");
        if (baseUrl == null || baseUrl.isEmpty()) {
            baseUrl = ChatApp.getAppContext().getString(R.string.api_base_url);
        }
        // Callers still holding the old instance or its api keep using the old base URL.
        if (instance == null || !instance.baseUrl.equals(baseUrl)) {
            instance = new ApiClient(baseUrl);
        }
        return instance;
    }

    /**
     * Synchronized with getToken and needsRefresh so the three fields always change together.
     */
    public synchronized void setTokens(long tokenExpire, String token, String refreshToken) {
        this.tokenExpire = tokenExpire;
        this.token = token;
        this.refreshToken = refreshToken;
    }

    public synchronized String getToken() {
        return token;
    }

    /** True when there is a refresh token and the session token is missing or expires within a minute. */
    public synchronized boolean needsRefresh() {
        // For example, an expiry of 100000 ms makes a refresh due once the clock passes 40000 ms.
        // Without a refresh token it is never due.
        return refreshToken != null && (token == null || tokenExpire - 60000L < System.currentTimeMillis());
    }

    /** Gets a new session token through /user/refresh (blocking; not on the main thread). */
    public void refresh() throws IOException {
        RefreshRequest request = new RefreshRequest();
        request.userId = ChatApp.instance.state.userId;
        // Only the read is locked. The network call below runs outside the monitor, so getToken is
        // not blocked during it.
        synchronized (this) {
            request.refreshToken = refreshToken;
        }
        Response<ApiResponse<AuthSession>> response = api.refreshToken(request).execute();
        ApiResponse<AuthSession> body = response.body();
        // A non-2xx code, a missing body or a body without data all throw, and the stored tokens
        // stay as they were.
        if (!response.isSuccessful() || body == null || !body.dataExists()) {
            throw new IOException("refresh failed: " + response.code());
        }
        AuthSession session = body.getData();
        setTokens(session.getTokenExpire(), session.getToken(), session.getRefreshToken());
    }
}

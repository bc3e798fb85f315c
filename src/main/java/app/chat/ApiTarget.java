package app.chat;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Where questions are streamed to (the target of ChatViewModel.streamCall): the chat-completions URL from
 * login, the API key and the Retrofit service.
 */
public final class ApiTarget {
    public final String url;
    public final String apiKey;
    public final ChatStreamService service;

    public ApiTarget(String url, String apiKey) {
        this.url = url;
        this.apiKey = apiKey;
        // Every call names its full URL (@Url), so the base only has to be a valid one.
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        // The 60-second read timeout bounds each wait between streamed chunks, not the whole
        // answer.
        OkHttpClient client = new OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build();
        // Callbacks run on OkHttp's thread: the answer is read there, and StreamRequest posts to the main thread.
        this.service = new Retrofit.Builder()
                .baseUrl(parsed != null ? parsed.resolve("/") : HttpUrl.get("http://localhost/"))
                .client(client)
                .callbackExecutor(Runnable::run)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ChatStreamService.class);
    }
}

package app.chat;

import okhttp3.ResponseBody;
import retrofit2.Call;

/**
 * The question being streamed, kept in ChatViewModel.streamCall's store so the stop button can cancel it
 * and the stream callback can report the request's size.
 */
public final class ActiveRequest {
    public final ApiTarget target;
    /**
     * Not final and assigned after construction, so it can be null.
     */
    public Call<ResponseBody> call;
    /**
     * Both counts stay 0 until they are set.
     */
    public int requestTokens;
    public int requestChars;

    public ActiveRequest(ApiTarget target) {
        this.target = target;
    }
}

package app.chat;

import okhttp3.ResponseBody;
import pl.beltavia.chatai.ChatGPTRequest;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * The chat-completions endpoint; the answer comes back as "data:" lines (server-sent events).
 */
public interface ChatStreamService {
    @Streaming
    @POST
    Call<ResponseBody> postChatStream(@Url String url, @Header("Authorization") String authorization,
                                      @Header("Content-Type") String contentType, @Body ChatGPTRequest request);
}

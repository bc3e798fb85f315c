/*
 * Reads a streamed chat-completion response for one request and feeds it to a ResponseView. The
 * MultiListener's store holds the active request; a null store stops processing, and both
 * callbacks clear it at the end. A successful body is read line by line as server-sent events.
 * Each "data:" payload is decoded with Gson, and the first choice's delta text goes to onChunk
 * until "[DONE]" or the end of the stream. finishStream then gets the request's token and
 * character counts plus the chunk and character totals. Failures reach the view as setState with
 * the HTTP code or with 2, 3 or 4.
 */
package pl.beltavia.chatai;

import android.util.Log;

import app.chat.ActiveRequest;

import com.google.gson.Gson;

import okhttp3.ResponseBody;
import okhttp3.MediaType;

import okhttp3.internal.Util;

import app.chat.MultiListener;
import chat.ResponseView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import okio.BufferedSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import java.nio.charset.StandardCharsets;

import java.io.InputStream;

import pl.beltavia.chatai.log.LogDatabase;

public final class StreamResponseCallback implements Callback<ResponseBody> {
    public final MultiListener callState;
    public final ResponseView responseView;

    public StreamResponseCallback(MultiListener callState, ResponseView responseView) {
        this.callState = callState;
        this.responseView = responseView;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        ResponseView responseView = this.responseView;
        // With no active request in store the response is dropped without touching the view, since
        // onStart and finishStream below need the counts that store carries.
        if (callState.store == null) {
            LogDatabase.log("ChatGPTClient", Log.ERROR, "sendQuestionStream: onResponse: request is null - was canceled?");
            return;
        }

        String finishReason = null;
        int chunkCount = 0;
        int totalChars = 0;
        try {
            // For a non-2xx reply the error body is read only for the log, and the view gets the
            // HTTP status, for example 429, through setState.
            if (!response.isSuccessful()) {
                ResponseBody body = response.errorBody();
                // read the whole error body, closing its source afterwards
                BufferedSource source = body.source();
                String errorText;
                try {
                    MediaType contentType = body.contentType();
                    Charset charset = contentType == null ? null : contentType.charset(StandardCharsets.UTF_8);
                    // The charset comes from Content-Type and defaults to UTF-8; bomAwareCharset
                    // lets a byte order mark at the start of the body override it.
                    errorText = source.readString(Util.bomAwareCharset(source, charset == null ? StandardCharsets.UTF_8 : charset));
                } catch (Throwable e) {
                    // The source is closed on both paths; an IOException rethrown here lands in
                    // the outer catch, while other throwables leave onResponse before store is
                    // cleared.
                    source.close();
                    throw e;
                }
                source.close();
                LogDatabase.log("ChatGPTClient", Log.ERROR, "sendQuestionStream: onResponse: response is not successful: " + errorText);
                responseView.setState(response.code());
            } else {
                responseView.onStart(((ActiveRequest) callState.store).requestTokens, ((ActiveRequest) callState.store).requestChars);
                InputStream src = response.body().byteStream();
                // An InputStreamReader without a charset uses the platform default, which is UTF-8
                // on Android.
                BufferedReader reader = new BufferedReader(new InputStreamReader(src));
                boolean doneFound = false;
                String line;
                // iterate over input
                while ((line = reader.readLine()) != null) {
                    // Lines without the "data:" prefix, such as blank event separators, are
                    // skipped.
                    if (line.startsWith("data:")) {
                        // The "data:" prefix is cut and blanks trimmed, so "data: {...}" and "data:{...}"
                        // both yield "{...}".
                        String data = line.substring(5).trim();
                        if (data.equals("[DONE]")) {
                            doneFound = true;
                            break;
                        } else {
                            ChatCompletionChunk chatCompletionChunk = new Gson().fromJson(data, ChatCompletionChunk.class);
                            // check if chat completion is valid
                            if ((chatCompletionChunk == null)
                                    || (chatCompletionChunk.getChoices() == null)
                                    || chatCompletionChunk.getChoices().isEmpty()
                                    || (chatCompletionChunk.getChoices().get(0).getDelta() == null)) {
                                LogDatabase.log("ChatGPTClient", Log.ERROR, "sendQuestionStream: onResponse: chatCompletionChunk is invalid, data: " + data);
                                continue;
                            }
                            String chunk = chatCompletionChunk.getChoices().get(0).getDelta().getContent();
                            // Null content is not counted, but onChunk is still called with null
                            // and the current count; chunks "Hel" and "lo" give chunkCount 2 and
                            // totalChars 5.
                            if (chunk != null) {
                                chunkCount++;
                                totalChars += chunk.length();
                            }
                            // This is overwritten by every valid chunk, so after the loop only the
                            // last chunk's reason is checked, and anything but "stop" is logged.
                            finishReason = chatCompletionChunk.getChoices().get(0).getFinishReason();
                            responseView.onChunk(chunkCount, chunk);
                        }
                    }
                }
                if (!doneFound)
                    LogDatabase.log("ChatGPTClient", Log.ERROR, "sendQuestionStream: onResponse: no DONE!");
                if (finishReason == null || !finishReason.equals("stop"))
                    LogDatabase.log("ChatGPTClient", Log.ERROR, "sendQuestionStream: onResponse: finishReason: " + finishReason);
                reader.close();
                src.close();
                responseView.finishStream(((ActiveRequest) callState.store).requestTokens, ((ActiveRequest) callState.store).requestChars, chunkCount, totalChars);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            LogDatabase.log("ChatGPTClient", Log.ERROR, "sendQuestionStream: onResponse: exception: " + e);
            // An IOException on a canceled call counts as a normal end, and finishStream gets the
            // partial counts reached so far; any other read error becomes state 3.
            if (call.isCanceled()) {
                responseView.finishStream(((ActiveRequest) callState.store).requestTokens, ((ActiveRequest) callState.store).requestChars, chunkCount, totalChars);
            }
            else {
                responseView.setState(3);
            }
        }
        // all state checked, clean it
        callState.store = null;
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        LogDatabase.log("ChatGPTClient", Log.ERROR, "sendQuestionStream: onFailure: " + t.getMessage());
        // store is cleared before the view is told; a canceled call maps to state 4 and any other
        // failure, such as a network error, maps to state 2.
        callState.store = null;
        if (call.isCanceled()) {
            responseView.setState(4);
        }
        else {
            responseView.setState(2);
        }
    }
}

package pl.beltavia.chatai;

import android.util.Log;

import androidx.activity.result.g_2;

import b5.n_2;

import b7.l0_2;
import b7.w_2;

import app.concurrent.b_2;

import app.chat.PurchaseHandler;
import chat.ResponseView;

import e8.f_2;
import e8.i_2;
import e8.t0_2;

import io.sentry.p2_2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import m6.a_2;

import n7.d_2;
import n7.h_2;

import pl.beltavia.chatai.log.LogDatabase;

/**
 * Streams one answer as "data:" lines; the text of each chunk goes to the response view, and the
 * call state's store is cleared once the response has been handled.
 */
public final class StreamResponseCallback implements i_2 {
    public final PurchaseHandler callState;
    public final ResponseView responseView;

    public StreamResponseCallback(PurchaseHandler callState, ResponseView responseView) {
        this.callState = callState;
        this.responseView = responseView;
    }

    @Override
    public void a(f_2 call, t0_2 response) {
        ResponseView responseView = this.responseView;
        PurchaseHandler callState = this.callState;
        // A null store means the request has already been handled or cleared, so nothing is shown
        // for this response.
        if (((g_2) callState.store) == null) {
            LogDatabase.log("ChatGPTClient", Log.ERROR, "sendQuestionStream: onResponse: request is null - was canceled?");
            return;
        }

        String finishReason = null;
        int chunkCount = 0;
        int totalChars = 0;
        try {
            if (!response.a()) {
                l0_2 body = response.c;
                // read the whole error body, closing its source afterwards
                h_2 source = body.y();
                String errorText;
                try {
                    w_2 contentType = body.c();
                    Charset charset = contentType == null ? null : contentType.a(a_2.a);
                    // Without a content type, or with one naming no charset, the body is decoded
                    // with the default charset.
                    errorText = source.U(b_2.q(source, charset == null ? a_2.a : charset));
                } catch (Throwable e) {
                    // The source is closed on failure as well, and the original exception is
                    // rethrown.
                    p2_2.o(source, e);
                    throw e;
                }
                p2_2.o(source, null);
                LogDatabase.log("ChatGPTClient", Log.ERROR, "sendQuestionStream: onResponse: response is not successful: " + errorText);
                // The view is given the response's status value as its state.
                responseView.setState(response.a.r);
            } else {
                responseView.onStart(((g_2) callState.store).o, ((g_2) callState.store).p);
                d_2 src = ((l0_2) response.b).y().V();
                BufferedReader reader = new BufferedReader(new InputStreamReader(src));
                boolean doneFound = false;
                String line;
                // iterate over input
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("data:")) {
                        // This skips "data:" plus one character, so "data: {...}" yields "{...}";
                        // a line that is exactly "data:" would throw here.
                        String data = line.substring(6).trim();
                        // "[DONE]" ends the stream, and any later lines are left unread.
                        if (data.equals("[DONE]")) {
                            doneFound = true;
                            break;
                        } else {
                            n_2 jsonObject = new n_2();
                            ChatCompletionChunk chatCompletionChunk = (ChatCompletionChunk) jsonObject.b(data);
                            // check if chat completion is valid
                            if ((chatCompletionChunk == null)
                                    || (chatCompletionChunk.getChoices() == null)
                                    || chatCompletionChunk.getChoices().isEmpty()
                                    || (chatCompletionChunk.getChoices().get(0).getDelta() == null)) {
                                LogDatabase.log("ChatGPTClient", Log.ERROR, "sendQuestionStream: onResponse: chatCompletionChunk is invalid, data: " + data);
                                continue;
                            }
                            String chunk = chatCompletionChunk.getChoices().get(0).getDelta().getContent();
                            // Chunks with null content are not counted, but they are still passed
                            // to onChunk and still update finishReason.
                            if (chunk != null) {
                                chunkCount++;
                                totalChars += chunk.length();
                            }
                            // Only the finish reason of the last valid chunk is kept.
                            finishReason = chatCompletionChunk.getChoices().get(0).getFinishReason();
                            responseView.onChunk(chunkCount, chunk);
                        }
                    }
                }
                if (!doneFound)
                    LogDatabase.log("ChatGPTClient", Log.ERROR, "sendQuestionStream: onResponse: no DONE!");
                // Any end other than "stop", including none at all, is logged but still finishes
                // the stream normally.
                if (finishReason == null || !finishReason.equals("stop"))
                    LogDatabase.log("ChatGPTClient", Log.ERROR, "sendQuestionStream: onResponse: finishReason: " + finishReason);
                reader.close();
                src.close();
                responseView.finishStream(((g_2) callState.store).o, ((g_2) callState.store).p, chunkCount, totalChars);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            LogDatabase.log("ChatGPTClient", Log.ERROR, "sendQuestionStream: onResponse: exception: " + e);
            // A cancelled call finishes with the partial counts, while any other read error sets
            // state 3.
            if (call.M()) {
                responseView.finishStream(((g_2) callState.store).o, ((g_2) callState.store).p, chunkCount, totalChars);
            }
            else {
                responseView.setState(3);
            }
        }
        // all state checked, clean it
        callState.store = null;
    }

    @Override
    public void b(f_2 call, Throwable t) {
        // The store is cleared before the view is told, so a late response for this call is
        // ignored.
        LogDatabase.log("ChatGPTClient", Log.ERROR, "sendQuestionStream: onFailure: " + t.getMessage());
        callState.store = null;
        // A cancelled call shows state 4, and any other failure shows state 2.
        if (call.M()) {
            responseView.setState(4);
        }
        else {
            responseView.setState(2);
        }
    }
}

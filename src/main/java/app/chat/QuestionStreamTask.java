/*
 * Builds and sends one streaming chat completion request when run. It refreshes the API token if
 * needed, maps the model number to a model name and sets the shared tokenizer's overheads. It then
 * assembles the messages: system prompt first, as much recent history as fits maxHistory and
 * maxTokens, and the question last. The request carries either the target's API key or the JWT
 * with a timestamp hash. The resulting ActiveRequest is stored on the view model's streamCall so
 * the stop button can cancel it, and only then is the call enqueued.
 */
package app.chat;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.chat.storage.MessageRecord;
import chat.ResponseView;
import okhttp3.ResponseBody;
import retrofit2.Call;
import app.common.StreamRequest;
import pl.beltavia.chatai.ChatGPTMessage;
import pl.beltavia.chatai.ChatGPTRequest;
import pl.beltavia.chatai.ChatLib;
import pl.beltavia.chatai.StreamResponseCallback;
import pl.beltavia.chatai.log.LogDatabase;

public final class QuestionStreamTask implements Runnable {

    public final ChatViewModel chat;

    public final int model;
    public final String systemPrompt;
    public final String question;
    public final int maxTokens;
    public final int maxHistory;
    /**
     * Receives setState(1) when no call could be built; otherwise it is wrapped in a
     * StreamResponseCallback.
     */
    public final ResponseView listener;
    // The history as shown when the question was sent (taken on the main thread, before the new rows arrive).
    public final List<MessageRecord> history;


    public QuestionStreamTask(ChatViewModel chat, int model, String systemPrompt, String question, int maxTokens, int maxHistory, StreamRequest listener) {
        this.chat = chat;
        this.model = model;
        this.systemPrompt = systemPrompt;
        this.question = question;
        this.maxTokens = maxTokens;
        this.maxHistory = maxHistory;
        this.listener = listener;
        this.history = (List<MessageRecord>) chat.messagesLiveData.getValue();
    }

    @Override
    public void run() {

        // refresh the token when needed, double-checked under the client lock
        try {
            ApiClient client = ApiClient.getInstance();
            if (client.needsRefresh()) {
                synchronized (client) {
                    if (client.needsRefresh()) {
                        client.refresh();
                    }
                }
            }
        } catch (IOException ignored) {
        }
        // A failed refresh is ignored and the current token is used as it is.
        String jwt = ApiClient.getInstance().getToken();

        MultiListener call = this.chat.streamCall;
        // Without a stream call on the view model, nothing is sent and the listener is not told.
        if (call == null) {
            return;
        }
        String userId = this.chat.userId;
        StreamResponseCallback callback = new StreamResponseCallback(call, this.listener);
        ApiTarget api = (ApiTarget) call.target;
        ActiveRequest req;

        int charCount = 0;
        ArrayList<ChatGPTMessage> messages = new ArrayList<>();
        String gptModel;
        // 1 maps to gpt-3.5-turbo and 2 to gpt-4; any other value is logged and falls back to
        // gpt-3.5-turbo.
        switch (model) {
            case 2:
                gptModel = "gpt-4";
                break;
            case 1:
                gptModel = "gpt-3.5-turbo";
                break;
            default:
                LogDatabase.log("ChatGPTApi", Log.ERROR, "Unknown GPT model: " + model);
                gptModel = "gpt-3.5-turbo";
                break;
        }
        ChatGptTokenizer tokenizer = ChatGptTokenizer.getInstance();
        // The tokenizer is a shared instance, so these overheads stay set for later counts until
        // the next request changes them.
        if (gptModel.startsWith("gpt-4")) {
            tokenizer.messageOverhead = 3;
            tokenizer.nameOverhead = 1;
        } else if (gptModel.startsWith("gpt-3.5-turbo")) {
            tokenizer.messageOverhead = 4;
            tokenizer.nameOverhead = -1;
        } else {
            LogDatabase.log("ChatGPTTokenizer", Log.ERROR, "Unsupported model: " + gptModel);
        }
        LogDatabase.log("ChatGPTApi", Log.DEBUG, "sendQuestionStream: model: " + gptModel + ", maxTokens: " + maxTokens + ", maxHistory: " + maxHistory + ", current history: " + history.size() + ", URL: " + api.url);
        // base token overhead of the request
        int chatTokens = 3;
        // process user question
        if (!question.isEmpty()) {
            // create message object
            ChatGPTMessage questionMessage = new ChatGPTMessage();
            questionMessage.setRole("user");
            questionMessage.setContent(question);
            // add to array
            messages.add(questionMessage);
            // charCount totals the characters of every message sent, and chatTokens totals their
            // tokens.
            charCount += question.length();
            chatTokens += tokenizer.countMessageTokens(questionMessage);
        }
        // process system prompt
        if (!systemPrompt.isEmpty()) {
            // add to messages
            ChatGPTMessage systemPromptMessage = new ChatGPTMessage();
            systemPromptMessage.setRole("system");
            systemPromptMessage.setContent(systemPrompt);
            // Inserted at the front after the question was added, so when present the system
            // prompt leads the list.
            messages.add(0, systemPromptMessage);
            charCount += systemPrompt.length();
            chatTokens += tokenizer.countMessageTokens(systemPromptMessage);
        }
        // build history conversation array
        for (int i = history.size() - 1; i >= 0; i--) {
            // maxHistory caps the whole list, prompt and question included; with maxHistory 3 the
            // example above stops at [S, C, Q].
            if (messages.size() >= maxHistory) {
                LogDatabase.log("ChatGPTApi", Log.DEBUG, "sendQuestionStream: history truncated: " + i + ", max size exceeded: " + messages.size());
                break;
            }
            MessageRecord message = history.get(i);
            // Rows with no text are skipped and count toward neither limit.
            if (message.message == null) {
                continue;
            }
            // create chatgpt message object
            ChatGPTMessage msg = new ChatGPTMessage();
            msg.setRole(message.type == 1 ? "user" : "assistant");
            msg.setContent(message.message);
            // calculate tokens
            int tokens = tokenizer.countMessageTokens(msg);
            int newTokensCount = chatTokens + tokens;
            // The first message that would exceed maxTokens ends the walk, so it and all older
            // messages are left out even if a shorter one would fit.
            if (newTokensCount > maxTokens) {
                // stop processing history when max tokens reached
                LogDatabase.log("ChatGPTApi", Log.DEBUG, "sendQuestionStream: history truncated: " + i + ", max token exceeded: " + chatTokens + " (max tokens: " + maxTokens + ")");
                break;
            }
            // put the message on second position if system prompt is available
            int send_position = systemPrompt.isEmpty() ? 0 : 1;
            messages.add(send_position, msg);
            charCount += msg.getContent().length();
            chatTokens = newTokensCount;
        }

        // build request object
        ChatGPTRequest data = new ChatGPTRequest();
        data.setUser(userId);
        data.setModel(gptModel);
        data.setTemperature(1.0d);
        data.setStream(true);
        data.setMessages(messages);
        String apiKey = api.apiKey;
        Call<ResponseBody> sendAction;
        // With no API key, the JWT is sent and the body gets the current time and its hash;
        // otherwise the key is used as the bearer token.
        if (apiKey == null || apiKey.isEmpty()) {
            long timestamp = System.currentTimeMillis();
            data.setTimestamp(timestamp);
            data.setHash(ChatLib.getHash(timestamp));
            sendAction = api.service.postChatStream(api.url, "Bearer " + jwt, "application/json", data);
        } else {
            sendAction = api.service.postChatStream(api.url, "Bearer " + apiKey, "application/json", data);
        }

        if (sendAction == null) {
            req = null;
        } else {
            // Records the call along with the counted tokens and characters of this request.
            req = new ActiveRequest(api);
            req.call = sendAction;
            req.requestTokens = chatTokens;
            req.requestChars = charCount;
        }
        call.store = req;
        if (req == null) {
            this.listener.setState(1);
        } else {
            // Sent only once it is stored, so an answer that comes at once finds its request.
            sendAction.enqueue(callback);
        }
    }
}

/*
 * Runnable run when a streamed answer finishes: it clears the view model's current item, adds the
 * completion's tokens and length to the shared UsageState totals and saves each one to Prefs,
 * credits the per-model counter, pushes usage to the server and finally tells the ResponseView
 * listener.
 */
package app.chat;

import android.util.Log;

import app.common.StreamRequest;
import chat.ResponseView;
import prefs.Prefs;
import pl.beltavia.chatai.ChatApp;
import pl.beltavia.chatai.log.LogDatabase;

public final class StreamFinishTask implements Runnable {

    public final StreamRequest request;
    public final int completionTokens;
    public final int completionLength;
    public final int messageIndex;
    public final int mode;

    public StreamFinishTask(
            StreamRequest request,
            int completionTokens,
            int completionLength,
            int messageIndex,
            int mode
    ) {
        this.request = request;
        this.completionTokens = completionTokens;
        this.completionLength = completionLength;
        this.messageIndex = messageIndex;
        this.mode = mode;
    }

    @Override
    public final void run() {
        ((ChatViewModel) request.viewModel).clearCurrent();
        LogDatabase.log("ChatViewModel", Log.DEBUG, "sendQuestionStream: onFinish: completion tokens: " + completionTokens + ", length: " + completionLength);
        var state = ChatApp.instance.state;
        var model = request.model;
        state.completionTokens += completionTokens;
        state.completionLength += completionLength;
        state.totalCompletions += 1;
        state.usageChanged = true;

        Prefs.putInt(state.completionTokens, "completionTokens");
        Prefs.putInt(state.completionLength, "completionLength");
        Prefs.putInt(state.totalCompletions, "totalCompletions");
        Prefs.putBoolean("usageChanged", state.usageChanged);

        // Model 2 and model 1 have their own completion counters; any other model value only
        // counts in the totals above.
        if(model == 2) {
            state.gpt4CompletionTokens += completionTokens;
            Prefs.putInt(state.gpt4CompletionTokens, "gpt4CompletionTokens");
        } else if (model == 1) {
            state.gpt35CompletionTokens += completionTokens;
            Prefs.putInt(state.gpt35CompletionTokens, "gpt35CompletionTokens");
        }

        // usageChanged was just set to true, so the early return in pushUsageToServer does not
        // skip this push.
        state.pushUsageToServer();
        ((ResponseView) request.listener).finishStream(messageIndex, mode, completionTokens, completionLength);
    }
}

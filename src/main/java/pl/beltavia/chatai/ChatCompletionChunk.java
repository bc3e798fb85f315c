/*
 * Gson fills choices from one chunk's JSON: each choice carries a delta whose content is the next
 * piece of text, and a finishReason read from finish_reason. A field missing from a chunk stays
 * null, so getChoices, getDelta or getContent can return null.
 */
package pl.beltavia.chatai;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One "data:" chunk of a streamed chat completion (Gson).
 */
public class ChatCompletionChunk {
    private List<Choice> choices;

    public List<Choice> getChoices() {
        return choices;
    }

    public static class Choice {
        private Delta delta;
        @SerializedName("finish_reason")
        private String finishReason;

        public Delta getDelta() {
            return delta;
        }

        public String getFinishReason() {
            return finishReason;
        }
    }

    public static class Delta {
        private String content;

        public String getContent() {
            return content;
        }
    }
}

package pl.beltavia.chatai;

import java.util.List;

/**
 * Body of a chat-completions request (Gson). timestamp and hash sign a request sent without an API key;
 * they stay null (and out of the JSON) otherwise.
 */
public class ChatGPTRequest {
    private String user;
    private String model;
    /**
     * Primitive, so it is always sent: 0.0 if never set.
     */
    private double temperature;
    /**
     * Primitive too, so it is false unless setStream(true) is called.
     */
    private boolean stream;
    private List<ChatGPTMessage> messages;
    /**
     * Boxed so it can stay null and be left out. The setter boxes any long, 0 included.
     */
    private Long timestamp;
    private String hash;

    public void setUser(String user) {
        this.user = user;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public void setMessages(List<ChatGPTMessage> messages) {
        this.messages = messages;
    }

    public List<ChatGPTMessage> getMessages() {
        return messages;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}

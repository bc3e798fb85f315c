/*
 * Holds a role, a content and an optional name. Gson skips null fields by default, so a message
 * whose name was never set is sent without a name key.
 */
package pl.beltavia.chatai;

/**
 * One message of a chat-completions request (Gson).
 */
public class ChatGPTMessage {
    private String role;
    private String content;
    private String name;

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

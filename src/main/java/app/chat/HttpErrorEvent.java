package app.chat;

/**
 * Posted for every failed login or registration answer, with its HTTP status code.
 */
public final class HttpErrorEvent {
    public final int code;

    public HttpErrorEvent(int code) {
        // The status is fixed when the event is created.
        this.code = code;
    }
}

package app.chat;

/**
 * Posted by ChatApp once a login or registration answer has been applied to the state.
 */
public final class LoginSuccessEvent {
}

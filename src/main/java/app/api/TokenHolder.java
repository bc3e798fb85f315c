package app.api;

/**
 * Holds the session token that SigningInterceptor sends as the Bearer token. Access it under the
 * holder's monitor.
 */
public class TokenHolder {
    /**
     * ApiClient writes it in setTokens and reads it in getToken, both under this monitor.
     */
    public String token;

    /** Called when the token is used; nothing to do. */
    public void touch() {
    }
}

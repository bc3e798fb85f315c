/*
 * Refresh body pairing the user id with the refresh token from AuthSession.
 */
package app.api;

public final class RefreshRequest extends SignedRequest {
    public int userId;
    public String refreshToken;
}

/*
 * Login request body; SignedRequest's constructor adds the timestamp and hash.
 */
package app.api;

public final class LoginRequest extends SignedRequest {
    public int userId;
    public String appVersion;
    public int appBuild;
    public String apiKey;
    public String password;

}

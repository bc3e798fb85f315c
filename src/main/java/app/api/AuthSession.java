/*
 * Holds the session returned by ChatApi's login, refresh and registration calls: user id, access
 * and refresh tokens with expiry, server time, premium expiry, and the request quotas and limits.
 * The private fields go through getters and setters, while the quota fields are public and read or
 * written directly. Three getters turn the Date fields into epoch milliseconds and return 0 when a
 * date is absent.
 */
package app.api;

import java.util.Date;

public final class AuthSession {
    private long serverTime;
    private int userId;
    private String token;
    private long tokenExpire;
    private String refreshToken;
    /**
     * getPremiumExpireMs reads this same field, so setting it to null makes that getter return 0.
     */
    private Date premiumExpire;

    public int gpt4DayRequests;
    /**
     * Public, yet also wrapped by getChatCompletionsUrl and setChatCompletionsUrl, so a direct
     * write and a setter call both land in this one field.
     */
    public String chatCompletionsUrl;
    public String notificationToken;
    public int trialRequests;
    public int freemiumRequests;
    public int freemiumDays;
    public int freemiumRequestsPerDays;
    public int freemiumMaxRequestLength;
    /**
     * Read as epoch ms through getFreemiumRenewalDateMs, which maps null to 0.
     */
    public Date freemiumRenewalDate;
    public int maxRequestLength;
    /**
     * getGpt4RequestDate returns this as a long in epoch ms, not as a Date, and gives 0 when it is
     * null.
     */
    public Date gpt4RequestDate;
    public int maxHistory;
    public int maxTokens;
    /**
     * Private, unlike the quota fields above, so it is reached only through its getter and setter.
     */
    private String openaiApiKey;

    public long getServerTime() { return serverTime; }

    public void setServerTime(long serverTime) { this.serverTime = serverTime; }

    public int getUserId() { return userId; }

    public void setUserId(int userId) { this.userId = userId; }

    public String getToken() {
        return token;
    }

    public void setToken(String token) { this.token = token; }

    public long getTokenExpire() { return tokenExpire; }

    public void setTokenExpire(long tokenExpire) {
        this.tokenExpire = tokenExpire;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public Date getPremiumExpire() {
        return premiumExpire;
    }

    public void setPremiumExpire(Date premiumExpire) {
        this.premiumExpire = premiumExpire;
    }

    public String getOpenaiApiKey() {
        return openaiApiKey;
    }

    public void setOpenaiApiKey(String openaiApiKey) {
        this.openaiApiKey = openaiApiKey;
    }

    public String getChatCompletionsUrl() {
        return chatCompletionsUrl;
    }

    public void setChatCompletionsUrl(String url) {
        this.chatCompletionsUrl = url;
    }

    /** Freemium renewal date in epoch ms, or 0 when not set. */
    public long getFreemiumRenewalDateMs() {
        // A date set exactly at the epoch also yields 0, so 0 alone cannot tell an unset date from
        // that instant.
        return freemiumRenewalDate != null ? freemiumRenewalDate.getTime() : 0L;
    }

    /** GPT-4 request date in epoch ms, or 0 when not set. */
    public long getGpt4RequestDate() {
        return gpt4RequestDate != null ? gpt4RequestDate.getTime() : 0L;
    }

    /** Premium expiry in epoch ms, or 0 when not set. */
    public long getPremiumExpireMs() {
        return premiumExpire != null ? premiumExpire.getTime() : 0L;
    }

}

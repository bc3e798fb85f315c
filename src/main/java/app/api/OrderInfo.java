/*
 * Result of createOrder and restoreOrders, holding only an expiry time in epoch milliseconds.
 */
package app.api;

public final class OrderInfo {
    private long expiryTimeMs;

    public long getExpiryTimeMs() {
        return expiryTimeMs;
    }

    public void setExpiryTimeMs(long expiryTimeMs) {
        this.expiryTimeMs = expiryTimeMs;
    }
}

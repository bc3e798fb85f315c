/*
 * Body sent to ChatApi's createOrder and restoreOrders for one store purchase: user, product id
 * and SKU, package, purchase token, order id, purchase time, app build, currency and price. Its
 * fields are private and are filled one by one through setters before the call. As a SignedRequest
 * it gets its timestamp and hash when constructed, not when sent, so a request built long before
 * sending carries that earlier timestamp.
 */
package app.api;

public final class PurchaseRequest extends SignedRequest {
    private int userId;
    private int productId;
    private String productSku;
    private String packageName;
    private String purchaseToken;
    private String transactionOrderId;
    private long purchaseTime;
    private int appBuild;
    private String currency;
    /**
     * Stored as a double, so a price such as 4.99 has no exact binary value; the currency travels
     * separately as a string.
     */
    private double price;

    public int getAppBuild() {
        return appBuild;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPackageName() {
        return packageName;
    }

    public double getPrice() {
        return price;
    }

    public int getProductId() {
        return productId;
    }

    public String getProductSku() {
        return productSku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getTransactionOrderId() {
        return transactionOrderId;
    }

    public int getUserId() {
        return userId;
    }

    public void setAppBuild(int appBuild) {
        this.appBuild = appBuild;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setProductSku(String productSku) {
        this.productSku = productSku;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public void setTransactionOrderId(String transactionOrderId) {
        this.transactionOrderId = transactionOrderId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }


}

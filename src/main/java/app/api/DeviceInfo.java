/*
 * Carries device, app and account details as a mutable bean on top of SignedRequest, pairing each
 * field with a plain getter and setter that store and return values unchanged, with no checks.
 */
package app.api;

/**
 * Setters can be called in any order and repeatedly; the last value wins, and nothing here derives
 * one field from another.
 */
public final class DeviceInfo extends SignedRequest {
   private String apiKey;
   /**
    * The two int fields default to 0 until set, so a stored 0 cannot be told apart from a value
    * never set.
    */
   private int    appBuild;
   private String appVersion;
   /**
    * Only this field has an initializer, so a fresh instance reports "Test" as its name, while the
    * other String fields return null until set.
    */
   private String deviceName = "Test";
   private String hardwareId;
   private String manufacturer;
   private String model;
   private String password;
   private int    systemApi;
   private String systemCountry;
   private String systemLanguage;
   private String systemVersion;

   public String getApiKey() {
      return apiKey;
   }

   public int getAppBuild() {
      return appBuild;
   }

   public String getAppVersion() {
      return appVersion;
   }

   public String getDeviceName() {
      return deviceName;
   }

   public String getHardwareId() {
      return hardwareId;
   }

   public String getManufacturer() {
      return manufacturer;
   }

   public String getModel() {
      return model;
   }

   public String getPassword() {
      return password;
   }

   public int getSystemApi() {
      return systemApi;
   }

   public String getSystemCountry() {
      return systemCountry;
   }

   public String getSystemLanguage() {
      return systemLanguage;
   }

   public String getSystemVersion() {
      return systemVersion;
   }

   public void setApiKey(String apiKey) {
      this.apiKey = apiKey;
   }

   public void setAppBuild(int appBuild) {
      this.appBuild = appBuild;
   }

   public void setAppVersion(String appVersion) {
      this.appVersion = appVersion;
   }

   public void setDeviceName(String deviceName) {
      // Passing null replaces the "Test" default, so getDeviceName then returns null.
      this.deviceName = deviceName;
   }

   public void setHardwareId(String hardwareId) {
      this.hardwareId = hardwareId;
   }

   public void setManufacturer(String manufacturer) {
      this.manufacturer = manufacturer;
   }

   public void setModel(String model) {
      this.model = model;
   }

   public void setPassword(String password) {
      this.password = password;
   }

   public void setSystemApi(int systemApi) {
      this.systemApi = systemApi;
   }

   public void setSystemCountry(String systemCountry) {
      this.systemCountry = systemCountry;
   }

   public void setSystemLanguage(String systemLanguage) {
      this.systemLanguage = systemLanguage;
   }

   public void setSystemVersion(String systemVersion) {
      this.systemVersion = systemVersion;
   }
}

/*
 * Application subclass that starts the process, holds the shared UsageState and drives sign-in.
 * onCreate restores identity and usage counters from Prefs, sets up Sentry and analytics, and then
 * takes one of two paths. With userId 0 it registers a new device and starts an install-referrer
 * connection; otherwise it tags crash and analytics reports with the stored id and logs in.
 * processLoginResponse copies a server response into the state, stores tokens on ApiClient and
 * posts LoginSuccessEvent, whose handler here checks purchases, fetches a messaging token and
 * sends any pending referrer JSON. Process foreground and background transitions push usage and
 * post status events.
 */
package pl.beltavia.chatai;

import app.chat.ChatAppLoginCallback;
import app.chat.ChatAppReferrerCallback;
import app.chat.ChatAppRegisterCallback;
import app.chat.ChatGptTokenizer;
import app.chat.IdGenerator;
import app.chat.HttpErrorEvent;
import app.chat.LoginSuccessEvent;
import app.chat.MultiListener;
import app.chat.ProductStore;
import app.chat.PremiumActivatedEvent;
import app.chat.JsonParams;
import app.chat.TokenizerInitTask;
import app.chat.UsageState;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import analytics.Analytics;
import analytics.AnalyticsClient;
import analytics.ForegroundTracker;
import analytics.UserIdTask;

import app.api.AuthSession;
import app.api.ApiClient;
import app.api.LoginRequest;
import app.api.DeviceInfo;
import app.api.ChatApi;

import bus.EventBusProvider;

import com.google.firebase.messaging.FirebaseMessaging;

import connection.ReferrerConnection;

import app.events.StatusEvent;
import events.TokenCompleteListener;

import io.sentry.Sentry;
import io.sentry.android.core.AndroidLogger;
import io.sentry.android.core.SentryAndroid;
import io.sentry.protocol.User;
import io.sentry.transport.OptionsCallback;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import pl.beltavia.chatai.api.ApiResponse;
import pl.beltavia.chatai.log.LogDatabase;

import prefs.Prefs;

import referrer.ReferrerClient;

import retrofit2.Response;

import tasks.MultiCallback;

import util.DateUtils;

public class ChatApp extends Application implements LifecycleEventObserver {
    static {
        // Loads the native library before any ChatLib call; ChatLib.init in onCreate and
        // ChatLib.get in login, registerDevice and processLoginResponse depend on it.
        System.loadLibrary("ChatLib");
    }

    /**
     * Assigned at the start of onCreate; getAppContext and setAppLanguage dereference it, so
     * calling them before that throws NullPointerException.
     */
    public static ChatApp instance;

    /**
     * One state object for the whole process, filled from Prefs in onCreate and from the server in
     * processLoginResponse, and read by the activities through instance.
     */
    public final UsageState state = new UsageState();

    /**
     * Read by the LoginSuccessEvent handler; when non-null, its text is sent as install_referrer
     * once a login has finished and a userId is known.
     */
    public JSONObject pendingReferrerJson;

    /**
     * Applies a login or registration result to the shared state. Returns false only for a 2xx
     * response with an empty body or a 5xx server error, which the callers retry; any other failure,
     * such as 426, returns true.
     */
    public static boolean processLoginResponse(ChatApp app, Response response) {
        boolean successful = response.isSuccessful();
        boolean result = true;
        if (!successful) {
            okhttp3.Response raw = response.raw();
            LogDatabase.log("ChatApp", Log.ERROR, "processLoginResponse: not successful response: " + raw.code());
            int code = raw.code();
            // Only the 500 to 599 range counts as a server error; every other failure code,
            // including 426, makes the result true.
            boolean serverError = code >= 500 && code <= 599;
            // The event is posted for every failure code before the result is chosen, so a
            // subscriber such as IntroActivity can react to 426 even though that code returns
            // true.
            EventBusProvider.getDefault().post(new HttpErrorEvent(code));
            result = !serverError;
        } else {
            ApiResponse body = (ApiResponse) response.body();
            if (body != null && body.dataExists()) {
                AuthSession data = (AuthSession) body.getData();
                UsageState state = app.state;
                // A userId of 0 means no account yet, so only the first successful response sets
                // and persists the id; later responses never replace a non-zero id. Sentry and
                // analytics are tagged here the same way onCreate does for an existing user.
                if (state.userId == 0) {
                    state.userId = data.getUserId();
                    Prefs.putInt(state.userId, "userId");
                    LogDatabase.log("ChatApp", Log.DEBUG, "User ID: " + state.userId);
                    int userId = state.userId;
                    User user = new User();
                    user.setId(Integer.toString(userId));
                    Sentry.setUser(user);
                    AnalyticsClient analytics = Analytics.getInstance();
                    String userIdText = Integer.toString(state.userId);
                    if (analytics.checkReady("setUserId()")) {
                        analytics.runAsync(new UserIdTask(analytics, analytics, userIdText));
                    }
                }
                ApiClient client = ApiClient.getInstance();
                String token = data.getToken();
                // Tokens go onto the shared ApiClient, so requests made after this point use the
                // new session.
                client.setTokens(data.getTokenExpire(), token, data.getRefreshToken());
                state.setPremiumExpire(data.getPremiumExpireMs());
                state.notificationToken = data.notificationToken;
                state.trialRequests = data.trialRequests;
                state.freemiumRequests = data.freemiumRequests;
                state.freemiumRenewalDate = data.getFreemiumRenewalDateMs();
                String apiKey;
                if (data.getOpenaiApiKey() != null) {
                    // the key arrives as base64 IV and base64 ciphertext joined by '-'
                    String encryptedKey = data.getOpenaiApiKey();
                    // The AES key is the bytes of the native string for 2, the same string that is
                    // passed to Prefs.buildApiKey in login and registerDevice.
                    byte[] keyBytes = ChatLib.get(2).getBytes();
                    String[] parts = encryptedKey.split("-");
                    String ivText = parts[0];
                    String cipherText = parts[1];
                    byte[] iv = Base64.decode(ivText, Base64.DEFAULT);
                    byte[] encrypted = Base64.decode(cipherText, Base64.DEFAULT);
                    byte[] decrypted;
                    try {
                        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
                        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
                        // Any failure, such as a wrong key length, bad IV or bad padding, is
                        // caught, so openaiApiKey ends up null rather than the login being
                        // aborted.
                        decrypted = cipher.doFinal(encrypted);
                    } catch (Exception e) {
                        LogDatabase.log("Crypto", Log.ERROR, "decryptFromString: " + e);
                        decrypted = null;
                    }
                    if (decrypted != null) {
                        // The decrypted bytes are turned into text with the platform default
                        // charset.
                        apiKey = new String(decrypted);
                    } else {
                        apiKey = null;
                    }
                } else {
                    apiKey = null;
                }
                state.openaiApiKey = apiKey;
                state.maxTokens = data.maxTokens;
                state.maxHistory = data.maxHistory;
                state.maxRequestLength = data.maxRequestLength;
                state.freemiumMaxRequestLength = data.freemiumMaxRequestLength;
                state.freemiumDays = data.freemiumDays;
                state.freemiumRequestsPerDays = data.freemiumRequestsPerDays;
                state.gpt4DayRequests = data.gpt4DayRequests;
                state.gpt4RequestDate = data.getGpt4RequestDate();

                // fall back to the default model when today's GPT-4 limit is used up or the user is not premium
                boolean gpt4LimitReached = Prefs.getInt(1, "gptModel") == 2
                        && DateUtils.isToday(new Date(state.gpt4RequestDate))
                        && state.gpt4DayRequests >= 5;
                if (gpt4LimitReached || !state.isPremium()) {
                    Prefs.putInt(1, "gptModel");
                }

                state.chatCompletionsUrl = data.chatCompletionsUrl;
                // A freemium plan with no renewal date restarts the quota locally: with
                // freemiumRequestsPerDays 10 and freemiumDays 3, freemiumRequests becomes 10 and
                // the renewal date is DateUtils.startOfDay of now plus 259,200,000 ms.
                if (state.hasFreemiumPlan() && state.freemiumRenewalDate == 0L) {
                    LogDatabase.log("ChatApp", Log.DEBUG, "Reinitialize freemium");
                    state.freemiumRequests = state.freemiumRequestsPerDays;
                    long now = DateUtils.getCurrentTime();
                    long renewal = state.freemiumDays * 86400000L + now;
                    state.freemiumRenewalDate = DateUtils.startOfDay(new Date(renewal)).getTime();
                    state.usageChanged = true;
                    // usageChanged is persisted before the push, and onCreate reads it back from
                    // Prefs, so the flag outlives a restart.
                    Prefs.putBoolean("usageChanged", true);
                    state.pushUsageToServer();
                }
                Analytics.getInstance().logEvent("LOGGED_IN", null);
                // Posted only after every state field is written, so subscribers on the main
                // thread read complete values.
                EventBusProvider.getDefault().post(new LoginSuccessEvent());
            } else {
                LogDatabase.log("ChatApp", Log.ERROR, "processLoginResponse: fatal error: empty response: " + body);
                // A successful status with no body or no data returns false.
                result = false;
            }
        }
        return result;
    }

    /**
     * Resolves the UI language and applies it to the JVM default Locale and to the given context's
     * Resources; activities call it before setContentView so their layouts inflate in that
     * language. An empty stored language means no choice has been made. In that case the device
     * language is kept only if it appears in R.array.language_list_values, otherwise "en" is used.
     * The result is saved to state and Prefs, so later calls skip detection.
     */
    public static void setAppLanguage(Context context) {
        String language = instance.state.language;
        if (language.isEmpty()) {
            //set to device language
            Locale locale = Locale.getDefault();
            language = locale.getLanguage();

            String[] supportedLanguages = context.getResources().getStringArray(R.array.language_list_values);
            String defaultLanguage = "en";
            for (String supportedLanguage : supportedLanguages) {
                if (language.equals(supportedLanguage)) {
                    defaultLanguage = language;
                }
            }

            language = defaultLanguage;
            instance.state.language = language;
            SharedPreferences.Editor editor = Prefs.prefs().edit();
            editor.putString("language", language);
            editor.apply();
        }

        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();

        Configuration conf = new Configuration(res.getConfiguration());
        conf.setLocale(locale);
        context.createConfigurationContext(conf);
        res.updateConfiguration(conf, dm);

        LogDatabase.log("ChatApp", Log.DEBUG, "Language set to: " + language);
    }

    /**
     * The order of steps matters. instance is set first, ChatLib.init runs before ChatLib.get is
     * called, and hardwareId is restored before Sentry and analytics read it. The process
     * lifecycle observer is added on every path, including the early return taken when binding to
     * the referrer service throws.
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;

        LogDatabase.log("ChatApp", Log.DEBUG, "onCreate: 1.3.1 (39)");

        // start loading the tokenizer on a background thread unless it is in state 3
        ChatGptTokenizer tokenizer = ChatGptTokenizer.getInstance();
        boolean tokenizerReady;
        // The state check and the change to 1 happen together under the ChatGptTokenizer.class
        // lock, and state 1 is set before the loader thread starts.
        synchronized (ChatGptTokenizer.class) {
            tokenizerReady = tokenizer.state == 3;
            if (!tokenizerReady) {
                tokenizer.state = 1;
            }
        }
        if (!tokenizerReady) {
            tokenizer.initThread = new Thread(new TokenizerInitTask(0, tokenizer));
            tokenizer.initThread.start();
        }

        ChatLib.init(getAppContext());

        // Stays registered for the process lifetime, so the @Subscribe handlers below receive
        // LoginSuccessEvent and PremiumActivatedEvent on the main thread.
        EventBusProvider.getDefault().register(this);

        UsageState state = this.state;

        String hardwareId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // ANDROID_ID can be null or empty; a generated id is used instead.
        if (hardwareId == null || hardwareId.isEmpty()) {
            hardwareId = IdGenerator.generate();
        }

        state.userId = Prefs.getInt(0, "userId");
        // An id already stored in Prefs takes precedence over the value just read, so the id stays
        // stable across launches; writing it back persists it on the first launch.
        state.hardwareId = Prefs.prefs().getString("hardwareId", hardwareId);
        Prefs.prefs().edit().putString("hardwareId", state.hardwareId).apply();

        state.notificationToken = Prefs.prefs().getString("notificationToken", null);
        state.password = Prefs.prefs().getString("password", null);

        // Generated once and persisted; registerDevice and login both send this value afterwards.
        if (state.password == null) {
            state.password = IdGenerator.generate();
            SharedPreferences.Editor editor = Prefs.prefs().edit();
            editor.putString("password", state.password);
            editor.apply();
        }

        // Each counter defaults to 0 when nothing has been stored yet.
        state.totalRequests = Prefs.getInt(0, "totalRequests");
        state.requestTokens = Prefs.getInt(0, "requestTokens");
        state.requestLength = Prefs.getInt(0, "requestLength");
        state.totalCompletions = Prefs.getInt(0, "totalCompletions");
        state.completionTokens = Prefs.getInt(0, "completionTokens");
        state.completionLength = Prefs.getInt(0, "completionLength");
        state.gpt35Requests = Prefs.getInt(0, "gpt35Requests");
        state.gpt35RequestTokens = Prefs.getInt(0, "gpt35RequestTokens");
        state.gpt35CompletionTokens = Prefs.getInt(0, "gpt35CompletionTokens");
        state.gpt4Requests = Prefs.getInt(0, "gpt4Requests");
        state.gpt4RequestTokens = Prefs.getInt(0, "gpt4RequestTokens");
        state.gpt4CompletionTokens = Prefs.getInt(0, "gpt4CompletionTokens");
        state.gpt4DayRequests = Prefs.getInt(0, "gpt4DayRequests");
        state.gpt4RequestDate = Prefs.prefs().getLong("gpt4RequestDate", 0L);
        state.usageChanged = Prefs.prefs().getBoolean("usageChanged", false);
        state.deviceLanguage = Locale.getDefault().getLanguage();
        state.deviceCountry = Locale.getDefault().getCountry();

        String defaultLanguage = state.deviceLanguage;
        // Because the default is the device language code, setAppLanguage runs its detection
        // branch only when the stored or device value is empty.
        state.language = Prefs.prefs().getString("language", defaultLanguage);

        defaultLanguage = Locale.getDefault().toLanguageTag();
        // The TTS language keeps the full tag, such as a language plus region, while language
        // holds only the language code.
        state.ttsLanguage = Prefs.prefs().getString("ttsLanguage", defaultLanguage);

        Context context = getAppContext();
        String sentryHardwareId = this.state.hardwareId;
        SentryAndroid.init(context, new AndroidLogger(), new OptionsCallback(6));
        // The Sentry scope callback receives the hardware id captured just above.
        Sentry.configureScope(new MultiCallback(25, sentryHardwareId));

        AnalyticsClient analytics = Analytics.getInstance();
        analytics.init(getAppContext());
        // The activity callbacks are registered only when tracking is not already enabled and the
        // client reports itself ready.
        if (!analytics.foregroundTrackingEnabled && analytics.checkReady("enableForegroundTracking()")) {
            registerActivityLifecycleCallbacks(new ForegroundTracker(analytics));
        }

        JsonParams deviceInfo = new JsonParams();
        deviceInfo.putString("hardware_id", this.state.hardwareId);
        deviceInfo.putString("device_language", this.state.deviceLanguage);
        deviceInfo.putString("device_country", this.state.deviceCountry);
        Analytics.getInstance().setDeviceInfo((JSONObject) deviceInfo.json);

        int userId = this.state.userId;
        if (userId == 0) { //no user id
            //register new user

            Analytics.getInstance().logEvent("START_NEW", null);
            registerDevice();

            // connect to the Play Store install referrer service
            ReferrerClient referrerClient = new ReferrerClient(this);
            // The listener receives a result code through onSetupFinished: 0 when already
            // connected, 3 while connecting or after the client was closed, 2 when the service or
            // Play Store is unsuitable, 1 when binding is refused and 4 on a SecurityException.
            MultiListener listener = new MultiListener(this, 3, referrerClient);
            // Judging by the log messages, client state 2 is connected, 1 is connecting and 3 is
            // closed; any other value starts a new setup.
            int clientState = referrerClient.state;
            if (clientState == 2 && referrerClient.service != null && referrerClient.connection != null) {
                DateUtils.logVerbose("Service connection is valid. No need to re-initialize.");
                listener.onSetupFinished(0);
            } else if (clientState == 1) {
                DateUtils.logWarn("Client is already in the process of connecting to the service.");
                listener.onSetupFinished(3);
            } else if (clientState == 3) {
                DateUtils.logWarn("Client was already closed and can't be reused. Please create another instance.");
                listener.onSetupFinished(3);
            } else {
                DateUtils.logVerbose("Starting install referrer service setup.");
                Intent intent = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE");
                intent.setComponent(new ComponentName("com.android.vending",
                        "com.google.android.finsky.externalreferrer.GetInstallReferrerService"));
                Context referrerContext = (Context) referrerClient.context;
                List<ResolveInfo> services = referrerContext.getPackageManager().queryIntentServices(intent, 0);
                ServiceInfo serviceInfo;
                // Only the first resolved service is considered, and it must belong to
                // com.android.vending and have a class name.
                if (services != null && !services.isEmpty() && (serviceInfo = services.get(0).serviceInfo) != null) {
                    String packageName = serviceInfo.packageName;
                    String name = serviceInfo.name;
                    if ("com.android.vending".equals(packageName) && name != null) {
                        PackageManager packageManager = referrerContext.getPackageManager();
                        boolean compatible;
                        try {
                            // The installed Play Store needs a versionCode of at least 80837300;
                            // if the package is missing, it counts as incompatible.
                            compatible = packageManager.getPackageInfo("com.android.vending",
                                    PackageManager.GET_META_DATA).versionCode >= 80837300;
                        } catch (PackageManager.NameNotFoundException e) {
                            compatible = false;
                        }
                        if (compatible) {
                            Intent bindIntent = new Intent(intent);
                            ReferrerConnection connection = new ReferrerConnection(referrerClient, listener, 0);
                            referrerClient.connection = connection;
                            boolean bound;
                            try {
                                // When binding succeeds, the result reaches the listener later
                                // through ReferrerConnection rather than here.
                                bound = referrerContext.bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
                            } catch (SecurityException e) {
                                DateUtils.logWarn("No permission to connect to service.");
                                referrerClient.state = 0;
                                listener.onSetupFinished(4);
                                // Added here because the return skips the addObserver call at the
                                // end of onCreate.
                                ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
                                return;
                            }
                            if (bound) {
                                DateUtils.logVerbose("Service was bonded successfully.");
                            } else {
                                DateUtils.logWarn("Connection to service is blocked.");
                                // Each failure path resets the client state to 0 before reporting
                                // its code.
                                referrerClient.state = 0;
                                listener.onSetupFinished(1);
                            }
                        } else {
                            DateUtils.logWarn("Play Store missing or incompatible. Version 8.3.73 or later required.");
                            referrerClient.state = 0;
                            listener.onSetupFinished(2);
                        }
                    } else {
                        DateUtils.logWarn("Play Store missing or incompatible. Version 8.3.73 or later required.");
                        referrerClient.state = 0;
                        listener.onSetupFinished(2);
                    }
                } else {
                    referrerClient.state = 0;
                    DateUtils.logVerbose("Install Referrer service unavailable on device.");
                    listener.onSetupFinished(2);
                }
            }
        } else { //existing user
            // An existing user is tagged in Sentry and analytics with the stored id before logging
            // in.
            User user = new User();
            user.setId(Integer.toString(userId));
            Sentry.setUser(user);

            AnalyticsClient analyticsClient = Analytics.getInstance();
            String userIdText = Integer.toString(this.state.userId);
            if (analyticsClient.checkReady("setUserId()")) {
                analyticsClient.runAsync(new UserIdTask(analyticsClient, analyticsClient, userIdText));
            }
            Analytics.getInstance().logEvent("START", null);

            login();
        }

        // Observes the whole process rather than one activity, so onStateChanged sees app-wide
        // foreground and background transitions.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Sends the stored userId and password with an API key built from native strings 1 and 2, plus
     * the build and version; ChatAppLoginCallback handles the reply asynchronously.
     */
    public final void login() {
        LoginRequest params = new LoginRequest();
        params.apiKey = Prefs.buildApiKey(ChatLib.get(1), ChatLib.get(2));

        UsageState state = this.state;

        params.password = state.password;
        params.userId = state.userId;
        params.appBuild = 39;
        params.appVersion = "1.3.1";

        ChatApi api = (ChatApi) ApiClient.getInstance().api;

        api.login(params).enqueue(new ChatAppLoginCallback(this));
    }

    /**
     * Sends device, OS and locale details with the stored password; no userId is sent because none
     * exists yet, and ChatAppRegisterCallback handles the reply asynchronously.
     */
    public final void registerDevice() {
        DeviceInfo params = new DeviceInfo();
        params.setApiKey(Prefs.buildApiKey(ChatLib.get(1), ChatLib.get(2)));

        UsageState state = this.state;

        params.setPassword(state.password);
        params.setHardwareId(state.hardwareId);
        params.setManufacturer(Build.MANUFACTURER);
        params.setModel(Build.MODEL);
        params.setSystemApi(Build.VERSION.SDK_INT);
        params.setSystemVersion(Build.VERSION.RELEASE);
        params.setAppVersion("1.3.1");
        params.setAppBuild(39);
        params.setSystemLanguage(state.deviceLanguage);
        params.setSystemCountry(state.deviceCountry);

        ChatApi api = (ChatApi) ApiClient.getInstance().api;

        api.registerUser(params).enqueue(new ChatAppRegisterCallback(this));
    }

    /**
     * Uses the current state.userId, so it is only meaningful after login; the LoginSuccessEvent
     * handler calls it at that point.
     */
    public final void sendInstallReferrer(String referrerJson) {
        ChatApi api = (ChatApi) ApiClient.getInstance().api;
        api.updateUserFields(state.userId, Collections.<String, Object>singletonMap("install_referrer", referrerJson))
                .enqueue(new ChatAppReferrerCallback());
    }

    /**
     * Sets loggedIn, which IntroActivity and onStateChanged read. For non-premium users it starts
     * a ProductStore connection to check existing purchases, then requests the messaging token and
     * sends a pending install referrer if one is set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LoginSuccessEvent event) {
        UsageState state = this.state;
        state.loggedIn = true;

        if (!state.isPremium()) {
            Context context = getAppContext();

            JsonParams purchaseHandler = new JsonParams(this);
            LogDatabase.log("ProductStore", Log.DEBUG, "checkPurchases");
            ProductStore productStore = new ProductStore();
            productStore.startConnection(context, new MultiListener(productStore, purchaseHandler));
        }

        LogDatabase.log("MessagingService", Log.DEBUG, "fetchToken");
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new TokenCompleteListener(2));

        JSONObject referrerJson = this.pendingReferrerJson;
        if (referrerJson != null) {
            sendInstallReferrer(referrerJson.toString());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PremiumActivatedEvent event) {
        // remove the shown notification and its scheduled alarm
        ((NotificationManager) getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(10);
        Context context = getAppContext();
        // AlarmManager cancels only an alarm whose PendingIntent matches, so the intent must be
        // built exactly as it was when the alarm was scheduled.
        PendingIntent intent = AlarmBroadcastReceiver.createAlarmIntent(context);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(intent);
    }

    /**
     * Valid only after onCreate has assigned instance.
     */
    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /**
     * Receives process-wide events: ON_START when the app comes to the foreground and ON_STOP when
     * it goes to the background. Usage is pushed in both cases only after login; StatusEvent 3
     * marks foreground and 2 background, and every other event is ignored.
     */
    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        UsageState state = this.state;
        switch (event) {
            case ON_START:
                LogDatabase.log("ChatApp", Log.DEBUG, "ON_START");
                if (instance.state.loggedIn) {
                    state.pushUsageToServer();
                }

                EventBusProvider.getDefault().post(new StatusEvent(3));
                Analytics.getInstance().logEvent("FOREGROUND", null);
                break;

            case ON_STOP:
                LogDatabase.log("ChatApp", Log.DEBUG, "ON_STOP");
                if (instance.state.loggedIn) {
                    state.pushUsageToServer();
                }
                EventBusProvider.getDefault().post(new StatusEvent(2));
                Analytics.getInstance().logEvent("BACKGROUND", null);
                break;

            default:
                break;
        }
    }
}

/*
 * Stand-in for the app's backend (/users, /user/login, /user/refresh, /users/{id}, /orders,
 * /orders/restore) and for the chat-completions service, in one small local HTTP server
 * (JDK com.sun.net.httpserver + Gson). It is not the real backend: users and orders live in
 * memory, every answer is built from the request it received (a chat answer repeats the
 * question, streamed in several "data:" chunks), and tests can read what it received and
 * make chosen requests fail.
 */
package pl.beltavia.chatai.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class LocalServer implements AutoCloseable {

    public static final String CHAT_PATH = "/v1/chat/completions";

    /** A registered user as the stand-in keeps it. */
    public static final class User {
        public int id;
        public String password;
        public String token;
        public long tokenExpire;
        public String refreshToken;
        /** The key in plain text, as the app should hold it after decrypting. */
        public String openaiApiKey;
        /** The key as sent: base64(iv) + "-" + base64(ciphertext). */
        public String encryptedKey;
        /** Premium expiry in epoch ms, 0 when the user never bought. */
        public long premiumExpire;
        /** The registration body with every PUT /users/{id} body merged in. */
        public final JsonObject fields = new JsonObject();
        public final List<JsonObject> orders = new ArrayList<>();
        /** Every session token issued to the user with its expiry (ms). */
        public final Map<String, Long> tokens = new HashMap<>();
    }

    /** One request as received. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> headers;
        public final String body;
        /** When it arrived (epoch ms). */
        public final long time = System.currentTimeMillis();

        Request(String method, String path, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    private static final int DROP = -1;
    private static final int HOLD = -2;

    private static final class Failure {
        final int code;
        final String body;

        Failure(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    // The plan the server hands out; tests may change it before the app registers or
    // logs in (defaults: see reset()).
    public volatile int trialRequests;
    public volatile int freemiumRequests;
    public volatile int freemiumDays;
    public volatile int freemiumRequestsPerDays;
    public volatile int freemiumMaxRequestLength;
    public volatile int maxTokens;
    public volatile int maxHistory;
    public volatile int maxRequestLength;
    public volatile int gpt4DayRequests;
    public volatile long tokenLifetimeMs;
    public volatile int premiumDays;
    /** When false no openaiApiKey is sent, so the app takes its session-token path for chats. */
    public volatile boolean issueOpenaiKey;
    /**
     * With CHATLIB_KEY_1 set, checks what the app signs with the libChatLib keys: SignedRequest.hash,
     * the X-Data-Signature HMAC and the app key (key 1 + key 2) of login and registration.
     */
    public volatile boolean checkHash;
    public volatile long chunkDelayMs;
    /** Wait before a chat answer starts, like a remote service (the start example lets the screen draw first). */
    public volatile long answerDelayMs;
    /** AES key of the openaiApiKey (the bytes of ChatLib.get(2)) and the hash key (ChatLib.get(1)). */
    public volatile String chatlibKey1 = System.getenv("CHATLIB_KEY_1");
    public volatile String chatlibKey2 = System.getenv("CHATLIB_KEY_2");

    private final HttpServer server;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, Deque<Failure>> failures = new HashMap<>();
    private CountDownLatch gate;
    private int openStreams;
    private int nextUserId = 1;
    private JsonObject lastChat;

    private static LocalServer shared;

    /**
     * The one server of this class loader, started on first use; the tests that share a
     * Robolectric sandbox share this server too (call reset() between them).
     */
    public static synchronized LocalServer shared() throws IOException {
        if (shared == null) {
            shared = new LocalServer();
        }
        return shared;
    }

    /** Forgets users, requests and pending failures, and puts the plan back to its defaults. */
    public synchronized void reset() {
        users.clear();
        requests.clear();
        failures.clear();
        release();
        lastChat = null;
        trialRequests = 5;
        freemiumRequests = 0;
        freemiumDays = 7;
        freemiumRequestsPerDays = 5;
        freemiumMaxRequestLength = 500;
        maxTokens = 4000;
        maxHistory = 10;
        maxRequestLength = 2000;
        gpt4DayRequests = 0;
        tokenLifetimeMs = 3600_000L;
        premiumDays = 30;
        issueOpenaiKey = true;
        checkHash = true;
        chunkDelayMs = 30;
        answerDelayMs = 0;
    }

    /** Starts the server on 127.0.0.1 with an ephemeral port. */
    public LocalServer() throws IOException {
        this(0);
    }

    public LocalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "LocalServer");
            thread.setDaemon(true);
            return thread;
        });
        reset();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Base URL of the backend, ending with '/'. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The chat-completions URL that the sessions carry. */
    public String chatUrl() {
        return url() + CHAT_PATH.substring(1);
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- what tests configure ----

    /** The next request on path answers code with an error body. */
    public void failNext(String path, int code) {
        failNext(path, code, "{\"error\":{\"message\":\"stand-in failure " + code + "\"}}");
    }

    /** The next request on path answers code with body. */
    public synchronized void failNext(String path, int code, String body) {
        failures.computeIfAbsent(path, p -> new ArrayDeque<>()).add(new Failure(code, body));
    }

    /** The next request on path gets its connection closed without an answer. */
    public synchronized void dropNext(String path) {
        failures.computeIfAbsent(path, p -> new ArrayDeque<>()).add(new Failure(DROP, null));
    }

    /**
     * The next request on path is handled at once but its answer is held back until release(),
     * e.g. to look at the intro screen while it is still connecting. The status line goes out at
     * once and filler keeps the connection alive, so a long hold does not time out.
     */
    public synchronized void holdNext(String path) {
        if (gate == null) {
            gate = new CountDownLatch(1);
        }
        failures.computeIfAbsent(path, p -> new ArrayDeque<>()).add(new Failure(HOLD, null));
    }

    /** Lets every held request go on. */
    public synchronized void release() {
        if (gate != null) {
            gate.countDown();
            gate = null;
        }
    }

    /** Registers a user as POST /users would, for tests that start with a stored user. */
    public synchronized User createUser(String password) {
        User user = new User();
        user.id = nextUserId++;
        user.password = password;
        user.fields.addProperty("password", password);
        issueKey(user);
        users.put(user.id, user);
        return user;
    }

    // ---- what tests inspect ----

    public synchronized int count(String path) {
        int n = 0;
        for (Request request : requests) {
            if (request.path.equals(path)) n++;
        }
        return n;
    }

    /** Waits until count(path) reaches n; false on timeout. */
    public synchronized boolean awaitCount(String path, int n, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (count(path) < n) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return false;
            wait(left);
        }
        return true;
    }

    public synchronized Request last(String path) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.equals(path)) return requests.get(i);
        }
        return null;
    }

    public String lastBody(String path) {
        Request request = last(path);
        return request == null ? null : request.body;
    }

    public JsonObject lastJson(String path) {
        String body = lastBody(path);
        return body == null ? null : parse(body);
    }

    public String lastHeader(String path, String name) {
        Request request = last(path);
        return request == null ? null : request.headers.get(name.toLowerCase(Locale.ROOT));
    }

    /** Every request received, in order. */
    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** Every request line received, in order ("POST /users", "PUT /users/1", ...). */
    public synchronized List<String> log() {
        List<String> lines = new ArrayList<>();
        for (Request request : requests) {
            lines.add(request.method + " " + request.path);
        }
        return lines;
    }

    /** The messages of the last chat request. */
    public synchronized JsonArray lastChatMessages() {
        return lastChat == null || !lastChat.has("messages") ? null : lastChat.getAsJsonArray("messages");
    }

    /** The content of the last "user" message of the last chat request. */
    public synchronized String lastQuestion() {
        return lastChat == null ? null : question(lastChat);
    }

    /** The whole answer the server streams for a question. */
    public static String answerFor(String question) {
        return "You asked: " + question;
    }

    /** Chat answers being streamed right now. */
    public synchronized int openStreams() {
        return openStreams;
    }

    public synchronized User user(int id) {
        return users.get(id);
    }

    public synchronized User lastUser() {
        User last = null;
        for (User user : users.values()) last = user;
        return last;
    }

    public synchronized int userCount() {
        return users.size();
    }

    /** Dates as the app's Gson reads them: "yyyy-MM-dd HH:mm:ss" in UTC. */
    public static String formatDate(long ms) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(ms));
    }

    // ---- the exchange ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String body = readAll(exchange.getRequestBody());
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> entry : exchange.getRequestHeaders().entrySet()) {
                headers.put(entry.getKey().toLowerCase(Locale.ROOT), String.join(",", entry.getValue()));
            }
            Failure failure;
            CountDownLatch held = null;
            synchronized (this) {
                requests.add(new Request(method, path, headers, body));
                Deque<Failure> queue = failures.get(path);
                failure = queue == null ? null : queue.poll();
                if (failure != null && failure.code == HOLD) {
                    held = gate;
                    failure = null;
                }
                if (CHAT_PATH.equals(path) && "POST".equals(method)) {
                    lastChat = parse(body);
                }
                notifyAll();
            }
            if (failure != null) {
                if (failure.code == DROP) {
                    exchange.close();
                } else {
                    send(exchange, failure.code, failure.body, null);
                }
                return;
            }
            route(exchange, method, path, body, headers, held);
        } catch (RuntimeException e) {
            send(exchange, 400, error("bad request: " + e), null);
        }
    }

    private void route(HttpExchange exchange, String method, String path, String body, Map<String, String> headers,
            CountDownLatch held) throws IOException {
        String auth = headers.get("authorization");
        if ("POST".equals(method) && CHAT_PATH.equals(path)) {
            chat(exchange, parse(body), auth, held);
            return;
        }
        int code;
        String answer;
        synchronized (this) {
            JsonObject json = parse(body);
            if (!"PUT".equals(method) && !hashValid(json)) {
                code = 403;
                answer = error("bad hash");
            } else if (!signatureValid(method, body, headers)) {
                code = 403;
                answer = error("bad signature");
            } else if (json.has("apiKey") && checkHash && chatlibKey1 != null && chatlibKey2 != null
                    && !(chatlibKey1 + chatlibKey2).equals(string(json, "apiKey"))) {
                code = 403;
                answer = error("bad app key");
            } else if ("POST".equals(method) && path.equals("/users")) {
                code = 200;
                answer = register(json);
            } else if ("POST".equals(method) && path.equals("/user/login")) {
                User user = users.get(json.has("userId") ? json.get("userId").getAsInt() : 0);
                if (user == null) {
                    code = 404;
                    answer = error("unknown user");
                } else if (user.password == null || !user.password.equals(string(json, "password"))) {
                    code = 401;
                    answer = error("wrong password");
                } else {
                    code = 200;
                    answer = session(user);
                }
            } else if ("POST".equals(method) && path.equals("/user/refresh")) {
                User user = users.get(json.has("userId") ? json.get("userId").getAsInt() : 0);
                if (user == null || user.refreshToken == null || !user.refreshToken.equals(string(json, "refreshToken"))) {
                    code = 401;
                    answer = error("bad refresh token");
                } else {
                    code = 200;
                    answer = session(user);
                }
            } else if ("PUT".equals(method) && path.startsWith("/users/")) {
                User user = users.get(Integer.parseInt(path.substring("/users/".length())));
                if (user == null) {
                    code = 404;
                    answer = error("unknown user");
                } else if (!tokenValid(user, auth)) {
                    code = 401;
                    answer = error("bad token");
                } else {
                    for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                        user.fields.add(entry.getKey(), entry.getValue());
                    }
                    code = 200;
                    answer = "{}";
                }
            } else if ("POST".equals(method) && (path.equals("/orders") || path.equals("/orders/restore"))) {
                User user = users.get(json.has("userId") ? json.get("userId").getAsInt() : 0);
                if (user == null) {
                    code = 404;
                    answer = error("unknown user");
                } else if (!tokenValid(user, auth)) {
                    code = 401;
                    answer = error("bad token");
                } else if (string(json, "purchaseToken") == null || string(json, "purchaseToken").isEmpty()) {
                    code = 400;
                    answer = error("no purchase token");
                } else {
                    code = 200;
                    answer = order(user, json);
                }
            } else {
                code = 404;
                answer = error("no such endpoint: " + method + " " + path);
            }
        }
        send(exchange, code, answer, held);
    }

    private String register(JsonObject json) {
        User user = new User();
        user.id = nextUserId++;
        user.password = string(json, "password");
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            user.fields.add(entry.getKey(), entry.getValue());
        }
        issueKey(user);
        users.put(user.id, user);
        return session(user);
    }

    /** The AuthSession of a user with a fresh token pair, wrapped as ApiResponse. */
    private String session(User user) {
        user.token = "tok-" + hex(16);
        user.refreshToken = "ref-" + hex(16);
        user.tokenExpire = System.currentTimeMillis() + tokenLifetimeMs;
        user.tokens.put(user.token, user.tokenExpire);
        JsonObject data = new JsonObject();
        data.addProperty("serverTime", System.currentTimeMillis());
        data.addProperty("userId", user.id);
        data.addProperty("token", user.token);
        data.addProperty("tokenExpire", user.tokenExpire);
        data.addProperty("refreshToken", user.refreshToken);
        if (user.premiumExpire > 0) {
            data.addProperty("premiumExpire", formatDate(user.premiumExpire));
        }
        data.addProperty("trialRequests", trialRequests);
        data.addProperty("freemiumRequests", freemiumRequests);
        data.addProperty("freemiumDays", freemiumDays);
        data.addProperty("freemiumRequestsPerDays", freemiumRequestsPerDays);
        data.addProperty("freemiumMaxRequestLength", freemiumMaxRequestLength);
        data.addProperty("maxRequestLength", maxRequestLength);
        data.addProperty("maxHistory", maxHistory);
        data.addProperty("maxTokens", maxTokens);
        data.addProperty("gpt4DayRequests", gpt4DayRequests);
        data.addProperty("chatCompletionsUrl", chatUrl());
        // what the app reported with PUT /users/{id} comes back as it was sent
        for (String name : new String[] {"trialRequests", "freemiumRequests", "freemiumRenewalDate",
                "gpt4DayRequests", "gpt4RequestDate", "notificationToken"}) {
            if (user.fields.has(name) && !user.fields.get(name).isJsonNull()) {
                data.add(name, user.fields.get(name));
            }
        }
        if (user.fields.has("notification_token")) {
            data.add("notificationToken", user.fields.get("notification_token"));
        }
        if (issueOpenaiKey && user.encryptedKey != null) {
            data.addProperty("openaiApiKey", user.encryptedKey);
        }
        return wrap(data);
    }

    private String order(User user, JsonObject json) {
        String sku = string(json, "productSku");
        int days = "premium_1w".equals(sku) ? 7 : "premium_1y".equals(sku) ? 365
                : "premium_1m".equals(sku) ? 30 : premiumDays;
        long expiry = System.currentTimeMillis() + days * 86400_000L;
        user.premiumExpire = Math.max(user.premiumExpire, expiry);
        user.orders.add(json);
        JsonObject data = new JsonObject();
        data.addProperty("expiryTimeMs", user.premiumExpire);
        return wrap(data);
    }

    /** Streams the answer to the last user message as chat.completion.chunk lines. */
    private void chat(HttpExchange exchange, JsonObject request, String auth, CountDownLatch held)
            throws IOException {
        boolean allowed = false;
        synchronized (this) {
            String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            for (User user : users.values()) {
                if (bearer != null && (bearer.equals(user.openaiApiKey) || tokenValid(user, auth))) {
                    allowed = true;
                }
            }
            // the session-token path signs its body like the backend requests
            if (allowed && request.has("hash") && !hashValid(request)) {
                allowed = false;
            }
        }
        if (!allowed) {
            send(exchange, 401, "{\"error\":{\"message\":\"Incorrect API key provided\","
                    + "\"type\":\"invalid_request_error\",\"code\":\"invalid_api_key\"}}", held);
            return;
        }
        String model = string(request, "model");
        String id = "chatcmpl-" + hex(8);
        long created = System.currentTimeMillis() / 1000;
        String answer = answerFor(question(request));
        List<String> pieces = new ArrayList<>();
        for (String piece : answer.split("(?<= )")) {
            pieces.add(piece);
        }
        try {
            Thread.sleep(answerDelayMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // This always answers as an event stream, whatever the request's "stream" field says. The
        // chat-completions service sends a single JSON completion unless "stream" is true.
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        synchronized (this) {
            openStreams++;
        }
        try (OutputStream out = exchange.getResponseBody()) {
            keepAlive(out, held, ": keep-alive\n\n");
            for (int i = 0; i <= pieces.size(); i++) {
                JsonObject delta = new JsonObject();
                if (i == 0) delta.addProperty("role", "assistant");
                if (i < pieces.size()) delta.addProperty("content", pieces.get(i));
                JsonObject choice = new JsonObject();
                // There is always exactly one choice, at index 0, whatever the request's "n". The
                // chat-completions service streams n choices when n is greater than 1.
                choice.addProperty("index", 0);
                choice.add("delta", delta);
                if (i < pieces.size()) {
                    choice.add("finish_reason", null);
                } else {
                    choice.addProperty("finish_reason", "stop");
                }
                JsonArray choices = new JsonArray();
                choices.add(choice);
                JsonObject chunk = new JsonObject();
                chunk.addProperty("id", id);
                chunk.addProperty("object", "chat.completion.chunk");
                chunk.addProperty("created", created);
                chunk.addProperty("model", model);
                chunk.add("choices", choices);
                out.write(("data: " + gson.toJson(chunk) + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                pause();
            }
            out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // the app cancelled the call: nothing more to send
        } finally {
            synchronized (this) {
                openStreams--;
                notifyAll();
            }
        }
    }

    // ---- helpers ----

    private void issueKey(User user) {
        user.openaiApiKey = "sk-local-" + hex(16);
        user.encryptedKey = chatlibKey2 == null ? null : encrypt(user.openaiApiKey, chatlibKey2);
    }

    /** base64(iv) + "-" + base64(AES/CBC/PKCS5Padding(text)), keyed by the bytes of key. */
    public static String encrypt(String text, String key) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(iv) + "-" + Base64.getEncoder().encodeToString(encrypted);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The libChatLib stand-in's getHash (stubs/chatlib/chatlib.c, same start value): "KEY1:seed" as 16 hex digits. */
    public static String hash(String key1, long seed) {
        long hash = 0xcbf29ce484222325L; // FNV-1a 64-bit offset basis
        for (byte b : (key1 + ":" + seed).getBytes(StandardCharsets.UTF_8)) {
            hash ^= b & 0xff;
            hash *= 0x100000001b3L;
        }
        return String.format("%016x", hash);
    }

    private boolean hashValid(JsonObject json) {
        if (!checkHash || chatlibKey1 == null || !json.has("timestamp")) {
            return true;
        }
        return hash(chatlibKey1, json.get("timestamp").getAsLong()).equals(string(json, "hash"));
    }

    /** X-Data-Signature = hex HMAC-SHA256(CHATLIB_KEY_1, X-Data-Timestamp + method + body), when sent. */
    private boolean signatureValid(String method, String body, Map<String, String> headers) {
        String signature = headers.get("x-data-signature");
        if (!checkHash || chatlibKey1 == null || signature == null) {
            return true;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(chatlibKey1.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] bytes = mac.doFinal((headers.get("x-data-timestamp") + method + body).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) hex.append(String.format("%02x", b));
            return hex.toString().equals(signature);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean tokenValid(User user, String auth) {
        Long expire = auth != null && auth.startsWith("Bearer ") ? user.tokens.get(auth.substring(7)) : null;
        return expire != null && expire > System.currentTimeMillis();
    }

    private static String question(JsonObject request) {
        String question = "";
        JsonArray messages = request.has("messages") ? request.getAsJsonArray("messages") : new JsonArray();
        for (JsonElement element : messages) {
            JsonObject message = element.getAsJsonObject();
            if ("user".equals(string(message, "role"))) {
                question = string(message, "content");
            }
        }
        return question;
    }

    private void pause() {
        try {
            Thread.sleep(chunkDelayMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private String hex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder text = new StringBuilder();
        for (byte b : data) text.append(String.format("%02x", b));
        return text.toString();
    }

    private static String string(JsonObject json, String name) {
        JsonElement element = json.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static JsonObject parse(String body) {
        JsonElement element = body.isEmpty() ? null : new JsonParser().parse(body);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private String wrap(JsonObject data) {
        JsonObject response = new JsonObject();
        response.add("data", data);
        return gson.toJson(response);
    }

    private static String error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Answers code with body; a held answer is sent chunked, after release(). */
    private static void send(HttpExchange exchange, int code, String body, CountDownLatch held) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, held != null ? 0 : bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            keepAlive(out, held, " ");
            out.write(bytes);
        }
    }

    /**
     * Until the gate opens, writes filler (JSON whitespace, an SSE comment) once a second, so the
     * client's 10 s read timeout never ends a held request.
     */
    private static void keepAlive(OutputStream out, CountDownLatch held, String filler) throws IOException {
        try {
            while (held != null && !held.await(1, TimeUnit.SECONDS)) {
                out.write(filler.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

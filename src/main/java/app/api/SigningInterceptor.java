/*
 * Adds authentication headers to outgoing OkHttp requests, choosing the scheme by mode and taking
 * its input from argument. Both paths leave the original request unchanged and pass a rebuilt copy
 * down the chain. The signed path puts its timestamp and signature in the X-Data-Timestamp and
 * X-Data-Signature headers.
 */
package app.api;

import android.util.Log;

import okhttp3.Request;

import okhttp3.Interceptor;
import okhttp3.Response;
import okio.Buffer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import pl.beltavia.chatai.log.LogDatabase;

/**
 * Mode 0 signs the request with an HMAC-SHA256 of timestamp + method + body, keyed by the
 * given String. Any other mode adds the Bearer token of the given TokenHolder.
 */
public final class SigningInterceptor implements Interceptor {

    public final int mode;
    /**
     * Its type must match mode: a String key for mode 0, a TokenHolder otherwise. Nothing checks
     * this until the cast in intercept, which throws ClassCastException on a mismatch.
     */
    public final Object argument;

    public SigningInterceptor(int mode, Object argument) {
        this.mode = mode;
        this.argument = argument;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        switch (mode) {
            case 0: {
                final Request original = chain.request();
                Buffer buffer = new Buffer();
                // The body is written into the buffer only so it can be hashed; the rebuilt
                // request keeps the original body object.
                original.body().writeTo(buffer);
                String body = buffer.readUtf8();
                String method = original.method();
                // This one string is both hashed and sent as the header value, so the header and
                // the signature always refer to the same timestamp.
                String timestamp = String.valueOf(System.currentTimeMillis());
                // Parts are joined with no separators; a POST at timestamp 12345 with body {"a":1}
                // is signed over 12345POST{"a":1}.
                String data = timestamp + method + body;
                SecretKeySpec spec = new SecretKeySpec(((String) argument).getBytes(StandardCharsets.UTF_8), "HmacSHA256");
                String signature;
                try {
                    Mac mac = Mac.getInstance("HmacSHA256");
                    mac.init(spec);
                    byte[] bytes = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
                    StringBuilder hex = new StringBuilder();
                    for (byte b : bytes) {
                        // %02x keeps leading zeros, so each byte gives two characters: byte 0x0a
                        // becomes 0a, and a 32-byte MAC becomes 64 hex characters.
                        hex.append(String.format("%02x", b));
                    }
                    signature = hex.toString();
                } catch (NoSuchAlgorithmException | InvalidKeyException e) {
                    GeneralSecurityException error = e;
                    LogDatabase.log("HmacInterceptor", Log.ERROR, "getHmac: exception: " + error.toString());
                    // On this path the request is still sent, with an empty signature header.
                    signature = "";
                }
                final Request.Builder builder = original.newBuilder();
                builder.addHeader("X-Data-Timestamp", timestamp);
                builder.addHeader("X-Data-Signature", signature);
                return chain.proceed(builder.build());
            }
            default: {
                final Request original = chain.request();
                final Request.Builder builder = original.newBuilder();
                final TokenHolder tokenHolder = (TokenHolder) argument;
                final String token;
                // The holder's monitor guards only the read; the touch and the header use the
                // copied value outside the lock.
                synchronized (tokenHolder) {
                    token = (String) tokenHolder.token;
                }
                // With no token the request goes out without Authorization and the holder is not
                // touched.
                if (token != null) {
                    tokenHolder.touch();
                    // header replaces any existing Authorization value, unlike the addHeader calls
                    // in mode 0, which append.
                    builder.header("Authorization", "Bearer " + token);
                }
                return chain.proceed(builder.build());
            }
        }
    }
}

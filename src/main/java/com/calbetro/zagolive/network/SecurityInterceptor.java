/*
 * Signs every outgoing OkHttp request with HMAC-SHA256 over its timestamp, method, encoded path
 * with query, and body text. It then adds the device key, platform, timestamp and signature as
 * headers. The keys are read from NativeKeys on each request, and the request fails with an
 * IOException when either key is empty.
 */
package com.calbetro.zagolive.network;

import com.calbetro.zagolive.security.NativeKeys;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

public class SecurityInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();

        String deviceKey = NativeKeys.deviceKey();
        String secret = NativeKeys.hmacKey();
        if (deviceKey.isEmpty() || secret.isEmpty()) {
            // Failing here stops the request before it is sent, so no unsigned request goes out.
            throw new IOException("Security layer unavailable");
        }

        // Whole seconds since the epoch; e.g. 12345678 ms becomes "12345".
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String method = original.method().toUpperCase();

        HttpUrl url = original.url();
        String path = url.encodedPath();
        String query = url.encodedQuery();
        // The encoded forms keep the signed text matching the URL sent, e.g. /rooms with
        // page=1&limit=20 gives /rooms?page=1&limit=20; a null or empty query signs the bare path.
        String fullPath = (query != null && !query.isEmpty()) ? path + "?" + query : path;

        String body = bodyToString(original.body());
        // An empty body still leaves the trailing dot, e.g. "12345.GET./rooms?page=1.".
        String signData = timestamp + "." + method + "." + fullPath + "." + body;
        String signature = hmacSha256(secret, signData);

        Request signed = original.newBuilder()
                .header("x-device-key", deviceKey)
                .header("x-platform", "android")
                .header("x-timestamp", timestamp)
                .header("x-signature", signature)
                .build();

        return chain.proceed(signed);
    }

    private String bodyToString(RequestBody body) throws IOException {
        if (body == null) return "";
        String mediaType = body.contentType() == null ? "" : body.contentType().toString();
        // Multipart bodies, such as file uploads, are signed as empty text.
        if (mediaType.startsWith("multipart/")) return "";
        Buffer buffer = new Buffer();
        body.writeTo(buffer);
        return buffer.readString(StandardCharsets.UTF_8);
    }

    private String hmacSha256(String key, String data) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte becomes two lowercase hex digits, high nibble first, so 0x0A gives
                // "0a" and the 32-byte digest gives 64 characters.
                hex.append(Character.forDigit((b >> 4) & 0xF, 16));
                hex.append(Character.forDigit((b & 0xF), 16));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IOException("Could not create request signature", e);
        }
    }
}

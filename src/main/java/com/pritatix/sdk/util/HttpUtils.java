/*
 * Sends POST requests with form or JSON bodies over HttpURLConnection and returns the response
 * text. Every public method ends in request; the async variants run it on a new thread and hand
 * the result to the main looper. Every failure, including a rejected URL, comes back as a null
 * response rather than an exception.
 */
package com.pritatix.sdk.util;

import android.os.Handler;
import android.os.Looper;

import com.pritatix.sdk.callback.Callable;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP POST。post/postJson 阻塞，调用方在后台线程调用；postAsync/postJsonAsync 自起后台线程。非 2xx 或出错时应答为 null。
 */
public class HttpUtils {
    /**
     * Applied separately to connecting and to reading the response.
     */
    private static final int TIMEOUT_MS = 10000;
    private static final String FORM = "application/x-www-form-urlencoded; charset=UTF-8";
    private static final String JSON = "application/json; charset=UTF-8";

    /**
     * formParams 为已编码的 a=1&b=2
     */
    public static String post(String url, String formParams) {
        return request(url, formParams, FORM);
    }

    /**
     * 表单编码 params 后 POST，值为 null 的项跳过
     */
    public static String post(String url, Map<String, ?> params) {
        return post(url, encodeForm(params));
    }

    public static String postJson(String url, String json) {
        return request(url, json, JSON);
    }

    /**
     * 后台线程表单 POST，应答在主线程交给 callback（可为 null）
     */
    public static void postAsync(String url, Map<String, ?> params, Callable<String> callback) {
        async(url, encodeForm(params), FORM, callback);
    }

    public static void postJsonAsync(String url, String json, Callable<String> callback) {
        async(url, json, JSON, callback);
    }

    /**
     * Each call starts its own thread with no pool or queue, so concurrent requests run in
     * parallel.
     */
    private static void async(final String url, final String body, final String contentType, final Callable<String> callback) {
        new Thread(() -> {
            String resp = request(url, body, contentType);
            if (callback != null) {
                // The Handler posts to the main looper, so the callback runs on the UI thread
                // although the request ran here.
                new Handler(Looper.getMainLooper()).post(() -> callback.call(resp));
            }
        }, "pritatix-http").start();
    }

    /**
     * Skips entries with a null key or value and URL-encodes the rest in the map's iteration
     * order: a map iterating a="x y", b=null, c=1 gives "a=x+y&c=1". A null map gives "".
     */
    private static String encodeForm(Map<String, ?> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        for (Map.Entry<String, ?> e : params.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                    .append('=')
                    .append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    private static String request(String url, String body, String contentType) {
        // Rejects null and non-HTTP(S) strings before any connection is opened.
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "HttpUtils: bad url " + url);
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            // A null body is sent as an empty one.
            byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends a Content-Length header and streams the body instead of
            // buffering it.
            conn.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(bytes);
            }
            int code = conn.getResponseCode();
            // Any status outside 200 to 299 yields null, and the body is not read.
            if (code < 200 || code >= 300) {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "HttpUtils: HTTP " + code + " " + url);
                return null;
            }
            // readAssetsTxt reads the body as UTF-8 and closes the stream.
            return FileUtil.readAssetsTxt(conn.getInputStream());
        } catch (Exception e) {
            // Only the exception class and the URL are logged, not the message.
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "HttpUtils: " + e.getClass().getSimpleName() + " " + url);
            return null;
        } finally {
            if (conn != null) {
                // Runs on every path once the connection object exists.
                conn.disconnect();
            }
        }
    }
}

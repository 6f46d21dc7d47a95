/*
 * Wraps one shared Gson instance for parsing and serializing and turns parse failures into null.
 */
package com.pritatix.sdk.util;

import com.google.gson.Gson;

public class JsonUtil {
    private static final JsonUtil INSTANCE = new JsonUtil();
    /**
     * Gson keeps no per-call state, so one instance serves all threads.
     */
    private final Gson gson = new Gson();

    public static JsonUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 解析 JSON，空串或格式错误时返回 null，不抛异常
     */
    public <T> T fromJson(String json, Class<T> clazz) {
        if (json == null || json.trim().isEmpty() || clazz == null) {
            return null;
        }
        try {
            return gson.fromJson(json, clazz);
        } catch (Exception e) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "JsonUtil.fromJson: " + e.getMessage());
            return null;
        }
    }

    public String toJson(Object obj) {
        // No guard here: a null object serializes to the text "null".
        return gson.toJson(obj);
    }
}

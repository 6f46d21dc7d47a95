/*
 * Server response envelope with status, message, a raw JSON data element and type, read by
 * PritatixSDK callbacks.
 */
package com.pritatix.sdk.bean;

import com.google.gson.JsonElement;

public class BaseBean {
    private String status;
    private String message;
    private JsonElement data;
    private String type;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * data 的 JSON 文本，服务端返回对象或字符串均可
     */
    public String getData() {
        if (data == null || data.isJsonNull()) {
            return null;
        }
        // A string value comes back unquoted, and an object comes back as its JSON text.
        return data.isJsonPrimitive() ? data.getAsString() : data.toString();
    }

    public String getType() {
        return type;
    }
}

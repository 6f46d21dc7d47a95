/*
 * Builds a keyed, repeatable check string for a username and session id pair.
 */
package com.pritatix.sdk.util;

import java.nio.charset.StandardCharsets;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CookieUtil {
    /**
     * 登录校验串：HmacSHA256(key, username + "|" + sid) 的小写十六进制；同样输入得到同样结果
     */
    public static String encryptLoginCookie(String username, String sid, String key) {
        // A missing input, an empty key and a failure inside the try all return "", so callers
        // cannot tell them apart.
        if (username == null || sid == null || key == null || key.isEmpty()) {
            return "";
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // A SHA-256 MAC is 32 bytes, so the result is always 64 hex characters.
            return MD5Util.toHex(mac.doFinal((username + "|" + sid).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }
}

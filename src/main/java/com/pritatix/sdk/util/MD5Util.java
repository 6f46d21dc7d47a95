/*
 * Computes hex digests of strings; CookieUtil also uses toHex for its MAC output.
 */
package com.pritatix.sdk.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MD5Util {
    /**
     * 32 位小写 MD5，输入为 null 时返回 ""
     */
    public static String getMD5(String text) {
        if (text == null) {
            return "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return toHex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Shifting and masking with 0xF drops the byte's sign, so -1 (0xFF) gives "ff" and 10
            // gives "0a": always two lowercase digits per byte.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}

/*
 * Routes every call to AesUtil's keyed pair, so output layout and null and failure handling match
 * AesUtil.
 */
package com.pritatix.sdk.util;

/**
 * 密码、隐私记录等本地数据的加密。类名沿用原接口；DES 已不安全，算法与 AesUtil 相同
 * （AES-256-GCM，随机 IV），只是密钥不同。失败时返回 null，空串原样返回。
 */
public class DesUtil {
    /**
     * Ciphertext made with this key decrypts only with it; AesUtil.decrypt(text) on it returns
     * null.
     */
    private static final String KEY = "REPLACE_WITH_DES_KEY";

    public static String encrypt(String text) {
        return AesUtil.encrypt(text, KEY);
    }

    public static String decrypt(String text) {
        return AesUtil.decrypt(text, KEY);
    }

    /**
     * 用调用方给的密钥（如 G_1 + 机型 + 序列号）加密
     */
    public static String encrypt(String text, String key) {
        return AesUtil.encrypt(text, key);
    }

    public static String decrypt(String text, String key) {
        return AesUtil.decrypt(text, key);
    }
}

/*
 * Reads, writes and removes String entries in a named preferences file through
 * SharedPreferencesUtil. A missing key reads as the empty string.
 */
package com.pritatix.sdk.util;

import android.content.Context;

/**
 * 指定文件里的字符串项
 */
public class PreferencesUtil {
    public static void savePreferences(Context context, String fileName, String key, String value) {
        SharedPreferencesUtil.put(context, fileName, key, value);
    }

    /**
     * 不存在时返回 ""
     */
    public static String getPreferences(Context context, String fileName, String key) {
        return (String) SharedPreferencesUtil.get(context, fileName, key, "");
    }

    public static void deletePreferences(Context context, String fileName, String key) {
        // A null value makes SharedPreferencesUtil.put remove the key rather than store anything.
        SharedPreferencesUtil.put(context, fileName, key, null);
    }
}

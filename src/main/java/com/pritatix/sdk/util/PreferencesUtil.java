package com.pritatix.sdk.util;

import android.content.Context;

/**
 * 指定文件里的字符串项
 */
public class PreferencesUtil {
    public static void savePreferences(Context context, String fileName, String key, String value) {
        if (context == null || key == null) {
            return;
        }
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * 不存在时返回 ""
     */
    public static String getPreferences(Context context, String fileName, String key) {
        if (context == null || key == null) {
            return "";
        }
        try {
            return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, "");
        } catch (ClassCastException e) {
            return "";
        }
    }

    public static void deletePreferences(Context context, String fileName, String key) {
        if (context == null || key == null) {
            return;
        }
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().remove(key).apply();
    }
}

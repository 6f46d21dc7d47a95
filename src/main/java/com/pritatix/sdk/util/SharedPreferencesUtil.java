/*
 * Stores and reads single values in a private SharedPreferences file, pritatix_share_data unless a
 * file name is given. The typed setter is chosen from the runtime class of the value on put, and
 * the typed getter from the class of the default on get. A value must therefore be read back with
 * a default of the type it was written with, and a mismatch yields the default. A null context or
 * key makes put do nothing and get return the default.
 */
package com.pritatix.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 按默认值（put 时按值）的类型读写：String、Boolean、Integer、Long、Float；其它类型按 toString 存字符串
 */
public class SharedPreferencesUtil {
    public static final String FILE_NAME = "pritatix_share_data";

    public static void put(Context context, String key, Object value) {
        put(context, FILE_NAME, key, value);
    }

    public static Object get(Context context, String key, Object defaultValue) {
        return get(context, FILE_NAME, key, defaultValue);
    }

    public static void put(Context context, String fileName, String key, Object value) {
        if (context == null || key == null) {
            return;
        }
        SharedPreferences.Editor editor = sp(context, fileName).edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value.toString());
        }
        // apply commits to memory at once, so later reads in this process see the change, and
        // writes the file in the background.
        editor.apply();
    }

    public static Object get(Context context, String fileName, String key, Object defaultValue) {
        if (context == null || key == null) {
            return defaultValue;
        }
        SharedPreferences sp = sp(context, fileName);
        try {
            // Boolean, Integer, Long and Float are unboxed for the typed getters; a value stored
            // as another type throws ClassCastException, handled below.
            if (defaultValue instanceof Boolean) {
                return sp.getBoolean(key, (Boolean) defaultValue);
            } else if (defaultValue instanceof Integer) {
                return sp.getInt(key, (Integer) defaultValue);
            } else if (defaultValue instanceof Long) {
                return sp.getLong(key, (Long) defaultValue);
            } else if (defaultValue instanceof Float) {
                return sp.getFloat(key, (Float) defaultValue);
            }
            // Any other default reads as a String. A null default stays null, and a Double default
            // of 2.5 is passed as "2.5", so a String, not a Double, comes back.
            return sp.getString(key, defaultValue == null ? null : defaultValue.toString());
        } catch (ClassCastException e) {
            // 已存值的类型与默认值不同
            return defaultValue;
        }
    }

    private static SharedPreferences sp(Context context, String fileName) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }
}

/*
 * Gathers device identifiers and display facts from Build, Settings and the resources, returning
 * "" instead of null for identifiers. getDeviceInfo assembles them into a JSON object through
 * JsonUtil.
 */
package com.pritatix.sdk.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 设备信息：只用不需要权限的接口。IMEI 与 MAC 自 Android 10/6 起普通应用已取不到，
 * 这里分别给出 ANDROID_ID 与系统对普通应用返回的固定 MAC。
 */
public class PhoneUtil {
    /**
     * Fixed value, so getMac ignores its context.
     */
    private static final String DEFAULT_MAC = "02:00:00:00:00:00";

    public static String getImei(Context context) {
        return getAndroidId(context);
    }

    public static String getMac(Context context) {
        return DEFAULT_MAC;
    }

    public static String getDeviceModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    /**
     * Build.SERIAL is deprecated, and on recent Android releases it reports "unknown".
     */
    @SuppressWarnings("deprecation")
    public static String getSerialno() {
        return Build.SERIAL == null ? "" : Build.SERIAL;
    }

    public static String getAndroidId(Context context) {
        if (context == null) {
            return "";
        }
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A missing setting or any lookup error becomes "".
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 设备信息的 JSON 文本
     */
    public static String getDeviceInfo(Context context) {
        // LinkedHashMap keeps insertion order, so the JSON keys appear in the order they are put
        // here.
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("model", getDeviceModel());
        // brand, manufacturer and osVer go in as read, and a null one is omitted because Gson
        // skips nulls by default.
        info.put("brand", Build.BRAND);
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("osVer", Build.VERSION.RELEASE);
        info.put("sdkInt", Build.VERSION.SDK_INT);
        info.put("androidId", getAndroidId(context));
        info.put("mac", getMac(context));
        // Without a context, screen and packageName are left out entirely.
        if (context != null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Width and height follow the current orientation, e.g. "1080x2340" in portrait.
            info.put("screen", dm.widthPixels + "x" + dm.heightPixels);
            info.put("packageName", context.getPackageName());
        }
        return JsonUtil.getInstance().toJson(info);
    }
}

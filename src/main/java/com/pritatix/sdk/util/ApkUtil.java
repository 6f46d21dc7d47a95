/*
 * Looks up the application label through PackageManager for the caller's own package.
 */
package com.pritatix.sdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class ApkUtil {
    /**
     * 应用名称（清单里的 label），取不到时返回包名
     */
    public static String getAppName(Context context) {
        if (context == null) {
            return "";
        }
        try {
            ApplicationInfo info = context.getApplicationInfo();
            CharSequence label = context.getPackageManager().getApplicationLabel(info);
            if (label != null && label.length() > 0) {
                return label.toString();
            }
        } catch (Exception e) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "getAppName: " + e.getMessage());
        }
        // Reached both when the label is empty and when the lookup threw, so callers get the
        // package name in either case.
        return context.getPackageName();
    }
}

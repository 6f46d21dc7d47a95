/*
 * Stand-in for the TapTap client helper (TapSDK's com.tds.common.utils.TapGameUtil), used by WakeTool: it asks the
 * PackageManager for the TapTap package and opens the game's TapTap page with a VIEW intent for that package.
 * With targetSdk 30+ the host manifest needs <queries><package android:name="com.taptap"/></queries> for the check.
 */
package com.tds.common.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

public class TapGameUtil {
    private static final String TAPTAP_PACKAGE = "com.taptap";

    public static boolean isTapTapInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(TAPTAP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean updateGameInTapTap(Activity activity, String appId) {
        return open(activity, appId, "outer|update", null);
    }

    public static boolean openReviewInTapTap(Activity activity, String appId) {
        return open(activity, appId, "outer|review", "review");
    }

    /** taptap://taptap.com/app?app_id=..&source=..[&tab_name=..], started in the TapTap package. */
    private static boolean open(Activity activity, String appId, String source, String tab) {
        if (activity == null || TextUtils.isEmpty(appId)) {
            return false;
        }
        Uri.Builder uri = new Uri.Builder().scheme("taptap").authority("taptap.com").path("app")
                .appendQueryParameter("app_id", appId)
                .appendQueryParameter("source", source);
        if (tab != null) {
            uri.appendQueryParameter("tab_name", tab);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri.build());
        intent.setPackage(TAPTAP_PACKAGE);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}

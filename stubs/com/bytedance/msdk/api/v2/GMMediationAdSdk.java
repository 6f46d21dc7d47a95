/*
 * Stand-in for the ad mediation SDK (com.bytedance.msdk, GroMore), used by OfficialAd. Plain: no network, no real ads.
 * initialize() marks the config as loaded; config callbacks registered before (or after) that hear configLoad() on the
 * main looper. GMRewardAd and GMInterstitialAd load and "show" at once (see GMBaseAd).
 */
package com.bytedance.msdk.api.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GMMediationAdSdk {
    private static boolean sConfigLoaded;
    private static final List<GMSettingConfigCallback> CALLBACKS = new ArrayList<>();

    public static void initialize(Context context, GMAdConfig config) {
        synchronized (CALLBACKS) {
            sConfigLoaded = true;
        }
        dispatch();
    }

    public static boolean configLoadSuccess() {
        synchronized (CALLBACKS) {
            return sConfigLoaded;
        }
    }

    public static void registerConfigCallback(GMSettingConfigCallback callback) {
        if (callback == null) {
            return;
        }
        synchronized (CALLBACKS) {
            if (!CALLBACKS.contains(callback)) {
                CALLBACKS.add(callback);
            }
        }
        if (configLoadSuccess()) {
            dispatch();
        }
    }

    public static void unregisterConfigCallback(GMSettingConfigCallback callback) {
        synchronized (CALLBACKS) {
            CALLBACKS.remove(callback);
        }
    }

    /** Each callback still registered when the post runs hears configLoad() once. */
    private static void dispatch() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<GMSettingConfigCallback> waiting;
                synchronized (CALLBACKS) {
                    waiting = new ArrayList<>(CALLBACKS);
                    CALLBACKS.clear();
                }
                for (GMSettingConfigCallback callback : waiting) {
                    callback.configLoad();
                }
            }
        });
    }
}

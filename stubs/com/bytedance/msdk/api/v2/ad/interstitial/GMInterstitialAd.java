/*
 * Stand-in for the ad mediation SDK's interstitial ad (see GMBaseAd). showAd shows nothing: it calls the listener as a
 * seen-and-closed interstitial would, each call posted to the main looper: show, closed.
 */
package com.bytedance.msdk.api.v2.ad.interstitial;

import android.app.Activity;

import com.bytedance.msdk.api.v2.ad.GMBaseAd;
import com.bytedance.msdk.api.v2.slot.GMAdSlotInterstitial;

public class GMInterstitialAd extends GMBaseAd {
    private GMInterstitialAdListener mListener;

    public GMInterstitialAd(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    public void loadAd(GMAdSlotInterstitial slot, final GMInterstitialAdLoadCallback callback) {
        if (callback != null) {
            load(callback::onInterstitialLoad, callback::onInterstitialLoadFail);
        }
    }

    public void setAdInterstitialListener(GMInterstitialAdListener listener) {
        mListener = listener;
    }

    public void showAd(Activity activity) {
        final GMInterstitialAdListener listener = mListener;
        boolean shown = takeForShow();
        if (listener == null) {
            return;
        }
        if (!shown) {
            post(() -> listener.onInterstitialShowFail(notReadyError()));
            return;
        }
        post(listener::onInterstitialShow);
        post(listener::onInterstitialClosed);
    }
}

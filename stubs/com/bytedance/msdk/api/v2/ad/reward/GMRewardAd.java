/*
 * Stand-in for the ad mediation SDK's rewarded video ad (see GMBaseAd). A load answers loaded, then video cached.
 * showRewardAd plays nothing: it calls the listener
 * as a watched-to-the-end video would, each call posted to the main looper: show, video complete, reward verify, closed.
 */
package com.bytedance.msdk.api.v2.ad.reward;

import android.app.Activity;

import com.bytedance.msdk.api.reward.RewardItem;
import com.bytedance.msdk.api.v2.ad.GMBaseAd;
import com.bytedance.msdk.api.v2.slot.GMAdSlotRewardVideo;

public class GMRewardAd extends GMBaseAd {
    private GMRewardedAdListener mListener;

    public GMRewardAd(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    public void loadAd(GMAdSlotRewardVideo slot, final GMRewardedAdLoadCallback callback) {
        if (callback != null) {
            load(() -> {
                callback.onRewardVideoAdLoad();
                callback.onRewardVideoCached();
            }, callback::onRewardVideoLoadFail);
        }
    }

    public void setRewardAdListener(GMRewardedAdListener listener) {
        mListener = listener;
    }

    public void showRewardAd(Activity activity) {
        final GMRewardedAdListener listener = mListener;
        boolean shown = takeForShow();
        if (listener == null) {
            return;
        }
        if (!shown) {
            post(() -> listener.onRewardedAdShowFail(notReadyError()));
            return;
        }
        post(listener::onRewardedAdShow);
        post(listener::onVideoComplete);
        post(() -> listener.onRewardVerify(new RewardItem()));
        post(listener::onRewardedAdClosed);
    }
}

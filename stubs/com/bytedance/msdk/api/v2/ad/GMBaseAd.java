/*
 * Stand-in for the ad mediation SDK's base of loaded ads (see GMMediationAdSdk). Every answer is posted to the main looper
 * and dropped once the ad is destroyed. A load with a position id makes the ad ready; a blank or null id fails the load.
 * A show uses the ready ad up (a second show fails), and the ecpm info exists once the ad was shown.
 */
package com.bytedance.msdk.api.v2.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.v2.GMAdEcpmInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class GMBaseAd {
    public static final int ERROR_BLANK_AD_UNIT_ID = 40001;
    public static final int ERROR_NOT_READY = 40002;

    protected final Activity mActivity;
    protected final String mAdUnitId;
    private boolean mReady;
    private boolean mShown;
    private boolean mDestroyed;

    protected GMBaseAd(Activity activity, String adUnitId) {
        mActivity = activity;
        mAdUnitId = adUnitId;
    }

    public boolean isReady() {
        return mReady && !mDestroyed;
    }

    public GMAdEcpmInfo getShowEcpm() {
        return mShown ? new GMAdEcpmInfo() : null;
    }

    public List<GMAdEcpmInfo> getCacheList() {
        List<GMAdEcpmInfo> list = new ArrayList<>();
        if (isReady()) {
            list.add(new GMAdEcpmInfo());
        }
        return list;
    }

    public void destroy() {
        mDestroyed = true;
        mReady = false;
    }

    /** Answers the load: loaded, or failed with an AdError when the position id is blank. */
    protected void load(final Runnable loaded, final Failure failed) {
        post(new Runnable() {
            @Override
            public void run() {
                if (mAdUnitId == null || mAdUnitId.trim().isEmpty()) {
                    failed.fail(new AdError(ERROR_BLANK_AD_UNIT_ID, "ad unit id is blank"));
                } else {
                    mReady = true;
                    loaded.run();
                }
            }
        });
    }

    /** Uses up the ready ad; false (nothing shown) when it is not ready. */
    protected boolean takeForShow() {
        if (!isReady()) {
            return false;
        }
        mReady = false;
        mShown = true;
        return true;
    }

    protected AdError notReadyError() {
        return new AdError(ERROR_NOT_READY, "ad is not ready");
    }

    protected void post(final Runnable event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed) {
                    event.run();
                }
            }
        });
    }

    protected interface Failure {
        void fail(AdError error);
    }
}

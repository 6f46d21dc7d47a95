package com.pritatix.sdk.view;

import android.os.SystemClock;
import android.view.View;

/**
 * Passes a click on to the wrapped listener unless the previous accepted click was less than
 * 500 ms ago (SystemClock.uptimeMillis).
 */
public class ClickProxy implements View.OnClickListener {
    private static final long MIN_INTERVAL = 500;
    private final View.OnClickListener mOrigin;
    private long mLastClick = -1;

    public ClickProxy(View.OnClickListener origin) {
        mOrigin = origin;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        if (mLastClick >= 0 && now - mLastClick < MIN_INTERVAL) {
            return;
        }
        mLastClick = now;
        if (mOrigin != null) {
            mOrigin.onClick(v);
        }
    }
}

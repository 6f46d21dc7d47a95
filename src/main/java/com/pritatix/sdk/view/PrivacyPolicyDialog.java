package com.pritatix.sdk.view;

import android.app.Activity;
import android.content.Intent;

import com.custom.toast.ToastUtils;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.activity.SdkActivity;
import com.pritatix.sdk.callback.Callable;

/**
 * Opens the user agreement or the privacy policy page of the account server in SdkActivity.
 */
public class PrivacyPolicyDialog {
    private final Activity mActivity;
    private final boolean mIsPrivacy;

    /**
     * @param fromLaunch kept for the callers; the page opens the same way either way
     * @param isPrivacy  true opens the privacy policy whatever the type
     */
    public PrivacyPolicyDialog(Activity activity, boolean fromLaunch, boolean isPrivacy) {
        mActivity = activity;
        mIsPrivacy = isPrivacy;
    }

    /**
     * @param type     1 privacy policy, any other value the user agreement
     * @param callable told true once the page was opened, false if it could not be; may be null
     */
    public void show(int type, Callable<Boolean> callable) {
        String page = (mIsPrivacy || type == 1) ? "privacy" : "agreement";
        try {
            Intent intent = new Intent(mActivity, SdkActivity.class);
            intent.putExtra("url", SdkConfigManager.getInstance().getPageUrl(page));
            mActivity.startActivity(intent);
            if (callable != null) {
                callable.call(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show("页面打开失败，请稍后再试");
            if (callable != null) {
                callable.call(false);
            }
        }
    }
}

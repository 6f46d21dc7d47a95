package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;

import com.pritatix.sdk.callback.Callable;

/**
 * Builds the phone-plus-code dialogs with their title, button text, hint, agreement flag and
 * countdown. The holder class creates the single instance on the first getInstance call.
 */
public class PhoneCodeDialogManager {

    private static class DialogManagerHolder{
        private static final  PhoneCodeDialogManager INSTANCE=new PhoneCodeDialogManager();
    }

    public static PhoneCodeDialogManager getInstance(){
        return DialogManagerHolder.INSTANCE;
    }

    /**
     * 显示游客注册并认证弹框
     *
     * @param activity
     * @param callable
     * @return
     */
    public PhoneAndCodeDialog createGuestBindDialog(Activity activity, Callable callable) {
        // The title matches guestBind, so sending can require image verification. The agreement
        // must be ticked, and the countdown is 30 s.
        // This only constructs the dialog; the caller shows it.
        return new PhoneAndCodeDialog(activity, PhoneAndCodeDialog.guestBind, "确定", "", true,30000, callable);
    }

    /**
     * 显示实名认证弹框
     *
     * @param activity
     * @param callable
     * @return
     */
    public PhoneAndCodeDialog createBindIdCardDialog(Activity activity, Callable callable) {
        // The title matches bindIdcard, so the verify check reads the idcard cache file.
        return new PhoneAndCodeDialog(activity, PhoneAndCodeDialog.bindIdcard, "确定", "", false,30000, callable);
    }


    /**
     * 监护人（家长）未成年认证
     *
     * @param activity
     * @param callable
     * @return
     */
    public PhoneAndCodeDialog createParentInfoDialog(Activity activity, Callable callable) {
        return new PhoneAndCodeDialog(activity, PhoneAndCodeDialog.parentInfo, "确定", "请输入监护人（家长）电话", false,30000, callable);
    }

    /**
     * 显示修改密码，找回密码弹框
     *
     * @param activity
     * @param callable
     * @return
     */
    public PhoneAndCodeDialog createPasswordDialog(Activity activity, String title, Callable callable) {
        // The title is passed through as given. Only guestBind or bindIdcard enable image
        // verification, and neither is expected here. The countdown is 120 s.
        return new PhoneAndCodeDialog(activity, title, "下一步", "请输入账号绑定的手机号", false,120000, callable);
    }

    /**
     * 显示绑定手机弹窗
     *
     * @param activity
     * @param callable
     * @return
     */
    public PhoneAndCodeDialog createBindPhoneDialog(Activity activity, Callable callable) {
        return new PhoneAndCodeDialog(activity, PhoneAndCodeDialog.bindPhone, "确定", "请输入账号绑定的手机号", false,120000, callable);
    }
}

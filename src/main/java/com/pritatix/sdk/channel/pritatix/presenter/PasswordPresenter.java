/*
 * Handles three password screens on the shared dialog stack: setting a password, recovering a
 * forgotten one, and changing one by SMS code. Recovery first checks that the entered account
 * exists, then pushes the phone-code dialog as type 1; changing pushes the same dialog as type 2.
 * Either path then pushes a new-password dialog that resets the password with the phone and code.
 * mUserName is shared by all requests: it starts from the user bean and is replaced by the account
 * typed in recovery. Each step also sends a view or result report through ShushuLogHelper.
 */
package com.pritatix.sdk.channel.pritatix.presenter;

import android.app.Activity;

import com.custom.toast.ToastUtils;
import com.google.gson.Gson;
import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.business.shushu.ShushuLogHelper;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.dialog.AccountDialog;
import com.pritatix.sdk.channel.pritatix.dialog.CommonScaleDialog;
import com.pritatix.sdk.channel.pritatix.dialog.PhoneAndCodeDialog;
import com.pritatix.sdk.channel.pritatix.dialog.PhoneCodeDialogManager;
import com.pritatix.sdk.channel.pritatix.dialog.SetPwdDialog;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.PreCheck;

import java.util.HashMap;
import java.util.Map;

/**
 * 账号密码相关逻辑
 */
public class PasswordPresenter extends BasePresenter {
    private PhoneAndCodeDialog mPhoneAndCodeDialog;
    /**
     * Username used by every request here; it is null when the presenter is built without a user
     * bean, until recovery supplies one.
     */
    private String mUserName;

    public PasswordPresenter(Activity activity, UserBean userBean) {
        super(activity, userBean);
        if (userBean != null) {
            mUserName = userBean.getUsername();
        }
    }

    /**
     * Entry of the recovery flow: the typed account becomes mUserName before the existence check,
     * so it stays set whatever the check returns.
     */
    private CommonScaleDialog getAccountDialog() {
        return new AccountDialog(mActivity, new Callable<String>() {
            @Override
            public void call(String account) {
                mUserName = account;
                CommonHttpService.checkUserExists(mActivity, mUserName, new Callable<BaseBean>() {
                    @Override
                    public void call(BaseBean bean) {
                        if ("0".equals(bean.getStatus())) {
                            Gson gson = new Gson();
                            // The data is parsed as a generic map, so the JSON boolean under
                            // isExists arrives as a Boolean; status 0 with isExists true moves on
                            // to the type 1 code dialog.
                            Map<String, Boolean> map = gson.fromJson(bean.getData(), Map.class);
                            boolean exists = map.get("isExists");
                            if (exists) {
                                DialogStack.getInstance().push(getPhoneAndCodeDialog(1), mActivity);
                                ShushuLogHelper.getInstance().viewReport(mActivity, "找回登录密码-获取短信验证码", "");
                            } else {
                                ToastUtils.show("账号不存在");
                                ShushuLogHelper.getInstance().passwordReport(mActivity, "修改密码失败", "账号不存在");
                            }
                        } else {
                            ToastUtils.show(bean.getMessage());
                            ShushuLogHelper.getInstance().passwordReport(mActivity, "修改密码失败", bean.getMessage());
                        }
                    }
                });
            }
        });
    }

    /**
     * 获取手机验证码Dialog 找回密码/修改密码
     */
    private CommonScaleDialog getPhoneAndCodeDialog(final int type) {
        // Type 2 uses the modify-password title and type 1 the find-password title; the type is
        // also passed on to decide what happens after a successful reset.
        String title = type == 2 ? PhoneAndCodeDialog.modifyPwd : PhoneAndCodeDialog.findPwd;
        // The dialog is stored so the send reply can start its countdown on it; each call replaces
        // the earlier one.
        mPhoneAndCodeDialog = PhoneCodeDialogManager.getInstance().createPasswordDialog(mActivity, title,
                new Callable<Map<String, String>>() {
                    @Override
                    public void call(Map map) {
                        String action = String.valueOf(map.get("action"));
                        // A "send" action requests a code; any other action treats the map as a
                        // finished phone and code entry.
                        if ("send".equals(action)) {
                            String phone = String.valueOf(map.get("phoneNum"));
                            String area = String.valueOf(map.get("area"));
                            String typeAction = "PWD_BACK";
                            boolean isOverSea = false;
                            // Outside area 86 the phone gets the "(area)" prefix and the overseas
                            // type, e.g. area "852" and "5551234" send "(852)5551234" as
                            // PWD_BACK_OVERSEA; the username goes along unchanged.
                            if (!PreCheck.isAnyBlankOrNull(area) && !"86".equals(area)) {
                                phone = "(" + area + ")" + phone;
                                typeAction = "PWD_BACK_OVERSEA";
                                isOverSea = true;
                            }
                            Map<String, Object> params = new HashMap<>();
                            params.put("phone", phone);
                            params.put("username", mUserName);
                            params.put("type", typeAction);
                            CommonHttpService.sendPhoneCode(mActivity, params, isOverSea, new Callable<BaseBean>() {
                                @Override
                                public void call(BaseBean bean) {
                                    try {
                                        if ("0".equals(bean.getStatus())) {
                                            ToastUtils.show("验证码已发送");
                                            mPhoneAndCodeDialog.setCodeBtnCountDown(mActivity);
                                        } else {
                                            ToastUtils.show(bean.getMessage());
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ToastUtils.show("发送验证码出现异常");
                                    }
                                }
                            });
                        } else {
                            String phone = String.valueOf(map.get("phone"));
                            final String code = String.valueOf(map.get("code"));
                            String area = String.valueOf(map.get("area"));
                            // The phone is prefixed the same way as when the code was sent; the
                            // code is not checked here but is sent with the new password from the
                            // next dialog.
                            if (!PreCheck.isAnyBlankOrNull(area) && !"86".equals(area)) {
                                area = "(" + area + ")";
                                phone = area + phone;
                            }
                            DialogStack.getInstance().push(getModifyPwdDialog(phone, code, type), mActivity);
                            ShushuLogHelper.getInstance().viewReport(mActivity, "找回登录密码-设置新密码", "");
                        }
                    }
                });
        return mPhoneAndCodeDialog;
    }

    /**
     * Setting a password uses the code and token from the user bean rather than an SMS code.
     */
    private CommonScaleDialog getSetPwdDialog(final boolean needLogout) {
        return new SetPwdDialog(mActivity, false, new Callable<String>() {
            @Override
            public void call(final String pwd) {
                CommonHttpService.setPwd(mActivity, mUserName, pwd, mUserBean.getCode(), mUserBean.getToken(), new Callable<BaseBean>() {
                    @Override
                    public void call(BaseBean bean) {
                        if ("0".equals(bean.getStatus())) {
                            // When requested, the SDK logs out first. The bean then keeps the new
                            // password, a login with it is started, and the whole dialog stack is
                            // closed.
                            if (needLogout) {
                                PritatixSDK.getInstance().logout(null);
                            }
                            mUserBean.setUserpwd(pwd);
                            PritatixUserManager.getInstance().autoLoginByPwd(mActivity, mUserName, pwd);
                            DialogStack.getInstance().clear();
                            ShushuLogHelper.getInstance().passwordReport(mActivity, "设置密码成功", "");
                        } else {
                            ToastUtils.show(bean.getMessage());
                            ShushuLogHelper.getInstance().passwordReport(mActivity, "设置密码失败", bean.getMessage());
                        }
                    }
                });
            }
        });
    }

    /**
     * 创建修改密码的dialog
     */
    private CommonScaleDialog getModifyPwdDialog(final String phone, final String code, final int type) {
        return new SetPwdDialog(mActivity, false, new Callable<String>() {
            @Override
            public void call(String pwd) {
                CommonHttpService.resetPwdByPhone(mActivity, mUserName, pwd, phone, code, new Callable<BaseBean>() {
                    @Override
                    public void call(BaseBean bean) {
                        if ("0".equals(bean.getStatus())) {
                            // Recovery (type 1) clears the saved password and pops exactly three
                            // dialogs: the account, phone-code and new-password dialogs that
                            // showFindPwd pushed, leaving whatever was under them.
                            if (type == 1) {
                                PritatixUserManager.getInstance().deletePwdByUsername(mActivity, mUserName);
                                DialogStack.getInstance().pop(mActivity);
                                DialogStack.getInstance().pop(mActivity);
                                DialogStack.getInstance().pop(mActivity);
                                ToastUtils.show("新密码设置成功，请重新登录");
                            } else {
                                // Changing (type 2) also clears the saved password, but logs out
                                // and empties the whole stack, so the user must log in again.
                                ToastUtils.show("修改密码成功，请重新登录");
                                PritatixUserManager.getInstance().deletePwdByUsername(mActivity, mUserName);
                                PritatixSDK.getInstance().logout(null);
                                DialogStack.getInstance().clear();
                            }
                            ShushuLogHelper.getInstance().passwordReport(mActivity, "修改密码成功", "");
                        } else {
                            ToastUtils.show(bean.getMessage());
                            ShushuLogHelper.getInstance().passwordReport(mActivity, "修改密码失败", bean.getMessage());
                        }
                    }
                });
            }
        });
    }

    /**
     * Does nothing; a screen is opened through showSetPwd, showFindPwd or showModifyPwd instead.
     */
    @Override
    public void show() {

    }

    /**
     * 显示设置密码dialog，
     *
     * @param needLogout true 设置成功后先进行登出操作
     */
    public void showSetPwd(boolean needLogout) {
        // The view report is sent as soon as the dialog is pushed, before any password is entered.
        DialogStack.getInstance().push(getSetPwdDialog(needLogout), mActivity);
        ShushuLogHelper.getInstance().viewReport(mActivity, "设置新密码", "");
    }

    /**
     * 显示找回密码界面
     */
    public void showFindPwd() {
        DialogStack.getInstance().push(getAccountDialog(), mActivity);
        ShushuLogHelper.getInstance().viewReport(mActivity, "找回登录密码", "");
    }

    /**
     * 显示修改密码界面
     */
    public void showModifyPwd() {
        // Starts the change flow directly at the code dialog, using the username taken from the
        // user bean.
        DialogStack.getInstance().push(getPhoneAndCodeDialog(2), mActivity);
        ShushuLogHelper.getInstance().viewReport(mActivity, "修改登录密码-获取短信验证码", "");
    }

}

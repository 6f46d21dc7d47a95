/*
 * Drives phone binding through one phone-and-code dialog created in the constructor, which show()
 * pushes onto the DialogStack. The dialog callback has two routes. An action of "submit" binds the
 * phone with the entered code, marks the user bound and clears the stack. Any other action
 * requests an SMS code, whose success starts the dialog's resend countdown.
 */
package com.pritatix.sdk.channel.pritatix.presenter;

import android.app.Activity;

import com.custom.toast.ToastUtils;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.business.shushu.ShushuLogHelper;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.dialog.PhoneAndCodeDialog;
import com.pritatix.sdk.channel.pritatix.dialog.PhoneCodeDialogManager;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.PreCheck;

import java.util.HashMap;
import java.util.Map;

public class BindPhonePresenter extends BasePresenter {
    private PhoneAndCodeDialog mPhoneAndCodeDialog;

    public BindPhonePresenter(Activity activity, UserBean userBean) {
        super(activity, userBean);
        // The callback refers to mPhoneAndCodeDialog, which this same assignment sets before the
        // user can press anything.
        mPhoneAndCodeDialog = PhoneCodeDialogManager.getInstance().createBindPhoneDialog(mActivity, new Callable<Map<String, String>>() {
            @Override
            public void call(Map<String, String> map) {
                boolean isSubmit = "submit".equals(map.get("action"));
                if (isSubmit) {
                    String phoneNum = map.get("phone");
                    String verifyCode = map.get("code");
                    String areaNumber = map.get("area");
                    String phone = phoneNum;
                    // An empty or "86" area leaves the number bare; otherwise it becomes
                    // "(area)number", e.g. "(852)91234567".
                    if (!PreCheck.isAnyBlankOrNull(areaNumber) && !"86".equals(areaNumber)) {
                        phone = "(" + areaNumber + ")" + phoneNum;
                    }
                    CommonHttpService.bindPhone(mActivity, mUserBean.getUsername(), phone, verifyCode, new Callable<BaseBean>() {
                        @Override
                        public void call(BaseBean bean) {
                            if ("0".equals(bean.getStatus())) {
                                // Only the local user bean is updated; closing every dialog
                                // follows.
                                mUserBean.setBind("1");
                                ToastUtils.show("绑定成功");
                                DialogStack.getInstance().clear();

                            } else {
                                ToastUtils.show(bean.getMessage());
                            }
                        }
                    });

                } else {
                    // Code requests read "phoneNum", while submits read "phone".
                    String phone = map.get("phoneNum");
                    boolean useCode = false;
                    String codeType = "BIND";
                    String areaNumber = map.get("area");
                    // A non-86 area switches to type "BIND_PHONE_OVERSEA" and turns useCode on;
                    // domestic numbers use "BIND" with useCode false.
                    if (!PreCheck.isAnyBlankOrNull(areaNumber) && !"86".equals(areaNumber)) {
                        useCode = true;
                        phone = "(" + areaNumber + ")" + phone;
                        codeType = "BIND_PHONE_OVERSEA";
                    }
                    Map<String, String> params = new HashMap<>();
                    params.put("phone", phone);
                    params.put("type", codeType);
                    CommonHttpService.sendPhoneCode(mActivity, params, useCode, new Callable<BaseBean>() {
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
                }


            }
        });
    }

    /**
     * Each call pushes the same dialog instance built in the constructor.
     */
    public void show() {
        DialogStack.getInstance().push(mPhoneAndCodeDialog, mActivity);
        ShushuLogHelper.getInstance().viewReport(mActivity, "绑定手机", "");
    }
}

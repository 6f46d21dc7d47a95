/*
 * Runs a phone-number login by SMS code. The constructor builds one PhoneCodeDialog, and its
 * callback either asks for a new code or submits the typed one. show() pushes that dialog onto the
 * shared DialogStack. A send request goes through sendLoginPhoneCode, which picks a request type
 * from the phone text. By the returned status it then starts the resend countdown, opens a
 * VerifySmsDialog, or shows an alert that leads to LoginDialog. A submit passes the server reply
 * to PritatixUserManager and clears the typed code unless the status is "0" or "9".
 */
package com.pritatix.sdk.channel.pritatix.presenter;

import android.app.Activity;
import android.content.DialogInterface;

import com.custom.toast.ToastUtils;
import com.google.gson.Gson;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.business.shushu.ShushuLogHelper;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.bean.LoginType;
import com.pritatix.sdk.channel.pritatix.bean.MtCodeBean;
import com.pritatix.sdk.channel.pritatix.dialog.LoginDialog;
import com.pritatix.sdk.channel.pritatix.dialog.PhoneCodeDialog;
import com.pritatix.sdk.channel.pritatix.dialog.VerifySmsDialog;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.constant.ResId;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.CustomAlertDialog;

import java.util.HashMap;
import java.util.Map;

public class PhoneCodeLoginPresenter extends BasePresenter {

    /**
     * Built once in the constructor and used by both callbacks, so the countdown and clearCode act
     * on the dialog the user actually sees.
     */
    private PhoneCodeDialog mDialog;
    /**
     * Holds the last submitted code as text.
     */
    private String mCode;

    public PhoneCodeLoginPresenter(Activity activity, String phone, long time) {
        super(activity);
        mDialog = new PhoneCodeDialog(mActivity, phone, time, new Callable<Map<String, String>>() {
            @Override
            public void call(Map<String, String> result) {
                // Only an "action" value of "send" asks for a new code; any other value, including
                // a missing key, is treated as a submit.
                if ("send".equals(result.get("action"))) {
                    sendLoginPhoneCode(phone, time);
                } else {
                    mCode = String.valueOf(result.get("code"));
                    CommonHttpService.phoneCodeLogin(mActivity, phone, mCode, "mt", new Callable<BaseBean>() {
                        @Override
                        public void call(BaseBean bean) {
                            // The reply goes to the user manager first, even when it is null, so
                            // its handling runs before the dialog is touched.
                            PritatixUserManager.getInstance().handleLoginResult(mActivity, bean,
                                    null, LoginType.MT_CODE_LOGIN.getType());

                            try {
                                // && binds tighter than ||, so this reads as "no reply, or status
                                // is neither 0 nor 9". For example, status "1" clears the code
                                // field, while "0" or "9" leaves it as typed.
                                if (bean == null || !bean.getStatus().equals("0")
                                        && !bean.getStatus().equals("9")) {
                                    mDialog.clearCode();
                                }
                            } catch (Exception e) {
                                // If getStatus returns null, equals throws here. The exception is
                                // only logged, so the code is left in the field.
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 发送短信验证码
     */
    private void sendLoginPhoneCode(String phone, long time) {
        String type;
        boolean isOversea;
        // A "(" anywhere in the number selects the overseas request. A number containing "(" sends
        // LOGIN_OVERSEA with isOversea true; a number without one sends LOGIN_MT with isOversea
        // false.
        if (phone.contains("(")) {
            type = "LOGIN_OVERSEA";
            isOversea = true;
        } else {
            type = "LOGIN_MT";
            isOversea = false;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("type", type);

        CommonHttpService.sendPhoneMtCode(mActivity, params, isOversea, new Callable<BaseBean>() {
            @Override
            public void call(BaseBean result) {
                try {
                    if (null == result) {
                        ToastUtils.show(ResUtil.getString(mActivity, ResId.string.lt_data_format_msg));
                        return;
                    }
                    // A non-numeric status makes parseInt throw. The catch at the end then shows
                    // the same data-format toast as a null reply.
                    int status = Integer.parseInt(result.getStatus());
                    if (0 == status) {
                        // The countdown starts only on status 0, so after a failed send the button
                        // stays usable.
                        mDialog.setCodeBtnCountDown(mActivity, time);
                        ToastUtils.show("\u53d1\u9001\u6210\u529f");
                    } else if (70023 == status) {
                        // For 70023, the reply data is parsed as an MtCodeBean and passed with the
                        // phone to a VerifySmsDialog. If the parse yields null, the data-format
                        // toast is shown instead.
                        MtCodeBean mtCodeBean = new Gson().fromJson(result.getData(), MtCodeBean.class);
                        if (null == mtCodeBean) {
                            ToastUtils.show(ResUtil.getString(mActivity, ResId.string.lt_data_format_msg));
                            return;
                        }
                        VerifySmsDialog verifySmsDialog = new VerifySmsDialog(mActivity, mtCodeBean, phone);
                        DialogStack.getInstance().push(verifySmsDialog, mActivity);
                        //上报：短信上行登录页浏览
                        ShushuLogHelper.getInstance().viewReport(mActivity, "\u77ed\u4fe1\u4e0a\u884c\u767b\u5f55", "");
                    } else if (10004 == status) {
                        // For 10004, an alert shows the server's message. Its only button
                        // dismisses the alert and pushes a LoginDialog preset with the same phone.
                        CustomAlertDialog builder = new CustomAlertDialog(mActivity);
                        builder.setTitle("\u6e29\u99a8\u63d0\u793a");
                        // Because the alert cannot be cancelled, the user leaves it only through
                        // the button, which opens LoginDialog.
                        builder.setCancelable(false);
                        builder.setMessage(result.getMessage());
                        builder.setNegativeButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                builder.dismiss();
                                DialogStack.getInstance().push(new LoginDialog(mActivity, phone), mActivity);
                            }
                        });
                        builder.create().show();
                    } else {
                        // Any other status just shows the server's message, and the dialog stays
                        // as it is.
                        ToastUtils.show(result.getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show(ResUtil.getString(mActivity, ResId.string.lt_data_format_msg));
                }
            }
        });
    }


    @Override
    public void show() {
        // The constructor shows nothing; the dialog appears only when this pushes it.
        DialogStack.getInstance().push(mDialog, mActivity);
    }
}

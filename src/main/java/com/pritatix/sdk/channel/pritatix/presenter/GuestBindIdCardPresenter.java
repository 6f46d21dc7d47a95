/*
 * Runs a guest upgrade that registers a phone account with real-name and ID-card details. show()
 * pushes the name/ID dialog. Its submit pushes a phone-and-code dialog that keeps the name and ID
 * number in its callback, while its other action hands over to GuestBindAccountPresenter to bind
 * an existing account. In the phone dialog, submit sends the phone, guest session id, code, ID
 * number and name to the server and passes the reply to the user manager as a quick-upgrade login.
 * Any other action in that dialog sends an SMS code through setRegisterPhoneCode, whose reply
 * starts the countdown on the stored phone dialog.
 */
package com.pritatix.sdk.channel.pritatix.presenter;

import android.app.Activity;
import android.view.View;

import com.custom.toast.ToastUtils;
import com.google.gson.Gson;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.bean.LoginType;
import com.pritatix.sdk.channel.pritatix.bean.MtCodeBean;
import com.pritatix.sdk.channel.pritatix.dialog.CommonScaleDialog;
import com.pritatix.sdk.channel.pritatix.dialog.NameIdCardDialog;
import com.pritatix.sdk.channel.pritatix.dialog.PhoneAndCodeDialog;
import com.pritatix.sdk.channel.pritatix.dialog.PhoneCodeDialogManager;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.channel.pritatix.view.CommonDialogFactory;
import com.pritatix.sdk.constant.ResId;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.DateUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.util.SharedPreferencesUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * @describe：游客绑定流程(绑定身份证信息)
 */
public class GuestBindIdCardPresenter extends BasePresenter {
    /**
     * Only forwarded to GuestBindAccountPresenter when the user switches to binding an existing
     * account; it stays false unless the three-argument constructor is used.
     */
    private boolean mNeedLogout = false;
    private PhoneAndCodeDialog mPhoneAndCodeDialog;
    /**
     * Back listener for the first dialog; setBackListener must be called before show(), because
     * show() reads it when building the dialog.
     */
    private View.OnClickListener mListener;

    public GuestBindIdCardPresenter(Activity activity, UserBean bean) {
        super(activity, bean);
    }

    public GuestBindIdCardPresenter(Activity activity, UserBean bean, boolean needLogout) {
        super(activity, bean);
        mNeedLogout = needLogout;
    }

    /**
     * 获取绑定身份证信息dialog
     */
    private CommonScaleDialog getNameIdCardDialog(View.OnClickListener listener) {
        NameIdCardDialog dialog = new NameIdCardDialog(mActivity,
                "注册并认证", "下一步", "使用已有雷霆账号绑定", false,
                "", new Callable<Map<String, String>>() {
            @Override
            public void call(Map<String, String> map) {
                String action = map.get("action");
                // Submit carries the entered name and ID number forward; both are captured by the
                // next dialog's callback rather than stored on the presenter.
                if ("submit".equals(action)) {
                    String realName = map.get("realName");
                    String idCard = map.get("idCard");
                    DialogStack.getInstance().push(getPhoneAndCodeDialog(realName, idCard), mActivity);
                } else {
                    GuestBindAccountPresenter presenter = new GuestBindAccountPresenter(mActivity, mUserBean, mNeedLogout);
                    presenter.show();
                }
            }
        });
        // The dialog gets back type 1 and the listener supplied through setBackListener, which is
        // null if none was set.
        dialog.setBackType(1);
        dialog.setBackListener(listener);
        return dialog;
    }


    /**
     * 获取绑定手机账号Dialog
     */
    private CommonScaleDialog getPhoneAndCodeDialog(final String realName, final String idCard) {
        // Each call replaces the stored dialog, so the SMS countdown in setRegisterPhoneCode
        // targets the most recently created phone dialog.
        mPhoneAndCodeDialog = PhoneCodeDialogManager.getInstance().createGuestBindDialog(mActivity, new Callable<Map<String, String>>() {
            @Override
            public void call(Map<String, String> map) {
                String action = map.get("action");
                if ("submit".equals(action)) {
                    String phone = map.get("phone");
                    String code = map.get("code");
                    String area = map.get("area");
                    // Area prefixing matches the SMS request, e.g. area "852" and phone "5551234"
                    // bind "(852)5551234".
                    if (!PreCheck.isAnyBlankOrNull(area) && !"86".equals(area)) {
                        phone = "(" + area + ")" + phone;
                    }
                    CommonHttpService.guestBindIdcard(mActivity, phone, mUserBean.getSid(), code, idCard, realName, new Callable<BaseBean>() {
                        @Override
                        public void call(BaseBean bean) {
                            PritatixUserManager.getInstance().handleLoginResult(mActivity, bean, null,
                                    LoginType.GUEST_QUICK_UPGRADE.getType());
                        }
                    });
                } else {
                    setRegisterPhoneCode(map);
                }
            }
        });
        return mPhoneAndCodeDialog;
    }

    /**
     * 发送短信验证码（需判断是否需要图形验证码进行验证）
     */
    private void setRegisterPhoneCode(final Map map) {
        // Builds the send-code request from the dialog's map: phone, area and needVerify choose
        // the endpoint path, the SMS type and an optional captcha query string. The reply then
        // drives the toast, the countdown and the SMS limit record.
        try {
            String phone = String.valueOf(map.get("phoneNum"));
            String area = String.valueOf(map.get("area"));
            String needVerify = String.valueOf(map.get("needVerify"));
            String path = "/aes/message/send_phone_code";
            String type = "REGISTER_DYNAMIC";
            // A non-blank area other than 86 switches to the overseas endpoint and REG_OVERSEA,
            // and the phone, sent as both username and phone, gets the "(area)" prefix.
            if (!PreCheck.isAnyBlankOrNull(area) && !"86".equals(area)) {
                phone = "(" + area + ")" + phone;
                path = "/aes/message/send_oversea_code";
                type = "REG_OVERSEA";
            }
            Map<String, Object> params = new HashMap<>();
            params.put("username", phone);
            params.put("phone", phone);
            params.put("type", type);
            String verifyStr = "";
            // Only needVerify "1" appends captcha fields; for a mode other than 2 the result is,
            // for example, "/aes/message/send_phone_code?captchaCode=...&captchaId=...".
            if ("1".equals(needVerify)) {
                // The mode value must be a boxed Double; any other type throws here and ends in
                // the outer catch with the send-error toast.
                if ((double) map.get("_ltcaptcha_mode") == 2) {
                    verifyStr = "_ltcaptcha_sys=" + map.get("_ltcaptcha_sys") +
                            "&_ltcaptcha_captchaId=" + map.get("_ltcaptcha_captchaId") +
                            "&_ltcaptcha_captchaCode=" + map.get("_ltcaptcha_captchaCode") +
                            "&_ltcaptcha_token=" + map.get("_ltcaptcha_token") +
                            "&_ltcaptcha_sessionId=" + map.get("_ltcaptcha_sessionId") +
                            "&_ltcaptcha_sig=" + map.get("_ltcaptcha_sig") +
                            "&_ltcaptcha_scene=" + map.get("_ltcaptcha_scene");
                } else {
                    verifyStr = "captchaCode=" + map.get("_ltcaptcha_captchaCode") +
                            "&captchaId=" + map.get("_ltcaptcha_captchaId");
                }
                path = path + "?" + verifyStr;
            }
            final String finalPhone = phone;

            CommonHttpService.startRequestTask(mActivity, params, true, new Callable<BaseBean>() {
                @Override
                public void call(BaseBean bean) {
                    try {
                        if (bean == null) {
                            ToastUtils.show(ResUtil.getString(mActivity, ResId.string.lt_data_format_msg));
                            return;
                        }
                        // A status that is not an integer throws and falls to the catch below,
                        // which shows the data-format message.
                        int code = Integer.parseInt(bean.getStatus());
                        if (code == 0) {
                            ToastUtils.show("验证码已发送");
                            mPhoneAndCodeDialog.setCodeBtnCountDown(mActivity);
                        } else if (10001 == code) {
                            CommonDialogFactory.getInstance().createRegisteredDialog(mActivity, bean.getMessage()).show();
                        } else {
                            ToastUtils.show(bean.getMessage());
                        }

                        // 违规短信限制发送次数判断
                        Gson gson = new Gson();
                        // The limit check runs after the status toast for every reply status. A
                        // limit of "1" stores "1," plus the compact current date under the phone
                        // number, prefix included, in the guest SMS preferences file.
                        MtCodeBean mtCodeBean = gson.fromJson(bean.getData(), MtCodeBean.class);
                        if (mtCodeBean != null && "1".equals(mtCodeBean.getLimit())) {
                            String smsValue = "1," + DateUtil.getDateStrCompact(new Date());
                            SharedPreferencesUtil.put(mActivity, PhoneAndCodeDialog.PHONE_SMS_GUEST_FILE, finalPhone
                                    , smsValue);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.show(ResUtil.getString(mActivity, ResId.string.lt_data_format_msg));
                    }
                }
            }, SdkConfigManager.getInstance().getAccountUrl() + path);

        } catch (Exception e) {
            ToastUtils.show("验证码发送错误");
            e.printStackTrace();
        }
    }

    @Override
    public void show() {
        // A new name/ID dialog is built on every show(), using whatever back listener is set at
        // that moment.
        DialogStack.getInstance().push(getNameIdCardDialog(mListener), mActivity);
    }

    public void setBackListener(View.OnClickListener listener) {
        mListener = listener;
    }

}

/*
 * Shows a dialog that collects a phone number (with a country area code) and an SMS code, then
 * reports user actions to the caller as maps through the Callable. The constructor builds the
 * layout and the submit button, and initCodeView wires the phone field, the send-code button and
 * the optional agreement checkbox. Sending produces an "action"="send" map and submitting produces
 * an "action"="submit" map. For the real-name and guest-register titles, a same-day cached send
 * record routes sending through an image-verification dialog first. The caller calls
 * setCodeBtnCountDown to lock the send button for mTime milliseconds, and dismiss cancels that
 * timer.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.custom.toast.ToastUtils;
import com.pritatix.sdk.business.shushu.ShushuLogHelper;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.bean.CountryBean;
import com.pritatix.sdk.channel.pritatix.view.CommonViewUtil;
import com.pritatix.sdk.util.DateUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.util.SharedPreferencesUtil;
import com.pritatix.sdk.view.ClickProxy;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 此类用于：
 * 游客登录，手机绑定，短信验证码发送
 */
public class PhoneAndCodeDialog extends CommonScaleDialog {

    //游客登录，手机绑定
    public static final String guestBind = "注册并认证";
    //绑定手机
    public static final String bindPhone = "绑定手机";
    //实名认证
    public static final String bindIdcard = "实名认证";
    //修改密码
    public static final String modifyPwd = "修改登录密码";
    //找回密码
    public static final String findPwd = "找回密码";
    /**
     * Gets no special handling here: like bindPhone, modifyPwd and findPwd, it takes the plain
     * send path with no verification check.
     */
    public static final String parentInfo = "监护人（家长）认证";

    private EditText mPhoneNumEdit;
    private EditText mCodeEdit;
    private TextView mTvSendCode;
    private CountDownTimer mTimer;
    /**
     * Defaults to "86" and is replaced whenever the country picker reports a CountryBean. Both
     * validation and the outgoing maps read this value.
     */
    private String mCountryArea = "86";
    //判断是否需要图片验证所用的缓存文件名
    public static final String PHONE_SMS_GUEST_FILE = "phone_sms_guest_file";
    /**
     * Used as the SharedPreferences file when the title is bindIdcard; every other title that
     * reaches needVerify uses PHONE_SMS_GUEST_FILE.
     */
    public static final String PHONE_SMS_IDCARD_FILE = "phone_sms_idcard_file";
    /**
     * Reset to false each time the sub view is built and updated by the checkbox callback. It is
     * checked only when needAgreement is true.
     */
    private Boolean mAgreement = false;
    /**
     * Countdown length in milliseconds; the manager passes 30000 or 120000.
     */
    private long mTime;

    /**
     * @param activity
     * @param ltTitle
     * @param btnStr       提交按钮的文案
     * @param hint         手机号输入框的提示文案
     * @param needAgreement 是否需要协议勾选
     */
    public PhoneAndCodeDialog(Activity activity, String ltTitle, String btnStr, String hint, boolean needAgreement, long time, Callable callable) {
        super(activity);
        mTime = time;
        setSubContentView("lt_phone_and_code_dialog", true, 1);
        setLtTitle(ltTitle);
        // initCodeView assigns mPhoneNumEdit, mCodeEdit and mTvSendCode, so the submit handler
        // below relies on this listener having run first.
        setOnCreateSubViewListener(new IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View view, int type) {
                initCodeView(activity, view, type, ltTitle, hint, needAgreement, callable);
            }
        });
        setBackType(1);

        setSubmitText(btnStr, new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShushuLogHelper.getInstance().clickReport(activity, btnStr);
                String phoneNum = mPhoneNumEdit.getText().toString().trim();

                // For a blank or "86" area, the number must pass isPhoneNum. Any other area only
                // needs a non-blank number of at least 7 characters, so area "852" accepts
                // "1234567" but rejects "123456".
                if (PreCheck.isAnyBlankOrNull(mCountryArea) || "86".equals(mCountryArea)) {
                    if (!PreCheck.isPhoneNum(phoneNum)) {
                        ToastUtils.show("请输入正确的手机号码");
                        return;
                    }
                } else {
                    if (PreCheck.isAnyBlankOrNull(phoneNum)) {
                        ToastUtils.show("请输入您的手机号码");
                        return;
                    } else if (phoneNum.length() < 7) {
                        ToastUtils.show("请输入正确的手机号码");
                        return;
                    }
                }

                String code = mCodeEdit.getText().toString().trim();
                if (PreCheck.isAnyBlankOrNull(code)) {
                    ToastUtils.show("请输入短信验证码");
                    return;
                }
                // The agreement is enforced only for dialogs built with needAgreement, which the
                // manager sets only for the guest-bind dialog.
                if (needAgreement && !mAgreement) {
                    ToastUtils.show("请同意勾选：阅读并同意接受《用户协议》与《隐私政策》");
                    return;
                }
                // The submit map uses the key "phone", while the send maps use "phoneNum".
                Map map = new HashMap();
                map.put("action", "submit");//提交
                map.put("phone", phoneNum);
                map.put("code", code);
                map.put("area", mCountryArea);//国家区号
                callable.call(map);
            }
        }));
    }

    /**
     * @param ltTitle      标题
     * @param phoneHint    手机号输入框提示文案
     * @param needAgreement 是否需要协议勾选
     * @param callable     回调
     */
    private void initCodeView(Activity activity, View view, int type, String ltTitle, String phoneHint, boolean needAgreement, Callable<Map<String, String>> callable) {
        View areaPhoneView = view.findViewById(ResUtil.getId(activity, "item_area_phone_num"));
        // getAreaPhoneItem returns a map of views, and the phone EditText is taken from its
        // "phoneNumEdit" entry.
        mPhoneNumEdit = (EditText) CommonViewUtil.getAreaPhoneItem(activity, areaPhoneView, false, null, new Callable<CountryBean>() {
            @Override
            public void call(CountryBean countryBean) {
                mCountryArea = countryBean.getArea();
            }
        }).get("phoneNumEdit");
        if (!PreCheck.isAnyBlankOrNull(phoneHint)) {
            mPhoneNumEdit.setHint(phoneHint);
        }

        View codeView = view.findViewById(ResUtil.getId(activity, "item_code"));
        mCodeEdit = codeView.findViewById(ResUtil.getId(activity, "et_content"));
        CommonViewUtil.setEditTextInputSpace(mCodeEdit);
        mTvSendCode = view.findViewById(ResUtil.getId(activity, "tv_code"));

        mTvSendCode.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShushuLogHelper.getInstance().clickReport(activity, "获取验证码");
                String phoneNum = mPhoneNumEdit.getText().toString().trim();
                // Same area rule as submit, except that outside "86" only a blank number is
                // rejected; there is no 7-character minimum here.
                if (PreCheck.isAnyBlankOrNull(mCountryArea) || "86".equals(mCountryArea)) {
                    if (!PreCheck.isPhoneNum(phoneNum)) {
                        ToastUtils.show("请输入正确的手机号码");
                        return;
                    }
                } else {
                    if (PreCheck.isAnyBlankOrNull(phoneNum)) {
                        ToastUtils.show("请输入正确的手机号码");
                        return;
                    }
                }

                //只有实名认证页和注册并认证页才可能需要图片验证
                if (bindIdcard.equals(ltTitle) || guestBind.equals(ltTitle)) {
                    // The cache entry key is the bare number for area 86 or blank, and
                    // "(area)number" otherwise, for example "(852)12345678".
                    boolean needVerify = needVerify(activity, PreCheck.isAnyBlankOrNull(mCountryArea) || "86".equals(mCountryArea)
                            ? phoneNum : "(" + mCountryArea + ")" + phoneNum, ltTitle);
                    if (needVerify) {
                        ShushuLogHelper.getInstance().viewReport(activity, "阿里验证码", "");
                        AliVerifyDialog aliVerifyDialog = new AliVerifyDialog(activity);
                        // Sends only if the verify dialog hands back a non-null map. That map gets
                        // the send fields plus needVerify "1" and is forwarded, so any keys it
                        // already holds reach the caller too.
                        aliVerifyDialog.showAliVerify(new Callable<Map>() {
                            @Override
                            public void call(Map map) {
                                //需要图片验证
                                if (callable != null && map != null) {
                                    map.put("timestamp", String.valueOf(new Date().getTime()));
                                    map.put("action", "send");
                                    map.put("needVerify", "1");
                                    map.put("phoneNum", phoneNum);
                                    map.put("area", mCountryArea);
                                    callable.call(map);
                                }
                            }
                        });
                    } else {
                        //不需要图片验证
                        Map map = new HashMap();
                        // The timestamp is the epoch time in milliseconds, as a string.
                        map.put("timestamp", String.valueOf(new Date().getTime()));
                        map.put("phoneNum", phoneNum);
                        map.put("needVerify", "0");
                        map.put("area", mCountryArea);
                        map.put("action", "send");//发送
                        callable.call(map);
                    }
                } else {
                    // Titles outside the verification pair send without a timestamp or a
                    // needVerify flag.
                    Map map = new HashMap();
                    map.put("action", "send");//发送
                    map.put("phoneNum", phoneNum);
                    map.put("area", mCountryArea);
                    callable.call(map);
                }
            }
        }));

        if (needAgreement) {
            mAgreement = false;
            CommonViewUtil.setAgreement(activity, view, "PhoneAndCodeDialog", mAgreement, new Callable<Boolean>() {
                @Override
                public void call(Boolean agree) {
                    mAgreement = agree;
                }
            });
        }
    }

    /**
     * 需要图片验证返回true
     *
     * @param activity
     * @param phoneNum
     * @param ltTitle
     * @return
     */
    private boolean needVerify(Activity activity, String phoneNum, String ltTitle) {
        //缓存以手机号为key，值为"计数,日期"
        String key = bindIdcard.equals(ltTitle) ? PHONE_SMS_IDCARD_FILE : PHONE_SMS_GUEST_FILE;
        // The key selects the preferences file and phoneNum is the entry within it. A missing
        // entry yields "", which means no record and therefore no verification.
        String value = (String) SharedPreferencesUtil.get(activity, key, phoneNum, "");
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        // The value is expected as "count,date". For example, "3,D" returns true when D equals
        // today's DateUtil.getDateStrCompact string, while "0,D" or a record from another day
        // returns false.
        String[] strings = value.split(",");
        String count = strings[0];
        String date = strings[1];
        //计数为0时不需要图片验证
        if ("0".equals(count)) {
            return false;
        }
        //记录不是今天的，不需要图片验证
        if (!date.equals(DateUtil.getDateStrCompact(new Date()))) {
            return false;
        }
        return true;
    }

    //开始获取验证码按钮的倒计时
    public void setCodeBtnCountDown(Activity activity) {
        // Greys out and disables the send button until onFinish restores it. mTvSendCode exists
        // only after the sub view is created, so this must not run before that.
        mTvSendCode.setTextColor(activity.getResources().getColor(ResUtil.getResIdSupportDark(activity, "color", "lt_common_text_disable")));
        mTvSendCode.setEnabled(false);
        mTimer = getCountDownTimer(activity, mTvSendCode);
        mTimer.start();
    }

    private CountDownTimer getCountDownTimer(final Activity activity, final TextView tv) {
        // Ticks every 1000 ms for mTime ms. With mTime 30000 the label counts down in whole
        // seconds, and a tick with 29500 ms left shows "29s重新获取".
        return new CountDownTimer(mTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                String time = String.valueOf((int) (millisUntilFinished / 1000));
                tv.setText(time + "s重新获取");
            }

            @Override
            public void onFinish() {
                // Restores the enabled colour and re-enables the button so the user can request
                // another code.
                tv.setText("重新获取");
                tv.setTextColor(activity.getResources().getColor(ResUtil.getResIdSupportDark(activity, "color", "lt_common_text_enable")));
                tv.setEnabled(true);
            }
        };
    }

    private void stopTimer() {
        // mTimer stays null until setCodeBtnCountDown has run, so dismissing before any countdown
        // is harmless.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Cancelling stops further onTick and onFinish calls from updating the views of a
        // dismissed dialog.
        stopTimer();
    }
}

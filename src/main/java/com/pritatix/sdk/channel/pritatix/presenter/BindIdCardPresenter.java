/*
 * Runs the real-name (ID card) verification flow as a chain of dialogs on the shared DialogStack.
 * show() picks the route from the stored "cloudLogin" flag and mNeedReBindCard. It may first ask
 * the server for the phone-bind status, whose result sets the name/ID dialog's title and button
 * label. A "确定" label sends name and ID straight to bindIdCardNew. Any other label opens a
 * phone-and-SMS-code dialog that ends in bindIdCard. Every success branch optionally logs out,
 * calls realNameLogin, clears the dialog stack and reports; server status "10026" first detours
 * through face authentication.
 */
package com.pritatix.sdk.channel.pritatix.presenter;

import android.app.Activity;
import android.view.View;

import com.custom.toast.ToastUtils;
import com.google.gson.Gson;
import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.business.shushu.ShushuLogHelper;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.bean.MtCodeBean;
import com.pritatix.sdk.channel.pritatix.dialog.CommonScaleDialog;
import com.pritatix.sdk.channel.pritatix.dialog.NameIdCardDialog;
import com.pritatix.sdk.channel.pritatix.dialog.PhoneAndCodeDialog;
import com.pritatix.sdk.channel.pritatix.dialog.PhoneCodeDialogManager;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.constant.ResId;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.faceauth.FaceAuthHelper;
import com.pritatix.sdk.util.DateUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.util.SharedPreferencesUtil;
import com.pritatix.sdk.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BindIdCardPresenter extends BasePresenter {
    /**
     * Installed as the back listener on every name/ID dialog this presenter builds.
     */
    private View.OnClickListener mListener;
    /**
     * When true outside cloud mode, show() skips the bind-status lookup; it is also forwarded to
     * the server in bindIdCard.
     */
    private boolean mNeedReBindCard;
    /**
     * Stays false with the shorter constructor; when true, each success branch calls logout before
     * realNameLogin.
     */
    private boolean mNeedLogout = false;
    /**
     * Set by getPhoneAndCodeDialog and read later by the code-sent callback to start the resend
     * countdown, so it must be built before any code request.
     */
    private PhoneAndCodeDialog mPhoneAndCodeDialog;
    private String mTipText;

    public BindIdCardPresenter(Activity activity, UserBean userBean, boolean needReBindCard, String tipText, View.OnClickListener listener) {
        super(activity, userBean);
        mNeedReBindCard = needReBindCard;
        mListener = listener;
        this.mTipText = tipText;
    }

    public BindIdCardPresenter(Activity activity, UserBean userBean, boolean needReBindCard,
                               boolean needLogout, String tipText, View.OnClickListener listener) {
        super(activity, userBean);
        mNeedReBindCard = needReBindCard;
        mListener = listener;
        this.mTipText = tipText;
        this.mNeedLogout = needLogout;
    }

    @Override
    public void show() {
        // Read from shared preferences with a default of false; in cloud mode mNeedReBindCard is
        // ignored and the bind status is always fetched.
        Boolean cloudLogin = (Boolean) SharedPreferencesUtil.get(mActivity, "cloudLogin", false);
        if (cloudLogin) {
            CommonHttpService.getPhoneBindStatusByCloud(mActivity, mUserBean.getUsername(), new Callable<BaseBean>() {
                @Override
                public void call(BaseBean bean) {
                    opGetPhoneBindStatusResult(bean);
                }
            });
        } else {
            if (mNeedReBindCard) {
                // This early return also skips the monitor and report calls at the end of show().
                DialogStack.getInstance().push(getNameIdCardDialog("实名认证", "下一步"), mActivity);
                return;
            } else {
                CommonHttpService.getPhoneBindStatus(mActivity, mUserBean.getUsername(),
                        new Callable<BaseBean>() {
                            @Override
                            public void call(BaseBean bean) {
                                opGetPhoneBindStatusResult(bean);
                            }
                        });
            }
        }
        // Runs as soon as the request is started, before its callback has pushed any dialog.
        SdkConfigManager.getInstance().logmonitorVerified(mActivity,"4");
        ShushuLogHelper.getInstance().viewReport(mActivity, "实名认证", "");
    }

    /**
     * A status of "0" with isBind true yields a "确定" dialog titled with the bound account; every
     * other status or isBind false yields the "实名认证"/"下一步" dialog. Any exception is caught and
     * then no dialog is pushed.
     */
    private void opGetPhoneBindStatusResult(BaseBean bean) {
        try {
            String status = bean.getStatus();
            if ("0".equals(status)) {
                // Gson maps JSON booleans to Boolean, which the cast below unboxes; a parse or
                // cast failure lands in the catch.
                Map<String, Object> resultMap = new Gson().fromJson(bean.getData(), Map.class);
                boolean isBind = (boolean) resultMap.get("isBind");
                if (isBind) {
                    String phone = String.valueOf(resultMap.get("phone"));
                    if (PreCheck.isAnyBlankOrNull(phone)) {
                        ToastUtils.show("获取绑定手机失败");
                        return;
                    }
                    String title = "实名认证账号：" + StringUtil.getAccountName(phone);
                    // Handles numbers stored in the "(area)number" form built elsewhere in this
                    // class, e.g. "(852)91234567" gives the title "实名认证账号：\n+852  " followed by
                    // getAccountName("91234567").
                    if (phone.contains("(")) {
                        title = "实名认证账号：\n" + "+" +
                                phone.substring(phone.indexOf("(") + 1, phone.indexOf(")")) +
                                "  " + StringUtil.getAccountName(phone.substring(phone.indexOf(")") + 1));
                    }
                    // The "确定" label is what routes this dialog's submit to bindIdCardNew instead
                    // of the SMS step.
                    DialogStack.getInstance().push(getNameIdCardDialog(title, "确定"), mActivity);
                } else {
                    DialogStack.getInstance().push(getNameIdCardDialog("实名认证", "下一步"), mActivity);
                }
            } else {
                DialogStack.getInstance().push(getNameIdCardDialog("实名认证", "下一步"), mActivity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the name/ID dialog; its callback receives "realName" and "idCard" and branches on
     * submitText. With "确定" the pair is bound directly. Any other label pushes the phone/code
     * dialog for an SMS-verified bind.
     */
    private CommonScaleDialog getNameIdCardDialog(String title, String submitText) {
        CommonScaleDialog dialog = new NameIdCardDialog(mActivity, title, submitText, "", true, mTipText,
                new Callable<Map<String, String>>() {
                    @Override
                    public void call(Map<String, String> map) {
                        String realName = map.get("realName");
                        String idCard = map.get("idCard");
                        // The branch compares the visible label, so changing either literal
                        // changes which flow runs.
                        if ("确定".equals(submitText)) {
                            bindIdCardNew(realName, idCard);
                        } else {
                            DialogStack.getInstance().push(getPhoneAndCodeDialog(realName, idCard), mActivity);
                            ShushuLogHelper.getInstance().viewReport(mActivity, "实名认证-发送短信", "");
                        }

                    }
                });
        // Back type 1 together with mListener defines what the back action does on this dialog.
        dialog.setBackType(1);
        dialog.setBackListener(mListener);
        return dialog;
    }

    /**
     * Creates the phone/code dialog and stores it in mPhoneAndCodeDialog. An action of "submit"
     * binds with the entered phone and code; any other action requests an SMS code.
     */
    private CommonScaleDialog getPhoneAndCodeDialog(String realName, String idCard) {
        mPhoneAndCodeDialog = PhoneCodeDialogManager.getInstance().createBindIdCardDialog(mActivity, new Callable<Map<String, String>>() {
            @Override
            public void call(Map<String, String> map) {
                boolean isSubmit = "submit".equals(map.get("action"));
                if (isSubmit) {
                    String phoneNum = map.get("phone");
                    String verifyCode = map.get("code");
                    String areaNumber = map.get("area");
                    String phone = phoneNum;
                    // An empty or "86" area leaves the number bare; otherwise it is prefixed, e.g.
                    // area "852" and "91234567" give "(852)91234567".
                    if (!PreCheck.isAnyBlankOrNull(areaNumber) && !"86".equals(areaNumber)) {
                        phone = "(" + areaNumber + ")" + phoneNum;
                    }
                    bindIdCard(realName, idCard, phone, verifyCode);

                } else {
                    setBindIdCardPhoneCode(map);
                }
            }
        });
        return mPhoneAndCodeDialog;
    }

    /**
     * Sends the SMS code for the SMS-verified bind. It reads "phoneNum", "needVerify" and "area",
     * which differ from the submit keys "phone", "code" and "area".
     */
    private void setBindIdCardPhoneCode(Map map) {
        try {
            String phoneNum = String.valueOf(map.get("phoneNum"));
            String needVerify = String.valueOf(map.get("needVerify"));
            String areaNumber = String.valueOf(map.get("area"));
            String codeType = "BIND_ID_CARD_DYNAMIC";
            String path = "/aes/message/send_phone_code";
            // A non-86 area switches both the endpoint and the code type to the overseas variants
            // and prefixes the number.
            if (!PreCheck.isAnyBlankOrNull(areaNumber) && !"86".equals(areaNumber)) {
                phoneNum = "(" + areaNumber + ")" + phoneNum;
                path = "/aes/message/send_oversea_code";
                codeType = "BIND_ID_CARD_OVERSEA";
            }
            Map<String, String> params = new HashMap<>();
            params.put("phone", phoneNum);
            params.put("type", codeType);

            String url = path;
            String vfparams = "";
            // When needVerify is "1", captcha fields are appended as a query string. Mode 2 sends
            // the full _ltcaptcha_ set, and any other mode sends only captchaCode and captchaId,
            // e.g. "/aes/message/send_phone_code?captchaCode=…&captchaId=…".
            if ("1".equals(needVerify)) {
                // The mode value is read as a Double and compared numerically with 2.
                Double captchaMode = (Double) map.get("_ltcaptcha_mode");
                if (captchaMode == 2) {
                    vfparams = "_ltcaptcha_sys=" + map.get("_ltcaptcha_sys")
                            + "&_ltcaptcha_captchaId=" + map.get("_ltcaptcha_captchaId")
                            + "&_ltcaptcha_captchaCode=" + map.get("_ltcaptcha_captchaCode")
                            + "&_ltcaptcha_token=" + map.get("_ltcaptcha_token")
                            + "&_ltcaptcha_sessionId=" + map.get("_ltcaptcha_sessionId")
                            + "&_ltcaptcha_sig=" + map.get("_ltcaptcha_sig")
                            + "&_ltcaptcha_scene=" + map.get("_ltcaptcha_scene");
                } else {
                    vfparams = "captchaCode=" + map.get("_ltcaptcha_captchaCode")
                            + "&captchaId=" + map.get("_ltcaptcha_captchaId");
                }

                url = url + "?" + vfparams;
            }
            // An effectively final copy for the callback; it includes any area prefix and is the
            // key for the limit record below.
            String finalPhone = phoneNum;
            // The request goes to the account base URL plus the path and optional query.
            String basepath = SdkConfigManager.getInstance().getAccountUrl();
            CommonHttpService.startRequestTask(mActivity, params, true, new Callable<BaseBean>() {
                @Override
                public void call(BaseBean bean) {
                    if (bean == null) {
                        ToastUtils.show(ResUtil.getString(mActivity, ResId.string.lt_data_format_msg));
                        return;
                    }
                    int status = Integer.parseInt(bean.getStatus());
                    // Status 0 starts the countdown on the dialog created by
                    // getPhoneAndCodeDialog.
                    if (status == 0) {
                        ToastUtils.show("验证码已发送");
                        mPhoneAndCodeDialog.setCodeBtnCountDown(mActivity);
                    } else {
                        ToastUtils.show(bean.getMessage());
                    }
                    // The data is parsed whatever the status. A limit of "1" stores "1," plus the
                    // compact current date under the phone in the ID-card SMS preferences file.
                    Gson gson = new Gson();
                    MtCodeBean mtCodeBean = gson.fromJson(bean.getData(), MtCodeBean.class);
                    if (mtCodeBean != null && "1".equals(mtCodeBean.getLimit())) {
                        String time = "1," + DateUtil.getDateStrCompact(new Date());
                        SharedPreferencesUtil.put(mActivity, PhoneAndCodeDialog.PHONE_SMS_IDCARD_FILE, finalPhone,
                                time);
                    }
                }
            }, basepath + url);
        } catch (Exception e) {
            // Only failures while building the request reach here; the callback runs later,
            // outside this try.
            ToastUtils.show("验证码发送失败");
            e.printStackTrace();
        }

    }

    /**
     * SMS-verified bind: sends name, ID, the possibly prefixed phone, the code and
     * mNeedReBindCard. On "0" it also clears the re-auth tip, which the other success paths leave
     * untouched.
     */
    private void bindIdCard(String realName, String idCard, String phone, String verifyCode) {
        CommonHttpService.bindIdCard(mActivity, mUserBean.getUsername(), idCard,
                realName, phone, verifyCode, mNeedReBindCard, new Callable<BaseBean>() {
                    @Override
                    public void call(BaseBean bean) {
                        if ("0".equals(bean.getStatus())) {
                            mUserBean.setReAuthTip("");
                            if (mNeedLogout) {
                                PritatixSDK.getInstance().logout(null);
                            }
                            PritatixUserManager.getInstance().realNameLogin(mUserBean);
                            ToastUtils.show("绑定身份证成功");
                            // Clearing the stack closes the name/ID and phone/code dialogs
                            // together.
                            DialogStack.getInstance().clear();
                            SdkConfigManager.getInstance().logmonitorVerified(mActivity,"5");
                            ShushuLogHelper.getInstance().realNameReport(mActivity, "实名认证成功", "");
                        } else {
                            ToastUtils.show(bean.getMessage());
                            ShushuLogHelper.getInstance().realNameReport(mActivity, "实名认证失败", bean.getMessage());
                        }
                    }
                });
    }

    /**
     * Direct bind with no SMS step; the cloud flag is re-read here. The cloud variant sends no uid
     * and handles only success or failure. The other variant goes through opBindIdCardNewResult,
     * which also handles the face-auth status.
     */
    private void bindIdCardNew(String realName, String idCard) {
        Boolean cloudLogin = (Boolean) SharedPreferencesUtil.get(mActivity, "cloudLogin", false);
        if (cloudLogin) {
            CommonHttpService.bindIdCardNewByCloud(mActivity, mUserBean.getUsername(),
                    mUserBean.getSid(), idCard, realName,
                    mUserBean.getToken(), new Callable<BaseBean>() {
                        @Override
                        public void call(BaseBean bean) {
                            if ("0".equals(bean.getStatus())) {
                                if (mNeedLogout) {
                                    PritatixSDK.getInstance().logout(null);
                                }
                                PritatixUserManager.getInstance().realNameLogin(mUserBean);
                                ToastUtils.show("绑定身份证成功");
                                DialogStack.getInstance().clear();
                                SdkConfigManager.getInstance().logmonitorVerified(mActivity,"5");
                                ShushuLogHelper.getInstance().realNameReport(mActivity, "实名认证成功", "");
                            } else {
                                ToastUtils.show(bean.getMessage());
                                ShushuLogHelper.getInstance().realNameReport(mActivity, "实名认证失败", bean.getMessage());
                            }
                        }
                    });

        } else {
            CommonHttpService.bindIdCardNew(mActivity, mUserBean.getUsername(),
                    mUserBean.getSid(), idCard, realName,
                    mUserBean.getToken(), mUserBean.getUid(), new Callable<BaseBean>() {
                        @Override
                        public void call(BaseBean bean) {
                            opBindIdCardNewResult(mUserBean.getUid(), bean);
                        }
                    });
        }
    }

    /**
     * Treats "0" as success and "10026" as a face-auth requirement; any other status shows the
     * server message. Exceptions, including malformed face-auth data, give a fixed toast and a
     * failure report.
     */
    private void opBindIdCardNewResult(long uid, BaseBean bean) {
        try {
            String status = bean.getStatus();
            if ("0".equals(status)) {
                if (mNeedLogout) {
                    PritatixSDK.getInstance().logout(null);
                }
                PritatixUserManager.getInstance().realNameLogin(mUserBean);
                ToastUtils.show("绑定身份证成功");
                DialogStack.getInstance().clear();
                SdkConfigManager.getInstance().logmonitorVerified(mActivity,"5");
                ShushuLogHelper.getInstance().realNameReport(mActivity, "实名认证成功", "");
            } else if ("10026".equals(status)) {
                // For "10026" the data must be a JSON object with faceStrategy, faceTitle and
                // faceContent; a missing key throws into the outer catch.
                String data = bean.getData();
                JSONObject dataObj = new JSONObject(data);
                String faceStrategy = dataObj.getString("faceStrategy");
                String faceTitle = dataObj.getString("faceTitle");
                String faceContent = dataObj.getString("faceContent");
                // The face-auth callback receives an object whose string form is parsed as JSON
                // holding "status" and, on failure, "message".
                FaceAuthHelper.realNameFaceAuth(mActivity, uid, faceStrategy, faceTitle, faceContent, new Callable() {
                    @Override
                    public void call(Object o) {
                        // Failure to read the face-auth result gives its own toast and a "人脸认证异常"
                        // report, separate from the outer catch.
                        try {
                            JSONObject object = new JSONObject(String.valueOf(o));
                            String status = object.getString("status");
                            if ("0".equals(status)) {
                                if (mNeedLogout) {
                                    PritatixSDK.getInstance().logout(null);
                                }
                                PritatixUserManager.getInstance().realNameLogin(mUserBean);
                                ToastUtils.show("绑定身份证成功");
                                DialogStack.getInstance().clear();
                                SdkConfigManager.getInstance().logmonitorVerified(mActivity,"5");
                                ShushuLogHelper.getInstance().realNameReport(mActivity, "实名认证成功", "");
                            } else {
                                String message = object.getString("message");
                                ToastUtils.show(message);
                                ShushuLogHelper.getInstance().realNameReport(mActivity, "实名认证失败", message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtils.show("由于您未完成人脸认证，当前的操作失败，请重新尝试:-23");
                            ShushuLogHelper.getInstance().realNameReport(mActivity, "实名认证失败", "人脸认证异常");
                        }

                    }
                });
            } else {
                ToastUtils.show(bean.getMessage());
                ShushuLogHelper.getInstance().realNameReport(mActivity, "实名认证失败", bean.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show("实名认证失败：处理数据异常");
            ShushuLogHelper.getInstance().realNameReport(mActivity, "实名认证失败", "处理数据异常");
        }
    }

}

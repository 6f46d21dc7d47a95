/*
 * Form that binds a guest to an existing phone account. initView wires the phone field with its
 * area picker, the code field and the send button once the sub view is built. Send and submit both
 * log a click, check the number through checkedAccount, and hand the caller a map from accountMap;
 * submit also needs a non-blank code. mCountryArea starts at "86" and follows the picker, and both
 * maps read it at click time. The dialog does not start the resend timer itself;
 * setCodeBtnCountDown starts it.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.custom.toast.ToastUtils;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.business.shushu.ShushuLogHelper;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.bean.CountryBean;
import com.pritatix.sdk.channel.pritatix.view.CommonViewUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.ClickProxy;

import java.util.HashMap;
import java.util.Map;

/**
 * Binds a guest to an existing phone account: the account (a phone number with its area), a
 * "send" action for the SMS code and a "submit" action with the code. Both maps carry "account"
 * and "area"; submit adds "code".
 */
public class BindAccountDialog extends CommonScaleDialog {
    private EditText mAccountEdit;
    private EditText mCodeEdit;
    private TextView mSendBtn;
    /**
     * Starts at "86" and takes the area of each CountryBean the picker reports.
     */
    private String mCountryArea = "86";

    public BindAccountDialog(final Activity activity, final UserBean userBean, final Callable<Map<String, String>> callable) {
        super(activity);
        setSubContentView("lt_bind_account_dialog", true, 1);
        setLtTitle("绑定已有账号");
        setBackType(BACK_ARROW);
        setOnCreateSubViewListener(new IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View view, int type) {
                initView(activity, view, userBean, callable);
            }
        });
        setSubmitText("绑定", new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShushuLogHelper.getInstance().clickReport(activity, "绑定");
                String account = checkedAccount();
                // null means checkedAccount has already shown the toast.
                if (account == null) {
                    return;
                }
                String code = mCodeEdit.getText().toString().trim();
                // The code is checked only after the account has passed, and only for being
                // non-blank.
                if (PreCheck.isAnyBlankOrNull(code)) {
                    ToastUtils.show("请输入短信验证码");
                    return;
                }
                Map<String, String> map = accountMap("submit", account);
                map.put("code", code);
                callable.call(map);
            }
        }));
    }

    private void initView(final Activity activity, View view, UserBean userBean, final Callable<Map<String, String>> callable) {
        TextView tip = view.findViewById(ResUtil.getId(activity, "lt_tv_tip"));
        // A null userBean leaves the name after the label empty.
        tip.setText("当前游客账号：" + (userBean == null ? "" : userBean.getUsername()));
        View areaPhoneView = view.findViewById(ResUtil.getId(activity, "item_area_phone_num"));
        // getAreaPhoneItem returns named views; its "phoneNumEdit" entry becomes the account
        // field. Its area callback keeps mCountryArea in step with the picker.
        mAccountEdit = (EditText) CommonViewUtil.getAreaPhoneItem(activity, areaPhoneView, false, null, new Callable<CountryBean>() {
            @Override
            public void call(CountryBean countryBean) {
                mCountryArea = countryBean.getArea();
            }
        }).get("phoneNumEdit");
        mAccountEdit.setHint("请输入已有账号的手机号");
        View codeItem = view.findViewById(ResUtil.getId(activity, "item_code"));
        mCodeEdit = codeItem.findViewById(ResUtil.getId(activity, "et_content"));
        // Number-only input for the SMS code.
        mCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        mCodeEdit.setHint("请输入短信验证码");
        CommonViewUtil.setEditTextInputSpace(mCodeEdit);
        mSendBtn = view.findViewById(ResUtil.getId(activity, "tv_code"));
        mSendBtn.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShushuLogHelper.getInstance().clickReport(activity, "获取验证码");
                String account = checkedAccount();
                if (account != null) {
                    // Sending only calls back; the countdown starts only when the caller calls
                    // setCodeBtnCountDown.
                    callable.call(accountMap("send", account));
                }
            }
        }));
    }

    /**
     * The trimmed account, or null (after a toast) when it is not a valid number for the area.
     */
    private String checkedAccount() {
        String account = mAccountEdit.getText().toString().trim();
        // A blank area or "86" uses the China phone-number check; any other area only needs at
        // least 7 characters. For example, area "1" accepts "5551234" and rejects "555123".
        boolean china = PreCheck.isAnyBlankOrNull(mCountryArea) || "86".equals(mCountryArea);
        if (china ? !PreCheck.isPhoneNum(account) : account.length() < 7) {
            ToastUtils.show("请输入正确的手机号码");
            return null;
        }
        return account;
    }

    /**
     * A new map on each call, so submit can add "code" without affecting later sends.
     */
    private Map<String, String> accountMap(String action, String account) {
        Map<String, String> map = new HashMap<>();
        map.put("action", action);
        map.put("account", account);
        map.put("area", mCountryArea);
        return map;
    }

    /**
     * Starts the 60 s resend countdown.
     */
    public void setCodeBtnCountDown(Activity activity) {
        // mSendBtn is null until initView has run, so an earlier call does nothing.
        if (mSendBtn != null) {
            // The timer is started on the send button through the inherited startCodeTimer.
            startCodeTimer(mSendBtn, 60000);
        }
    }
}

/*
 * SMS code page built on CommonScaleDialog that sends nothing itself. Each send or submit becomes
 * a map for the caller's callable. The caller starts the resend countdown through
 * setCodeBtnCountDown and can empty the field through clearCode. initView runs when the sub view
 * is built; it shows the masked phone, sets up the numeric code field and the resend button, and
 * fires the first send.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.custom.toast.ToastUtils;
import com.pritatix.sdk.business.shushu.ShushuLogHelper;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.view.CommonViewUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.ClickProxy;

import java.util.HashMap;
import java.util.Map;

/**
 * SMS code entry for the phone login. The callable hears {"action":"send"} once when the dialog is
 * first built and again on each resend, and {"action":"submit","code":...} on submit.
 */
public class PhoneCodeDialog extends CommonScaleDialog {
    private EditText mCodeEdit;
    private TextView mSendBtn;
    /**
     * Guards the automatic first send, so a second build of the sub view does not ask for another
     * code.
     */
    private boolean mFirstSendDone;

    public PhoneCodeDialog(final Activity activity, final String phone, final long time, final Callable<Map<String, String>> callable) {
        super(activity);
        setSubContentView("lt_phone_code_dialog", true, 1);
        setLtTitle("输入验证码");
        setBackType(BACK_ARROW);
        setOnCreateSubViewListener(new IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View view, int type) {
                initView(activity, view, phone, callable);
            }
        });
        setSubmitText("登录", new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShushuLogHelper.getInstance().clickReport(activity, "验证码登录");
                String code = mCodeEdit.getText().toString().trim();
                if (PreCheck.isAnyBlankOrNull(code)) {
                    ToastUtils.show("请输入短信验证码");
                    return;
                }
                Map<String, String> map = new HashMap<>();
                map.put("action", "submit");
                map.put("code", code);
                callable.call(map);
            }
        }));
    }

    private void initView(final Activity activity, View view, String phone, final Callable<Map<String, String>> callable) {
        TextView tip = view.findViewById(ResUtil.getId(activity, "lt_tv_phone_tip"));
        // Keeps the first three and last four characters around four stars: "13812345678" becomes
        // "138****5678" and "(852)91234567" becomes "(85****4567". Strings under seven characters
        // do not match and show unchanged.
        tip.setText("验证码已发送至 " + phone.replaceAll("(.{3}).*(.{4})", "$1****$2"));
        View codeItem = view.findViewById(ResUtil.getId(activity, "item_code"));
        mCodeEdit = codeItem.findViewById(ResUtil.getId(activity, "et_content"));
        // Numeric keyboard for the code.
        mCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        mCodeEdit.setHint("请输入短信验证码");
        CommonViewUtil.setEditTextInputSpace(mCodeEdit);
        mSendBtn = view.findViewById(ResUtil.getId(activity, "tv_code"));
        // A resend only asks the callable; the button stays enabled until the caller starts the
        // countdown.
        mSendBtn.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShushuLogHelper.getInstance().clickReport(activity, "重新获取");
                sendAction(callable);
            }
        }));
        if (!mFirstSendDone) {
            mFirstSendDone = true;
            sendAction(callable);
        }
    }

    private void sendAction(Callable<Map<String, String>> callable) {
        Map<String, String> map = new HashMap<>();
        map.put("action", "send");
        // The callable is called unchecked here and on submit, so it must not be null.
        callable.call(map);
    }

    /**
     * Starts the resend countdown of the given length in milliseconds.
     */
    public void setCodeBtnCountDown(Activity activity, long time) {
        // Does nothing before the sub view is built.
        if (mSendBtn != null) {
            startCodeTimer(mSendBtn, time);
        }
    }

    public void clearCode() {
        // Same guard: no effect before the sub view exists.
        if (mCodeEdit != null) {
            mCodeEdit.setText("");
        }
    }
}

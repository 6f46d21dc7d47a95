/*
 * Real-name form built on CommonScaleDialog and driven entirely by constructor arguments. The sub
 * view listener sets up the two fields and shows the optional tip and link, and the submit action
 * validates the fields. The link and submit both report to the same callable and are told apart by
 * the "action" key. The dialog itself never dismisses, so the caller decides what follows.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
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
 * Real name and ID card number entry. Submit answers {"action":"submit","realName","idCard"}; the
 * link under the fields, shown only when its text is not blank, answers {"action":"bindAccount"}.
 */
public class NameIdCardDialog extends CommonScaleDialog {
    private EditText mNameEdit;
    private EditText mIdCardEdit;

    /**
     * @param linkText a blank text hides the link
     * @param showTip  whether tipText shows above the fields (a blank tip never shows)
     */
    public NameIdCardDialog(final Activity activity, String title, final String submitText, final String linkText,
                            final boolean showTip, final String tipText, final Callable<Map<String, String>> callable) {
        super(activity);
        setSubContentView("lt_name_id_card_dialog", true, 1);
        // No back type is set, so it stays BACK_NONE and the back icon is invisible.
        setLtTitle(title);
        setOnCreateSubViewListener(new IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View view, int type) {
                mNameEdit = CommonViewUtil.setCommonEdit(activity, view, "请输入真实姓名", "item_reaName");
                mIdCardEdit = CommonViewUtil.setCommonEdit(activity, view, "请输入身份证号码", "item_idCard");
                TextView tip = view.findViewById(ResUtil.getId(activity, "lt_tv_tip"));
                // Otherwise the tip keeps the layout's own visibility.
                if (showTip && !PreCheck.isAnyBlankOrNull(tipText)) {
                    tip.setText(tipText);
                    tip.setVisibility(View.VISIBLE);
                }
                TextView link = view.findViewById(ResUtil.getId(activity, "lt_tv_link"));
                if (!PreCheck.isAnyBlankOrNull(linkText)) {
                    link.setText(linkText);
                    link.setVisibility(View.VISIBLE);
                    CommonViewUtil.setUnderline(link);
                    link.setOnClickListener(new ClickProxy(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The link text itself is used as the click report label.
                            ShushuLogHelper.getInstance().clickReport(activity, linkText);
                            Map<String, String> map = new HashMap<>();
                            map.put("action", "bindAccount");
                            // The callable is invoked without a null check here and on submit, so
                            // it must not be null.
                            callable.call(map);
                        }
                    }));
                }
            }
        });
        setSubmitText(submitText, new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShushuLogHelper.getInstance().clickReport(activity, submitText);
                String realName = mNameEdit.getText().toString().trim();
                String idCard = mIdCardEdit.getText().toString().trim();
                // The name only has to be non-blank after trimming.
                if (PreCheck.isAnyBlankOrNull(realName)) {
                    ToastUtils.show("请输入真实姓名");
                    return;
                }
                // String.matches needs the whole string to fit: 17 digits then a digit, X or x, or
                // exactly 15 digits. So 17 digits plus "x" passes, while 16 digits fail.
                if (!idCard.matches("\\d{17}[0-9Xx]|\\d{15}")) {
                    ToastUtils.show("请输入正确的身份证号码");
                    return;
                }
                Map<String, String> map = new HashMap<>();
                map.put("action", "submit");
                map.put("realName", realName);
                // A lowercase x check character is sent as X; digits are unchanged.
                map.put("idCard", idCard.toUpperCase());
                callable.call(map);
            }
        }));
    }
}

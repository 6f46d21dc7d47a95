/*
 * Shows a dialog where the user types a new password twice and optionally ticks an agreement, then
 * hands the accepted password string to the Callable. The constructor sets the fixed title and
 * submit button and registers initCodeView, which builds both password fields and their show/hide
 * toggles once the sub view exists. Submission runs a fixed chain of checks that stops at the
 * first failure with a toast.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.custom.toast.ToastUtils;
import com.pritatix.sdk.business.shushu.ShushuLogHelper;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.view.CommonViewUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.ClickProxy;

public class SetPwdDialog extends CommonScaleDialog {
    /**
     * Both edits are assigned only in initCodeView, which the submit handler depends on.
     */
    private EditText mPasswordEdit;
    private EditText mPasswordEdit2;
    /**
     * Reset to false whenever the sub view is built; it matters only when needAgreement is true.
     */
    private Boolean pwdAgreement = false;

    private void initCodeView(Activity activity, View view, int type, boolean needAgreement) {
        mPasswordEdit = CommonViewUtil.setCommonEdit(activity, view, "请输入新密码", "item_password");
        CommonViewUtil.setTextBold(mPasswordEdit,false);
        mPasswordEdit2 = CommonViewUtil.setCommonEdit(activity, view, "请再次输入新密码", "item_password2");
        CommonViewUtil.setTextBold(mPasswordEdit2,false);
        View pwd1Item = view.findViewById(ResUtil.getResId(activity, "id", "item_password"));
        final ImageView iv_option = pwd1Item.findViewById(ResUtil.getResId(activity, "id", "iv_option"));
        iv_option.setVisibility(View.VISIBLE);
        // Tag "2" means the text is hidden as a password and "1" means it is shown; each click
        // flips between them.
        iv_option.setTag("2");

        // 点击切换密码明文/密文显示
        iv_option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = mPasswordEdit.getText().toString().trim();
                int pwd_see_id = ResUtil.getResIdSupportDark(activity, "drawable", "lt_ic_password_enable");
                int pwd_see_no_id = ResUtil.getResIdSupportDark(activity, "drawable", "lt_ic_password_disable");
                // Switching to a visible-password input type shows the text, and the icon changes
                // to the "disable" drawable, which the next click swaps back.
                if (iv_option.getTag().equals("2")) {
                    mPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    iv_option.setImageDrawable(activity.getResources().getDrawable(pwd_see_no_id));
                    iv_option.setTag("1");
                } else {
                    mPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    iv_option.setImageDrawable(activity.getResources().getDrawable(pwd_see_id));
                    iv_option.setTag("2");
                }
                // Bold is turned off again after the input type change, because changing the input
                // type can reset the text's typeface.
                CommonViewUtil.setTextBold(mPasswordEdit,false);
                mPasswordEdit.requestFocus();
                // Places the cursor at the end. The trimmed length never exceeds the real text
                // length, so the index stays in range.
                mPasswordEdit.setSelection(text.length());
            }
        });

        View pwd2Item = view.findViewById(ResUtil.getResId(activity, "id", "item_password2"));
        final ImageView iv_option2 = pwd2Item.findViewById(ResUtil.getResId(activity, "id", "iv_option"));
        iv_option2.setVisibility(View.VISIBLE);
        iv_option2.setTag("2");
        // Both icons start with the "enable" image to match the hidden state of tag "2".
        iv_option.setImageResource(ResUtil.getMipmapIdWithDark(activity, "lt_ic_password_enable"));
        iv_option2.setImageResource(ResUtil.getMipmapIdWithDark(activity, "lt_ic_password_enable"));

        // Mirrors the first toggle, but for the confirmation field.
        iv_option2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = mPasswordEdit2.getText().toString().trim();
                int pwd_see_id = ResUtil.getResIdSupportDark(activity, "drawable", "lt_ic_password_enable");
                int pwd_see_no_id = ResUtil.getResIdSupportDark(activity, "drawable", "lt_ic_password_disable");
                if (iv_option2.getTag().equals("2")) {
                    mPasswordEdit2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    iv_option2.setImageDrawable(activity.getResources().getDrawable(pwd_see_no_id));
                    iv_option2.setTag("1");
                } else {
                    mPasswordEdit2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    iv_option2.setImageDrawable(activity.getResources().getDrawable(pwd_see_id));
                    iv_option2.setTag("2");
                }
                CommonViewUtil.setTextBold(mPasswordEdit2,false);
                mPasswordEdit2.requestFocus();
                mPasswordEdit2.setSelection(text.length());
            }
        });

        if (needAgreement) {
            pwdAgreement = false;
            // The checkbox callback keeps pwdAgreement in step with the user's choice.
            CommonViewUtil.setAgreement(activity, view, "SetPwdDialog", pwdAgreement, new Callable<Boolean>() {
                @Override
                public void call(Boolean agree) {
                    pwdAgreement = agree;
                }
            });
        }
    }

    /**
     * The Callable receives the password as a single String, not a map.
     */
    public SetPwdDialog(Activity activity, boolean needAgreement, Callable callable) {
        super(activity);
        setSubContentView("lt_set_pwd_dialog", true, 1);
        setLtTitle("设置新密码");
        setOnCreateSubViewListener(new IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View view, int type) {
                initCodeView(activity, view, type, needAgreement);
            }
        });
        setBackType(1);

        setSubmitText("提交", new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShushuLogHelper.getInstance().clickReport(activity,"提交");
                // Checks run in order: empty, length 6–16, allowed characters, character-type mix,
                // confirmation present, match, agreement. For example, a 5-character password
                // stops at the length check, and a 17-character one at the upper limit.
                String pwd1 = mPasswordEdit.getText().toString().trim();
                String pwd2 = mPasswordEdit2.getText().toString().trim();
                if (TextUtils.isEmpty(pwd1)) {
                    ToastUtils.show("请输入新密码");
                    return;
                }
                if (pwd1.length() < 6) {
                    ToastUtils.show("密码长度至少6位");
                    return;
                }
                if (pwd1.length() > 16) {
                    ToastUtils.show("密码长度不能超过16位");
                    return;
                }
                if (!PreCheck.checkPwdChars(pwd1)) {
                    ToastUtils.show("密码不能包含特殊字符");
                    return;
                }
                if (!PreCheck.checkPwd(pwd1)) {
                    ToastUtils.show("密码至少包含数字、字母及标点符号中的2种");
                    return;
                }
                if (PreCheck.isAnyBlank(pwd2)) {
                    ToastUtils.show("请再次输入新密码");
                    return;
                }

                // Both entries are trimmed before comparing, so differences only in leading or
                // trailing spaces still count as a match.
                if (!pwd1.equals(pwd2)) {
                    ToastUtils.show("两次输入的密码不同");
                    return;
                }
                if (needAgreement && !pwdAgreement) {
                    ToastUtils.show("请同意勾选：阅读并同意接受《用户协议》与《隐私政策》");
                    return;
                }
                // Passes the trimmed first entry, which at this point equals the confirmation.
                callable.call(pwd1);
            }
        }));
    }
}

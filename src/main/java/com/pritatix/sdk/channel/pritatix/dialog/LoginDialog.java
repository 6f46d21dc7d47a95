/*
 * Password login page built on CommonScaleDialog. The constructor sets the frame and the submit
 * action. initView runs when the sub layout is built; it fills the account field and wires the
 * history picker, the password eye toggle and the find-password link. The submit action reads the
 * two fields initView set, checks them and hands them to PritatixUserManager.login. The eye button
 * keeps its state in its view tag.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.custom.toast.ToastUtils;
import com.pritatix.sdk.business.shushu.ShushuLogHelper;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.presenter.PasswordPresenter;
import com.pritatix.sdk.channel.pritatix.view.CommonViewUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.ClickProxy;

import java.util.List;

/**
 * Account and password login. The account field starts with the given phone, else with the last
 * account used; the arrow beside it lists the saved accounts.
 */
public class LoginDialog extends CommonScaleDialog {
    /**
     * Set in initView, which runs in the same frame build that creates the submit button, so both
     * exist before submit can be clicked.
     */
    private EditText mAccountEdit;
    private EditText mPasswordEdit;

    public LoginDialog(final Activity activity, final String phone) {
        super(activity);
        setSubContentView("lt_login_dialog", true, 1);
        setLtTitle("账号密码登录");
        setBackType(BACK_ARROW);
        setOnCreateSubViewListener(new IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View view, int type) {
                initView(activity, view, phone);
            }
        });
        setSubmitText("登录", new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShushuLogHelper.getInstance().clickReport(activity, "登录");
                // Both values are trimmed, so leading or trailing spaces never reach login.
                String account = mAccountEdit.getText().toString().trim();
                String pwd = mPasswordEdit.getText().toString().trim();
                // The account is checked first; with both fields blank only the account toast
                // shows.
                if (PreCheck.isAnyBlankOrNull(account)) {
                    ToastUtils.show("请输入账号");
                    return;
                }
                if (PreCheck.isAnyBlankOrNull(pwd)) {
                    ToastUtils.show("请输入密码");
                    return;
                }
                PritatixUserManager.getInstance().login(activity, account, pwd);
            }
        }));
    }

    private void initView(final Activity activity, View view, String phone) {
        mAccountEdit = CommonViewUtil.setCommonEdit(activity, view, "请输入账号/手机号", "item_account");
        mPasswordEdit = CommonViewUtil.setCommonEdit(activity, view, "请输入密码", "item_password");

        // Any exception while reading the history leaves it null, which is treated the same as an
        // empty history.
        List<String> saved = null;
        try {
            saved = PritatixUserManager.getInstance().getUsernameHistoryList(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final List<String> history = saved;
        // A non-blank phone wins; otherwise the first entry of the history list, if there is one,
        // is shown.
        if (!PreCheck.isAnyBlankOrNull(phone)) {
            mAccountEdit.setText(phone);
        } else if (history != null && !history.isEmpty()) {
            mAccountEdit.setText(history.get(0));
        }
        View accountItem = view.findViewById(ResUtil.getId(activity, "item_account"));
        ImageView historyBtn = accountItem.findViewById(ResUtil.getId(activity, "iv_option"));
        // With no history the option icon keeps the visibility the layout gives it and gets no
        // click action.
        if (history != null && !history.isEmpty()) {
            historyBtn.setVisibility(View.VISIBLE);
            historyBtn.setImageResource(ResUtil.getMipmapIdWithDark(activity, "lt_ic_arrow_down"));
            historyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Built at click time from the history list read when the view was created.
                    final String[] names = history.toArray(new String[0]);
                    new AlertDialog.Builder(activity).setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mAccountEdit.setText(names[which]);
                            // Picking another account clears the password so the old one is not
                            // submitted with it.
                            mPasswordEdit.setText("");
                        }
                    }).show();
                }
            });
        }

        View pwdItem = view.findViewById(ResUtil.getId(activity, "item_password"));
        final ImageView eyeBtn = pwdItem.findViewById(ResUtil.getId(activity, "iv_option"));
        eyeBtn.setVisibility(View.VISIBLE);
        // Tag "2" marks the masked state and "1" the shown state; the toggle starts in the masked
        // state.
        eyeBtn.setTag("2");
        eyeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: tag "2" switches the field to a visible password, sets the disable icon
                // and tag "1"; the next click reverses all three.
                boolean hidden = "2".equals(eyeBtn.getTag());
                mPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | (hidden
                        ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
                eyeBtn.setImageResource(ResUtil.getMipmapIdWithDark(activity, hidden ? "lt_ic_password_disable" : "lt_ic_password_enable"));
                eyeBtn.setTag(hidden ? "1" : "2");
                // After the input type changes, the cursor is moved back to the end of the text.
                mPasswordEdit.setSelection(mPasswordEdit.getText().length());
            }
        });

        view.findViewById(ResUtil.getId(activity, "lt_tv_find_pwd")).setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShushuLogHelper.getInstance().clickReport(activity, "忘记密码");
                // Opens find-password with a null second argument.
                new PasswordPresenter(activity, null).showFindPwd();
            }
        }));
    }
}

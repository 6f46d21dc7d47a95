/*
 * First password-recovery screen: a scaled dialog with a back arrow, one account field and a "下一步"
 * submit. Each submit is logged as a click. A blank field is then rejected with a toast, so only a
 * non-blank, trimmed account reaches the callable.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.custom.toast.ToastUtils;
import com.pritatix.sdk.business.shushu.ShushuLogHelper;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.view.CommonViewUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.view.ClickProxy;

/**
 * First step of finding a password: the account whose password is lost. The callable hears the
 * trimmed account.
 */
public class AccountDialog extends CommonScaleDialog {
    private EditText mAccountEdit;

    public AccountDialog(final Activity activity, final Callable<String> callable) {
        super(activity);
        setSubContentView("lt_account_dialog", true, 1);
        setLtTitle("找回密码");
        setBackType(BACK_ARROW);
        setOnCreateSubViewListener(new IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View view, int type) {
                // The field is assigned only when the sub view is created, which must happen
                // before the first submit click.
                mAccountEdit = CommonViewUtil.setCommonEdit(activity, view, "请输入要找回密码的账号", "item_account");
            }
        });
        setSubmitText("下一步", new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is logged before validation, so rejected taps are counted too.
                ShushuLogHelper.getInstance().clickReport(activity, "下一步");
                String account = mAccountEdit.getText().toString().trim();
                if (PreCheck.isAnyBlankOrNull(account)) {
                    ToastUtils.show("请输入账号");
                    return;
                }
                callable.call(account);
            }
        }));
    }
}

/*
 * A two-stage captcha flow. showAliVerify asks the server for a captcha and checks the reply.
 * showCaptcha then builds a CommonScaleDialog that shows the returned code and reads what the user
 * types. A failure at the first stage only shows a toast, and closing the dialog calls nothing, so
 * the callable hears only a non-blank entry. mDialog is replaced on each showCaptcha call.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.custom.toast.ToastUtils;
import com.google.gson.Gson;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.constant.ResId;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.ClickProxy;

import java.util.HashMap;
import java.util.Map;

/**
 * Image check before an SMS code is sent: the server issues a captcha id and code, the dialog
 * shows the code and the user types it. Its own dialog, above the current one, not on the
 * DialogStack.
 */
public class AliVerifyDialog {
    private final Activity mActivity;
    private CommonScaleDialog mDialog;

    public AliVerifyDialog(Activity activity) {
        mActivity = activity;
    }

    /**
     * On submit the callable hears "_ltcaptcha_mode" (Double 1.0), "_ltcaptcha_captchaId" and
     * "_ltcaptcha_captchaCode" (what the user typed). Closing answers nothing.
     */
    public void showAliVerify(final Callable<Map> callable) {
        CommonHttpService.getCaptcha(mActivity, new Callable<BaseBean>() {
            @Override
            public void call(BaseBean bean) {
                // A null bean shows the generic data-format message; a non-"0" status shows the
                // server's message.
                if (bean == null || !"0".equals(bean.getStatus())) {
                    ToastUtils.show(bean == null ? ResUtil.getString(mActivity, ResId.string.lt_data_format_msg) : bean.getMessage());
                    return;
                }
                // Gson reads numbers into a Map as Double, so a numeric captchaId 123 becomes
                // "123.0" through String.valueOf. A missing captchaCode becomes the text "null".
                Map data = new Gson().fromJson(bean.getData(), Map.class);
                if (data == null || data.get("captchaId") == null) {
                    ToastUtils.show(ResUtil.getString(mActivity, ResId.string.lt_data_format_msg));
                    return;
                }
                showCaptcha(String.valueOf(data.get("captchaId")), String.valueOf(data.get("captchaCode")), callable);
            }
        });
    }

    private void showCaptcha(final String captchaId, final String captchaCode, final Callable<Map> callable) {
        // A one-element array, because the anonymous listener must assign the field and captured
        // locals must be effectively final.
        final EditText[] input = new EditText[1];
        mDialog = new CommonScaleDialog(mActivity);
        mDialog.setSubContentView("lt_ali_verify_dialog", true, 1);
        mDialog.setLtTitle("安全验证");
        mDialog.setBackType(CommonScaleDialog.BACK_CLOSE);
        // Back only dismisses; the callable is not called.
        mDialog.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        mDialog.setOnCreateSubViewListener(new CommonScaleDialog.IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View view, int type) {
                ((TextView) view.findViewById(ResUtil.getId(mActivity, "lt_tv_captcha"))).setText(captchaCode);
                // Filled by the sub-view callback, which must run before submit reads input[0].
                input[0] = view.findViewById(ResUtil.getId(mActivity, "lt_et_captcha"));
            }
        });
        mDialog.setSubmitText("确定", new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typed = input[0].getText().toString().trim();
                if (PreCheck.isAnyBlankOrNull(typed)) {
                    ToastUtils.show("请输入图中的验证码");
                    return;
                }
                // Dismissed before the callback, so the callable runs with the dialog already
                // closed.
                mDialog.dismiss();
                Map map = new HashMap();
                // A Double, the same number type that Gson produces when it reads a Map.
                map.put("_ltcaptcha_mode", Double.valueOf(1.0));
                map.put("_ltcaptcha_captchaId", captchaId);
                map.put("_ltcaptcha_captchaCode", typed);
                // A null callable is allowed; submit then only closes the dialog.
                if (callable != null) {
                    callable.call(map);
                }
            }
        }));
        mDialog.show();
    }
}

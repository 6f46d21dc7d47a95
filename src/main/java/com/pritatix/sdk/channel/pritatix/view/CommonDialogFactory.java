package com.pritatix.sdk.channel.pritatix.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.business.shushu.ShushuLogHelper;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.dialog.CommonScaleDialog;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.ClickProxy;
import com.pritatix.sdk.view.CustomAlertDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * The tip dialogs that PritatixUserManager and the presenters push: a message, a submit button and
 * a back (or close) icon; some have a text link as well.
 */
public class CommonDialogFactory {
    private static final CommonDialogFactory INSTANCE = new CommonDialogFactory();

    private CommonDialogFactory() {
    }

    public static CommonDialogFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Guest reminder after login (useOut: the guest's playing time is used up). Both answers pop this dialog first: submit answers
     * {"action":"submit"} (register and verify), the close icon {"action":"back"}.
     */
    public CommonScaleDialog createGuestLoginTipDialog(final Activity activity, String tipMsg, boolean useOut,
                                                       final Callable<Map<String, String>> callable) {
        final CommonScaleDialog dialog = createTipDialog(activity, useOut ? "游客体验时间已到" : "温馨提示", tipMsg, null, null);
        dialog.setBackType(CommonScaleDialog.BACK_CLOSE);
        dialog.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogStack.getInstance().pop(activity);
                callable.call(action("back"));
            }
        });
        dialog.setSubmitText("注册并认证", new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShushuLogHelper.getInstance().clickReport(activity, "注册并认证");
                DialogStack.getInstance().pop(activity);
                callable.call(action("submit"));
            }
        }));
        return dialog;
    }

    /**
     * Asks the user to set a password. Submit answers {"action":"submit"} and keeps the dialog (the
     * password dialog goes above it); the close icon answers {"action":"back"}. With
     * promoteSetPwd false (a required password) there is no close icon.
     */
    public CommonScaleDialog createSetPwdTipDialog(final Activity activity, boolean promoteSetPwd,
                                                   final Callable<Map<String, String>> callable) {
        String msg = promoteSetPwd ? "为了您的账号安全，建议您设置登录密码" : "您的账号尚未设置登录密码，请先设置登录密码";
        CommonScaleDialog dialog = createTipDialog(activity, "设置密码", msg, null, null);
        dialog.setBackType(promoteSetPwd ? CommonScaleDialog.BACK_CLOSE : CommonScaleDialog.BACK_NONE);
        dialog.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callable.call(action("back"));
            }
        });
        dialog.setSubmitText("去设置", new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShushuLogHelper.getInstance().clickReport(activity, "去设置");
                callable.call(action("submit"));
            }
        }));
        return dialog;
    }

    /**
     * The guest's account centre. Submit answers {"action":"submit"} (the caller pops); the close
     * icon only pops.
     */
    public CommonScaleDialog createGuestCenterDialog(final Activity activity, UserBean userBean,
                                                     final Callable<Map<String, String>> callable) {
        String msg = "当前为游客账号：" + (userBean == null ? "" : userBean.getUsername())
                + "\n游客账号数据可能丢失，请注册并认证后使用";
        CommonScaleDialog dialog = createTipDialog(activity, "账号中心", msg, null, null);
        dialog.setBackType(CommonScaleDialog.BACK_CLOSE);
        dialog.setSubmitText("注册并认证", new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShushuLogHelper.getInstance().clickReport(activity, "注册并认证");
                callable.call(action("submit"));
            }
        }));
        return dialog;
    }

    /**
     * Parental notice for a minor. Submit ("enter the game") pops and answers true; the link
     * ("switch account") pops and answers false.
     */
    public CommonScaleDialog createParentTipDialog(final Activity activity, UserBean userBean, final Callable<Boolean> callable) {
        String msg = userBean != null && !PreCheck.isAnyBlankOrNull(userBean.getTip()) ? userBean.getTip()
                : "根据国家相关规定，未成年人需在监护人（家长）的陪同和同意下进行游戏";
        CommonScaleDialog dialog = createTipDialog(activity, "家长监护提示", msg, "切换账号", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShushuLogHelper.getInstance().clickReport(activity, "切换账号");
                DialogStack.getInstance().pop(activity);
                callable.call(false);
            }
        });
        dialog.setSubmitText("进入游戏", new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShushuLogHelper.getInstance().clickReport(activity, "进入游戏");
                DialogStack.getInstance().pop(activity);
                callable.call(true);
            }
        }));
        return dialog;
    }

    /**
     * The phone a guest tried to bind already has an account; the button pops.
     */
    public CommonScaleDialog createBindAccountTipDialog(final Activity activity, String username) {
        String msg = "手机号 " + username + " 已注册账号，请返回后直接绑定该账号或更换手机号";
        CommonScaleDialog dialog = createTipDialog(activity, "温馨提示", msg, null, null);
        dialog.setSubmitText("我知道了", new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogStack.getInstance().pop(activity);
            }
        }));
        return dialog;
    }

    /**
     * The phone is registered already: a plain alert with the server's message.
     */
    public AlertDialog createRegisteredDialog(Activity activity, String msg) {
        final CustomAlertDialog builder = new CustomAlertDialog(activity);
        builder.setTitle("温馨提示");
        builder.setMessage(msg);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                builder.dismiss();
            }
        });
        return builder.create();
    }

    private CommonScaleDialog createTipDialog(final Activity activity, String title, final String msg, final String link,
                                              final View.OnClickListener linkListener) {
        CommonScaleDialog dialog = new CommonScaleDialog(activity);
        dialog.setSubContentView("lt_tip_dialog", true, 1);
        dialog.setLtTitle(title);
        dialog.setOnCreateSubViewListener(new CommonScaleDialog.IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View view, int type) {
                ((TextView) view.findViewById(ResUtil.getId(activity, "lt_tv_tip_content"))).setText(msg);
                if (link != null) {
                    TextView linkView = view.findViewById(ResUtil.getId(activity, "lt_tv_tip_link"));
                    linkView.setText(link);
                    linkView.setVisibility(View.VISIBLE);
                    linkView.setOnClickListener(new ClickProxy(linkListener));
                }
            }
        });
        return dialog;
    }

    private static Map<String, String> action(String action) {
        Map<String, String> map = new HashMap<>();
        map.put("action", action);
        return map;
    }
}

/*
 * Drives the flow in which a guest user binds an existing account. The constructor builds one bind
 * dialog whose callback handles both of its actions, and show() pushes that dialog onto the shared
 * dialog stack. A "send" action requests an SMS code for the entered account. Any other action
 * submits the account, the guest session id and the code, and hands the server reply to the user
 * manager as a guest-bind login result.
 */
package com.pritatix.sdk.channel.pritatix.presenter;

import android.app.Activity;

import com.custom.toast.ToastUtils;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.bean.LoginType;
import com.pritatix.sdk.channel.pritatix.dialog.BindAccountDialog;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.channel.pritatix.view.CommonDialogFactory;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.PropertiesUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * @describe：游客绑定流程
 */
public class GuestBindAccountPresenter extends BasePresenter {
    private BindAccountDialog mBindAccountDialog;
    /**
     * Game identifier read once from the SDK properties when the presenter is built, and sent with
     * every code request.
     */
    private String mGame = PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME);

    public GuestBindAccountPresenter(final Activity activity, final UserBean userBean, final boolean needLogout) {
        super(activity, userBean);
        mBindAccountDialog = new BindAccountDialog(activity, userBean, new Callable<Map<String, String>>() {
            @Override
            public void call(final Map<String, String> map) {
                // Only "send" requests a code; every other action is treated as the final bind
                // submission.
                if ("send".equals(map.get("action"))) {
                    String username = String.valueOf(map.get("account"));
                    String area = String.valueOf(map.get("area"));
                    String type = "GUEST_UPGRADE";
                    boolean isOverSea = false;
                    Map<String, Object> params = new HashMap<>();
                    // A non-blank area other than 86 switches to the overseas request: area "852"
                    // with account "12345" gives username "(852)12345", type UPGRADE_OVERSEA and
                    // the overseas flag set.
                    if (!PreCheck.isAnyBlankOrNull(area) && !"86".equals(area)) {
                        username = "(" + area + ")" + username;
                        type = "UPGRADE_OVERSEA";
                        isOverSea = true;
                    }
                    params.put("username", username);
                    params.put("game", mGame);
                    params.put("type", type);
                    // Copied into a final local so the inner callback can capture it after the
                    // reassignment above.
                    final String finalUsername = username;
                    CommonHttpService.sendPhoneCode(mActivity, params, isOverSea, new Callable<BaseBean>() {
                        @Override
                        public void call(BaseBean bean) {
                            String status = bean.getStatus();
                            if ("0".equals(status)) {
                                ToastUtils.show("验证码已发送");
                                mBindAccountDialog.setCodeBtnCountDown(mActivity);
                            } else if ("10011".equals(status)) {
                                DialogStack.getInstance().push(CommonDialogFactory.getInstance().createBindAccountTipDialog(activity, finalUsername), activity);
                            } else {
                                ToastUtils.show(bean.getMessage());
                            }
                        }
                    });
                } else {
                    String code = String.valueOf(map.get("code"));
                    String area = String.valueOf(map.get("area"));
                    String account = String.valueOf(map.get("account"));
                    // The account gets the same area prefix as in the send branch, so the bound
                    // name matches the one the code was sent for.
                    if (!PreCheck.isAnyBlankOrNull(area) && !"86".equals(area)) {
                        account = "(" + area + ")" + account;
                    }
                    CommonHttpService.guestBindAccount(mActivity, account, mUserBean.getSid(), code, new Callable<BaseBean>() {
                        @Override
                        public void call(BaseBean bean) {
                            PritatixUserManager.getInstance().handleLoginResult(mActivity, bean, null, LoginType.GUEST_BIND_ACCOUNT.getType());

                        }
                    });
                }
            }
        });
    }

    @Override
    public void show() {
        DialogStack.getInstance().push(mBindAccountDialog, mActivity);
    }
}

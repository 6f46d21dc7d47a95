/*
 * Entry page of the login flow. The sub view holds an area-code phone item whose country picker
 * updates mCountryArea, plus links to the password login and the guest login. On submit the phone
 * is checked against the current area and passed to PhoneCodeLoginPresenter with 60000 as its
 * time. The password link pushes a LoginDialog onto the DialogStack. Guest login posts to the
 * account server and hands the reply to PritatixUserManager.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.custom.toast.ToastUtils;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.business.shushu.ShushuLogHelper;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.bean.CountryBean;
import com.pritatix.sdk.channel.pritatix.bean.LoginType;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.channel.pritatix.presenter.PhoneCodeLoginPresenter;
import com.pritatix.sdk.channel.pritatix.view.CommonViewUtil;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.ClickProxy;

/**
 * The login home: a phone number for the SMS code login, with links to the password login and
 * to the guest login.
 */
public class LoginIndexDialog extends CommonScaleDialog {
    private EditText mPhoneEdit;
    /**
     * Area code without the plus sign; stays "86" until a country is picked.
     */
    private String mCountryArea = "86";

    public LoginIndexDialog(final Activity activity) {
        super(activity);
        setSubContentView("lt_login_index_dialog", true, 1);
        setLtTitle("手机号登录");
        setBackType(BACK_CLOSE);
        setOnCreateSubViewListener(new IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View view, int type) {
                initView(activity, view);
            }
        });
        setSubmitText("获取验证码", new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShushuLogHelper.getInstance().clickReport(activity, "获取验证码");
                String phone = mPhoneEdit.getText().toString().trim();
                // A blank or "86" area uses the full PreCheck.isPhoneNum check; any other area
                // only needs seven or more characters.
                if (PreCheck.isAnyBlankOrNull(mCountryArea) || "86".equals(mCountryArea)) {
                    if (!PreCheck.isPhoneNum(phone)) {
                        ToastUtils.show("请输入正确的手机号码");
                        return;
                    }
                } else {
                    if (phone.length() < 7) {
                        ToastUtils.show("请输入正确的手机号码");
                        return;
                    }
                    // Other areas prefix the code in parentheses: area "852" and "91234567" give
                    // "(852)91234567".
                    phone = "(" + mCountryArea + ")" + phone;
                }
                new PhoneCodeLoginPresenter(activity, phone, 60000).show();
            }
        }));
    }

    private void initView(final Activity activity, View view) {
        View areaPhoneView = view.findViewById(ResUtil.getId(activity, "item_area_phone_num"));
        // The helper returns a map of the item's views; only the edit stored under "phoneNumEdit"
        // is kept.
        mPhoneEdit = (EditText) CommonViewUtil.getAreaPhoneItem(activity, areaPhoneView, false, null, new Callable<CountryBean>() {
            @Override
            public void call(CountryBean countryBean) {
                mCountryArea = countryBean.getArea();
            }
        }).get("phoneNumEdit");
        mPhoneEdit.setHint("请输入手机号");

        view.findViewById(ResUtil.getId(activity, "lt_tv_pwd_login")).setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShushuLogHelper.getInstance().clickReport(activity, "密码登录");
                // An empty phone is passed, so LoginDialog fills the account from history instead.
                DialogStack.getInstance().push(new LoginDialog(activity, ""), activity);
            }
        }));
        view.findViewById(ResUtil.getId(activity, "lt_tv_guest_login")).setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShushuLogHelper.getInstance().clickReport(activity, "游客登录");
                // The same bean goes to the request and to handleLoginResult; with a null bean,
                // guestLogin sends no username or password.
                final UserBean guest = PritatixUserManager.getInstance().loadGuestUser();
                CommonHttpService.guestLogin(activity, guest, new Callable<BaseBean>() {
                    @Override
                    public void call(BaseBean bean) {
                        // Handled as the guest registration type whether or not a saved guest was
                        // sent.
                        PritatixUserManager.getInstance().handleLoginResult(activity, bean, guest, LoginType.GUEST_REG.getType());
                    }
                });
            }
        }));
    }
}

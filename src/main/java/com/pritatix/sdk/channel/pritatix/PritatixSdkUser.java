/*
 * Drives the channel's login, payment, quit and account pages for one Activity. Storage and
 * dialogs go through the PritatixUserManager singleton, and network calls go through
 * CommonHttpService. Every login request routes its server reply through loginResult into the
 * manager's handleLoginResult. loginSuccessNotify saves the user, then walks remind step by step
 * through the reminder dialogs before it sends the JSON result to the game. pay checks the order
 * data, the login, guest and real-name state before it creates an order. Outcomes, including
 * MSG_PAY_FAIL messages on mHandler, end in payResult, which echoes the gameOrder of the latest
 * pay call.
 */
package com.pritatix.sdk.channel.pritatix;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.custom.toast.ToastUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.activity.SdkActivity;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.callback.IOnLoginListener;
import com.pritatix.sdk.callback.IPritaTixCallback;
import com.pritatix.sdk.channel.pritatix.bean.LoginType;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.channel.pritatix.presenter.BindPhonePresenter;
import com.pritatix.sdk.channel.pritatix.presenter.GuestBindIdCardPresenter;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.DesUtil;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.PreCheck;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 雷霆渠道的控制器：登录、支付、退出的结果经 IPritaTixCallback 告诉游戏
 */
public class PritatixSdkUser {

    /**
     * The Message.what value that mHandler acts on. Its data Bundle must carry "resultCode" and
     * "resultMsg".
     */
    static final int MSG_PAY_FAIL = 6;

    private final Activity mActivity;

    private final IPritaTixCallback mCallback;

    private final Handler mHandler;

    /**
     * Set at the start of each pay call, before any check, so even an early failure reports the
     * current request's gameOrder. It is null when the data had no gameOrder.
     */
    private String mGameOrder;

    public PritatixSdkUser(Activity activity, IPritaTixCallback callback) {
        mActivity = activity;
        mCallback = callback;
        // Bound to the main looper, so a failure posted from any thread reaches payResult and the
        // game on the main thread. Messages with any other what value are ignored.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_PAY_FAIL) {
                    payResult(msg.getData().getString("resultCode"), msg.getData().getString("resultMsg"), null);
                }
            }
        };
    }

    private PritatixUserManager manager() {
        return PritatixUserManager.getInstance();
    }

    public void login() {
        UserBean user = manager().getAutoLoginUser(mActivity);
        // Auto login needs a saved user whose sid and token are both non-blank; in any other case
        // the login home is shown.
        if (user != null && !PreCheck.isAnyBlank(user.getSid(), user.getToken())) {
            manager().autoLogin(user);
        } else {
            manager().showLoginHome(mActivity);
        }
    }

    public void doSdkLogin(String username, String pwd) {
        final UserBean user = new UserBean();
        user.setUsername(username.trim());
        // The password is trimmed and DES-encrypted through DesUtil before it is sent. A null
        // username or pwd throws NullPointerException at trim.
        user.setUserpwd(DesUtil.encrypt(pwd.trim()));
        CommonHttpService.userNamePwdLogin(mActivity, user, false, loginResult(user, LoginType.USER_PWD_LOGIN));
    }

    /**
     * 用保存的 sid、token 校验登录；isRealName 为实名认证后的重新登录
     */
    public void doSdkLogin(UserBean user, boolean isAutoLogin, boolean isRealName) {
        // Only isRealName affects the request: it picks type "8" instead of "6". isAutoLogin is
        // not used here.
        LoginType type = isRealName ? LoginType.REAL_NAME_CHECK_LOGIN : LoginType.CHECK_LOGIN;
        CommonHttpService.checkLogin(mActivity, user, loginResult(user, type));
    }

    public void realNameLogin(UserBean user) {
        doSdkLogin(user, false, true);
    }

    public void verifyJiyanLogin(Activity activity, String token, String carrier, String authCode) {
        // One-click, cloud and third-party login have no request bean, so handleLoginResult
        // receives a null reqBean for them.
        CommonHttpService.oneClickLogin(activity, token, carrier, authCode, loginResult(null, LoginType.ONCLICK_LOGIN));
    }

    public void cloudLogin(String token) {
        CommonHttpService.cloudLogin(mActivity, token, loginResult(null, LoginType.CLOUD_LOGIN));
    }

    public void thirdLogin(String platform) {
        CommonHttpService.thirdLogin(mActivity, platform, loginResult(null, LoginType.THIRD_LOGIN));
    }

    /**
     * 付费登录：订单由计费处理，未支付则登录失败
     */
    public void payLogin(String payMessage, final UserBean user, final boolean isAutoLogin) {
        CommonHttpService.payLogin(mActivity, user, new Callable<BaseBean>() {
            @Override
            public void call(BaseBean bean) {
                // Status "0" means the login was paid: the user gets status "1" and the token
                // parsed from the reply data, and is reported as a non-guest. payMessage is not
                // used.
                if (bean != null && "0".equals(bean.getStatus())) {
                    user.setStatus("1");
                    user.setToken(JsonUtil.getInstance().fromJson(bean.getData(), UserBean.class).getToken());
                    loginSuccessNotify(user, false, isAutoLogin);
                } else {
                    // A null bean (network) and a server rejection both report code "10019"; only
                    // the message differs.
                    loginFailNotify("10019", bean == null ? "网络异常" : bean.getMessage(), isAutoLogin);
                }
            }
        });
    }

    /**
     * Builds a callback that forwards the raw reply, the request bean and the LoginType's numeric
     * string, such as "1" for USER_PWD_LOGIN.
     */
    private Callable<BaseBean> loginResult(final UserBean reqBean, final LoginType type) {
        return new Callable<BaseBean>() {
            @Override
            public void call(BaseBean bean) {
                manager().handleLoginResult(mActivity, bean, reqBean, type.getType());
            }
        };
    }

    public void loginSuccessNotify(final UserBean user, final boolean isGuest, final boolean isAutoLogin) {
        // Dialogs are cleared first, so the reminder dialogs open on an empty stack.
        DialogStack.getInstance().clear();
        // The user is saved as new, as the current login and as the last username before any
        // reminder runs, so these are stored even if a reminder is left open.
        manager().saveNewUser(mActivity, user);
        manager().saveLoginUser(mActivity, user);
        manager().saveLoginUsername(mActivity, user.getUsername());
        // An agreement record is added only when the user's privacy policy record is not valid
        // yet.
        if (!manager().isPrivacyPolicyValid(user)) {
            manager().addAgreePrivacyPolicyRecord(user);
        }
        remind(0, user, isGuest, isAutoLogin);
    }

    /**
     * 依次执行用户字段需要的提醒，最后通知游戏
     */
    private void remind(final int step, final UserBean user, final boolean isGuest, final boolean isAutoLogin) {
        // next resumes the chain at step+1. A reminder that never calls onLogin stops the chain,
        // and the game then gets no login result from this path.
        IOnLoginListener next = new IOnLoginListener() {
            @Override
            public void onLogin(UserBean ignored) {
                remind(step + 1, user, isGuest, isAutoLogin);
            }
        };
        // A user counts as a guest when the caller says so or when isFast is "1".
        boolean guest = isGuest || "1".equals(user.getIsFast());
        switch (step) {
            // Step 0: guests get the fast-register reminder and skip the real-name check.
            // Non-guests whose realNameAuth is not "1" go to real-name auth; the last argument is
            // true when it is "2".
            case 0:
                if (guest) {
                    manager().remindFastRegister(mActivity, next, user, false, mHandler);
                    return;
                }
                if (!"1".equals(user.getRealNameAuth())) {
                    manager().toRealNameAuth(mActivity, next, user, isAutoLogin, "2".equals(user.getRealNameAuth()));
                    return;
                }
                break;
            case 1:
                // Step 1: a non-guest with isSetPwd 2 or 3 is reminded to set a password.
                if (!guest && (user.getIsSetPwd() == 2 || user.getIsSetPwd() == 3)) {
                    manager().remindSetPwdAuth(mActivity, next, user, isAutoLogin);
                    return;
                }
                break;
            case 2:
                // Step 2 shows the leak reminder without waiting on it, so the chain continues at
                // once.
                if (!PreCheck.isAnyBlankOrNull(user.getLeakDate())) {
                    manager().passwordLeakReminder(mActivity, user.getUsername(), user.getLeakDate());
                }
                break;
            case 3:
                // Step 3 waits for checkNotice to call back before it moves on.
                if (!PreCheck.isAnyBlankOrNull(user.getNoticeId())) {
                    manager().checkNotice(mActivity, user, new Callable() {
                        @Override
                        public void call(Object o) {
                            remind(step + 1, user, isGuest, isAutoLogin);
                        }
                    });
                    return;
                }
                break;
            // From step 4 on, the chain ends by sending the game the login JSON. For example, a
            // real-name-authed non-guest with no password, leak or notice flags passes steps 0 to
            // 3 without a dialog and reaches this point within one call stack.
            default:
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("code", "0");
                map.put("sid", user.getSid());
                map.put("token", user.getToken());
                map.put("username", user.getUsername());
                map.put("uid", user.getUid());
                map.put("isGuest", guest);
                map.put("isAutoLogin", isAutoLogin);
                mCallback.onLoginResult(JsonUtil.getInstance().toJson(map));
                return;
        }
        // Steps that showed nothing fall through to here and advance within the same call.
        remind(step + 1, user, isGuest, isAutoLogin);
    }

    /**
     * On failure nothing is cleared or saved; the game only hears code, msg and isAutoLogin.
     */
    public void loginFailNotify(String code, String msg, boolean isAutoLogin) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", code);
        map.put("msg", msg);
        map.put("isAutoLogin", isAutoLogin);
        mCallback.onLoginResult(JsonUtil.getInstance().toJson(map));
    }

    public void quitNotify() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("code", "0");
        mCallback.onQuitResult(JsonUtil.getInstance().toJson(map));
    }

    public void pay(String data) {
        final Map<String, String> order = new LinkedHashMap<>();
        JsonObject json = JsonUtil.getInstance().fromJson(data, JsonObject.class);
        // Only a parsed object fills order; a null result leaves order empty.
        if (json != null) {
            // each value as the game wrote it: a game order 1001 stays "1001", not "1001.0"
            for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                // Objects and arrays are kept as their JSON text and are not flattened.
                order.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            }
        }
        // Read before the empty check, so even the -1001 result echoes the value, which is null
        // there.
        mGameOrder = order.get("gameOrder");
        // For example, data "{}" gives code "-1001".
        if (order.isEmpty()) {
            payResult("-1001", "支付参数错误", null);
            return;
        }
        final UserBean user = manager().getLoginUser();
        if (!manager().isUserLogin()) {
            payResult("-1002", "请先登录", null);
            return;
        }
        // Guests and users who are not real-name-authed are stopped with a reminder. Each reminder
        // is given mHandler, the route by which MSG_PAY_FAIL reaches payResult.
        if ("1".equals(user.getIsFast())) {
            manager().remindGuestUserPay(mActivity, mHandler);
            return;
        }
        if (!"1".equals(user.getRealNameAuth())) {
            manager().remindUnAuthUserPay(mActivity, mHandler);
            return;
        }
        CommonHttpService.createOrder(mActivity, user, order, new Callable<BaseBean>() {
            @Override
            public void call(BaseBean bean) {
                // A null reply gives -1003 and status "20025" opens the pay-limit reminder. A "0"
                // status reports the order's payStatus, and any other status is passed to
                // payFailNotify as it stands.
                if (bean == null) {
                    manager().payFailNotify(mHandler, "-1003", "网络异常");
                } else if ("20025".equals(bean.getStatus())) {
                    manager().remindPayWallow(mActivity, bean.getMessage(), false, user, mHandler);
                } else if ("0".equals(bean.getStatus())) {
                    Map result = JsonUtil.getInstance().fromJson(bean.getData(), Map.class);
                    boolean paid = "paid".equals(result.get("payStatus"));
                    // For example, {"payStatus":"paid","orderId":"A1"} gives code "0" with orderId
                    // "A1". Any other payStatus gives "-1006". A missing orderId becomes the text
                    // "null" through String.valueOf.
                    payResult(paid ? "0" : "-1006", paid ? "支付成功" : "订单未支付", String.valueOf(result.get("orderId")));
                } else {
                    manager().payFailNotify(mHandler, bean.getStatus(), bean.getMessage());
                }
            }
        });
    }

    private void payResult(String code, String msg, String orderId) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("code", code);
        map.put("msg", msg);
        map.put("gameOrder", mGameOrder);
        // orderId is added only when given; code, msg and gameOrder are always added.
        if (orderId != null) {
            map.put("orderId", orderId);
        }
        mCallback.onPayResult(JsonUtil.getInstance().toJson(map));
    }

    public void accountCenter() {
        UserBean user = manager().getLoginUser();
        // If no one is logged in, the login home is shown; a guest gets the guest center. Other
        // users get the web account page, with sid added as a query parameter to the page URL from
        // SdkConfigManager.
        if (!manager().isUserLogin()) {
            manager().showLoginHome(mActivity);
        } else if ("1".equals(user.getIsFast())) {
            manager().showGuestCenterDialog(mActivity, user);
        } else {
            manager().openSDKActivity(mActivity, "PritatixSdk", user,
                    SdkConfigManager.getInstance().getPageUrl("account") + "?sid=" + user.getSid());
        }
    }

    public void showBindAccountPage() {
        UserBean user = manager().getLoginUser();
        // Checked in order: login, then guest, then a phone not yet bound (bind other than "1").
        // Only an already-bound user sees the toast.
        if (!manager().isUserLogin()) {
            manager().showLoginHome(mActivity);
        } else if ("1".equals(user.getIsFast())) {
            new GuestBindIdCardPresenter(mActivity, user).show();
        } else if (!"1".equals(user.getBind())) {
            new BindPhonePresenter(mActivity, user).show();
        } else {
            ToastUtils.show("已绑定手机");
        }
    }

    public void openPage(String url) {
        // The page URL is passed to SdkActivity in the "url" extra.
        Intent intent = new Intent(mActivity, SdkActivity.class);
        intent.putExtra("url", url);
        mActivity.startActivity(intent);
    }
}

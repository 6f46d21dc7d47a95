/*
 * Static helpers for the account server. Most methods build a form map with params or session and
 * go through post. post joins the account URL from SdkConfigManager with the endpoint path from
 * getUrlApi, while sendPhoneCode uses two fixed paths. Every method ends in startRequestTask,
 * which adds the game field, posts the form and parses the reply into a BaseBean for the callable.
 * Nothing is held here; game, URLs and the login sid are read from SdkConfigManager on each call.
 */
package com.pritatix.sdk.channel.pritatix.model;

import android.app.Activity;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.DesUtil;
import com.pritatix.sdk.util.HttpUtils;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.PhoneUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 账号服务器的请求。每个请求在后台线程以表单 POST 发出（都带 game），在主线程回调解析后的 BaseBean：
 * 无应答时回调 status "-1" 与网络不佳的提示，应答无法解析时回调 null。
 * 密码以明文字段 pwd 发送（UserBean 中保存的是 DesUtil 加密后的值，发送前解密）。
 */
public class CommonHttpService {
    /**
     * Parsed in place of the body when the reply is null, so the callable still gets a BaseBean
     * with status "-1" and a message for the user.
     */
    private static final String NET_FAIL = "{\"status\":\"-1\",\"message\":\"您当前网络不佳，请稍后再试\"}";
    /**
     * These two paths are joined straight to the account URL, without getUrlApi.
     */
    private static final String PHONE_CODE_PATH = "/aes/message/send_phone_code";
    private static final String OVERSEA_CODE_PATH = "/aes/message/send_oversea_code";

    public static void startRequestTask(Activity activity, Map<String, ?> params, boolean showLoading,
                                        Callable<BaseBean> callable, String url) {
        // Copying leaves the caller's map unchanged when game is added, and widens any Map<String,
        // ?> to Map<String, Object>.
        Map<String, Object> form = new HashMap<>(params);
        // putIfAbsent keeps a game the caller already supplied, unless that key maps to null, in
        // which case it is replaced.
        form.putIfAbsent("game", SdkConfigManager.getInstance().getGame());
        HttpUtils.postAsync(url, form, body -> {
            if (callable != null) {
                // Without a callable the request is still sent, but the reply is dropped.
                callable.call(JsonUtil.getInstance().fromJson(body == null ? NET_FAIL : body, BaseBean.class));
            }
        });
    }

    private static void post(Activity activity, String api, Map<String, ?> params, Callable<BaseBean> callable) {
        SdkConfigManager config = SdkConfigManager.getInstance();
        // For example, api "pwdLogin" posts to the account URL followed by getUrlApi("pwdLogin").
        startRequestTask(activity, params, false, callable, config.getAccountUrl() + config.getUrlApi(api));
    }

    private static Map<String, Object> params(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Arguments are read as key, value pairs, and an odd trailing key is dropped: params("a",
        // 1, "b") yields only a=1. Keys pass through String.valueOf, so a null key becomes "null".
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(String.valueOf(kv[i]), kv[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> session(UserBean user, Object... kv) {
        Map<String, Object> m = params(kv);
        // Session fields are put after the pairs, so they overwrite any username, sid or token
        // passed in kv.
        m.put("username", user.getUsername());
        m.put("sid", user.getSid());
        m.put("token", user.getToken());
        return m;
    }

    public static void sendPhoneCode(Activity activity, Map<String, ?> params, boolean isOversea, Callable<BaseBean> callable) {
        // isOversea picks the path; params go as given, plus game.
        startRequestTask(activity, params, false, callable,
                SdkConfigManager.getInstance().getAccountUrl() + (isOversea ? OVERSEA_CODE_PATH : PHONE_CODE_PATH));
    }

    public static void sendPhoneMtCode(Activity activity, Map<String, ?> params, boolean isOversea, Callable<BaseBean> callable) {
        post(activity, "sendMtCode", params, callable);
    }

    /**
     * @param type "mt"：下行短信验证码；"mo"：上行短信
     */
    public static void phoneCodeLogin(Activity activity, String phone, String code, String type, Callable<BaseBean> callable) {
        post(activity, "codeLogin", params("phone", phone, "code", code, "type", type), callable);
    }

    public static void userNamePwdLogin(Activity activity, UserBean user, boolean isAuto, Callable<BaseBean> callable) {
        // The stored password is decrypted with DesUtil before it goes into the pwd field.
        post(activity, "pwdLogin", params("username", user.getUsername(), "pwd", DesUtil.decrypt(user.getUserpwd())), callable);
    }

    public static void checkLogin(Activity activity, UserBean user, Callable<BaseBean> callable) {
        post(activity, "checkLogin", session(user), callable);
    }

    /**
     * @param guest 本机保存的游客（密码原样发送），null 时注册新游客
     */
    public static void guestLogin(Activity activity, UserBean guest, Callable<BaseBean> callable) {
        // Without a saved guest only deviceId and game are sent; with one, its stored password
        // goes as it is, without the decrypt used in userNamePwdLogin.
        Map<String, Object> p = guest == null ? params() : params("username", guest.getUsername(), "pwd", guest.getUserpwd());
        p.put("deviceId", PhoneUtil.getImei(activity));
        post(activity, "guestLogin", p, callable);
    }

    public static void thirdLogin(Activity activity, String platform, Callable<BaseBean> callable) {
        post(activity, "thirdLogin", params("platform", platform, "deviceId", PhoneUtil.getImei(activity)), callable);
    }

    public static void cloudLogin(Activity activity, String token, Callable<BaseBean> callable) {
        post(activity, "cloudLogin", params("token", token), callable);
    }

    public static void oneClickLogin(Activity activity, String token, String carrier, String authCode, Callable<BaseBean> callable) {
        post(activity, "oneClickLogin", params("token", token, "carrier", carrier, "authCode", authCode), callable);
    }

    public static void payLogin(Activity activity, UserBean user, Callable<BaseBean> callable) {
        post(activity, "payLogin", session(user), callable);
    }

    public static void checkUserExists(Activity activity, String username, Callable<BaseBean> callable) {
        post(activity, "checkUser", params("username", username), callable);
    }

    /**
     * @param code 登录应答中的 code
     */
    public static void setPwd(Activity activity, String username, String pwd, String code, String token, Callable<BaseBean> callable) {
        post(activity, "setPwd", params("username", username, "pwd", pwd, "code", code, "token", token), callable);
    }

    public static void resetPwdByPhone(Activity activity, String username, String pwd, String phone, String code,
                                       Callable<BaseBean> callable) {
        post(activity, "resetPwd", params("username", username, "pwd", pwd, "phone", phone, "code", code), callable);
    }

    public static void bindPhone(Activity activity, String username, String phone, String code, Callable<BaseBean> callable) {
        post(activity, "bindPhone", params("username", username, "phone", phone, "code", code), callable);
    }

    public static void getPhoneBindStatus(Activity activity, String username, Callable<BaseBean> callable) {
        post(activity, "phoneBindStatus", params("username", username), callable);
    }

    public static void getPhoneBindStatusByCloud(Activity activity, String username, Callable<BaseBean> callable) {
        post(activity, "phoneBindStatusCloud", params("username", username), callable);
    }

    public static void bindIdCard(Activity activity, String username, String idCard, String realName, String phone,
                                  String code, boolean reBind, Callable<BaseBean> callable) {
        // reBind goes as the string "1" or "0".
        post(activity, "bindIdCard", params("username", username, "idCard", idCard, "realName", realName,
                "phone", phone, "code", code, "reBind", reBind ? "1" : "0"), callable);
    }

    public static void bindIdCardNew(Activity activity, String username, String sid, String idCard, String realName,
                                     String token, long uid, Callable<BaseBean> callable) {
        // uid is put as a boxed Long, not as a string.
        post(activity, "bindIdCardNew", params("username", username, "sid", sid, "idCard", idCard,
                "realName", realName, "token", token, "uid", uid), callable);
    }

    public static void bindIdCardNewByCloud(Activity activity, String username, String sid, String idCard,
                                            String realName, String token, Callable<BaseBean> callable) {
        post(activity, "bindIdCardCloud", params("username", username, "sid", sid, "idCard", idCard,
                "realName", realName, "token", token), callable);
    }

    public static void guestBindIdcard(Activity activity, String phone, String sid, String code, String idCard,
                                       String realName, Callable<BaseBean> callable) {
        post(activity, "guestBindIdCard", params("phone", phone, "sid", sid, "code", code, "idCard", idCard,
                "realName", realName), callable);
    }

    public static void guestBindAccount(Activity activity, String account, String sid, String code, Callable<BaseBean> callable) {
        post(activity, "guestBindAccount", params("account", account, "sid", sid, "code", code), callable);
    }

    public static void getNotice(Activity activity, String username, Callable<BaseBean> callable) {
        post(activity, "notice", params("username", username), callable);
    }

    /**
     * data：{"captchaId","captchaCode"}
     */
    public static void getCaptcha(Activity activity, Callable<BaseBean> callable) {
        post(activity, "captcha", params(), callable);
    }

    /**
     * @param order 游戏的订单字段：gameOrder、amount（元）、productId 等，原样发送
     */
    public static void createOrder(Activity activity, UserBean user, Map<String, String> order, Callable<BaseBean> callable) {
        // The session goes first and the order map is put over it, so an order key named sid,
        // token or username would replace the session value.
        Map<String, Object> p = session(user);
        p.putAll(order);
        post(activity, "createOrder", p, callable);
    }

    public static void orderStatus(Activity activity, String gameOrder, Callable<BaseBean> callable) {
        post(activity, "orderStatus", params("gameOrder", gameOrder), callable);
    }

    public static void activate(Activity activity, Callable<BaseBean> callable) {
        // Device id and model identify the install on activation.
        post(activity, "activate", params("deviceId", PhoneUtil.getImei(activity),
                "device", PhoneUtil.getDeviceModel()), callable);
    }

    public static void roleReport(Activity activity, String kind, String roleJson, Callable<BaseBean> callable) {
        // sid is the current login sid, read from SdkConfigManager at call time rather than passed
        // by the caller.
        post(activity, "roleReport", params("kind", kind, "role", roleJson,
                "sid", SdkConfigManager.getInstance().getLoginSid()), callable);
    }

    public static void eventReport(Activity activity, String plugName, String key, String value, Callable<BaseBean> callable) {
        post(activity, "eventReport", params("plug", plugName, "key", key, "value", value,
                "sid", SdkConfigManager.getInstance().getLoginSid()), callable);
    }

    public static void submitScore(Activity activity, String sid, String id, long score, Callable<BaseBean> callable) {
        post(activity, "submitScore", params("sid", sid, "id", id, "score", score), callable);
    }

    public static void unlockAchievement(Activity activity, String sid, String id, int step, Callable<BaseBean> callable) {
        post(activity, "unlockAchievement", params("sid", sid, "id", id, "step", step), callable);
    }
}

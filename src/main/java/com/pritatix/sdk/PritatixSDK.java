/*
 * Singleton facade between the game and the account flow. initSDK stores the activity, loads
 * SdkConfigManager and builds the PritatixSdkUser that runs login, pay and page display. It then
 * registers that user with PritatixUserManager and creates the plugs listed in the config. Every
 * instance method reads mActivity, mSdkUser or the plug map, so initSDK has to run first. Replies
 * are JSON texts led by code and msg, sent to an IPritaTixCallback, to a Callable, or to the
 * global listener when the game gave no callback. Channel-specific calls act only for the name
 * pritatix.
 */
package com.pritatix.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import com.custom.toast.ToastUtils;
import com.google.gson.JsonObject;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.business.jiyan.JiyanSdkHelper;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.callback.IPritaTixCallback;
import com.pritatix.sdk.channel.pritatix.PritatixSdkUser;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.plug.base.ToolPlug;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.PhoneUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.util.SharedPreferencesUtil;
import com.pritatix.sdk.view.CustomAlertDialog;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SDK 门面：游戏的每个调用都在这里分发给账号渠道或插件
 */
public class PritatixSDK {

    /**
     * The only channel or manner name the channel-specific calls accept; any other gets
     * NOT_SUPPORTED, -2 or a toast.
     */
    private static final String CHANNEL = "pritatix";

    /**
     * Reply for an unknown channel or plug; its code matches the -2 that connect and disconnect
     * return in the same case.
     */
    private static final String NOT_SUPPORTED = "{\"code\":\"-2\",\"msg\":\"暂不支持\"}";

    private static PritatixSDK _instance;

    /**
     * Set by setGlobalNotificationListener; while it is null, notifyGlobal drops the event.
     */
    private static Callable<Object> sGlobalListener;

    private Activity mActivity;

    private IPritaTixCallback mCallback;

    private PritatixSdkUser mSdkUser;

    /**
     * Keyed by the class name listed in the config; insertion order keeps lifecycle forwarding in
     * config order.
     */
    private final Map<String, ToolPlug> mPlugs = new LinkedHashMap<>();

    /**
     * Synchronized so two first calls cannot create two instances.
     */
    public static synchronized PritatixSDK getInstance() {
        if (_instance == null) {
            _instance = new PritatixSDK();
        }
        return _instance;
    }

    /**
     * Order matters: the config is loaded before anything that reads it, and the old plugs are
     * closed before new ones load, so a second initSDK leaves no stale plug. callable always
     * receives true, even when some plugs failed.
     */
    public static void initSDK(Activity activity, IPritaTixCallback callback, Callable<Boolean> callable) {
        PritatixSDK sdk = getInstance();
        sdk.mActivity = activity;
        sdk.mCallback = callback;
        SdkConfigManager.getInstance().load(activity);
        ToastUtils.init(activity.getApplicationContext());
        JiyanSdkHelper.init(activity);
        sdk.mSdkUser = new PritatixSdkUser(activity, callback);
        PritatixUserManager.getInstance().setPritatixSdkUser(sdk.mSdkUser);
        PritatixUserManager.getInstance().getPritatixConfig(activity);
        PritatixUserManager.getInstance().setHasFaceAuth(activity);
        sdk.closePlugs();
        for (String name : SdkConfigManager.getInstance().getPlugs()) {
            try {
                // Name X resolves to com.pritatix.sdk.plug.X and needs a public no-argument
                // constructor. A missing class, a failing init or a class that is not a ToolPlug
                // is caught, so with plugs [A, B] and no class for B only A is registered.
                ToolPlug plug = (ToolPlug) Class.forName("com.pritatix.sdk.plug." + name).newInstance();
                plug.init(activity);
                sdk.mPlugs.put(name, plug);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        callable.call(true);
    }

    public static void setGlobalNotificationListener(Callable<Object> listener) {
        sGlobalListener = listener;
    }

    /**
     * 游戏未发起的 SDK 事件，通知全局监听
     */
    private static void notifyGlobal(String action, String data) {
        if (sGlobalListener != null) {
            // The listener gets a map such as action logout with data
            // {"code":"0","msg":"player1"}.
            Map<String, String> map = new HashMap<>();
            map.put("action", action);
            map.put("data", data);
            sGlobalListener.call(map);
        }
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Both login entry points start the same flow in mSdkUser.
     */
    public void login(IPritaTixCallback callback) {
        mSdkUser.login();
    }

    public void pritatixLogin(IPritaTixCallback callback) {
        mSdkUser.login();
    }

    public void cloudLogin(String token) {
        // Stores a persistent cloudLogin flag before handing the token to the account flow;
        // nothing in this class resets it.
        SharedPreferencesUtil.put(mActivity, "cloudLogin", true);
        mSdkUser.cloudLogin(token);
    }

    public void qqLogin(IPritaTixCallback callback) {
        mSdkUser.thirdLogin("qq");
    }

    public void wxLogin(IPritaTixCallback callback) {
        mSdkUser.thirdLogin("wx");
    }

    public void switchAccount(IPritaTixCallback callback) {
        // Logout runs first, so the callback gets the logout result before the login home appears.
        logout(callback);
        PritatixUserManager.getInstance().showLoginHome(mActivity);
    }

    public void logout(IPritaTixCallback callback) {
        // The user is read before userLogout so the reply can still name the account that left;
        // with no user the msg is empty.
        UserBean user = PritatixUserManager.getInstance().getLoginUser();
        String username = user == null ? "" : user.getUsername();
        PritatixUserManager.getInstance().userLogout(mActivity);
        String result = JsonUtil.getInstance().toJson(result("0", username));
        if (callback != null) {
            callback.onLogoutResult(result);
        } else {
            notifyGlobal("logout", result);
        }
    }

    public void pay(String data, IPritaTixCallback callback) {
        mSdkUser.pay(data);
    }

    public void getPayOrderStatus(final String gameOrder, final Callable<String> callable) {
        CommonHttpService.orderStatus(mActivity, gameOrder, new Callable<BaseBean>() {
            @Override
            public void call(BaseBean bean) {
                // Fields come out as code, msg, gameOrder, then payStatus. A null bean gives code
                // -1 and no payStatus. Data without a payStatus key gives the text null, since
                // String.valueOf receives a null object.
                Map<String, String> map = result(bean);
                map.put("gameOrder", gameOrder);
                if (bean != null && bean.getData() != null) {
                    map.put("payStatus", String.valueOf(JsonUtil.getInstance().fromJson(bean.getData(), Map.class)
                            .get("payStatus")));
                }
                callable.call(JsonUtil.getInstance().toJson(map));
            }
        });
    }

    public void accountCenter(IPritaTixCallback callback) {
        mSdkUser.accountCenter();
    }

    public void showBindAccountPage() {
        mSdkUser.showBindAccountPage();
    }

    /**
     * Each value goes through Uri.encode, so a roleName of a b becomes a%20b and an ampersand
     * inside a value cannot start a new parameter.
     */
    public void helper(String roleLevel, String roleName, String zone, IPritaTixCallback callback) {
        // a missing value goes as empty, not as the text "null" (VerifySmsDialog passes nulls)
        openPage(SdkConfigManager.getInstance().getPageUrl("help") + "?roleLevel=" + (roleLevel == null ? "" : Uri.encode(roleLevel))
                + "&roleName=" + (roleName == null ? "" : Uri.encode(roleName)) + "&zone=" + (zone == null ? "" : Uri.encode(zone)));
    }

    public void showHelpPage() {
        openPage(SdkConfigManager.getInstance().getPageUrl("help"));
    }

    public void showWebView(String param) {
        // param may be a JSON object with a url key or the URL itself; when the parsed map has no
        // url, param is opened as given.
        Map map = JsonUtil.getInstance().fromJson(param, Map.class);
        openPage(map != null && map.get("url") != null ? String.valueOf(map.get("url")) : param);
    }

    public void openPage(String url) {
        mSdkUser.openPage(url);
    }

    public void activate(final IPritaTixCallback callback) {
        CommonHttpService.activate(mActivity, new Callable<BaseBean>() {
            @Override
            public void call(BaseBean bean) {
                // The callback gets code and msg from the server, or code -1 when no response
                // arrived.
                callback.onActivateResult(JsonUtil.getInstance().toJson(result(bean)));
            }
        });
    }

    public void quit(IPritaTixCallback callback) {
        CustomAlertDialog dialog = new CustomAlertDialog(mActivity);
        dialog.setTitle("退出游戏");
        dialog.setMessage("确定退出游戏吗？");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Only the confirm button quits; the cancel button has no listener.
                PritatixUserManager.getInstance().initiativeQuit();
            }
        });
        dialog.setNegativeButton("取消", null);
        dialog.create().show();
    }

    public String getPropertiesValue(String key) {
        return PropertiesUtil.getPropertiesValue(key);
    }

    public String getDeviceInfo() {
        return PhoneUtil.getDeviceInfo(mActivity);
    }

    /**
     * params 为逗号分隔的键，只返回这些键
     */
    public String getDeviceInfo(String params) {
        String info = getDeviceInfo();
        if (PreCheck.isAnyBlankOrNull(params)) {
            return info;
        }
        // Keys are trimmed and unknown keys skipped, so params "model, foo" return just model when
        // the device info has no foo.
        JsonObject all = JsonUtil.getInstance().fromJson(info, JsonObject.class);
        JsonObject picked = new JsonObject();
        for (String key : params.split(",")) {
            if (all.has(key.trim())) {
                picked.add(key.trim(), all.get(key.trim()));
            }
        }
        return JsonUtil.getInstance().toJson(picked);
    }

    /**
     * The three report entry points differ only in the type tag sent to the server and echoed in
     * the reply.
     */
    public void levelUpReport(String data, IPritaTixCallback callback) {
        roleReport("levelUp", data, callback);
    }

    public void loginReport(String data, IPritaTixCallback callback) {
        roleReport("login", data, callback);
    }

    public void createRoleReport(String data, IPritaTixCallback callback) {
        roleReport("createRole", data, callback);
    }

    private void roleReport(final String kind, String data, final IPritaTixCallback callback) {
        // Data that does not parse to a JSON object is rejected locally with code -1, and no
        // request is made.
        if (JsonUtil.getInstance().fromJson(data, Map.class) == null) {
            Map<String, String> map = result("-1", "角色数据格式错误");
            map.put("type", kind);
            callback.onReportResult(JsonUtil.getInstance().toJson(map));
            return;
        }
        CommonHttpService.roleReport(mActivity, kind, data, new Callable<BaseBean>() {
            @Override
            public void call(BaseBean bean) {
                Map<String, String> map = result(bean);
                // type is added so a callback shared by all three reports can tell which one
                // answered.
                map.put("type", kind);
                callback.onReportResult(JsonUtil.getInstance().toJson(map));
            }
        });
    }

    public void eventReport(String plugName, String eventKey, String eventValue, final Callable<Object> callable) {
        CommonHttpService.eventReport(mActivity, plugName, eventKey, eventValue, new Callable<BaseBean>() {
            @Override
            public void call(BaseBean bean) {
                // callable may be null, and the server reply is then discarded.
                if (callable != null) {
                    callable.call(JsonUtil.getInstance().toJson(result(bean)));
                }
            }
        });
    }

    public void start(String plugName, Callable callable, String param) {
        ToolPlug plug = mPlugs.get(plugName);
        // Lookup uses the exact config name, so a plug that failed to load in initSDK counts as
        // unsupported.
        if (plug == null) {
            callable.call(NOT_SUPPORTED);
            return;
        }
        plug.start(mActivity, callable, param);
    }

    public void share(String manner, String params, Callable<String> callable) {
        sendText(manner, params, "分享", callable);
    }

    public void invite(String manner, String params, Callable<String> callable) {
        sendText(manner, params, "邀请", callable);
    }

    private void sendText(String manner, String params, String title, Callable<String> callable) {
        if (!CHANNEL.equals(manner)) {
            callable.call(NOT_SUPPORTED);
            return;
        }
        Map map = JsonUtil.getInstance().fromJson(params, Map.class);
        // A JSON object with a text key sends that value; anything else sends params verbatim.
        String text = map != null && map.get("text") != null ? String.valueOf(map.get("text")) : params;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        mActivity.startActivity(Intent.createChooser(intent, title));
        // Code 0 is sent right after the chooser opens, so it only means the chooser was shown,
        // not that the user shared.
        callable.call(JsonUtil.getInstance().toJson(result("0", title)));
    }

    public void connect(String channelName, Callable<Integer> callable) {
        if (!CHANNEL.equals(channelName)) {
            callable.call(-2);
            return;
        }
        // 1 when a user is logged in, 0 otherwise.
        callable.call(PritatixUserManager.getInstance().isUserLogin() ? 1 : 0);
    }

    public void disconnect(String channelName, Callable<Integer> callable) {
        if (!CHANNEL.equals(channelName)) {
            callable.call(-2);
            return;
        }
        // Unlike logout, no result reaches a callback or the global listener; the callable always
        // gets 0.
        PritatixUserManager.getInstance().userLogout(mActivity);
        callable.call(0);
    }

    public void request(String manner, String params, Callable<String> callable) {
        // Only a params text containing isAdult, matched as a substring, is served, and the answer
        // comes from PritatixUserManager.isAdult.
        if (!CHANNEL.equals(manner) || params == null || !params.contains("isAdult")) {
            callable.call(NOT_SUPPORTED);
            return;
        }
        PritatixUserManager.getInstance().isAdult(mActivity, loginSid(), callable);
    }

    public void getChannelExtInfo(String channelName, String params, Callable<String> callable) {
        UserBean user = PritatixUserManager.getInstance().getLoginUser();
        if (!CHANNEL.equals(channelName)) {
            callable.call(NOT_SUPPORTED);
            return;
        }
        Map<String, String> map = new HashMap<>();
        // mimiId is empty when no user is logged in.
        map.put("mimiId", user == null ? "" : PritatixUserManager.getInstance().getMimiId(mActivity, user.getUsername()));
        callable.call(JsonUtil.getInstance().toJson(map));
    }

    public void showLeaderboards(String manner) {
        showUserPage(manner, "leaderboard");
    }

    public void showAchievements(String manner) {
        showUserPage(manner, "achievements");
    }

    private void showUserPage(String manner, String page) {
        if (!CHANNEL.equals(manner)) {
            ToastUtils.show("暂不支持");
            return;
        }
        // Without a login the sid is empty, which gives ?sid= with no value.
        openPage(SdkConfigManager.getInstance().getPageUrl(page) + "?sid=" + Uri.encode(loginSid()));
    }

    public void submitScore(String manner, String id, long score) {
        if (!CHANNEL.equals(manner)) {
            ToastUtils.show("暂不支持");
            return;
        }
        CommonHttpService.submitScore(mActivity, loginSid(), id, score, toastResult());
    }

    public void unlockAchievement(String manner, String achievement, int step) {
        if (!CHANNEL.equals(manner)) {
            ToastUtils.show("暂不支持");
            return;
        }
        CommonHttpService.unlockAchievement(mActivity, loginSid(), achievement, step, toastResult());
    }

    private Callable<BaseBean> toastResult() {
        return new Callable<BaseBean>() {
            @Override
            public void call(BaseBean bean) {
                // Status 0 is success and stays silent; a null bean shows a network error, and any
                // other status shows the server message.
                if (bean == null || !"0".equals(bean.getStatus())) {
                    ToastUtils.show(bean == null ? "网络异常" : bean.getMessage());
                }
            }
        };
    }

    private String loginSid() {
        UserBean user = PritatixUserManager.getInstance().getLoginUser();
        // Empty, not null, when nobody is logged in, so callers can append it directly.
        return user == null ? "" : user.getSid();
    }

    private static Map<String, String> result(String code, String msg) {
        // Insertion order keeps code before msg and before any keys callers add.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("code", code);
        map.put("msg", msg);
        return map;
    }

    private static Map<String, String> result(BaseBean bean) {
        // A null bean means no server response and maps to code -1.
        return bean == null ? result("-1", "网络异常") : result(bean.getStatus(), bean.getMessage());
    }

    private void closePlugs() {
        // Each plug is closed before the map is emptied, leaving no plug registered.
        for (ToolPlug plug : mPlugs.values()) {
            plug.close();
        }
        mPlugs.clear();
    }

    /**
     * Lifecycle forwarders: each hands the event to every registered plug in config order and does
     * nothing when none loaded.
     */
    public void onPause() {
        for (ToolPlug plug : mPlugs.values()) {
            plug.onPause();
        }
    }

    public void onResume() {
        for (ToolPlug plug : mPlugs.values()) {
            plug.onResume();
        }
    }

    public void onRestart() {
        for (ToolPlug plug : mPlugs.values()) {
            plug.onRestart();
        }
    }

    public void onStart() {
        for (ToolPlug plug : mPlugs.values()) {
            plug.onStart();
        }
    }

    public void onStop() {
        for (ToolPlug plug : mPlugs.values()) {
            plug.onStop();
        }
    }

    public void onDestroy() {
        for (ToolPlug plug : mPlugs.values()) {
            plug.onDestroy();
        }
        // After onDestroy the map is empty, so later lifecycle calls reach no plug until initSDK
        // runs again.
        closePlugs();
    }

    public void onNewIntent(Intent intent) {
        for (ToolPlug plug : mPlugs.values()) {
            plug.onNewIntent(intent);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        for (ToolPlug plug : mPlugs.values()) {
            plug.onActivityResult(requestCode, resultCode, intent);
        }
    }

    public void onConfigurationChanged(Configuration config) {
        for (ToolPlug plug : mPlugs.values()) {
            plug.onConfigurationChanged(config);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (ToolPlug plug : mPlugs.values()) {
            plug.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}

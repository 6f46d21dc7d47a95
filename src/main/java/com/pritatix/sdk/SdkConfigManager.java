/*
 * Holds the parsed assets config for the whole process and answers every lookup from it. load
 * parses the file once. Each getter goes through config(), which retries load with the stored app
 * context while nothing is loaded and otherwise answers from an empty map. Lookups therefore
 * return "", null or an empty list instead of failing. The class also keeps the login uid and sid,
 * mirrors the sid in shared preferences, and posts log events to accountUrl plus the log path from
 * urlApi.
 */
package com.pritatix.sdk;

import android.content.Context;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.FileUtil;
import com.pritatix.sdk.util.HttpUtils;
import com.pritatix.sdk.util.PolicyReportUtil;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.util.SharedPreferencesUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SDK 配置：assets/pritatix_config.json（游戏、账号服务器地址、接口路径、页面、渠道与插件配置、文案覆盖）
 */
public class SdkConfigManager {
    public static final String CONFIG_FILE = "pritatix_config.json";
    private static final String LOGIN_SID_KEY = "pritatix_login_sid";
    private static final SdkConfigManager INSTANCE = new SdkConfigManager();

    /**
     * volatile because config() checks it outside the lock; it stays null after a failed parse, so
     * the next access tries again.
     */
    private volatile Map<String, Object> mConfig;
    private String mLoginRetry;
    private String mPayRetry;
    private String mLoginUid;
    private String mLoginSid;

    public static SdkConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * 读取配置（只读一次，重复调用无副作用）
     */
    public synchronized void load(Context context) {
        // Runs before the early return so FileUtil gets a context even when the config is already
        // loaded; config() later relies on FileUtil.getAppContext.
        FileUtil.init(context);
        if (mConfig != null || context == null) {
            return;
        }
        String text = FileUtil.readJsonFile(CONFIG_FILE, context);
        Map<String, Object> map = null;
        try {
            map = new Gson().fromJson(text, new TypeToken<Map<String, Object>>() {
            }.getType());
        } catch (Exception e) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "config parse failed: " + e.getMessage());
        }
        if (map == null) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "config " + CONFIG_FILE + " missing or empty");
            return;
        }
        mConfig = map;
        // Reached only after a successful parse, so the policy URL stays unset while the config is
        // missing.
        PolicyReportUtil.POLICY_REPORT_URL_XIEYI = getAccountUrl();
    }

    private Map<String, Object> config() {
        if (mConfig == null) {
            load(FileUtil.getAppContext());
        }
        return mConfig == null ? new HashMap<String, Object>() : mConfig;
    }

    private String str(Map<String, Object> map, String key) {
        Object v = map == null ? null : map.get(key);
        // Gson reads JSON numbers into a Map as doubles, so a value 1 comes back as the text 1.0.
        return v == null ? "" : String.valueOf(v);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> section(String name) {
        Object v = config().get(name);
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    /**
     * 顶层的字符串项，不存在时返回 ""
     */
    public String getValue(String key) {
        return str(config(), key);
    }

    public String getGame() {
        return getValue("game");
    }

    public String getAccountUrl() {
        String url = getValue("accountUrl");
        // Only one trailing slash is removed: a/b/ becomes a/b, and a/b// becomes a/b/.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * urlApi 里的接口路径，不存在时返回 ""
     */
    public String getUrlApi(String name) {
        return str(section("urlApi"), name);
    }

    /**
     * accountUrl + pages 里的路径，不存在时返回 null
     */
    public String getPageUrl(String name) {
        String path = str(section("pages"), name);
        // The path is appended as stored, so paths need their own leading slash.
        return path.isEmpty() ? null : getAccountUrl() + path;
    }

    public Map<String, Object> getChannelConfig(String channel) {
        return section(channel);
    }

    public Map<String, Object> getPlugConfig(String plug) {
        return section(plug);
    }

    public List<String> getPlugs() {
        List<String> plugs = new ArrayList<>();
        Object v = config().get("plugs");
        if (v instanceof List) {
            for (Object o : (List<?>) v) {
                // Null entries are skipped, and order follows the config list, which sets the plug
                // load order.
                if (o != null) {
                    plugs.add(String.valueOf(o));
                }
            }
        }
        return plugs;
    }

    public boolean isSupportOversea() {
        // Only the string "1" counts; a JSON number 1 reads as 1.0 and gives false.
        return "1".equals(getValue("supportOversea"));
    }

    public boolean isSupportJiyan() {
        // Read from the pritatix section, not from the top level.
        return "1".equals(str(section("pritatix"), "supportJiyan"));
    }

    public void setLoginRetry(String loginRetry) {
        mLoginRetry = loginRetry;
    }

    public void setPayRetry(String payRetry) {
        mPayRetry = payRetry;
    }

    /**
     * 配置 "res" 里的文案优先，否则取同名字符串资源
     */
    public String getResValue(Context context, String name) {
        String value = str(section("res"), name);
        // An empty string in res also falls back to the resource.
        return value.isEmpty() ? ResUtil.getString(context, name) : value;
    }

    public void setLoginUid(String uid) {
        mLoginUid = uid;
    }

    public String getLoginUid() {
        return mLoginUid;
    }

    public void setLoginSid(Context context, String sid) {
        mLoginSid = sid;
        // Also written to preferences so getLoginSid can return it after a restart.
        SharedPreferencesUtil.put(context, LOGIN_SID_KEY, sid);
    }

    /**
     * 本次进程设置的 sid，没有时取上次保存的
     */
    public String getLoginSid() {
        if (mLoginSid == null) {
            Object saved = SharedPreferencesUtil.get(FileUtil.getAppContext(), LOGIN_SID_KEY, "");
            // A saved empty string counts as none and leaves the field null, so the next call
            // reads preferences again.
            mLoginSid = saved == null || "".equals(saved) ? null : saved.toString();
        }
        return mLoginSid;
    }

    /**
     * 首次登录日志，type 为登录方式编号
     */
    public void firstLoginLog(Context context, String type) {
        Map<String, Object> params = logParams("firstLogin");
        params.put("type", type);
        postLog(params);
    }

    public void loginErrorLog(Context context, String msg) {
        Map<String, Object> params = logParams("loginError");
        params.put("msg", msg);
        postLog(params);
    }

    /**
     * 实名认证流程的打点，step 为步骤编号
     */
    public void logmonitorVerified(Context context, String step) {
        Map<String, Object> params = logParams("monitorVerified");
        params.put("type", step);
        postLog(params);
    }

    private Map<String, Object> logParams(String event) {
        Map<String, Object> params = new HashMap<>();
        params.put("game", getGame());
        String sid = getLoginSid();
        // A missing sid is sent as an empty string, so every log event carries game, sid and
        // event; for example, event firstLogin also carries its type.
        params.put("sid", sid == null ? "" : sid);
        params.put("event", event);
        return params;
    }

    private void postLog(final Map<String, Object> params) {
        String api = getUrlApi("log");
        // With no log path in urlApi, logging is off; the response is only written to the debug
        // log.
        if (api.isEmpty()) {
            return;
        }
        HttpUtils.postAsync(getAccountUrl() + api, params, new Callable<String>() {
            @Override
            public void call(String resp) {
                BaseUtil.logDebugMsg(ConstantUtil.TAG, "log " + params.get("event") + " -> " + resp);
            }
        });
    }
}

/*
 * Builds and sends records of which policy documents a user accepted, and keeps a capped backlog
 * of reports that failed. getPolicyReportParams produces the parameter map, report posts a JSON
 * body asynchronously, and setFailLoginDatas stores failed payloads as a JSON array in
 * preferences. The backlog is read, extended and written back whole on each call.
 */
package com.pritatix.sdk.util;

import android.content.Context;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pritatix.sdk.bean.PolicyReportTypeItemBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户协议/隐私政策同意记录的上报
 */
public class PolicyReportUtil {
    /** 协议上报服务器地址，配置加载时设为 accountUrl */
    public static String POLICY_REPORT_URL_XIEYI = "";

    /**
     * Preferences file and key that hold the failed-report JSON array.
     */
    private static final String FAIL_FILE = "pritatix_policy_report";
    private static final String FAIL_KEY = "fail_login_datas";
    private static final int MAX_FAIL = 20;
    private static final PolicyReportUtil INSTANCE = new PolicyReportUtil();

    public static PolicyReportUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 上报参数；用户或 sid 为空时返回 null
     */
    public static Map<String, Object> getPolicyReportParams(Context context, String game, String channelNo,
            int reportType, UserBean user, List<PolicyReportTypeItemBean> items) {
        // Missing or empty items also give null, as does a sid whose text is "null".
        if (user == null || PreCheck.isAnyBlankOrNull(user.getSid()) || items == null || items.isEmpty()) {
            return null;
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (PolicyReportTypeItemBean item : items) {
            Map<String, Object> m = new HashMap<>();
            m.put("type", item.getType());
            // A missing md5 is sent as "" rather than dropped.
            m.put("md5", item.getMd5() == null ? "" : item.getMd5());
            list.add(m);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("game", game);
        params.put("channelNo", channelNo);
        params.put("reportType", reportType);
        params.put("sid", user.getSid());
        params.put("uid", user.getUid());
        // ANDROID_ID, or "" when context is null or the lookup fails.
        params.put("deviceId", PhoneUtil.getAndroidId(context));
        // Epoch milliseconds when the map is built, not when it is sent.
        params.put("time", System.currentTimeMillis());
        params.put("items", list);
        return params;
    }

    /**
     * 后台线程 POST jsonBody（application/json），在主线程回调应答文本，失败时回调 null
     */
    public void report(Context context, String url, String jsonBody, Callable<String> callback) {
        // The callback also receives null for a rejected URL, since the request step returns null
        // for it.
        HttpUtils.postJsonAsync(url, jsonBody, callback);
    }

    /**
     * 记下上报失败的数据（最多保留最近 20 条）
     */
    public void setFailLoginDatas(Context context, String data) {
        // Blank payloads are not stored.
        if (context == null || PreCheck.isAnyBlank(data)) {
            return;
        }
        List<String> list = getFailLoginDatas(context);
        list.add(data);
        // Oldest entries go first: with 20 stored, adding one makes 21, and index 0 is dropped to
        // leave 20.
        while (list.size() > MAX_FAIL) {
            list.remove(0);
        }
        PreferencesUtil.savePreferences(context, FAIL_FILE, FAIL_KEY, new Gson().toJson(list));
    }

    private List<String> getFailLoginDatas(Context context) {
        String text = PreferencesUtil.getPreferences(context, FAIL_FILE, FAIL_KEY);
        List<String> list = null;
        try {
            // Gson returns null for a null or empty string and throws on bad JSON; both cases end
            // as an empty list, so corrupt data is discarded on the next save.
            list = new Gson().fromJson(text, new TypeToken<List<String>>() {
            }.getType());
        } catch (Exception e) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "bad fail data, dropped");
        }
        return list == null ? new ArrayList<String>() : list;
    }
}

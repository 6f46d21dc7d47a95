/*
 * Fetches ad configuration and sends ad event reports over HTTP, building both endpoint addresses
 * from the account base URL plus per-name paths held by SdkConfigManager. getConfigInfo parses the
 * BaseBean response and calls success with its data as a map, or fail otherwise. makeAdReportLog
 * fills a report map that doAdReportLog posts without reporting back.
 */
package com.pritatix.sdk.util;

import android.content.Context;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.callback.Callable;
import java.util.HashMap;
import java.util.Map;

/**
 * 广告配置的获取与广告事件上报（服务器接口 "adConfig"、"adLog"）
 */
public class AdConfigUtil {
    private static final AdConfigUtil INSTANCE = new AdConfigUtil();

    public interface AdconfigCallback {
        /** adConfigMap 的键为广告分区（如 "m"），值为该分区的配置 */
        void success(Map<String, Object> adConfigMap);

        void fail();
    }

    public static AdConfigUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 后台线程 POST 广告配置接口（参数 game、channel），在主线程回调
     */
    public void getConfigInfo(Context context, final AdconfigCallback callback) {
        String url = apiUrl("adConfig");
        Map<String, Object> params = new HashMap<>();
        params.put("game", PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME));
        params.put("channel", PropertiesUtil.getPropertiesValue(PropertiesUtil.CHANNEL_TYPE));
        HttpUtils.postAsync(url, params, new Callable<String>() {
            @Override
            public void call(String resp) {
                BaseBean bean = JsonUtil.getInstance().fromJson(resp, BaseBean.class);
                // Success needs a parsable response, status "0" and data that parses as a JSON
                // object; anything else, including a failed parse, goes to fail().
                Map<String, Object> config = bean != null && "0".equals(bean.getStatus()) ? parseMap(bean.getData()) : null;
                // With no callback the response is still parsed, then dropped.
                if (callback == null) {
                    return;
                }
                if (config != null) {
                    callback.success(config);
                } else {
                    callback.fail();
                }
            }
        });
    }

    /**
     * 在 data 上补充 status、game、包名、设备与时间，返回同一个 Map
     */
    public Map<String, Object> makeAdReportLog(Context context, int status, Map<String, Object> data) {
        // The caller's map is modified and returned rather than copied, and status, game and time
        // overwrite any of the same keys already in data.
        Map<String, Object> map = data == null ? new HashMap<String, Object>() : data;
        map.put("status", status);
        map.put("game", PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME));
        map.put("time", System.currentTimeMillis());
        // Without a context the report carries no packageName or deviceId.
        if (context != null) {
            map.put("packageName", context.getPackageName());
            map.put("deviceId", PhoneUtil.getAndroidId(context));
        }
        return map;
    }

    /**
     * 后台线程表单 POST 到广告上报接口，不回调
     */
    public void doAdReportLog(final Map<String, Object> params) {
        String url = apiUrl("adLog");
        if (url == null || params == null) {
            return;
        }
        HttpUtils.postAsync(url, params, new Callable<String>() {
            @Override
            public void call(String resp) {
                BaseUtil.logDebugMsg(ConstantUtil.TAG, "ad log " + params.get("status") + " -> " + resp);
            }
        });
    }

    private static String apiUrl(String name) {
        String api = SdkConfigManager.getInstance().getUrlApi(name);
        // An empty configured path gives null, which makes doAdReportLog skip sending; otherwise
        // the path is appended to the account URL.
        return api.isEmpty() ? null : SdkConfigManager.getInstance().getAccountUrl() + api;
    }

    private static Map<String, Object> parseMap(String json) {
        try {
            // Gson turns JSON numbers in these Object values into Double, and malformed JSON
            // returns null instead of throwing.
            return new Gson().fromJson(json, new TypeToken<Map<String, Object>>() {
            }.getType());
        } catch (Exception e) {
            return null;
        }
    }
}

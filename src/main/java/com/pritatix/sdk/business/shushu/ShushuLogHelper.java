/*
 * Reports user behaviour events without waiting for the result. Each public method picks a kind
 * and passes it to report, which adds the game, session id, user id and time from SdkConfigManager
 * and queues a POST to the "shushu" API. A single daemon worker sends the posts one at a time in
 * the order report was called, and it does not keep the process alive. report does not use the
 * Context arguments.
 */
package com.pritatix.sdk.business.shushu;

import android.content.Context;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.util.HttpUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 用户行为事件上报（点击、页面浏览、登录、密码、实名），在后台线程按顺序 POST 到服务器的 "shushu" 接口，不等结果。
 */
public class ShushuLogHelper {
    private static final ShushuLogHelper INSTANCE = new ShushuLogHelper();
    /**
     * One worker thread for all events, so posts never overlap and keep their submit order.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "pritatix-event");
        t.setDaemon(true);
        return t;
    });

    public static ShushuLogHelper getInstance() {
        return INSTANCE;
    }

    public void clickReport(Context context, String name) {
        // Clicks have no extra, so they send an empty string.
        report("click", name, "");
    }

    public void viewReport(Context context, String name, String extra) {
        report("view", name, extra);
    }

    public void loginReport(Context context, String name, String extra) {
        report("login", name, extra);
    }

    public void passwordReport(Context context, String name, String extra) {
        report("password", name, extra);
    }

    public void realNameReport(Context context, String name, String extra) {
        report("realName", name, extra);
    }

    private void report(String kind, String name, String extra) {
        // Config values are read on the calling thread at report time, so a login change after
        // queueing does not alter the event.
        SdkConfigManager config = SdkConfigManager.getInstance();
        Map<String, Object> params = new HashMap<>();
        params.put("game", config.getGame());
        params.put("kind", kind);
        params.put("name", name);
        params.put("extra", extra);
        params.put("sid", config.getLoginSid());
        params.put("uid", config.getLoginUid());
        // Milliseconds since the epoch, taken when the event is queued, not when it is sent.
        params.put("time", System.currentTimeMillis());
        // The endpoint is the account base URL joined directly to the path that SdkConfigManager
        // gives for "shushu".
        String url = config.getAccountUrl() + config.getUrlApi("shushu");
        mExecutor.execute(() -> HttpUtils.post(url, params));
    }
}

/*
 * Runs carrier one-click login. jiyanLogin first pre-fetches a masked local number, then pushes a
 * JiyanLoginDialog onto the DialogStack and turns the dialog's string answer into a type map for
 * the caller. In the one-click branch the token request runs on its own thread, and the result is
 * posted back to the main looper, so the callable runs on the main thread there. init must run
 * before supportJiyan is read, or the flag stays at its default false.
 */
package com.pritatix.sdk.business.jiyan;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.plug.util.JiyanLoginDialog;

import java.util.HashMap;
import java.util.Map;

import stubs.carrier.OneClickLogin;

/**
 * 运营商一键登录。jiyanLogin 的回调是 showLoginHome 读取的 Map：
 * type "0" 一键登录（token、carrier、authCode），"1" 其他方式登录，"2" 关闭，"-3" 取不到本机号码，
 * "-1" 取号失败（code）。
 */
public class JiyanSdkHelper {
    /**
     * Copied from SdkConfigManager by init and false until then.
     */
    public static boolean supportJiyan;

    public static void init(Context context) {
        supportJiyan = SdkConfigManager.getInstance().isSupportJiyan();
    }

    public static void jiyanLogin(final Activity activity, final Callable<Object> callable) {
        String maskedPhone = OneClickLogin.preLogin();
        // No local number: the caller hears type "-3" at once and no dialog is shown.
        if (maskedPhone == null) {
            callable.call(result("-3"));
            return;
        }
        JiyanLoginDialog dialog = new JiyanLoginDialog(activity, maskedPhone, OneClickLogin.carrier(), new Callable<Object>() {
            @Override
            public void call(Object answer) {
                // Any answer other than these three strings is ignored, and the callable is not
                // called for it.
                if ("oneClick".equals(answer)) {
                    new Thread(() -> {
                        Map<String, String> token = OneClickLogin.requestToken();
                        new Handler(Looper.getMainLooper()).post(() -> {
                            // The dialogs are cleared before the callable runs, on both success
                            // and failure.
                            DialogStack.getInstance().clear();
                            // A null token gives {"type":"-1","code":"-2001"}; a non-null token
                            // gives type "0" plus all of the token map's entries.
                            Map<String, String> map = result(token == null ? "-1" : "0");
                            if (token == null) {
                                map.put("code", "-2001");
                            } else {
                                map.putAll(token);
                            }
                            callable.call(map);
                        });
                    }, "pritatix-oneclick").start();
                } else if ("otherWay".equals(answer)) {
                    callable.call(result("1"));
                } else if ("close".equals(answer)) {
                    callable.call(result("2"));
                }
            }
        });
        DialogStack.getInstance().push(dialog, activity);
    }

    /**
     * Returns a new mutable map on each call, so callers can add keys to it.
     */
    private static Map<String, String> result(String type) {
        Map<String, String> map = new HashMap<>();
        map.put("type", type);
        return map;
    }
}

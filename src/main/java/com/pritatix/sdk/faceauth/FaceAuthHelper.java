/*
 * Asks the user in an alert to start face verification, then runs FaceVerify.verify for the given
 * uid, session id and scene on a worker thread and hands its string result to the callable on the
 * main thread. The login and real-name entry points differ only in the sid and scene they pass.
 */
package com.pritatix.sdk.faceauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.view.CustomAlertDialog;

import stubs.face.FaceVerify;

/**
 * 人脸认证：先用 SDK 自己的对话框说明，用户开始认证后交给人脸服务。回调 JSON 文本：
 * {"status":"0","message":token}，用户取消为 {"status":"cancel","message":...}，失败为 {"status":"-1","message":...}。
 */
public class FaceAuthHelper {

    public static boolean hasFaceAuth(Context context) {
        // Returns true for every context without inspecting it.
        return true;
    }

    public static void loginFaceAuth(Activity activity, long uid, String sid, String strategy, String title,
                                     String content, Callable<Object> callable) {
        show(activity, uid, sid, "login", title, content, callable);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void realNameFaceAuth(Activity activity, long uid, String strategy, String title, String content,
                                        Callable callable) {
        show(activity, uid, null, "realname", title, content, callable);
    }

    private static void show(Activity activity, long uid, String sid, String scene, String title, String content,
                             Callable<Object> callable) {
        CustomAlertDialog dialog = new CustomAlertDialog(activity);
        // A null or empty title or content falls back to the built-in default text.
        dialog.setTitle(title == null || title.isEmpty() ? "人脸认证" : title);
        dialog.setMessage(content == null || content.isEmpty() ? "请完成人脸认证" : content);
        dialog.setCancelable(false);
        // The Handler is bound to the main looper, so the callable runs on the UI thread even
        // though verify ran on the pritatix-face thread.
        dialog.setPositiveButton("开始认证", (d, which) -> new Thread(() -> {
            String result = FaceVerify.verify(uid, sid, scene);
            new Handler(Looper.getMainLooper()).post(() -> callable.call(result));
        }, "pritatix-face").start());
        dialog.setNegativeButton("取消", (d, which) ->
                callable.call("{\"status\":\"cancel\",\"message\":\"您已取消人脸认证\"}"));
        dialog.create().show();
    }
}

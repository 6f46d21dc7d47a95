/*
 * Writes debug and error logs through Android's Log and falls back to stdout or stderr when Log
 * cannot run.
 */
package com.pritatix.sdk.util;

import android.util.Log;

public class BaseUtil {
    /**
     * Gates only logDebugMsg; error messages are logged regardless.
     */
    public static boolean debug = true;

    public static void logDebugMsg(String tag, String msg) {
        if (!debug) {
            return;
        }
        try {
            Log.d(tag, String.valueOf(msg));
        } catch (Throwable t) {
            // 不在 Android 进程中（如独立运行的服务端）
            System.out.println(tag + " D " + msg);
        }
    }

    public static void logErrorMsg(String tag, String msg) {
        try {
            // String.valueOf turns a null message into the text "null".
            Log.e(tag, String.valueOf(msg));
        } catch (Throwable t) {
            System.err.println(tag + " E " + msg);
        }
    }
}

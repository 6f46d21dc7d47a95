/*
 * Stand-in for the Unity engine's UnityPlayer: Unity itself is not rebuilt. UnitySendMessage keeps and logs each
 * (object, method, text) so that the host example can print it and tests can read it.
 */
package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    private static final List<String[]> MESSAGES = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String text) {
        synchronized (MESSAGES) {
            MESSAGES.add(new String[]{gameObject, method, text});
        }
        Log.i("Unity", gameObject + " " + method + " " + text);
    }

    /** 收到的消息：object, method, text */
    public static List<String[]> messages() {
        synchronized (MESSAGES) {
            return new ArrayList<>(MESSAGES);
        }
    }

    public static void clearMessages() {
        synchronized (MESSAGES) {
            MESSAGES.clear();
        }
    }
}

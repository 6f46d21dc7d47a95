/*
 * Forwards each SDK result to the Unity object PritatixSdk, with one Unity method per result kind:
 * login, logout, pay, quit, activate and report. The text is passed on unchanged through
 * UnityPlayer.UnitySendMessage, which delivers it as a message to that object on the Unity side.
 */
package com.pritatix.unity;

import com.pritatix.sdk.callback.IPritaTixCallback;
import com.unity3d.player.UnityPlayer;

/**
 * 把 SDK 的每种结果发给 Unity 的 PritatixSdk 对象
 */
public class PritatixCallback implements IPritaTixCallback {
    /**
     * The Unity scene needs an object with exactly this name for the messages to reach a handler.
     */
    private static final String UNITY_OBJECT = "PritatixSdk";

    @Override
    public void onLoginResult(String text) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "LoginCallBack", text);
    }

    @Override
    public void onLogoutResult(String text) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "LogoutCallBack", text);
    }

    @Override
    public void onPayResult(String text) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "PayCallBack", text);
    }

    @Override
    public void onQuitResult(String text) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "QuitCallBack", text);
    }

    @Override
    public void onActivateResult(String text) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "ActivateCallBack", text);
    }

    @Override
    public void onReportResult(String text) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "ReportCallBack", text);
    }
}

/*
 * Declares six callbacks, one per kind of result, and each receives that result as one JSON
 * string.
 */
package com.pritatix.sdk.callback;

/**
 * 游戏收到的结果，每种一个方法；text 为 JSON 文本
 */
public interface IPritaTixCallback {
    void onLoginResult(String text);

    void onLogoutResult(String text);

    void onPayResult(String text);

    void onQuitResult(String text);

    void onActivateResult(String text);

    void onReportResult(String text);
}

/*
 * Shows one WebView filling the screen and loads the url extra. JavaScript stays off unless
 * objectName is given, and then PageBridge is the only object exposed to the page.
 */
package com.pritatix.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.presenter.PasswordPresenter;

/**
 * SDK 的网页：帮助、账号中心、排行榜等，extras 为 url、objectName、userInfo；
 * 有 objectName 时网页以该名字调用 SDK（账号中心：取用户信息、修改密码）
 */
public class SdkActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // A WebViewClient keeps link navigation inside this WebView instead of handing it to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String objectName = getIntent().getStringExtra("objectName");
        if (objectName != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new PageBridge(), objectName);
        }
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    private class PageBridge {
        @JavascriptInterface
        public String userInfo() {
            return getIntent().getStringExtra("userInfo");
        }

        @JavascriptInterface
        public void modifyPwd() {
            // JavaScript interface methods run off the main thread, so the page work is posted to
            // the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This page closes first; the password dialog opens on the game activity held
                    // by PritatixSDK.
                    finish();
                    new PasswordPresenter(PritatixSDK.getInstance().getActivity(),
                            PritatixUserManager.getInstance().getLoginUser()).showModifyPwd();
                }
            });
        }
    }
}
